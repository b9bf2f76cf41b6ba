#!/usr/bin/env bash
# Run by Maven (generate-sources): puts the support AARs' classes on the class path,
# makes R.java with Debian's aapt from src/main/res and the AARs' res, and the binary
# resources apk that Robolectric reads (target/test-classes/com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
A=$T/aars
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
res_args=(-S src/main/res)
pkgs=()
for aar in "$A"/*.aar; do
  d=${aar%.aar}
  if [ ! -d "$d" ] || [ "$aar" -nt "$d" ]; then rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" classes.jar AndroidManifest.xml 'res/*' -d "$d" || true; fi
  if [ -f "$d/classes.jar" ]; then (cd "$T/classes" && unzip -qo "$d/classes.jar" -x 'META-INF/*'); fi
  if [ -d "$d/res" ]; then res_args+=(-S "$d/res"); fi
  if [ -f "$d/AndroidManifest.xml" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
assets=()
if [ -d src/main/assets ]; then assets=(-A src/main/assets); fi
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -0 "" \
  -M src/main/AndroidManifest.xml "${res_args[@]}" "${assets[@]}" -I "$FW" \
  -J "$T/generated-sources/r" --extra-packages "$extra" \
  -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$T/resources.ap_
android_custom_package=com.mivorio.dev641680.app1045015
PROPS
