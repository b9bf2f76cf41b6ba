package com.mivorio.dev641680.app1045015;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start command, not a test (the normal test run leaves it out):
 * mvn -q test -Dtest=Start -Dstation=Radio264395
 * Starts the station's launcher activity from the manifest as Android would, with Robolectric as
 * the host, prints the texts shown on its screen and writes target/&lt;station&gt;.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        String station = System.getProperty("station", "");
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        List<String> stations = new ArrayList<>();
        String className = null;
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(launcher, 0)) {
            String name = info.activityInfo.name;
            stations.add(name.substring(name.lastIndexOf('.') + 1));
            if (name.equals(station) || name.endsWith("." + station)) {
                className = name;
            }
        }
        if (className == null) {
            fail("No launcher activity \"" + station + "\" in the manifest. Give one of -Dstation=" + stations);
        }
        Class<? extends Activity> activityClass;
        try {
            activityClass = Class.forName(className).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            fail(station + " is in the manifest but not in the build (it is still excluded in pom.xml).");
            return;
        }

        playWhatTheServerAnswers();
        StationHost host = new StationHost();
        ActivityController<? extends Activity> controller = host.start(className, null);
        host.play(1000);
        View screen = controller.get().getWindow().getDecorView();

        System.out.println("== " + station);
        printTexts(screen);

        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target", station + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen: " + png.getAbsolutePath());

        controller.pause().stop().destroy();
    }

    /** The player opens what the server at a uri answers (as 1 minute of audio) and fails where none answers; an asset is always there. */
    private static void playWhatTheServerAnswers() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String uri = ReflectionHelpers.getField(source, "dataSource");
            if (uri.startsWith("http")) {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
                    connection.setConnectTimeout(2000);
                    connection.setReadTimeout(2000);
                    int code = connection.getResponseCode();
                    connection.disconnect();
                    if (code / 100 != 2) {
                        throw new IllegalStateException(uri + ": HTTP " + code);
                    }
                } catch (IOException e) {
                    throw new IllegalStateException(uri + ": " + e);
                }
            }
            return new ShadowMediaPlayer.MediaInfo(60000, 100);
        });
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                System.out.println(text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
