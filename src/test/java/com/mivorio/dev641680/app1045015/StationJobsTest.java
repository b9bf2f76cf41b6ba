/*
 * Runs the same set of checks on every station screen named in stations(), once per station, as a
 * user would use the screen. Each test gets a fresh screen from open(). open() sets up the media
 * shadows and starts the local ShoutcastServer. It then builds a StationHost, which binds
 * AudioService. Next it registers a receiver for the station's playlist-manager broadcasts, and
 * only then starts the screen, so the first load's broadcasts are caught. The helpers tap, tapRow
 * and selectMenuItem each end with host.idle(), so started services and posted work finish before
 * a test checks AudioService, views, preferences, toasts or dialogs. close() takes down the latest
 * controller, the server and the receiver.
 */
package com.mivorio.dev641680.app1045015;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.mivorio.dev641680.app1045015.stubs.ShoutcastServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The five jobs of every station screen, driven through the screen as a person would: started
 * from its launcher entry by StationHost (AudioService bound, playlist managers run), rows of
 * R.id.recycler, the control buttons, the options menu and the rows' context menu.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationJobsTest {

    /**
     * The name pattern "{0}" puts the station string into each test's name. Every row becomes one
     * constructor call, so each test method runs once per station listed below.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> stations() {
        // Each entry must match a launcher activity by full or simple class name, as
        // StationHost.launcherClass checks. It is also the prefix of the resource names (station +
        // "_track_titles" and others), of the playlist file name, and of the manager's broadcast
        // actions.
        return Arrays.asList(new Object[][] {
                {"Radio264395"},
                {"Radio264404"},
                {"Radio264407"},
                {"Radio264401"},
                {"Shoutcastradio_1579071021_ec0e9f68af"},
                {"Shoutcastradio_1618492609_ab03a3d726"},
                {"Radio264402"},
                {"Radio264403"},
                {"Radio264724"},
                {"Radio264725"},
                {"Shoutcastradio_1618492776_c0344baf2b"},
                {"Shoutcastradio_1619008592_b7a6dc0a9a"},
        });
    }

    /**
     * Package prefix shared by the preferences file name (P + "AudioActivity") and the broadcast
     * actions built in managerFilter.
     */
    private static final String P = "com.mivorio.dev641680.app1045015.";

    private final String station;
    /**
     * Holds the last dot-separated segment of each manager broadcast received, e.g.
     * "PLAYLIST_EXPANDED". Tests clear it right before the step whose broadcasts they check.
     */
    private final List<String> managerBroadcasts = new ArrayList<>();
    private final BroadcastReceiver managerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // If the action had no dot, lastIndexOf gives -1 and the whole action is kept.
            managerBroadcasts.add(action.substring(action.lastIndexOf('.') + 1));
        }
    };
    /**
     * Replaced in theRepeatModeComesBackOnTheNextStart. close() only needs its app, which is the
     * same RuntimeEnvironment application for every host.
     */
    private StationHost host;
    /**
     * Always the latest screen's controller, so close() tears down whatever screen a test ended
     * on.
     */
    private ActivityController<? extends Activity> controller;
    /**
     * Must be re-read from controller.get() after every recreate or start, because both make a new
     * Activity object.
     */
    private Activity activity;
    private ShoutcastServer server;

    public StationJobsTest(String station) {
        this.station = station;
    }

    /**
     * The order matters: the shadows and server must be ready before the screen's first lookups,
     * and the receiver must be in place before start(null).
     */
    @Before
    public void open() throws Exception {
        // Every player source lasts a minute; an asset is opened from a file descriptor.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        // Every file-descriptor source becomes the data source "asset", so metadata added under
        // DataSource.toDataSource("asset") is what any asset track reads.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // Tests later point the stream row at this server through getPort(), so its figures can be
        // looked up locally.
        server = new ShoutcastServer(0, null);
        server.start();
        host = new StationHost();
        // Registered on the same application the host's services use, so broadcasts from the
        // playlist managers run in host.idle() reach this receiver.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(managerReceiver, managerFilter());
        start(null);
    }

    @After
    public void close() throws Exception {
        // Runs the full teardown even for a controller a test had replaced, since controller
        // always names the latest screen.
        controller.pause().stop().destroy();
        server.stop();
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(managerReceiver);
    }

    /**
     * Checks the first screen, then plays a track, turns shuffle on, rotates, and checks that
     * list, highlight, mode, title and pause button all survive.
     */
    @Test
    public void opensWithItsTitleRowsAndControlsAndComesBackAfterARestart() {
        assertEquals(activity.getString(res("string", station + "_activity_title")),
                ((AppCompatActivity) activity).getSupportActionBar().getTitle().toString());
        List<String> titles = Arrays.asList(activity.getResources().getStringArray(res("array", station + "_track_titles")));
        assertEquals(titles, rowTitles());
        // Exactly one of play and pause may be visible; != on the two booleans fails if both or
        // neither are shown.
        assertTrue(activity.findViewById(R.id.play).isShown() != activity.findViewById(R.id.pause).isShown());
        for (int id : new int[] {R.id.stop, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat,
                R.id.track_title, R.id.time_current, R.id.seekbar}) {
            assertTrue(activity.getResources().getResourceEntryName(id), activity.findViewById(id).isShown());
        }

        // The last row is used so a restored highlight cannot come from a default first position.
        int last = titles.size() - 1;
        tapRow(last);
        tap(R.id.indicator_shuffle);
        // recreate also re-shows any managed dialog, so the screen comes back as after a real
        // rotation.
        host.recreate(controller);
        activity = controller.get();

        assertEquals(titles, rowTitles());
        assertTrue(row(last).isActivated());
        assertEquals(Playlist.OrderMode.SHUFFLE, host.audioService.getOrderMode());
        assertEquals(titles.get(last), text(R.id.track_title));
        // The playback state name is the failure message, so a failing run shows which state the
        // service was in.
        assertTrue(host.audioService.getPlaybackState().name(), activity.findViewById(R.id.pause).isShown());
    }

    /**
     * Needs at least two rows, because prev from the last row must land on last - 1.
     */
    @Test
    public void aTappedRowPlaysThroughAudioServiceAndTheControlsDoWhatTheySay() {
        int last = rowCount() - 1;
        tapRow(last);
        assertPlaying(last);
        assertTrue(row(last).isActivated());
        // 2100 ms on the main clock holds two whole seconds, so the elapsed-time label should read
        // "0:02".
        host.play(2100);
        assertEquals("0:02", text(R.id.time_current));

        tap(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, host.audioService.getPlaybackState());
        assertTrue(activity.findViewById(R.id.play).isShown());
        assertFalse(activity.findViewById(R.id.pause).isShown());
        tap(R.id.play);
        assertPlaying(last);

        tap(R.id.prev);
        assertPlaying(last - 1);
        tap(R.id.next);
        assertPlaying(last);

        // After stop only play is expected back. The next tapRow(0) then checks that a stopped
        // service can start again from a row, before the menu's stop is tried.
        tap(R.id.stop);
        assertTrue(host.audioService.isStopped());
        assertTrue(activity.findViewById(R.id.play).isShown());
        tapRow(0);
        assertPlaying(0);
        selectMenuItem(R.id.stop);
        assertTrue(host.audioService.isStopped());
    }

    /**
     * The preferences hold the enum names as strings, so the string checks and the AudioService
     * checks must agree.
     */
    @Test
    public void shuffleAndRepeatSetTheModesToastThemAndKeepThemInThePreferences() {
        SharedPreferences prefs = activity.getSharedPreferences(P + "AudioActivity", Context.MODE_PRIVATE);
        selectMenuItem(R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.OrderMode.SHUFFLE, host.audioService.getOrderMode());
        selectMenuItem(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getPlaylist().repeatMode);

        // The indicator toggles: after the menu turned shuffle on, this tap turns it off, toasts
        // that, and stores SEQUENTIAL.
        tap(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.OrderMode.SEQUENTIAL, host.audioService.getOrderMode());
        // Repeat cycles with each tap. From ALL_TRACKS, one tap gives OFF and the next gives
        // ONE_TRACK, each with its own toast.
        tap(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
        tap(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getPlaylist().repeatMode);
    }

    /**
     * The mode must come back through the preferences, since the second screen talks to a new
     * AudioService.
     */
    @Test
    public void theRepeatModeComesBackOnTheNextStart() throws Exception {
        selectMenuItem(R.id.repeat_mode_all);
        // The first screen is destroyed before the new host is built, so it never binds to the new
        // service.
        controller.pause().stop().destroy();
        // A fresh AudioService, as when the app starts again after its process ended.
        host = new StationHost();
        start(null);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getPlaylist().repeatMode);
        // Expecting repeat_is_off after one tap shows the restarted screen's indicator also began
        // at ALL_TRACKS, not only the service.
        tap(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsThroughTheStationsManagerWhichSavesItAndTheNextStartLoadsIt() throws Exception {
        // Written by the station's PlaylistManager in the app's files directory. The delete below
        // requires the first start to have already saved it.
        File saved = new File(activity.getFilesDir(), station + "_playlist.json");
        // For a station whose list cannot expand, the refresh item is absent, so
        // host.selectMenuItem finds nothing and returns false.
        if (!Playlist.isExpandable(activity, res("array", station + "_track_types"), res("array", station + "_track_files"))) {
            assertFalse(host.selectMenuItem(activity, R.id.refresh));
            return;
        }
        int last = rowCount() - 1;
        tapRow(last);
        managerBroadcasts.clear();
        assertTrue(saved.delete());
        selectMenuItem(R.id.refresh);
        assertTrue(managerBroadcasts.toString(), managerBroadcasts.contains("PLAYLIST_EXPANDED"));
        assertTrue(saved.exists());
        // After expansion there is one row for each entry in the station's track_files array.
        assertEquals(rowCount(), activity.getResources().getStringArray(res("array", station + "_track_files")).length);
        // The expanded list takes over the track that is playing.
        assertTrue(row(last).isActivated());
        assertEquals(last, host.audioService.getPlaylist().getCurrentIndex());

        // The next start must read the saved file and broadcast PLAYLIST_LOADED, without a new
        // expansion.
        controller.pause().stop().destroy();
        managerBroadcasts.clear();
        start(null);
        assertTrue(managerBroadcasts.toString(), managerBroadcasts.contains("PLAYLIST_LOADED"));
        assertFalse(managerBroadcasts.contains("PLAYLIST_EXPANDED"));
        assertEquals(Arrays.asList(activity.getResources().getStringArray(res("array", station + "_track_titles"))), rowTitles());
    }

    /**
     * Needs each station to list a stream, an asset and a remote track; a missing type gives index
     * -1 and item(-1) fails.
     */
    @Test
    public void trackInfoShowsTheTagsOfFilesAndTheFiguresOfTheLiveStream() throws Exception {
        String[] types = activity.getResources().getStringArray(res("array", station + "_track_types"));
        int stream = Arrays.asList(types).indexOf("stream");
        int asset = Arrays.asList(types).indexOf("asset");
        int remote = Arrays.asList(types).indexOf("remote");
        // Keyed under the "asset" data source because open() turns every file descriptor into that
        // source.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Jingle Maker");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        // Remote tracks are looked up by their own uri, so their tags are keyed by it.
        ShadowMediaMetadataRetriever.addMetadata(item(remote).uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Shows");
        // The files' title tags match their rows (some screens title the dialog from the tag, others from the row).
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_TITLE, item(asset).title);
        ShadowMediaMetadataRetriever.addMetadata(item(remote).uri, MediaMetadataRetriever.METADATA_KEY_TITLE, item(remote).title);
        // Changes the adapter's item, so Track Info for this row queries the local server.
        item(stream).uri = "http://localhost:" + server.getPort() + "/stream";

        Dialog dialog = trackInfo(asset);
        assertEquals("Jingle Maker", dialogText(dialog, R.id.artist_text));
        assertEquals("2019", dialogText(dialog, R.id.year_text));
        dialog.cancel();

        dialog = trackInfo(remote);
        assertEquals("Shows", dialogText(dialog, R.id.album_text));
        dialog.cancel();

        dialog = trackInfo(stream);
        String figures = dialogText(dialog, R.id.shoutcast_text);
        // The expected figures are the ones the local server reports, formatted with the app's own
        // strings.
        assertTrue(figures, figures.contains(activity.getString(R.string.metadata_status_online)));
        assertTrue(figures, figures.contains(activity.getString(R.string.metadata_current_listeners, 0, 0)));
        assertTrue(figures, figures.contains(activity.getString(R.string.metadata_peak_listeners, 0)));
        assertTrue(figures, figures.contains(activity.getString(R.string.metadata_max_listeners, 32)));
        assertTrue(figures, figures.contains(activity.getString(R.string.metadata_bitrate, 64)));
        dialog.cancel();

        // With the server down, the next stream lookup fails and the figures view is expected to
        // be hidden.
        server.stop();
        if (station.equals("Shoutcastradio_1619008592_b7a6dc0a9a")) {
            // S592 only removes its progress dialog when the lookup fails and remembers the
            // stream, so the next Track Info opens at once without figures. (Android dismisses a
            // removed dialog; Robolectric only drops it from the activity's dialogs.)
            java.util.Map<?, ?> dialogs = ReflectionHelpers.getField(shadowOf(activity), "dialogForId");
            // Builds a pick of the same kind trackInfo makes: item id is the stream row, group 6
            // is Track Info.
            org.robolectric.fakes.RoboMenuItem again = new org.robolectric.fakes.RoboMenuItem(stream);
            again.setGroupId(6);
            // Cleared so getLatestDialog below can only return a dialog shown by this pick.
            ShadowDialog.reset();
            activity.onContextItemSelected(again);
            // The entry with id 3 exists right after the pick and must be gone once the failed
            // lookup ends; waitFor polls up to 10 s while idling services.
            assertTrue(dialogs.containsKey(3));
            assertTrue(host.waitFor(() -> !dialogs.containsKey(3)));
            // The latest shown dialog is still the progress one, so this pick showed no Track Info
            // dialog of its own.
            assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog);
        }
        dialog = trackInfo(stream);
        // dialogText returns "" for a hidden view, so this checks that no figures are shown, not
        // that the text is empty.
        assertEquals("", dialogText(dialog, R.id.shoutcast_text));
        dialog.cancel();

        // Share is offered in the options menu by S776 alone.
        assertEquals(station.equals("Shoutcastradio_1618492776_c0344baf2b"), host.selectMenuItem(activity, R.id.share));
    }

    /**
     * Checks that the restored Track Info dialog keeps its title and figures.
     */
    @Test
    public void theTrackInfoDialogComesBackWithItsContentsAfterARestart() throws Exception {
        int stream = Arrays.asList(activity.getResources().getStringArray(res("array", station + "_track_types"))).indexOf("stream");
        item(stream).uri = "http://localhost:" + server.getPort() + "/stream";
        Dialog dialog = trackInfo(stream);
        String title = dialogText(dialog, R.id.title_text);
        String figures = dialogText(dialog, R.id.shoutcast_text);
        // Stopping the server before the rotation means the expected figures are those from before
        // it, not from a new lookup.
        server.stop();

        host.recreate(controller);
        activity = controller.get();
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, dialogText(dialog, R.id.title_text));
        assertEquals(figures, dialogText(dialog, R.id.shoutcast_text));
    }

    /**
     * Checks that a Track Info lookup still pending at a rotation still shows its tags once it
     * finishes.
     */
    @Test
    public void anAssetLookupOpenAtARestartShowsItsTagsBeforeTheListIsBack() throws Exception {
        int asset = Arrays.asList(activity.getResources().getStringArray(res("array", station + "_track_types"))).indexOf("asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Jingle Maker");
        Menu menu = StationHost.contextMenu(activity, row(asset));
        ((java.util.Map<?, ?>) ReflectionHelpers.getField(shadowOf(activity), "dialogForId")).clear();
        activity.onContextItemSelected(menu.getItem(0));
        // Reset after the pick, so only dialogs shown after the rotation count in the wait below.
        ShadowDialog.reset();

        // Restarted before the lookup ran: an expanded station's new screen has no list yet.
        host.recreate(controller);
        activity = controller.get();
        // Waits for a dialog whose content view has a title_text view.
        assertTrue(host.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null));
        assertEquals("Jingle Maker", dialogText(ShadowDialog.getLatestDialog(), R.id.artist_text));
    }

    /**
     * Checks that stopping the screen before the service connection arrives also undoes its
     * binding.
     */
    @Test
    public void aScreenStoppedBeforeAudioServiceConnectsUnbindsIt() throws Exception {
        // Counted before, so connections left by the screen from open() do not affect the
        // comparison.
        int bound = shadowOf(host.app).getBoundServiceConnections().size();
        ActivityController<? extends Activity> early = org.robolectric.Robolectric.buildActivity(
                Class.forName(StationHost.launcherClass(host.app, station, new ArrayList<String>())).asSubclass(Activity.class)).create().start();
        // Stopped before the looper delivers onServiceConnected.
        early.stop();
        // An equal count shows the early screen's binding was released on stop.
        assertEquals(bound, shadowOf(host.app).getBoundServiceConnections().size());
        early.destroy();
    }

    /**
     * Checks that a playlist delivered while the screen is stopped appears once it resumes.
     */
    @Test
    public void aListThatArrivesWhileTheScreenIsAwayShowsWhenItComesBack() throws Exception {
        List<String> titles = rowTitles();
        controller.pause().stop().destroy();
        String className = StationHost.launcherClass(host.app, station, new ArrayList<String>());
        // setup() without an intent and without host.idle(), so the manager services started by
        // this screen have not run yet.
        controller = org.robolectric.Robolectric.buildActivity(Class.forName(className).asSubclass(Activity.class)).setup();
        // Left before the station's manager has answered; its list arrives while the screen is away.
        controller.pause().stop();
        // Runs the pending manager services while the screen is stopped, so their broadcasts reach
        // a screen that is away.
        host.idle();
        controller.start().resume();
        host.idle();
        activity = controller.get();
        assertEquals(titles, rowTitles());
    }

    /**
     * Checks that a plain relaunch does not interrupt the track already playing.
     */
    @Test
    public void aFreshLaunchLeavesTheTrackThatPlaysAlone() throws Exception {
        int last = rowCount() - 1;
        tapRow(last);
        String uri = item(last).uri;
        controller.pause().stop().destroy();
        start(null);
        assertTrue(host.audioService.getPlaybackState().name(), host.audioService.isPlaying());
        assertEquals(uri, host.audioService.getCurrentItem().uri);
    }

    /**
     * Needs at least two rows, since item(1) is requested.
     */
    @Test
    public void aRequestedTrackPlaysOnAFreshLaunchOnlyWhenNothingPlaysAndNotAgainAfterARestart() throws Exception {
        int last = rowCount() - 1;
        tapRow(last);
        String uri = item(last).uri;
        controller.pause().stop().destroy();
        // Something is still playing here, so the AutoPlayTrack request must not replace the last
        // row's track.
        startWithTrack(1);
        assertEquals(uri, host.audioService.getCurrentItem().uri);
        tap(R.id.stop);
        controller.pause().stop().destroy();
        // After stop nothing plays, so the same request now starts row 1.
        startWithTrack(1);
        assertTrue(host.audioService.getPlaybackState().name(), host.audioService.isPlaying());
        assertEquals(item(1).uri, host.audioService.getCurrentItem().uri);
        tap(R.id.stop);
        // The recreated screen still carries the AutoPlayTrack intent, yet the service must stay
        // stopped.
        host.recreate(controller);
        activity = controller.get();
        assertTrue(host.audioService.getPlaybackState().name(), host.audioService.isStopped());
    }

    /**
     * Builds the same kind of launch intent StationHost.start uses, without the package but with
     * the AutoPlayTrack extra, then lets services run.
     */
    private void startWithTrack(int track) throws Exception {
        String className = StationHost.launcherClass(host.app, station, new ArrayList<String>());
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(host.app, className).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("AutoPlayTrack", track);
        controller = org.robolectric.Robolectric.buildActivity(Class.forName(className).asSubclass(Activity.class), intent);
        controller.setup();
        host.idle();
        activity = controller.get();
    }

    // ---- the screen, as a person uses it

    private void start(android.os.Bundle savedState) throws Exception {
        // The list of launcher names that launcherClass fills is thrown away here.
        controller = host.start(StationHost.launcherClass(host.app, station, new ArrayList<String>()), savedState);
        activity = controller.get();
    }

    /**
     * getIdentifier returns 0 for an unknown name; the failure message then shows the type/name
     * that was missing.
     */
    private int res(String type, String name) {
        int id = activity.getResources().getIdentifier(name, type, activity.getPackageName());
        assertTrue(type + "/" + name, id != 0);
        return id;
    }

    private RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private int rowCount() {
        return list().getAdapter().getItemCount();
    }

    /**
     * Scrolls first and idles so the RecyclerView lays out the row;
     * findViewHolderForAdapterPosition only finds rows that have been laid out.
     */
    private View row(int position) {
        list().scrollToPosition(position);
        host.idle();
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Scrolls to each row in turn, so lists longer than the screen are read in full.
     */
    private List<String> rowTitles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rowCount(); i++) {
            titles.add(((TextView) row(i).findViewById(android.R.id.text1)).getText().toString());
        }
        return titles;
    }

    /**
     * Reads from the adapter, so the items match the rows shown, also after an expansion.
     */
    private AudioItem item(int position) {
        return ((PlaylistAdapter) list().getAdapter()).getItem(position);
    }

    private void tapRow(int position) {
        row(position).performClick();
        host.idle();
    }

    /**
     * The idle after the click lets AudioService commands and UI updates finish before any check.
     */
    private void tap(int id) {
        activity.findViewById(id).performClick();
        host.idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Fails the test when the screen's options menu lacks the item.
     */
    private void selectMenuItem(int id) {
        assertTrue(host.selectMenuItem(activity, id));
    }

    /**
     * Checks that service and screen agree: the playing uri, the pause button and the title label
     * all belong to the row.
     */
    private void assertPlaying(int position) {
        assertTrue(host.audioService.isPlaying());
        assertEquals(item(position).uri, host.audioService.getCurrentItem().uri);
        assertFalse(activity.findViewById(R.id.play).isShown());
        assertTrue(activity.findViewById(R.id.pause).isShown());
        assertEquals(item(position).title, text(R.id.track_title));
    }

    /** Opens the row's context menu, checks that only Track Info (and Share on S776) is offered, and picks Track Info. */
    private Dialog trackInfo(int position) throws InterruptedException {
        Menu menu = StationHost.contextMenu(activity, row(position));
        List<Integer> groups = new ArrayList<>();
        MenuItem trackInfo = null;
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
            if (menu.getItem(i).getGroupId() == 6) {
                trackInfo = menu.getItem(i);
            }
        }
        assertEquals(station.equals("Shoutcastradio_1618492776_c0344baf2b") ? Arrays.asList(6, 4) : Arrays.asList(6), groups);
        ShadowDialog.reset();
        // Android prepares a managed dialog each time it is shown; Robolectric only when it makes one.
        ((java.util.Map<?, ?>) ReflectionHelpers.getField(shadowOf(activity), "dialogForId")).clear();
        activity.onContextItemSelected(trackInfo);
        assertTrue(host.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(item(position).title, dialogText(dialog, R.id.title_text).split("\n")[0]);
        return dialog;
    }

    /**
     * Returns "" when the view is hidden, so a hidden view counts as empty.
     */
    private static String dialogText(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.isShown() ? view.getText().toString() : "";
    }

    /**
     * Adds CATEGORY_DEFAULT so broadcasts carrying that category still match. There is one action
     * per manager outcome, e.g. P + station + ".PlaylistManager.broadcast.ERROR".
     */
    private IntentFilter managerFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(P + station + ".PlaylistManager.broadcast." + name);
        }
        return filter;
    }
}
