/*
 * Shows a radio playlist in a RecyclerView and controls playback through a bound AudioService,
 * sending it start-service intents for play, pause, stop and track changes. onCreate either builds
 * the list straight from resource arrays or asks Radio264402_PlaylistManager to load it from a
 * json file. PlaylistManagerReceiver then takes the loaded or expanded list, syncs its position
 * with the service and redraws the rows. onStart binds the service and registers local broadcast
 * receivers that drive the title, elapsed time, play/pause buttons and the blinking paused time,
 * and onStop unbinds and unregisters most of them. Context-menu actions keyed by group id open a
 * track info dialog fed by background metadata tasks, share text, set sounds behind permission
 * prompts and manage cached downloads, with the playlist field, the audioService reference and the
 * pending request pair as the state these paths share.
 */
package com.mivorio.dev641680.app1045015;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the adapter's row callbacks, so a tap reaches onTrackClicked and a long press builds
 * its menu in onCreateTrackContextMenu; the same object is also the click listener for the
 * transport buttons wired in onCreate.
 */
public class Radio264402 extends MivorioActivity
implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener
{
// Behavior settings
private static final boolean AUTO_ADVANCE = true;

/**
 * Dialog ids for the showDialog, onCreateDialog and onPrepareDialog cycle: preparing the progress
 * dialog starts the metadata fetch, and its result replaces it with the track info dialog.
 */
private static final int DIALOG_TRACK_INFO = 2;
private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
/**
 * Activity-result code for the system write-settings screen. It differs from the request codes 1
 * to 3 that setSoundWithPermission passes to the runtime permission prompt, so the two result
 * callbacks never mix them up.
 */
private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

// Playlist
int themeIndex = -1;
/**
 * The list this screen shows. It is replaced whenever the manager broadcasts a loaded or expanded
 * list, and onServiceConnected may swap in the service's own object so both sides share one
 * instance.
 */
private Playlist playlist;
private CacheConnectionState cacheConnectionState;
/**
 * Which request type (1 ringtone, 2 notification, 3 alarm) and which row a permission prompt was
 * for, so the later result callbacks can finish the action; -1 means nothing is pending, and every
 * way out of a prompt resets both.
 */
private int pendingRequestCode = -1;
private int pendingItemIndex = -1;

/**
 * Row index from the launching intent's AutoPlayTrack extra, -1 for none; it is consumed once, by
 * onServiceConnected or refreshRecyclerView, whichever first finds both the list and the service.
 */
private int autoPlayTrack = -1;
/**
 * True only on a fresh launch that did not come from a notification; it plays row 0 once when no
 * specific row was requested.
 */
private boolean autoPlayOnStart;
private PlayerMode playbackMode = PlayerMode.STREAM;

// Service related
private boolean retainingConfig;
private Toast toast = null;
/**
 * Starting tint for the transport icons and time text; applyThemeColors overwrites it, and
 * toolbarTint is derived from it there.
 */
private int iconColor = -536870913;
private int toolbarColor;
private int toolbarTint = -536870913;
/**
 * Display rotation read once in onCreate.
 */
private int lastRotation = -1;

// Controls
private SeekBar seekBar;
private TextView currentTimeView;
private TextView trackTitleView;
private ImageButton playButton;
private ImageButton pauseButton;
private ImageButton stopButton;
private String statusText;
protected LinearLayoutManager layoutManager;
protected RecyclerView recyclerView;
/**
 * Vertical scroll of the info dialog's scroll view; saved in onSaveInstanceState and reapplied by
 * onPrepareDialog after layout.
 */
int trackInfoScrollY;
/**
 * Text for the track info dialog. setTrackInfo or the file metadata callback fill these, and they
 * travel through the saved state bundle so a recreated activity can redraw the dialog.
 */
String trackInfoTitle;
String trackInfoAlbum;
String trackInfoArtist;
String trackInfoYear;
String trackInfoShoutcast;
String trackInfoDescription;
/**
 * Item whose info is being fetched; non-null from the context-menu choice until the fetch reports,
 * and saved as GettingTrackInfo so a recreated activity knows a fetch was in flight.
 */
AudioItem trackInfoItem;
/**
 * The running metadata task, kept so the progress dialog's cancel listener and onDestroy can stop
 * it.
 */
InfoTask trackInfoTask;
/**
 * True while the info dialog is up; the dialog's OK and cancel listeners clear it, and onCreate
 * uses it to pick the playlist file's maximum age.
 */
boolean showingTrackInfo;
private MenuItem refreshMenuItem;
/**
 * Set when showRefreshAction runs before the options menu exists; onCreateOptionsMenu then expands
 * the refresh item.
 */
private boolean startProgressWhenReady;

// Misc
private boolean titleVisible = false;
/**
 * Created while the activity is constructed, so its posts run on the main thread; the dialog swaps
 * after metadata fetches go through it.
 */
private final Handler handler = new Handler();
/**
 * Static, so one checker is shared by every instance of this screen.
 */
private static MivorioActivity.ParentChecker navigationChecker = new MivorioActivity.ParentChecker();

// Options menu and context menu related
private boolean playlistExpandable;
private boolean needRefreshAction;
/**
 * These flags gate the ringtone, notification, alarm and share entries: with false,
 * onCreateTrackContextMenu adds none of them and onContextItemSelected ignores their groups.
 */
private boolean ringtoneAllowed = false;
private boolean notificationAllowed = false;
private boolean alarmAllowed = false;
private boolean shareAllowed = false;
private boolean shareAsAction = false;
/**
 * Uri whose status page last failed with code -3 or -1; a new info request for the same uri skips
 * the network fetch. Volatile so a write from any thread is seen by the next read.
 */
volatile String lastBadHtml;

// Audio Service related
private ServiceConnection serviceConnection = new ServiceConnection() {
// Runs on each successful bind. The service comes from the binder's serviceRef, so it is checked
// for null before use; the bound flag is set either way.
@Override
public void onServiceConnected(ComponentName className, IBinder service) {
audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
serviceBound = true;
showsElapsedTime();
updateNowPlayingUi();
// If the service is paused on this screen's list, the elapsed time starts blinking, just as the
// Paused broadcast would do.
if (audioService != null) {
if (isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
if (blinker != null) {
blinker.start();
}
}
}
if (playlist != null && audioService != null) {
Playlist servicePlaylist = audioService.getPlaylist();
if (servicePlaylist != null && servicePlaylist.size() != 0) {
// A non-empty service list from the same template is adopted as our own object, so the adapter and
// the service share indexes and row states; a different non-empty list is left alone.
if (playlist.isSameAs(servicePlaylist)) {
playlist = servicePlaylist;
audioService.playerType = 3;
audioService.setAutoPlay(isCacheSyncEnabled());
isCacheSyncEnabled();
PlaylistAdapter adapter
= (PlaylistAdapter)recyclerView.getAdapter();
if (adapter != null) {
adapter.setPlaylist(servicePlaylist);
}
}
} else {
// Service does not have a playlist, so hand it ours.
audioService.setPlaylist(playlist);
audioService.playerType = 3;
audioService.setAutoPlay(isCacheSyncEnabled());
}
isCacheSyncEnabled();
boolean serviceIsPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
// Auto play fires only when it would not cut in: the service is stopped, or paused on another
// list. Example: paused on this same list gives false, so the user's paused track is not
// restarted.
boolean autoPlay = audioService.isStopped() || (audioService.isPaused() && !serviceIsPlayingPlaylist);
if (autoPlayTrack >= 0) {
if (autoPlay) {
playTrackAt(autoPlayTrack);
}
// Both one-shot requests are cleared here, so a later rebind or refreshRecyclerView does not start
// playback again.
autoPlayTrack = -1;
autoPlayOnStart = false;
} else if (autoPlayOnStart) {
if (autoPlay) {
playTrackAt(0);
}
autoPlayOnStart = false;
}
}
}
@Override
public void onServiceDisconnected(ComponentName className) {
// Only the flag is cleared; audioService keeps its last reference until onDestroy.
serviceBound = false;
}
};

private ServiceConnection cacheConnection = new ServiceConnection() {
@Override
public void onServiceConnected(ComponentName className, IBinder service) {
// Same binder shape as the audio service: the reference comes from serviceRef. The cache service
// is pointed at its shared index file before loadAndMerge is called with this screen's own cache
// file.
audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
cacheBound = true;
audioCacheService.setCurrentFilename("audio_cache.dat");
audioCacheService.loadAndMerge("Radio264402_cache.dat");
isCacheSyncEnabled();
}
@Override
public void onServiceDisconnected(ComponentName className) {
cacheBound = false;
// The connection state is dropped on disconnect so nothing from the old connection carries into
// the next one.
cacheConnectionState = null;
isCacheSyncEnabled();
}
};
private AudioService audioService;
private boolean serviceBound = false;
/**
 * True from the bindService call until onStop. It keeps onStart and playTrackAt from binding twice
 * while the connection is pending, and lets onStop unbind even before the connection callback
 * arrived.
 */
private boolean bindRequested = false;
private AudioServiceReceiver audioReceiver;
private PlaylistManagerReceiver playlistReceiver;
private SetRingtoneReceiver ringtoneReceiver;
private AudioCacheService audioCacheService;
private boolean cacheBound;
/**
 * Background cache reconciliation; onStop cancels it so it cannot redraw the list after the screen
 * stops.
 */
private CacheSyncTask cacheTask;

/**
 * Content view of the info dialog, inflated in onCreateDialog; onPrepareDialog fills it and
 * onSaveInstanceState reads its scroll position.
 */
private View trackInfoView;
private LocalBroadcastManager broadcastManager;

// Blink timer
private BlinkTimer blinker = new BlinkTimer(new Runnable()
{
// Each tick applies the current titleVisible and then flips it, so the time text alternates
// between shown and hidden while the blinker runs. Code that stops the blinker forces the view
// back to VISIBLE, since it may stop in the hidden phase.
@Override
public void run()
{
if (currentTimeView != null) {
currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
titleVisible = !titleVisible;
}
}
});

// Updates the position display once a second while playing
private Runnable progressUpdater = new Runnable()
{
@Override
public void run()
{
// The seek bar branch and the text-only branch differ only in which view reposts; a position of -1
// means the service has none yet and shows 0:00.
if (audioService != null) {
if (seekBar != null) {
int pos = audioService.getPosition();
if (pos != -1) {
seekBar.setProgress(pos);
setCurrentTimeText(getCacheTimeText(pos));
} else {
seekBar.setProgress(pos);
setCurrentTimeText("0:00");
}
if (audioService.isPlaying()) {
// Reposting only while isPlaying lets a pause or stop end the loop by itself; updateNowPlayingUi
// starts it again.
seekBar.postDelayed(progressUpdater, 1000L);
}
return;
}
showsElapsedTime();
int pos = audioService.getPosition();
if (pos != -1) {
setCurrentTimeText(getCacheTimeText(pos));
} else {
setCurrentTimeText("0:00");
}
if (audioService.isPlaying()) {
currentTimeView.postDelayed(progressUpdater, 1000L);
}
}
}
};

// Fixed feature switches of this player
private static boolean hasSeekBar() {
// Constants for this screen: no seek bar, elapsed time and now-playing text on, cache sync off,
// and repeat OFF as the fallback when no repeat mode is stored.
return false;
}

private static boolean showsElapsedTime() {
return true;
}

private static boolean showsNowPlayingText() {
return true;
}

private static boolean isCacheSyncEnabled() {
return false;
}

private static Playlist.RepeatMode getRepeatMode() {
return Playlist.RepeatMode.OFF;
}

/**
 * Example: title "Song", artist "A", year "1999" gives "Song (A, 1999)". A missing artist gives
 * "Song (Album, 1999)". Web links also get their uri after a space. Without a title the uri is
 * used, and with neither the result is empty.
 */
private String buildNowPlayingText(AudioItem item) {
// The bracketed part joins whichever of artist, album and year are present with a comma and space;
// the brackets are added only when at least one is present, so a bare title gets no empty
// brackets.
String trackName = "";
if (item != null
&& item.title != null
&& item.title.length() > 0) {
trackName = item.title;
String artist = item.artist;
String album = item.album;
String year = item.year;
boolean haveArtist = (artist != null && artist.length() > 0);
boolean haveAlbum = (album != null && album.length() > 0);
boolean haveYear = (year != null && year.length() > 0);
if (haveArtist || haveAlbum || haveYear) {
trackName += " (";
StringBuilder builder = new StringBuilder();
if (haveArtist) {
builder.append(artist);
if (haveAlbum) {
builder.append(", ").append(album);
}
if (haveYear) {
builder.append(", ").append(year);
}
} else {
if (haveAlbum) {
builder.append(album);
if (haveYear) {
builder.append(", ").append(year);
}
} else if (haveYear) {
builder.append(year);
}
}
builder.append(")");
trackName += builder.toString();
}
if (item.hasShareableUri()) {
if (trackName.length() > 0) {
trackName += " ";
}
trackName += item.uri;
}
} else if (item != null
&& item.uri != null
&& item.uri.length() > 0) {
trackName = item.uri;
}
// The text goes through the listening_to format only when non-empty; an empty result lets callers
// spot a row with neither title nor uri and use the app name instead, as both share paths do.
String nowPlaying
= trackName.length() > 0 ? getString(R.string.listening_to, trackName) : "";
return nowPlaying;
}

/**
 * Delegates to TimeFormatter, so the progress loop and position broadcasts format time the same
 * way.
 */
private static String getCacheTimeText(int secs) {
return TimeFormatter.format(secs);
}

/**
 * Returns "radio_event".
 */
private static String getEventName() {
return "Radio".toLowerCase() + "_event";
}

/**
 * The stored preference wins; without it the mode comes from the local list, then the service,
 * then SEQUENTIAL. valueOf throws IllegalArgumentException if the stored text is not an OrderMode
 * name.
 */
private Playlist.OrderMode getShuffleMode() {
String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
Playlist.OrderMode shuffleMode = storedMode != null ? Playlist.OrderMode.valueOf(storedMode) : null;
if (shuffleMode == null) {
if (playlist != null) {
shuffleMode = playlist.orderMode;
} else if (audioService != null) {
shuffleMode = audioService.getOrderMode();
} else {
shuffleMode = Playlist.OrderMode.SEQUENTIAL;
}
}
return shuffleMode;
}

/**
 * A stored REPEAT_MODE wins; otherwise the fixed fallback from getRepeatMode, which is OFF. An
 * unknown stored name throws.
 */
private Playlist.RepeatMode getStoredRepeatMode() {
String storedMode = getPrefs().getString("REPEAT_MODE", null);
return storedMode != null ? Playlist.RepeatMode.valueOf(storedMode) : getRepeatMode();
}

/**
 * Maps a sound kind to its label: 1 ringtone, 2 notification sound, 4 alarm sound. Any other kind
 * throws, so request type 3 must first become kind 4, as setSoundWithPermission does.
 */
private String getRingtoneTypeName(int kind) {
int resId;
switch (kind) {
case 1 :
resId = R.string.ringtone;
break;
case 2 :
resId = R.string.notification_sound;
break;
case 4 :
resId = R.string.alarm_sound;
break;
default :
throw new IllegalArgumentException("Invalid type: " + String.valueOf(kind));
}
return String.valueOf(getString(resId));
}

/**
 * Compares with the text of Environment.MEDIA_MOUNTED; read-only or absent storage counts as not
 * mounted.
 */
private static boolean isExternalStorageMounted()
{
return "mounted".equals(Environment.getExternalStorageState());
}

/**
 * -1 means no color was supplied: the toolbar theme's primary color is used, and with no toolbar
 * theme iconColor keeps its value. Any other value is used as is. toolbarTint then becomes the
 * theme's secondary color when a toolbar theme exists, else iconColor.
 */
private void applyThemeColors(int uiColor) {
int color = uiColor;
if (color == -1) {
int colorThemeAttr = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
if (colorThemeAttr != 0) {
color = ThemeAttrs.getPrimaryColor(ThemeAttrs.getThemedContext(this, colorThemeAttr));
iconColor = color;
}
} else {
iconColor = color;
}
toolbarTint = iconColor;
int toolbarThemeAttr = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
if (toolbarThemeAttr != 0) {
toolbarTint = ThemeAttrs.getSecondaryColor(ThemeAttrs.getThemedContext(this, toolbarThemeAttr), iconColor);
}
ImageView imageView;

// Each control is looked up and tinted only when the inflated layout has it, so a layout missing
// one does not throw.
imageView = (ImageView)findViewById(R.id.play);
if (imageView != null) {
imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
}
imageView = (ImageView)findViewById(R.id.pause);
if (imageView != null) {
imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
}
TextView textView;
textView = (TextView)findViewById(R.id.track_title);
if (textView != null) {
textView.setTextColor(iconColor);
}
textView = (TextView)findViewById(R.id.time_current);
if (textView != null) {
textView.setTextColor(iconColor);
}
imageView = (ImageView)findViewById(R.id.stop);
if (imageView != null) {
imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
}
}

@Override
protected String getActivityTitleForAnalytics() {
return getString(R.string.Radio264402_activity_title);
}

@Override
protected String getActivityTypeForAnalytics() {
return "Radio";
}

@Override
protected boolean getHandleCustomWindowColor() {
return false;
}

/**
 * A fixed-name preferences file holding PLAYLIST_MODE and REPEAT_MODE; the list position and
 * playback snapshot go instead to getPreferences, which is per activity.
 */
private SharedPreferences getPrefs() {
return getSharedPreferences("com.mivorio.dev641680.app1045015.AudioActivity", 0);
}

@Override
public String[] getParentClassNamesArray() {
return getResources().getStringArray(R.array.activity_000_classes);
}

@Override
protected boolean isDetailActivity() {
return false;
}

@Override
protected boolean isToolbarEnabled() {
return true;
}

/**
 * True only with a bound cache service and a non-empty argument: the service maps it to a cache
 * path and the file must exist on disk.
 */
private boolean hasCachedFile(String uri) {
if (audioCacheService != null
&& uri != null
&& uri.length() > 0) {
String path = audioCacheService.getCachedPath(uri);
File file = new File(path);
return file.exists();
}
return false;
}

/**
 * True when the argument is non-null and differs from the last uri whose status page failed.
 * Example: lastBadHtml "u" and argument "u" gives false, so onPrepareDialog skips the fetch and
 * opens the dialog without stats.
 */
private boolean hasChangedHtml(String html) {
return (html != null
&& !html.equals(lastBadHtml));
}

/**
 * Only a telephony manager that reports PHONE_TYPE_NONE returns false; when there is no telephony
 * manager at all, the device counts as having phone service.
 */
private boolean hasPhoneService() {
TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
if (telManager != null
&& telManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
return false;
}
return true;
}

/**
 * From API 23, writing system settings needs the separate grant that Settings.System.canWrite
 * checks; earlier versions always allow it.
 */
private boolean canWriteSettings() {
return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
}

/**
 * Collapses the refresh action view and drops any deferred request, so a menu built later does not
 * start the progress state again.
 */
private void hideRefreshAction() {
if (refreshMenuItem != null) {
MenuItemCompat.collapseActionView(refreshMenuItem);
}
startProgressWhenReady = false;
}

/**
 * Delegates to the shared static checker with the "material" key.
 */
@Override
protected boolean isParentReachable() {
return navigationChecker.isReachable(this, "material");
}

/**
 * Means the service holds a list from the same template as ours, not that audio is sounding; false
 * when either side is missing. Most UI updates and every service broadcast handled here are gated
 * on it.
 */
private boolean isPlaylistPlaying() {
boolean serviceIsPlayingPlaylist = false;
if (audioService != null
&& playlist != null) {
serviceIsPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
}
return serviceIsPlayingPlaylist;
}

/**
 * Asks the playlist manager to rebuild the list. The template goes through the static
 * setCurrentPlaylist ahead of the EXPAND intent, and the resource-array ids describe the tracks.
 * The manager answers with PLAYLIST_EXPANDED or ERROR, and the receiver then applies the stored
 * repeat and order modes, so OFF here does not stick.
 */
private void refreshPlaylist() {
Intent intent = new Intent("com.mivorio.dev641680.app1045015.Radio264402.PlaylistManager.action.EXPAND", null,
getApplicationContext(), Radio264402_PlaylistManager.class);
Playlist.PlaylistBuilder builder
= new Playlist.PlaylistBuilder(this);
builder.folder = "Radio264402/radio_playlist_4";
builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
builder.orderMode = getShuffleMode();
builder.repeatMode = Playlist.RepeatMode.OFF;
builder.id = getClass().getName();
Radio264402_PlaylistManager.setCurrentPlaylist(builder.build());
intent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.FILES_RES_ID",
R.array.Radio264402_track_files);
intent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.TITLES_RES_ID",
R.array.Radio264402_track_titles);
intent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
R.array.Radio264402_track_descriptions);
intent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.TRACK_TYPES_RES_ID",
R.array.Radio264402_track_types);
intent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.FILENAME",
"Radio264402_playlist.json");
intent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
startService(intent);
// Shows refresh progress until the expanded or error broadcast hides it; if the menu is not built
// yet the request is deferred.
showRefreshAction();
}

/**
 * Creates the adapter on first use, otherwise swaps the list into the existing one, then scrolls
 * back to the saved row.
 */
private void refreshRecyclerView() {
if (recyclerView == null) { return; }

if (recyclerView.getAdapter() == null) {
recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
R.layout.audio_list_row_radio264402));
} else {
PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
if (adapter != null) {
adapter.setPlaylist(playlist);
}
}
restoreScrollPosition();
// Same one-shot auto play rule as onServiceConnected, needing both the list and the service.
// autoPlayOnStart is cleared after either branch, autoPlayTrack only in its own.
if (playlist != null && audioService != null) {
boolean autoPlay = false;
if (autoPlayTrack >= 0) {
boolean serviceIsPlayingPlaylist
= playlist.isSameAs(audioService.getPlaylist());
if (audioService.isStopped()
|| (audioService.isPaused() && !serviceIsPlayingPlaylist)) {
autoPlay = true;
}
if (autoPlay) {
playTrackAt(autoPlayTrack);
}
autoPlayTrack = -1;
} else if (autoPlayOnStart) {
boolean serviceIsPlayingPlaylist
= playlist.isSameAs(audioService.getPlaylist());
if (audioService.isStopped()
|| (audioService.isPaused() && !serviceIsPlayingPlaylist)) {
autoPlay = true;
}
if (autoPlay) {
playTrackAt(0);
}
}
autoPlayOnStart = false;
}
}

/**
 * Remembers the request before the prompt, since the answer arrives later in onActivityResult. OK
 * opens the system write-settings page for this package; the negative button, any other button and
 * cancel all clear the pending pair.
 */
private void requestWriteSettingsPermission(final int kind, int itemIndex) {
pendingRequestCode = kind;
pendingItemIndex = itemIndex;
DialogInterface.OnClickListener clickHandler
= new DialogInterface.OnClickListener() {
@Override
public void onClick(DialogInterface dialog, int which) {
switch (which) {
case DialogInterface.BUTTON_POSITIVE:
Intent intent
= new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
intent.setData(Uri.parse("package:com.mivorio.dev641680.app1045015"));
startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
break;
case DialogInterface.BUTTON_NEGATIVE:
default:
pendingRequestCode = -1;
pendingItemIndex = -1;
break;
}
} };

DialogInterface.OnCancelListener cancelListener
= new DialogInterface.OnCancelListener() {
@Override
public void onCancel(DialogInterface dialog) {
pendingRequestCode = -1;
pendingItemIndex = -1;
} };

String promptMsg = getString(R.string.write_settings_permission_request);

showConfirmDialog(promptMsg, clickHandler, cancelListener);
}

/**
 * Reads the row stored by saveListPosition, defaulting to the first row.
 */
private void restoreScrollPosition() {
SharedPreferences prefs = getPreferences(MODE_PRIVATE);
if (prefs != null) {
int listIndex = prefs.getInt("listIndex", 0);
if (layoutManager != null) {
layoutManager.scrollToPosition(listIndex);
}
}
}

/**
 * Hands the current list to the manager through the static slot and asks it to write the json
 * file; the manager answers with PLAYLIST_SAVED.
 */
private void savePlaylist() {
Intent intent = new Intent("com.mivorio.dev641680.app1045015.Radio264402.PlaylistManager.action.SAVE", null,
this, Radio264402_PlaylistManager.class);
intent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.FILENAME", "Radio264402_playlist.json");
Radio264402_PlaylistManager.setCurrentPlaylist(playlist);
startService(intent);
}

/**
 * Stores the first fully visible row, or 0 when none is fully visible and the layout manager
 * returns -1, plus the list's playback state name and current index. commit writes synchronously,
 * so the values are stored before the caller goes on.
 */
private void saveListPosition() {
if (layoutManager != null) {
int listIndex
= layoutManager.findFirstCompletelyVisibleItemPosition();
if (listIndex == -1) {
listIndex = 0;
}
SharedPreferences prefs
= getPreferences(MODE_PRIVATE);
if (prefs != null) {
SharedPreferences.Editor editor = prefs.edit();
if (editor != null) {
editor.putInt("listIndex", listIndex);
if (playlist != null) {
editor.putString("playerState",
playlist.playbackState.name());
int currentIndex = playlist.getCurrentIndex();
editor.putInt("currentTrack", currentIndex);
}
editor.commit();
}
}
}
}

/**
 * The view is looked up lazily and cached; onStop does not clear this one.
 */
private void setCurrentTimeText(String timeString) {
if (currentTimeView == null) {
currentTimeView
= (TextView)findViewById(R.id.time_current);
}
if (currentTimeView != null) {
currentTimeView.setText(timeString);
}
}

/**
 * Applies the mode to the service, the local list and the preference, so it survives a reload of
 * the list. Menu paths pass a null message and get no toast.
 */
private void setRepeatMode(Playlist.RepeatMode newMode, String msg) {
if (audioService != null) {
audioService.setRepeatMode(newMode);
}
if (playlist != null) {
playlist.repeatMode = newMode;
}
SharedPreferences prefs = getPrefs();
if (prefs != null) {
SharedPreferences.Editor editor = prefs.edit();
if (editor != null) {
editor.putString("REPEAT_MODE", newMode.name());
editor.commit();
}
}
if (msg != null && msg.length() > 0) {
showToast(msg);
}
}

/**
 * Checks run in order: storage mounted, list present, index valid, not a live stream, then phone
 * service for kind 1 only; each failure shows its own toast. On success SetRingtoneService gets
 * the item, the folder and the kind, and replies by broadcast.
 */
private void setRingtone(int itemIndex, int kind) {
if (isExternalStorageMounted()) {
if (playlist != null) {
AudioItem item;
if (playlist.isValidIndex(itemIndex)) {
item = playlist.getItem(itemIndex);
} else {
item = null;
}
if (item != null) {
if (item.type.isLiveStream()) {
Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(kind)),
Toast.LENGTH_LONG).show();
} else {
if (hasPhoneService() || kind != 1) {
Intent intent = new Intent(this, SetRingtoneService.class);
intent.putExtra("com.mivorio.dev641680.app1045015.SetRingtoneService.AUDIO_ITEM", item);
intent.putExtra("com.mivorio.dev641680.app1045015.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
intent.putExtra("com.mivorio.dev641680.app1045015.SetRingtoneService.RINGTONE_TYPE", kind);
startService(intent);
} else {
Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
.show();
}
}
} else {
Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
.show();
}
} else {
Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
}
} else {
Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(kind)),
Toast.LENGTH_LONG).show();
}
}

/**
 * The local and service lists can be different objects, so both get the new order, and the
 * preference keeps it for getShuffleMode.
 */
private void setShuffleMode(Playlist.OrderMode newMode, String msg) {
if (playlist != null) {
playlist.orderMode = newMode;
}
Playlist servicePlaylist;
if (audioService != null) {
servicePlaylist = audioService.getPlaylist();
} else {
servicePlaylist = null;
}
if (servicePlaylist != null) {
servicePlaylist.orderMode = newMode;
}
SharedPreferences prefs = getPrefs();
if (prefs != null) {
SharedPreferences.Editor editor = prefs.edit();
if (editor != null) {
editor.putString("PLAYLIST_MODE",
newMode.name());
editor.commit();
}
}
if (msg != null && msg.length() > 0) {
showToast(msg);
}
}

/**
 * Request types 1, 2 and 3 become sound kinds 1, 2 and 4. Without the storage permission the type
 * doubles as the permission request code, read back in onRequestPermissionsResult, and the
 * rationale dialog comes first when the platform asks for one. With the permission already granted
 * the sound is set at once and the pending pair cleared.
 */
private void setSoundWithPermission(int requestType, int itemIndex) {
pendingRequestCode = requestType;
pendingItemIndex = itemIndex;
if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
!= PackageManager.PERMISSION_GRANTED) {
if (ActivityCompat.shouldShowRequestPermissionRationale(this,
Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
DialogInterface.OnClickListener clickHandler
= new DialogInterface.OnClickListener() {
@Override
public void onClick(DialogInterface dialog, int which) {
switch (which) {
case DialogInterface.BUTTON_POSITIVE:
ActivityCompat.requestPermissions(Radio264402.this,
new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
pendingRequestCode);
break;
case DialogInterface.BUTTON_NEGATIVE:
default:
pendingRequestCode = -1;
pendingItemIndex = -1;
break;
}
} };

DialogInterface.OnCancelListener cancelListener
= new DialogInterface.OnCancelListener() {
@Override
public void onCancel(DialogInterface dialog) {
pendingRequestCode = -1;
pendingItemIndex = -1;
} };

String promptMsg
= getString(R.string.file_save_permission_request);

showConfirmDialog(promptMsg, clickHandler, cancelListener);
} else {
ActivityCompat.requestPermissions(this,
new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
requestType);
}
} else {
switch (requestType) {
case 1 :
setRingtone(itemIndex, 1);
break;
case 2 :
setRingtone(itemIndex, 2);
break;
case 3 :
setRingtone(itemIndex, 4);
break;
default:
break;
}
pendingRequestCode = -1;
pendingItemIndex = -1;
}
}

/**
 * statusText keeps the text even without a view, so onSaveInstanceState can restore it.
 */
private void setTrackTitle(String title) {
statusText = title;
if (trackTitleView == null) {
trackTitleView
= (TextView)findViewById(R.id.track_title);
}
if (trackTitleView != null) {
trackTitleView.setText(title);
}
}

/**
 * One handler serves both buttons and switches on which; a back press or outside tap goes to the
 * cancel listener instead.
 */
private void showConfirmDialog(String prompt,
DialogInterface.OnClickListener clickHandler,
DialogInterface.OnCancelListener cancelListener) {
new AlertDialog.Builder(this)
.setMessage(prompt)
.setPositiveButton(android.R.string.ok, clickHandler)
.setNegativeButton(android.R.string.cancel, clickHandler)
.setOnCancelListener(cancelListener)
.create()
.show();
}

/**
 * Without a menu item yet the request is recorded, and onCreateOptionsMenu replays it.
 */
private void showRefreshAction() {
if (refreshMenuItem != null) {
MenuItemCompat.expandActionView(refreshMenuItem);
startProgressWhenReady = false;
} else {
startProgressWhenReady = true;
}
}

/**
 * Reuses one Toast, so repeated toggles replace the text instead of queueing several; empty text
 * shows nothing.
 */
private void showToast(String text) {
if (text != null && text.length() > 0) {
if (toast == null) {
toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
}
if (toast != null) {
toast.setText(text);
toast.show();
}
}
}

/**
 * Clears the fetch state first, so the progress cancel listener and onSaveInstanceState no longer
 * treat a fetch as running. The dialog swap is posted to the handler, so it runs on the main
 * thread after the current call returns.
 */
private void showTrackInfo(final AudioItem item, final StreamStats stats) {
trackInfoTask = null;
trackInfoItem = null;
if (handler != null) {
handler.post(new Runnable() {
@Override
public void run() {
removeDialog(DIALOG_TRACK_INFO_PROGRESS);
setTrackInfo(item, stats);
trackInfoScrollY = 0;
showingTrackInfo = true; // For when it's destroyed and recreated.
showDialog(DIALOG_TRACK_INFO);
hasChangedHtml(item.uri);
}
});
}
}

/**
 * With real stats (anything but the StreamStats.empty() instance, compared by identity) the title
 * gains the current song after two line separators, e.g. "Station" and "Tune" give Station, a
 * blank line, Tune; an empty song title leaves the item title alone. Status, listeners, peak,
 * maximum and bitrate form the stats block; otherwise it is empty. Artist, album and year are
 * blanked, so their dialog sections hide.
 */
private void setTrackInfo(AudioItem item, StreamStats stats) {
String stationInfo;
if (stats != null
&& stats != StreamStats.empty()) {
String newline = System.getProperty("line.separator");
trackInfoTitle = stats.getSongTitle().length() > 0
? item.title + newline + newline + stats.getSongTitle()
: item.title;
StringBuilder builder = new StringBuilder();
builder.append(getString((stats.status != 0
? R.string.metadata_status_online
: R.string.metadata_status_offline)));
builder.append(newline)
.append(getString(R.string.metadata_current_listeners,
stats.currentListeners, stats.uniqueListeners));
builder.append(newline)
.append(getString(R.string.metadata_peak_listeners,
stats.peakListeners));
builder.append(newline)
.append(getString(R.string.metadata_max_listeners,
stats.maxListeners));
builder.append(newline)
.append(getString(R.string.metadata_bitrate,
stats.bitrate));
stationInfo = builder.toString();
} else {
trackInfoTitle = item.title;
stationInfo = "";
}
trackInfoShoutcast = stationInfo;
trackInfoArtist = "";
trackInfoAlbum = "";
trackInfoYear = "";
trackInfoDescription = item.description;
}

/**
 * Hands a freshly loaded list to the service while keeping its position. If the service holds
 * another object from a different template, the method returns and leaves the service untouched;
 * if it holds nothing, the loaded list is simply handed over.
 */
private void syncServicePlaylist(Playlist loadedPlaylist) {
if (audioService != null && loadedPlaylist != null) {
Playlist servicePlaylist = audioService.getPlaylist();
if (servicePlaylist != null) {
Playlist.ensureLoaded();
if (servicePlaylist != playlist) {
if (!servicePlaylist.isSameAs(loadedPlaylist)) {
return;
}
// Both come from the same template, so carry over the
// service's current track.
int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
// The service list's index is used only while its item is still the service's current item;
// otherwise the current item is looked up in the loaded list, first as an item and then by uri,
// and -1 leaves the loaded index as it was.
if (servicePlaylistIndex == -1 ||
!AudioItem.isSameTrack(servicePlaylist.getItem(servicePlaylistIndex),
audioService.getCurrentItem())) {
AudioItem serviceAudioItem = audioService.getCurrentItem();
if (serviceAudioItem != null) {
servicePlaylistIndex = loadedPlaylist.indexOf(serviceAudioItem);
if (servicePlaylistIndex == -1) {
servicePlaylistIndex = loadedPlaylist.indexOfUri(serviceAudioItem.uri);
}
} else {
servicePlaylistIndex = -1;
}
}
if (loadedPlaylist.isValidIndex(servicePlaylistIndex)) {
loadedPlaylist.setCurrentIndex(servicePlaylistIndex);
}
}
// The playback state is copied even when the service list is this very object.
loadedPlaylist.playbackState = audioService.getPlaybackState();
}
audioService.setPlaylist(loadedPlaylist);
audioService.playerType = 3;
}
}

/**
 * Shows pause only when the service is playing this screen's list, otherwise play; when both
 * buttons exist exactly one is visible.
 */
private void updatePlayPauseButtons(boolean isPlaying) {
isPlaying = (isPlaying && isPlaylistPlaying());
if (playButton == null) {
playButton = (ImageButton)findViewById(R.id.play);
}
if (playButton != null) {
if (isPlaying) {
playButton.setVisibility(View.GONE);
} else {
playButton.setVisibility(View.VISIBLE);
}
}
if (pauseButton == null) {
pauseButton = (ImageButton)findViewById(R.id.pause);
}
if (pauseButton != null) {
if (isPlaying) {
pauseButton.setVisibility(View.VISIBLE);
} else {
pauseButton.setVisibility(View.GONE);
}
}
}

/**
 * Moves the local index first, then reads the row item from the adapter; recyclerView must be set,
 * which onCreate does. With no item or no service nothing more happens; otherwise the service gets
 * our list and a PLAY intent carrying the index.
 */
private void playTrackAt(int position) {
if (playlist != null) {
playlist.setCurrentIndex(position);
}
PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
AudioItem item = null;
if (adapter != null) {
item = adapter.getItem(position);
}
if (item != null
&& audioService != null) {
audioService.setPlaylist(playlist);
audioService.playerType = 3;
audioService.setAutoPlay(false);
Intent intent = new Intent(audioService.getPlayAction(),
null, this, audioService.getClass());
intent.putExtra("com.mivorio.dev641680.app1045015.extra.TRACK_INDEX", position);
startService(intent);
// Clearing the cached title view makes updateNowPlayingUi reload the title, since it only sets the
// title while that view is null.
trackTitleView = null;
// With a bind still pending, this binds with the same intent; once connected, onServiceConnected
// refreshes the UI, and an already bound screen refreshes now.
if (!serviceBound) {
bindRequested = true;
bindService(intent, serviceConnection,
Context.BIND_AUTO_CREATE);
} else {
updateNowPlayingUi();
}
}
}

/**
 * Does nothing unless the service holds our list. The position is formatted as in the progress
 * loop, and the loop starts when playing; without a track only 0:00 is shown.
 */
private void updateNowPlayingUi() {
if (audioService != null
&& isPlaylistPlaying()) {
if (audioService.hasTrack()) {
if (trackTitleView == null) {
setTrackTitle(audioService.getNowPlayingText());
}
int pos = audioService.getPosition();
String s;
if (pos != -1) {
s = TimeFormatter.format(pos);
} else {
s = "0:00";
}
setCurrentTimeText(s);
if (audioService.isPlaying() &&
currentTimeView != null) {
currentTimeView.postDelayed(progressUpdater, 1000);
}
} else {
setCurrentTimeText("0:00");
}
updatePlayPauseButtons(audioService.isPlaying());
}
}

/**
 * Only the write-settings result is handled here. The grant is checked through canWriteSettings
 * rather than the result code; if allowed, the remembered request is replayed through
 * setSoundWithPermission, which may still ask for the storage permission.
 */
@Override
public void onActivityResult(int requestCode, int resultCode, Intent data) {
if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
if (canWriteSettings()) {
if (pendingRequestCode != -1
&& pendingItemIndex != -1) {
int requestType = pendingRequestCode;
int itemIndex = pendingItemIndex;
setSoundWithPermission(requestType, itemIndex);
}
} else {
pendingRequestCode = -1;
pendingItemIndex = -1;
}
}
super.onActivityResult(requestCode, resultCode, data);
}

@Override
public void onBackPressed() {
super.onBackPressed();
}

@Override
public void onClick(final View view) {
// A null view is ignored; otherwise the action follows the view id.
if (view == null) {return;}
final int id = view.getId();
if (id == R.id.play) {
// Play hands the service our list first, so it starts this screen's list even if the service held
// another, and sends the list's current index, or 0 with no list.
if (audioService != null) {
audioService.setPlaylist(playlist);
audioService.playerType = 3;
Intent intent = new Intent(audioService.getPlayAction(),
null, this, audioService.getClass());
int index;
if (playlist != null) {
index = playlist.getCurrentIndex();
} else {
index = 0;
}
intent.putExtra("com.mivorio.dev641680.app1045015.extra.TRACK_INDEX", index);
intent.putExtra("com.mivorio.dev641680.app1045015.extra.PLAYER_TYPE", 3);
startService(intent);
getEventName();
getActivityTitleForAnalytics();
}
} else if (id == R.id.pause) {
if (audioService != null) {
Intent intent = new Intent(audioService.getPauseAction(),
null, this, audioService.getClass());
startService(intent);
}
} else if (id == R.id.stop) {
if (audioService != null) {
Intent intent = new Intent(audioService.getStopAction(),
null, this, audioService.getClass());
startService(intent);
}
} else if (id == R.id.prev) {
// When the service holds our list it moves tracks itself; otherwise only the local index moves and
// the rows redraw, so the next play starts from there.
if (isPlaylistPlaying()) {
Intent intent = new Intent(audioService.getPrevAction(),
null, this, audioService.getClass());
startService(intent);
} else {
if (playlist != null) {
playlist.previous();
RecyclerView.Adapter adapter = recyclerView.getAdapter();
if (adapter != null) {
adapter.notifyDataSetChanged();
}
} else {
Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
}
}
} else if (id == R.id.next) {
if (isPlaylistPlaying()) {
Intent intent = new Intent(audioService.getNextAction(),
null, this, audioService.getClass());
startService(intent);
} else {
if (playlist != null) {
playlist.advance(Playlist.AdvanceReason.MANUAL);
RecyclerView.Adapter adapter = recyclerView.getAdapter();
if (adapter != null) {
adapter.notifyDataSetChanged();
}
} else {
Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
}
}
} else if (id == R.id.indicator_shuffle) {
// The current mode comes from getShuffleMode, so the stored preference decides which way the
// toggle goes.
Playlist.OrderMode mode = getShuffleMode();
if (mode == Playlist.OrderMode.SEQUENTIAL) {
String msg = getString(R.string.audio_shuffle_is_on);
setShuffleMode(Playlist.OrderMode.SHUFFLE, msg);
} else {
String msg = getString(R.string.audio_shuffle_is_off);
setShuffleMode(Playlist.OrderMode.SEQUENTIAL, msg);
}
} else if (id == R.id.indicator_repeat) {
// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF. With no list the current mode counts as
// OFF, so a tap gives ONE_TRACK on the service and in the preference.
Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
switch (mode) {
case OFF:
setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
getString(R.string.repeating_current_song));
break;
case ONE_TRACK:
setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
getString(R.string.repeating_all_songs));
break;
case ALL_TRACKS:
setRepeatMode(Playlist.RepeatMode.OFF,
getString(R.string.repeat_is_off));
break;
default:
break;
}
}
}

/**
 * The menu item id carries the playlist index and the group id carries the action, matching
 * onCreateTrackContextMenu.
 */
@Override
public boolean onContextItemSelected(MenuItem item)
{
final int itemIndex = item.getItemId();
// An id of -1 goes to the base class, as does any group not listed below.
if (itemIndex != -1) {
int category = item.getGroupId();
switch (category) {
case 1:
// Groups 1 to 3 need the write-settings grant first, then the storage permission inside
// setSoundWithPermission.
if (ringtoneAllowed) {
if (canWriteSettings()) {
setSoundWithPermission(1, itemIndex);
} else {
requestWriteSettingsPermission(1, itemIndex);
}
}
break;
case 2:
if (notificationAllowed) {
if (canWriteSettings()) {
setSoundWithPermission(2, itemIndex);
} else {
requestWriteSettingsPermission(2, itemIndex);
}
}
break;
case 3:
if (alarmAllowed) {
if (canWriteSettings()) {
setSoundWithPermission(3, itemIndex);
} else {
requestWriteSettingsPermission(3, itemIndex);
}
}
break;
case 4:
if (shareAllowed) {
// Share text comes from the row's now-playing text, falling back to the app name when the row has
// neither title nor uri.
Intent intent = null;
String text;
AudioItem audioItem;
if (playlist != null) {
audioItem = playlist.getItem(itemIndex);
if (audioItem != null) {
text = buildNowPlayingText(audioItem);
if (text.length() == 0) {
text = getString(R.string.listening_to,
AppHelper.getAppName(this, themeIndex));
}
intent = new Intent(Intent.ACTION_SEND);
intent.setType("text/plain");
intent.putExtra(Intent.EXTRA_TEXT, text);
} else {
Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
}
} else {
Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
}
if (intent != null) {
startActivity(intent);
}
}
break;
case 6:
// Track info only records the item and shows the progress dialog; onPrepareDialog starts the
// actual fetch.
if (playlist != null) {
AudioItem audioItem = playlist.getItem(itemIndex);
if (audioItem != null) {
trackInfoItem = audioItem;
showDialog(DIALOG_TRACK_INFO_PROGRESS);
}
}
break;
case 11:
if (playlist != null) {
AudioItem audioItem = playlist.getItem(itemIndex);
// Download and play applies only to downloadable, non-live items. The play intent carries the row,
// player type 3, the list id, the manager's action prefix, the title when present and a pending
// load intent for the json file.
if (audioItem != null
&& audioItem.isDownloadable()
&& !audioItem.type.isLiveStream()) {
int notificationId = NotificationIds.next();
Playlist currentPlaylist = playlist;
String trackTitle = audioItem.title;
Intent playIntent = new Intent("com.mivorio.dev641680.app1045015.audio.action.PLAY",
null, this, AudioService.class);
playIntent.putExtra("com.mivorio.dev641680.app1045015.extra.TRACK_INDEX", itemIndex);
playIntent.putExtra("com.mivorio.dev641680.app1045015.extra.PLAYER_TYPE", 3);
if (currentPlaylist != null) {
playIntent.putExtra("com.mivorio.dev641680.app1045015.extra.PLAYLIST_ID",
currentPlaylist.id);
}
playIntent.putExtra("com.mivorio.dev641680.app1045015.extra.PLAYLIST_MANAGER_PREFIX",
Radio264402_PlaylistManager.getActionPrefix());
if (trackTitle != null && !trackTitle.isEmpty()) {
playIntent.putExtra("com.mivorio.dev641680.app1045015.extra.TITLE",
trackTitle);
}
Intent loadIntent =
Radio264402_PlaylistManager.createLoadIntent(this,
"Radio264402_playlist.json");
// Each PendingIntent gets its own request code from NotificationIds.next(), so one made for
// another row is not reused in its place.
playIntent.putExtra("com.mivorio.dev641680.app1045015.extra.PLAYLIST_LOAD_INTENT",
PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
PendingIntent contentIntent = PendingIntent
.getService(this, notificationId, playIntent, 0);
if (contentIntent != null) {
// A bound cache service downloads directly; otherwise a DOWNLOAD intent with autoplay on carries
// the same pending play intent.
if (audioCacheService != null) {
audioCacheService.downloadFile(audioItem.uri, false, true, contentIntent);
} else {
Intent cacheIntent = new Intent("com.mivorio.dev641680.app1045015.AudioCache.action.DOWNLOAD",
null, getApplicationContext(),
AudioCacheService.class);
cacheIntent.putExtra("com.mivorio.dev641680.app1045015.extra.FROM_URI", audioItem.uri);
cacheIntent.putExtra("com.mivorio.dev641680.app1045015.extra.AUTOPLAY", true);
cacheIntent.putExtra("com.mivorio.dev641680.app1045015.extra.AUTOPLAY_INTENT", contentIntent);
startService(cacheIntent);
}
getEventName();
getActivityTitleForAnalytics();
} else {
// A null PendingIntent only shows the service error toast.
Toast.makeText(this,
R.string.error_unable_to_start_audio_service,
Toast.LENGTH_LONG).show();
}
}
}
break;
case 12:
if (playlist != null) {
AudioItem audioItem = playlist.getItem(itemIndex);
// Queue download uses the same item checks but asks for no playback afterwards.
if (audioItem != null
&& audioItem.isDownloadable()
&& !audioItem.type.isLiveStream()) {
if (audioCacheService != null) {
audioCacheService.queueDownload(audioItem.uri);
} else {
Intent intent = new Intent("com.mivorio.dev641680.app1045015.AudioCache.action.DOWNLOAD",
null, getApplicationContext(),
AudioCacheService.class);
intent.putExtra("com.mivorio.dev641680.app1045015.extra.FROM_URI", audioItem.uri);
intent.putExtra("com.mivorio.dev641680.app1045015.extra.AUTOPLAY", false);
startService(intent);
}
}
}
break;
case 13:
if (playlist != null) {
// Cancel needs the bound cache service; when it is not bound the request is dropped.
if (audioCacheService != null) {
AudioItem audioItem = playlist.getItem(itemIndex);
if (audioItem != null) {
audioCacheService.cancelDownload(audioItem.uri);
}
}
}
break;
case 14:
case 15:
// Groups 14 and 15 both play the row.
playTrackAt(itemIndex);
getEventName();
getActivityTitleForAnalytics();
break;
case 16:
// Pause and stop act only on the row the service is currently playing from our list; other rows do
// nothing.
if (audioService != null
&& playlist != null
&& playlist.isSameAs(audioService.getPlaylist())
&& playlist.isCurrentIndex(itemIndex)) {
audioService.playerType = 3;
audioService.setAutoPlay(false);
Intent pauseIntent = new Intent(audioService.getPauseAction(),
null, this, audioService.getClass());
startService(pauseIntent);
}
break;
case 17:
if (audioService != null
&& playlist != null
&& playlist.isSameAs(audioService.getPlaylist())
&& playlist.isCurrentIndex(itemIndex)) {
audioService.playerType = 3;
audioService.setAutoPlay(false);
Intent stopIntent = new Intent(audioService.getStopAction(),
null, this, audioService.getClass());
startService(stopIntent);
}
break;
case 18:
// Stops playback when the row is the current one, and resets the row's cached size to 0 through
// the cache service; the rows redraw only if something changed.
if (audioService != null && playlist != null) {
boolean changed = false;
if (playlist.isSameAs(audioService.getPlaylist())
&& playlist.isCurrentIndex(itemIndex)) {
audioService.playerType = 3;
audioService.setAutoPlay(false);
audioService.stopPlayback();
if (audioCacheService != null) {
audioCacheService.setItemSize(playlist.getItemUri(itemIndex), 0);
}
changed = true;
} else if (audioCacheService != null) {
audioCacheService.setItemSize(playlist.getItemUri(itemIndex), 0);
changed = true;
}
if (changed) {
RecyclerView.Adapter adapter = recyclerView.getAdapter();
if (adapter != null) {
adapter.notifyDataSetChanged();
}
}
}
break;
case 19:
if (playlist != null) {
// Delete goes straight to the bound cache service, or through a DELETE intent when it is not
// bound.
AudioItem audioItem = playlist.getItem(itemIndex);
if (audioItem != null) {
if (audioCacheService != null) {
audioCacheService.deleteCachedFile(audioItem.uri);
}
else {
Intent cacheIntent = new Intent("com.mivorio.dev641680.app1045015.AudioCache.action.DELETE",
null, getApplicationContext(),
AudioCacheService.class);
cacheIntent.putExtra("com.mivorio.dev641680.app1045015.extra.FROM_URI", audioItem.uri);
startService(cacheIntent);
}
}
}
break;
default:
return super.onContextItemSelected(item);
}
} else {
return super.onContextItemSelected(item);
}
// Every listed group reports the item consumed, including ones whose flags or checks made it do
// nothing.
return true;
}

@Override
public void onCreate(Bundle savedInstanceState)
{
// The controls stub is inflated before the buttons are looked up, so buttons from the
// radio_controls layout can be found; a failed inflate hides the stub.
super.onCreate(savedInstanceState);
broadcastManager = LocalBroadcastManager.getInstance(this);
setToolbarTitle(R.string.Radio264402_activity_title);
ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
if (musicControls != null) {
musicControls.setLayoutResource(R.layout.radio_controls);
musicControls.setInflatedId(View.NO_ID);
if (musicControls.inflate() == null) {
musicControls.setVisibility(View.GONE);
}
}
if (playButton == null) {
playButton = (ImageButton)findViewById(R.id.play);
}
if (playButton != null) {
playButton.setOnClickListener(this);
}
if (pauseButton == null) {
pauseButton = (ImageButton)findViewById(R.id.pause);
}
if (pauseButton != null) {
pauseButton.setOnClickListener(this);
}

if (stopButton == null) {
stopButton = (ImageButton)findViewById(R.id.stop);
}
if (stopButton != null) {
stopButton.setOnClickListener(this);
}

// recyclerView is used without a null check here and in playTrackAt, so the layout must provide
// R.id.recycler.
recyclerView = (RecyclerView)findViewById(R.id.recycler);
recyclerView.setHasFixedSize(true);
layoutManager = new LinearLayoutManager(this);
recyclerView.setLayoutManager(layoutManager);

// Resolved once; share texts use it for the app-name fallback.
if (themeIndex == -1) {
themeIndex = AppHelper.getAppNameResId(this);
}

boolean gettingTrackInfo = false;
// A recreated activity restores the info dialog text, the menu flags and the title. A saved
// GettingTrackInfo item means a fetch was in flight, so it also counts as getting track info.
if (savedInstanceState != null) {
gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
showingTrackInfo = gettingTrackInfo;
lastBadHtml = savedInstanceState.getString("LastBad7Html");
trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
if (trackInfoItem != null) {
gettingTrackInfo = true;
}
trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
trackInfoYear = savedInstanceState.getString("TrackInfoYear");
trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
statusText = savedInstanceState.getString("StatusText");
if (statusText != null) {
setTrackTitle(statusText);
}
startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
}
boolean fromNotification = false;
Intent intent = getIntent();
if (intent != null) {
fromNotification = intent.getBooleanExtra("fromNotification", false);
// The launch extra is honoured only on a fresh start not from a notification, matching the rule
// for autoPlayOnStart.
if (savedInstanceState == null && !fromNotification) {
autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
}
}
autoPlayOnStart = (savedInstanceState == null && !fromNotification);
// Populate the list
if (!Radio264402_PlaylistManager.isLoading(this)) {
// Expandable lists go through the manager: LOAD reads the json file with a maximum age of 86400000
// ms (24 hours), or 0 while the info dialog is shown or being fetched, and the result arrives as a
// broadcast. Other lists are built synchronously from the resource arrays with the stored modes
// and shown at once.
playlistExpandable = Playlist.isExpandable(this,
R.array.Radio264402_track_types, R.array.Radio264402_track_files);
if (playlistExpandable) {
needRefreshAction = true;
long maxFileAge;
if (!showingTrackInfo && !gettingTrackInfo) {
maxFileAge = 86400000L;
} else {
maxFileAge = 0;
}
Intent intent2 = new Intent("com.mivorio.dev641680.app1045015.Radio264402.PlaylistManager.action.LOAD", null,
this, Radio264402_PlaylistManager.class);
intent2.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.FILENAME", "Radio264402_playlist.json");
intent2.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.MAX_AGE_MILLISECS", maxFileAge);
startService(intent2);
} else {
Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
builder.folder = "Radio264402/radio_playlist_4";
Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Radio264402_track_files,
R.array.Radio264402_track_titles,
R.array.Radio264402_track_descriptions,
R.array.Radio264402_track_types);
resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
resourceBuilder.orderMode = getShuffleMode();
resourceBuilder.repeatMode = getStoredRepeatMode();
resourceBuilder.id = getClass().getName();
playlist = resourceBuilder.build();
refreshRecyclerView();
}
} else {
// When the manager is already loading, its broadcast will deliver the list; only the menu flags
// are recomputed on a fresh start, and the progress action is shown if it is expanding.
if (savedInstanceState == null) {
playlistExpandable = Playlist.isExpandable(this,
R.array.Radio264402_track_types, R.array.Radio264402_track_files);
needRefreshAction = playlistExpandable;
}
if (Radio264402_PlaylistManager.isExpanding(this)) {
showRefreshAction();
}
}

// Hardware volume keys adjust the music stream while this screen is in front.
setVolumeControlStream(AudioManager.STREAM_MUSIC);

// Handle ads
findViewById(R.id.contentAdLayout);
AdHelper.load();

// Only the rotation is kept from the display.
Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
if (display != null) {
lastRotation = display.getRotation();
}
// -1 derives colors from the toolbar theme until onToolbarSwatchReady supplies real ones.
applyThemeColors(-1);
}

/**
 * Managed dialogs are created once per id and reused; removeDialog is what forces the progress
 * dialog to be built again for the next fetch.
 */
@Override
protected Dialog onCreateDialog(int id) {
Dialog dialog;
switch(id) {
case DIALOG_TRACK_INFO:
LayoutInflater inflater = LayoutInflater.from(this);
// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
// onSaveInstanceState can read its scroll.
trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
@Override
public void onClick(DialogInterface dialog, int which) {
// Closing either way clears showingTrackInfo so the dialog is not reopened after recreation.
Radio264402.this.showingTrackInfo = false;
} };
DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
@Override
public void onCancel(DialogInterface dialog) {
Radio264402.this.showingTrackInfo = false;
} };
dialog = new AlertDialog.Builder(this)
.setTitle(R.string.track_info_dialog_title)
.setView(trackInfoView)
.setPositiveButton(android.R.string.ok, clickListener)
.setOnCancelListener(cancelListener)
.create();
break;
case DIALOG_TRACK_INFO_PROGRESS:
ProgressDialog progressDialog = new ProgressDialog(this);
dialog = progressDialog;
progressDialog.setMessage(getString(R.string.getting_track_info));
progressDialog.setIndeterminate(true);
DialogInterface.OnCancelListener cancelListener2 = new DialogInterface.OnCancelListener() {
@Override
public void onCancel(DialogInterface dialog) {
// Cancelling the progress dialog cancels a running fetch and drops the dialog; with no task the
// dialog just closes.
if (trackInfoTask != null) {
trackInfoTask.cancel(true);
trackInfoTask = null;
trackInfoItem = null;
removeDialog(DIALOG_TRACK_INFO_PROGRESS);
} }
};
progressDialog.setOnCancelListener(cancelListener2);
break;
default:
dialog = super.onCreateDialog(id);
break;
}
return dialog;
}

/**
 * The share item stays only when shareAsAction is set, pinned to the bar with its icon; otherwise
 * it is removed.
 */
@Override
public boolean onCreateOptionsMenu(Menu menu) {
MenuInflater inflater = getMenuInflater();
inflater.inflate(R.menu.radio_list_options_menu, menu);
if (shareAsAction) {
MenuItem item
= menu.findItem(R.id.share);
if (item != null) {
item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
if (item != null) {
item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
item.setIcon(R.drawable.ic_share_black_24dp);
}
}
} else {
menu.removeItem(R.id.share);
}
// The refresh item exists only for expandable lists; a progress request made before the menu
// existed is replayed now.
if (needRefreshAction) {
refreshMenuItem =
menu.findItem(R.id.refresh);
if (startProgressWhenReady) {
showRefreshAction();
}
} else {
refreshMenuItem = null;
menu.removeItem(R.id.refresh);
}
return super.onCreateOptionsMenu(inflater, menu, false);
}

/**
 * Repeats the ad load that onCreate does, after the base class handles the delayed event.
 */
@Override
public void onDelayedAdLoad()
{
super.onDelayedAdLoad();
findViewById(R.id.contentAdLayout);
AdHelper.load();
}

/**
 * A running info fetch is cancelled, the blinker stops and the service reference is released
 * before the base class tears down.
 */
@Override
public void onDestroy() {
if (trackInfoTask != null) {
trackInfoTask.cancel(true);
trackInfoTask = null;
}
trackInfoItem = null;
blinker.stop();
audioService = null;
// The playlist manager's receiver stays registered while the screen is stopped, so a
// list loaded or expanded meanwhile is still taken.
if (playlistReceiver != null) {
broadcastManager.unregisterReceiver(playlistReceiver);
playlistReceiver = null;
}
super.onDestroy();
}

@Override
public boolean onOptionsItemSelected(MenuItem item) {
// handled decides whether the base class also gets the item.
boolean handled = true;
Playlist.OrderMode orderMode;
Playlist.RepeatMode repeatMode;
switch (item.getItemId()) {
case R.id.goto_current_track:
// The item only shows a toast; no jump to a row happens.
Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
break;
case R.id.refresh:
// The list position is saved before refreshing, so refreshRecyclerView scrolls back to it when the
// expanded list arrives.
saveListPosition();
refreshPlaylist();
getEventName();
getActivityTitleForAnalytics();
break;
case R.id.repeat_mode_all:
// Repeat items need a list; without one they fall through to the base class.
if (playlist != null) {
repeatMode = Playlist.RepeatMode.ALL_TRACKS;
setRepeatMode(repeatMode, null);
} else {
handled = false;
}
break;
case R.id.repeat_mode_off:
if (playlist != null) {
repeatMode = Playlist.RepeatMode.OFF;
setRepeatMode(repeatMode, null);
} else {
handled = false;
}
break;
case R.id.repeat_mode_single:
if (playlist != null) {
repeatMode = Playlist.RepeatMode.ONE_TRACK;
setRepeatMode(repeatMode, null);
} else {
handled = false;
}
break;
case R.id.share:
String trackTitle = "";
// Share prefers the service's now-playing text unless it equals the no_track text, then adds the
// current item's shareable uri. Without a service track it uses the local current item, and an
// empty result falls back to the app name.
if (audioService != null
&& audioService.hasTrack()) {
String nowPlaying = audioService.getNowPlayingText();
if (nowPlaying != null
&& nowPlaying.length() > 0
&& !nowPlaying.equals(getString(R.string.no_track))) {
trackTitle = getString(R.string.listening_to, nowPlaying);
}
AudioItem currentWebcastItem = audioService.getCurrentItem();
if (currentWebcastItem != null
&& currentWebcastItem.hasShareableUri()) {
if (trackTitle.length() > 0) {
trackTitle += " ";
}
trackTitle += currentWebcastItem.uri;
}
} else {
if (playlist != null
&& playlist.getCurrentIndex() != -1) {
trackTitle = buildNowPlayingText(playlist.getCurrentItem());
}
}
if (trackTitle.length() == 0) {
trackTitle = getString(R.string.listening_to,
AppHelper.getAppName(this, themeIndex));
}
Intent shareIntent = new Intent(Intent.ACTION_SEND);
shareIntent.setType("text/plain");
shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
startActivity(shareIntent);
break;
case R.id.shuffle_mode_off:
orderMode = Playlist.OrderMode.SEQUENTIAL;
setShuffleMode(orderMode, null);
// Shuffle items change the mode yet report unhandled, so the base class also receives them.
handled = false;
break;
case R.id.shuffle_mode_on:
orderMode = Playlist.OrderMode.SHUFFLE;
setShuffleMode(orderMode, null);
handled = false;
break;
case R.id.stop : {
if (audioService != null) {
Intent intent = new Intent(audioService.getStopAction(),
null, this, audioService.getClass());
startService(intent);
}
break;
}
default:
handled = false;
break;
}
boolean actionDone = (handled
|| super.onOptionsItemSelected(item));
return actionDone;
}

/**
 * Saves the list position and playback snapshot each time the screen leaves the foreground.
 */
@Override
public void onPause() {
super.onPause();
saveListPosition();
retainingConfig = false;
}

@Override
protected void onPrepareDialog(int id, Dialog dialog) {
// Runs on every showDialog. For the info dialog each section's heading, rule and text share one
// visibility: shown with non-empty text, gone otherwise. For the progress dialog it starts the
// fetch that ends in the info dialog.
super.onPrepareDialog(id, dialog);
TextView textView;
View textViewLabel;
View textViewLine;
View textViewContainer;
switch(id) {
case DIALOG_TRACK_INFO:
if (showingTrackInfo
&& trackInfoView != null) {
textView = (TextView)trackInfoView.findViewById(R.id.title_text);
if (textView != null) {
String titleString;
// An empty or missing title shows the track_has_no_title text rather than a blank.
if (trackInfoTitle != null
&& trackInfoTitle.length() > 0) {
titleString = trackInfoTitle;
} else {
titleString = getString(R.string.track_has_no_title);
}
textView.setText(titleString);
}
textViewLabel = trackInfoView.findViewById(R.id.artist_heading);
textViewLine = trackInfoView.findViewById(R.id.artist_line);
textViewContainer = trackInfoView.findViewById(R.id.artist_text);
if (trackInfoArtist != null
&& trackInfoArtist.length() > 0) {
if (textViewLabel != null) {
textViewLabel.setVisibility(View.VISIBLE);
}
if (textViewLine != null) {
textViewLine.setVisibility(View.VISIBLE);
}
if (textViewContainer != null) {
textView = (TextView)textViewContainer;
textView.setText(trackInfoArtist);
textViewContainer.setVisibility(View.VISIBLE);
}
} else {
if (textViewLabel != null) {
textViewLabel.setVisibility(View.GONE);
}
if (textViewLine != null) {
textViewLine.setVisibility(View.GONE);
}
if (textViewContainer != null) {
textViewContainer.setVisibility(View.GONE);
}
}
textViewLabel = trackInfoView.findViewById(R.id.album_heading);
textViewLine = trackInfoView.findViewById(R.id.album_line);
textViewContainer = trackInfoView.findViewById(R.id.album_text);
if (trackInfoAlbum != null
&& trackInfoAlbum.length() > 0) {
if (textViewLabel != null) {
textViewLabel.setVisibility(View.VISIBLE);
}
if (textViewLine != null) {
textViewLine.setVisibility(View.VISIBLE);
}
if (textViewContainer != null) {
textView = (TextView)textViewContainer;
textView.setText(trackInfoAlbum);
textViewContainer.setVisibility(View.VISIBLE);
}
} else {
if (textViewLabel != null) {
textViewLabel.setVisibility(View.GONE);
}
if (textViewLine != null) {
textViewLine.setVisibility(View.GONE);
}
if (textViewContainer != null) {
textViewContainer.setVisibility(View.GONE);
}
}
textViewLabel = trackInfoView.findViewById(R.id.year_heading);
textViewLine = trackInfoView.findViewById(R.id.year_line);
textViewContainer = trackInfoView.findViewById(R.id.year_text);
if (trackInfoYear != null
&& trackInfoYear.length() > 0) {
if (textViewLabel != null) {
textViewLabel.setVisibility(View.VISIBLE);
}
if (textViewLine != null) {
textViewLine.setVisibility(View.VISIBLE);
}
if (textViewContainer != null) {
textView = (TextView)textViewContainer;
textView.setText(trackInfoYear);
textViewContainer.setVisibility(View.VISIBLE);
}
} else {
if (textViewLabel != null) {
textViewLabel.setVisibility(View.GONE);
}
if (textViewLine != null) {
textViewLine.setVisibility(View.GONE);
}
if (textViewContainer != null) {
textViewContainer.setVisibility(View.GONE);
}
}
textViewLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
textViewLine = trackInfoView.findViewById(R.id.shoutcast_line);
textViewContainer = trackInfoView.findViewById(R.id.shoutcast_text);
if (trackInfoShoutcast != null
&& trackInfoShoutcast.length() > 0) {
if (textViewLabel != null) {
textViewLabel.setVisibility(View.VISIBLE);
}
if (textViewLine != null) {
textViewLine.setVisibility(View.VISIBLE);
}
if (textViewContainer != null) {
textView = (TextView)textViewContainer;
textView.setText(trackInfoShoutcast);
textViewContainer.setVisibility(View.VISIBLE);
}
} else {
if (textViewLabel != null) {
textViewLabel.setVisibility(View.GONE);
}
if (textViewLine != null) {
textViewLine.setVisibility(View.GONE);
}
if (textViewContainer != null) {
textViewContainer.setVisibility(View.GONE);
}
}
textViewLabel = trackInfoView.findViewById(R.id.description_heading);
textViewLine = trackInfoView.findViewById(R.id.description_line);
textViewContainer = trackInfoView.findViewById(R.id.description_text);
if (trackInfoDescription != null
&& trackInfoDescription.length() > 0) {
if (textViewLabel != null) {
textViewLabel.setVisibility(View.VISIBLE);
}
if (textViewLine != null) {
textViewLine.setVisibility(View.VISIBLE);
}
if (textViewContainer != null) {
textView = (TextView)textViewContainer;
textView.setText(trackInfoDescription);
textViewContainer.setVisibility(View.VISIBLE);
// The scroll restore is posted so it runs after the new description is laid out.
final ScrollView scrollView
= (ScrollView)trackInfoView
.findViewById(R.id.scrollview);
if (scrollView != null) {
scrollView.post(new Runnable() {
@Override
public void run() {
scrollView.scrollTo(0, trackInfoScrollY);
} });
}
}
} else {
if (textViewLabel != null) {
textViewLabel.setVisibility(View.GONE);
}
if (textViewLine != null) {
textViewLine.setVisibility(View.GONE);
}
if (textViewContainer != null) {
textViewContainer.setVisibility(View.GONE);
}
}
}
break;
case DIALOG_TRACK_INFO_PROGRESS:
// With no pending item there is nothing to fetch, so the progress dialog is just removed.
if (trackInfoItem != null) {
if (trackInfoItem.type.isLiveStream()) {
// Radio stream: ask the server for its stream stats.
boolean changed;
// A uri that last failed with a bad status page is not fetched again; the dialog opens without
// stats.
changed = hasChangedHtml(trackInfoItem.uri);
if (changed) {
// The stats task is kept in trackInfoTask so cancel and onDestroy can stop it.
final AudioItem item = trackInfoItem;
trackInfoItem = item;
ShoutcastInfoTask.ResultCallback listener
= new ShoutcastInfoTask.ResultCallback() {
@Override
public void onResult(StreamStats stats) {
showTrackInfo(item, stats);
}
@Override
public void onError(String uri, int code) {
// Only codes -3 and -1 remember the uri as a bad status page; the dialog opens without stats.
if ((code == -3) || (code == -1)) {
lastBadHtml = uri;
}
showTrackInfo(item, StreamStats.empty());
}
};
ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(listener);
trackInfoTask = shoutcastTask;
shoutcastTask.execute(new String[]{item.uri});
} else {
showTrackInfo(trackInfoItem, StreamStats.empty());
}
} else {
// Files go through AssetInfoTask or RemoteInfoTask; both report through the same callback.
final AudioItem item = trackInfoItem;
trackInfoItem = item;
InfoCallback listener
= new InfoCallback() {
@Override
public void onTrackInfo(AudioFileMetaData info) {
// A file that could not be read gives null: every field is then blank.
final String trackInfo = (info != null ? info.title : "");
final String stationInfo = "";
final String album = (info != null ? info.album : "");
final String artist = (info != null ? info.artist : "");
final String year = (info != null ? info.year : "");
// Field writes and dialog calls are run on the UI thread whichever thread delivers the callback.
runOnUiThread(new Runnable() {
@Override
public void run() {
trackInfoTask = null;
trackInfoItem = null;
removeDialog(DIALOG_TRACK_INFO_PROGRESS);
trackInfoTitle = trackInfo;
trackInfoShoutcast = stationInfo;
trackInfoAlbum = album;
trackInfoArtist = artist;
trackInfoYear = year;
trackInfoDescription = item.description;
trackInfoScrollY = 0;
showingTrackInfo = true;
showDialog(DIALOG_TRACK_INFO);
} });
}
};
if (item.isAsset()) {
AssetInfoTask assetInfoTask
= new AssetInfoTask(listener);
trackInfoTask = assetInfoTask;
boolean failed = false;
try {
String fileRef = item.uri;
// Asset paths join the list folder and the item uri: folder "Radio264402/radio_playlist_4" and uri
// "a.mp3" open "Radio264402/radio_playlist_4/a.mp3"; an empty folder leaves the uri alone.
String basePath = (playlist != null ? playlist.folder : "Radio264402/radio_playlist_4");
if (basePath != null && !"".equals(basePath)) {
fileRef = basePath + "/" + fileRef;
}
AssetFileDescriptor fd
= getAssets().openFd(fileRef);
assetInfoTask.execute(new AssetFileDescriptor[]{fd});
} catch (IOException e) {
failed = true;
e.printStackTrace();
}
// If the asset cannot be opened the info dialog still appears, with title and description but no
// metadata.
if (failed) {
trackInfoTask = null;
trackInfoItem = null;
if (handler != null) {
handler.post(new Runnable() {
@Override
public void run() {
removeDialog(DIALOG_TRACK_INFO_PROGRESS);
setTrackInfo(item, null);
trackInfoScrollY = 0;
showingTrackInfo = true;
showDialog(DIALOG_TRACK_INFO);
} });
}
}
} else {
RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
trackInfoTask = remoteTask;
remoteTask.execute(new String[]{item.uri});
}
}
} else {
if (handler != null) {
handler.post(new Runnable() {
@Override
public void run() {
removeDialog(DIALOG_TRACK_INFO_PROGRESS);
}
});
}
}
break;
}
}

@Override
public boolean onPrepareOptionsMenu(Menu menu)
{
return super.onPrepareOptionsMenu(menu);
}

/**
 * Request codes equal the request types from setSoundWithPermission, and only the first result is
 * checked. The pending pair is cleared on every path, so a denied or cancelled prompt leaves
 * nothing behind.
 */
@Override
public void onRequestPermissionsResult(int requestCode,
String permissions[], int[] grantResults) {
switch (requestCode) {
case 1 : {
// If request is cancelled, the result arrays are empty.
if (grantResults.length > 0
&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
setRingtone(pendingItemIndex, 1);
}
break;
}
case 2 : {
if (grantResults.length > 0
&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
setRingtone(pendingItemIndex, 2);
}
break;
}
case 3 : {
if (grantResults.length > 0
&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
setRingtone(pendingItemIndex, 4);
}
break;
}
default:
super.onRequestPermissionsResult(requestCode, permissions,
grantResults);
break;
}
pendingRequestCode = -1;
pendingItemIndex = -1;
}

/**
 * Ads are refreshed on return only for expandable lists.
 */
@Override
protected void onRestart() {
super.onRestart();
if (playlistExpandable) {
AdHelper.refresh();
}
}

@Override
protected void onRestoreInstanceState(Bundle savedState) {
super.onRestoreInstanceState(savedState);
}

@Override
public void onResume() {
super.onResume();
}

/**
 * Marks that the instance is retained across a configuration change; onPause clears it again.
 */
@Override
public Object onRetainCustomNonConfigurationInstance() {
retainingConfig = true;
return super.onRetainCustomNonConfigurationInstance();
}

/**
 * Keys must match those read in onCreate. The dialog scroll is read from the live view only while
 * the dialog is shown; otherwise no TrackInfoScrollY is written and onCreate reads 0.
 */
@Override
public void onSaveInstanceState(Bundle savedState) {
super.onSaveInstanceState(savedState);
if (trackInfoItem != null) {
savedState.putParcelable("GettingTrackInfo", trackInfoItem);
}
savedState.putString("LastBad7Html", lastBadHtml);
savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
if (showingTrackInfo
&& trackInfoView != null) {
View scrollView = trackInfoView.findViewById(R.id.scrollview);
if (scrollView != null) {
trackInfoScrollY = scrollView.getScrollY();
savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
}
}
savedState.putString("TrackInfoTitle", trackInfoTitle);
savedState.putString("TrackInfoAlbum", trackInfoAlbum);
savedState.putString("TrackInfoArtist", trackInfoArtist);
savedState.putString("TrackInfoYear", trackInfoYear);
savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
savedState.putString("TrackInfoDescription", trackInfoDescription);
savedState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
savedState.putBoolean("NeedRefreshAction", needRefreshAction);
savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
savedState.putString("StatusText", statusText);
}

@Override
public void onStart()
{
// Reads the player mode each start, binds the audio service, registers the receivers and refreshes
// the now-playing controls.
super.onStart();
playbackMode = PodcastPreferences.getPlayerMode(this);
// Bind to the service
if (!serviceBound && !bindRequested) {
// Set before binding so a second onStart or playTrackAt does not bind again while the connection
// is pending.
bindRequested = true;
Intent intent = new Intent("com.mivorio.dev641680.app1045015.audio.action.START", null,
this, AudioService.class);
intent.putExtra("com.mivorio.dev641680.app1045015.extra.PLAYER_TYPE", 3);
bindService(intent, serviceConnection,
Context.BIND_AUTO_CREATE);
}
// Receivers are registered when null and unregistered in onStop (the playlist receiver in onDestroy); the two must stay paired.
if (audioReceiver == null) {
// Register receiver for broadcasts
IntentFilter filter = new IntentFilter("com.mivorio.dev641680.app1045015.broadcast.STATE_CHANGED");
// The audio receiver gets state, now-playing text, position, track and error broadcasts.
filter.addAction("com.mivorio.dev641680.app1045015.broadcast.NOW_PLAYING_TEXT_CHANGED");
filter.addAction("com.mivorio.dev641680.app1045015.broadcast.POSITION_CHANGED");
filter.addAction("com.mivorio.dev641680.app1045015.broadcast.TRACK_CHANGED");
filter.addAction("com.mivorio.dev641680.app1045015.broadcast.ERROR");
filter.addCategory(Intent.CATEGORY_DEFAULT);
audioReceiver = new AudioServiceReceiver();
if (audioReceiver != null) {
broadcastManager.registerReceiver(audioReceiver,
filter);
}
}
if (ringtoneReceiver == null) {
// Register receiver for broadcasts
IntentFilter filter2
= new IntentFilter("com.mivorio.dev641680.app1045015.SetRingtoneService.RINGTONE_SET");
// Ringtone set and ringtone error results from SetRingtoneService.
filter2.addAction("com.mivorio.dev641680.app1045015.SetRingtoneService.ERROR");
filter2.addCategory(Intent.CATEGORY_DEFAULT);
ringtoneReceiver = new SetRingtoneReceiver();
if (ringtoneReceiver != null) {
broadcastManager.registerReceiver(ringtoneReceiver,
filter2);
}
}
if (playlistReceiver == null) {
// Register receiver for broadcasts
IntentFilter filter3
= new IntentFilter("com.mivorio.dev641680.app1045015.Radio264402.PlaylistManager.broadcast.PLAYLIST_LOADED");
// Loaded, not loaded, saved, expanded and error results from the playlist manager.
filter3.addAction("com.mivorio.dev641680.app1045015.Radio264402.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
filter3.addAction("com.mivorio.dev641680.app1045015.Radio264402.PlaylistManager.broadcast.PLAYLIST_SAVED");
filter3.addAction("com.mivorio.dev641680.app1045015.Radio264402.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
filter3.addAction("com.mivorio.dev641680.app1045015.Radio264402.PlaylistManager.broadcast.ERROR");
filter3.addCategory(Intent.CATEGORY_DEFAULT);
playlistReceiver = new PlaylistManagerReceiver();
if (playlistReceiver != null) {
broadcastManager.registerReceiver(playlistReceiver,
filter3);
}
}
updateNowPlayingUi();
}

@Override
public void onStop()
{
// An expandable list is saved unless the manager is already saving. The service is unbound when
// bound or still pending, the audio and ringtone receivers go away, and cached views are dropped
// so the next start looks them up again.
super.onStop();
if (playlistExpandable
&& !Radio264402_PlaylistManager.isSaving(this)) {
savePlaylist();
}

if (cacheTask != null) {
cacheTask.cancel(true);
cacheTask = null;
}
if (serviceBound || bindRequested) {
unbindService(serviceConnection);
serviceBound = false;
bindRequested = false;
}

if (audioReceiver != null) {
broadcastManager.unregisterReceiver(audioReceiver);
audioReceiver = null;
}
if (ringtoneReceiver != null) {
broadcastManager.unregisterReceiver(ringtoneReceiver);
ringtoneReceiver = null;
}
trackTitleView = null;
seekBar = null;
hideRefreshAction();
}

/**
 * -1 means no swatch color: the controls keep their background, but the tint still follows
 * bodyTextColor, and -1 there also falls back to the theme.
 */
@Override
protected void onToolbarSwatchReady(int foundColor, int bodyTextColor) {
if (foundColor != -1) {
toolbarColor = foundColor;
LinearLayout musicControls
= (LinearLayout)findViewById(R.id.music_controls);
if (musicControls != null) {
musicControls.setBackgroundColor(toolbarColor);
}
}
applyThemeColors(bodyTextColor);
}

@Override
protected void onUserLeaveHint () {

}

/**
 * Inflates audio_main, which onCreate expects to hold the music_controls stub and the recycler.
 */
@Override
protected void setContentView()
{
setContentView(R.layout.audio_main);
}

@Override
public final void onTrackClicked(int index)
{
// Negative indexes are ignored; any other goes to playTrackAt, which does nothing if the adapter
// has no item there.
if (index < 0) { return; }
playTrackAt(index);
getEventName();
getActivityTitleForAnalytics();
}

@Override
public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
// Each entry's group id is the action and its item id the row, which onContextItemSelected
// decodes. Track info is added only for a readable item, the ringtone entry also needs phone
// service, and an invalid index adds nothing.
AudioItem item;
if (playlist != null
&& playlist.isValidIndex(index)) {
item = playlist.getItem(index);
if (item != null) {
menu.setHeaderTitle(item.title);
menu.add(6, index, 0,
R.string.audio_context_menu_track_info);
} else {
menu.setHeaderTitle(R.string.audio_context_menu_title);
}

if (ringtoneAllowed && hasPhoneService()) {
menu.add(1, index, 0,
R.string.audio_context_menu_ringtone);
}
if (notificationAllowed) {
menu.add(2, index, 0,
R.string.audio_context_menu_notification_sound);
}
if (alarmAllowed) {
menu.add(3, index, 0,
R.string.audio_context_menu_alarm_sound);
}
if (shareAllowed) {
menu.add(4, index, 0,
R.string.audio_context_menu_share);
}
}
}

// Brings the cache index in line with the playlist and the player state
private final class CacheSyncTask
extends AsyncTask<Void, Void, Boolean>
{
/**
 * Outer activity whose list and services the task reads; it must be set before execute, since
 * doInBackground dereferences it.
 */
Radio264402 owner;

@Override
protected Boolean doInBackground(Void... nothing)
{
// For every row with a cache entry: a saved entry whose file is missing, or with external caching
// off, becomes unsaved; a downloaded one becomes saved if its file exists, else it is reset to
// NONE. The loop checks isCancelled per row and returns whether anything changed.
boolean itemChanged = false;
if (owner.playlist != null
&& owner.audioCacheService != null) {
boolean useExternal = CachePrefs.isCacheEnabled();
boolean autoCacheNext = CachePrefs.isAutoDownloadEnabled();
// With the service available, play states are corrected too: queued rows are queued again when
// auto download is on, rows marked playing or streaming that the service is not playing become
// STOPPED, and the service's current row takes STREAMING, PLAYING or PAUSED from the live service.
if (owner.audioService != null) {
boolean playlistIsPlaying = owner.playlist.isSameAs(owner.audioService.getPlaylist());
AudioItem trackToIgnore;
if (playlistIsPlaying) {
trackToIgnore = owner.audioService.getCurrentItem();
} else {
// When the service is on another list the match target is AudioItem.empty(); matched is only acted
// on together with playlistIsPlaying.
trackToIgnore = AudioItem.empty();
}
int playlistItemCount = owner.playlist.size();
for (int index = 0; index < playlistItemCount && !isCancelled(); index++) {
AudioItem playlistItem = owner.playlist.getItem(index);
if (playlistItem != null) {
String itemUri = playlistItem.uri;
boolean matched = playlistItem.isSameTrack(trackToIgnore);
if (owner.audioCacheService.hasCacheItem(itemUri)) {
CacheItem item = owner.audioCacheService.getCacheItem(itemUri);
if (item.saved) {
if (!(useExternal && owner.hasCachedFile(item.path))) {
owner.audioCacheService.setItemSaved(itemUri, false);
itemChanged = true;
}
} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
if (useExternal && owner.hasCachedFile(item.path)) {
owner.audioCacheService.setItemSaved(itemUri, true);
} else {
owner.audioCacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
}
itemChanged = true;
}
CacheItem.CacheState state = item.state;
if (autoCacheNext
&& state == CacheItem.CacheState.QUEUED) {
if (playlistItem.isDownloadable()
&& !playlistItem.type.isLiveStream()) {
owner.audioCacheService.queueDownload(playlistItem.uri);
}
} else if ((state == CacheItem.CacheState.PLAYING
|| state == CacheItem.CacheState.STREAMING)
&& (!playlistIsPlaying
|| !matched)) {
// Marked as playing, but the service is not playing this item.
owner.audioCacheService.setItemState(itemUri, CacheItem.CacheState.STOPPED);
itemChanged = true;
}
}
if (playlistIsPlaying && matched) {
CacheItem.CacheState newState = null;
if (owner.audioService.isPlaying()) {
if (owner.audioService.isStreaming()) {
newState = CacheItem.CacheState.STREAMING;
} else {
newState = CacheItem.CacheState.PLAYING;
}
} else if (owner.audioService.isPaused()) {
newState = CacheItem.CacheState.PAUSED;
}
if (newState != null) {
owner.audioCacheService.setItemState(itemUri, newState);
itemChanged = true;
}
}
}
}
} else {
int playlistItemCount = owner.playlist.size();
for (int index = 0; index < playlistItemCount && !isCancelled(); index++) {
AudioItem playlistItem = owner.playlist.getItem(index);
if (playlistItem != null) {
String itemUri = playlistItem.uri;
if (owner.audioCacheService.hasCacheItem(itemUri)) {
CacheItem item = owner.audioCacheService.getCacheItem(itemUri);
if (item.saved) {
if (useExternal && owner.hasCachedFile(item.path)) {
continue;
}
owner.audioCacheService.setItemSaved(itemUri, false);
} else {
if (item.state != CacheItem.CacheState.DOWNLOADED) {
continue;
}
if (useExternal && owner.hasCachedFile(item.path)) {
owner.audioCacheService.setItemSaved(itemUri, true);
} else {
owner.audioCacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
}
}
itemChanged = true;
}
}
}
}
}
return (Boolean)itemChanged;
}

@Override
protected void onCancelled()
{
return;
}

/**
 * Redraws the rows only when something changed and the task was not cancelled.
 */
@Override
protected void onPostExecute(Boolean result)
{
if (!isCancelled()
&& result
&& owner.recyclerView != null) {
RecyclerView.Adapter adapter
= owner.recyclerView.getAdapter();
if (adapter != null) {
adapter.notifyDataSetChanged();
}
}
return;
}
}

public class AudioCacheServiceReceiver extends BroadcastReceiver
{
@Override
public void onReceive(Context context, Intent intent) {
isCacheSyncEnabled();
}
}

public class AudioServiceReceiver extends BroadcastReceiver
{
@Override
public void onReceive(Context context, Intent intent) {
String action = intent.getAction();
// Broadcasts are ignored unless the service holds our list.
if (!isPlaylistPlaying()) { return; }
if ("com.mivorio.dev641680.app1045015.broadcast.STATE_CHANGED".equals(action)) {
String stateName = intent.getStringExtra("com.mivorio.dev641680.app1045015.extra.STATE");
intent.getIntExtra("com.mivorio.dev641680.app1045015.extra.PLAYER_TYPE", 0);
// valueOf throws for a missing or unknown state name.
AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
switch(state) {
// Preparing shows pause early, stops the blink and resets the time to 0:00, with the title taken
// from the service's now-playing text.
case Preparing:
if (audioService != null) {
setTrackTitle(audioService.getNowPlayingText());
}
updatePlayPauseButtons(true);
if (blinker != null
&& currentTimeView != null) {
blinker.stop();
currentTimeView.setVisibility(View.VISIBLE);
}
if (seekBar != null) {
seekBar.setProgress(0);
}
setCurrentTimeText("0:00");
break;
// Stopped resets the position and shows play; the title is cleared unless it already shows the
// no_track text.
case Stopped:
if (seekBar == null) {
seekBar = (SeekBar)findViewById(R.id.seekbar);
}
if (seekBar != null) {
seekBar.setProgress(0);
}
setCurrentTimeText("0:00");
updatePlayPauseButtons(false);
if (blinker != null
&& currentTimeView != null) {
blinker.stop();
currentTimeView.setVisibility(View.VISIBLE);
}
if (statusText != null
&& !statusText.equals(getString(R.string.no_track))) {
setTrackTitle("");
}
break;
// Playing refreshes the UI, which also restarts the once-a-second position loop, and stops any
// blink.
case Playing:
hasSeekBar();
showsElapsedTime();
updateNowPlayingUi();
updatePlayPauseButtons(true);
if (blinker != null
&& currentTimeView != null) {
blinker.stop();
currentTimeView.setVisibility(View.VISIBLE);
}
break;
// Paused blinks the time text until another state stops the blinker.
case Paused:
updatePlayPauseButtons(false);
if (blinker != null) {
blinker.start();
}
break;
default:
break;
}
// Rows are redrawn after every state change so their play markers match the service.
RecyclerView.Adapter adapter = recyclerView.getAdapter();
if (adapter != null) {
adapter.notifyDataSetChanged();
}
}

else if ("com.mivorio.dev641680.app1045015.broadcast.POSITION_CHANGED".equals(action)) {
// The seek bar moves when present; either way the time text shows the new position.
if (seekBar != null) {
int newPosition = intent.getIntExtra("com.mivorio.dev641680.app1045015.extra.SEEK_POSITION", 0);
seekBar.setProgress(newPosition);
String positionString
= getCacheTimeText(newPosition);
setCurrentTimeText(positionString);
}
else {
showsElapsedTime();
int newPosition = intent.getIntExtra("com.mivorio.dev641680.app1045015.extra.SEEK_POSITION", 0);
String positionString
= getCacheTimeText(newPosition);
setCurrentTimeText(positionString);
}
}

else if ("com.mivorio.dev641680.app1045015.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
showsNowPlayingText();
// Empty text becomes the no_track text. Non-empty text is blanked when the service is stopped and
// the title shows something else; e.g. text arriving after stop while the title reads "Song"
// leaves the title empty.
String nowPlaying = intent.getStringExtra("com.mivorio.dev641680.app1045015.extra.NOW_PLAYING_TEXT");
if (nowPlaying == null
|| nowPlaying.length() == 0) {
nowPlaying = getString(R.string.no_track);
} else {
if (audioService != null
&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
&& statusText != null
&& !statusText.equals(getString(R.string.no_track))) {
nowPlaying = "";
}
}
setTrackTitle(nowPlaying);
}

else if ("com.mivorio.dev641680.app1045015.broadcast.TRACK_CHANGED".equals(action)) {
}

else if ("com.mivorio.dev641680.app1045015.broadcast.ERROR".equals(action)) {
// An error message replaces the title; a missing one leaves it as is.
String errorMessage = intent.getStringExtra("com.mivorio.dev641680.app1045015.extra.ERROR_MESSAGE");
if (errorMessage != null) {
setTrackTitle(errorMessage);
}
}
}
}

public class PlaylistManagerReceiver extends BroadcastReceiver
{
@Override
public void onReceive(Context context, Intent intent) {
// Lists arrive through the manager's static getCurrentPlaylist, not in the intent.
String action = intent.getAction();
if ("com.mivorio.dev641680.app1045015.Radio264402.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
// Computed against the old list before it is replaced; a service with no list counts as ours, so
// it receives the new list.
boolean serviceIsPlayingPlaylist
= (audioService != null
&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
Playlist.RepeatMode repeatMode = getStoredRepeatMode();
Playlist.OrderMode orderMode = getShuffleMode();
Playlist loadedPlaylist = Radio264402_PlaylistManager.getCurrentPlaylist();
if (loadedPlaylist != null) {
// The loaded list gets the stored repeat and order modes, is synced with the service, redrawn and
// written back to the json file.
playlist = loadedPlaylist;
playlist.repeatMode = repeatMode;
playlist.orderMode = orderMode;
syncServicePlaylist(playlist);
refreshRecyclerView();
savePlaylist();
if (serviceIsPlayingPlaylist) {
audioService.setPlaylist(playlist);
audioService.playerType = 3;
}
hasSeekBar();
showsElapsedTime();
updateNowPlayingUi();
// A paused service on our list restarts the blink, as onServiceConnected does.
if (audioService != null
&& isPlaylistPlaying()
&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
if (blinker != null) {
blinker.start();
}
}
isCacheSyncEnabled();
}
}

else if ("com.mivorio.dev641680.app1045015.Radio264402.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
// A list that could not be loaded is rebuilt through expansion.
refreshPlaylist();
}

else if ("com.mivorio.dev641680.app1045015.Radio264402.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
// Same as a load but without saving, since the expand request asked the manager to save after
// expanding; the refresh progress ends here in every case.
boolean serviceIsPlayingPlaylist
= (audioService != null
&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
Playlist.RepeatMode repeatMode = getStoredRepeatMode();
Playlist.OrderMode orderMode = getShuffleMode();
Playlist loadedPlaylist = Radio264402_PlaylistManager.getCurrentPlaylist();
if (loadedPlaylist != null) {
playlist = loadedPlaylist;
playlist.repeatMode = repeatMode;
playlist.orderMode = orderMode;
syncServicePlaylist(playlist);
refreshRecyclerView();
if (serviceIsPlayingPlaylist) {
audioService.setPlaylist(playlist);
audioService.playerType = 3;
}
isCacheSyncEnabled();
}
hideRefreshAction();
}

else if ("com.mivorio.dev641680.app1045015.Radio264402.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
}

else if ("com.mivorio.dev641680.app1045015.Radio264402.PlaylistManager.broadcast.ERROR".equals(action)) {
// valueOf throws for an unknown status name; only ERROR_EXPANDING is acted on, ending the refresh
// progress.
String statusName = intent.getStringExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.STATUS");
if (statusName != null) {
PlaylistStatus status = PlaylistStatus.valueOf(statusName);
switch (status) {
case ERROR_EXPANDING:
hideRefreshAction();
break;
default:
break;
}
}
}
}
}

public class SetRingtoneReceiver extends BroadcastReceiver
{
@Override
public void onReceive(Context context, Intent intent) {
String action = intent.getAction();
if ("com.mivorio.dev641680.app1045015.SetRingtoneService.RINGTONE_SET".equals(action)) {
} else if ("com.mivorio.dev641680.app1045015.SetRingtoneService.ERROR".equals(action)) {
}
}
}

}
