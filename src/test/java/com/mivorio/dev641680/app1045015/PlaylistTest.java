/*
 * Tests Playlist directly: stepping at the ends of the list under each repeat mode, shuffle order,
 * a save and load round trip, and the expandability check. The last test runs the Radio264395
 * manager on a playlist file written by hand with an old timestamp. playlist(size) builds
 * in-memory playlists of remote tracks whose file, title and description are all the same URL. The
 * manager test records each broadcast's name with its STATUS extra, so one string comparison
 * checks both runs.
 */
package com.mivorio.dev641680.app1045015;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Example: size 3 gives .../0.mp3 to .../2.mp3, all typed "remote"; the files array is passed
     * as files, titles and descriptions.
     */
    private Playlist playlist(int size) {
        String[] files = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "http://localhost:8000/files/" + i + ".mp3";
            types[i] = "remote";
        }
        return new Playlist.PlaylistBuilder("owner", "folder").addTracks(files, files, files, types).build();
    }

    @Test
    public void nextAndPreviousAtTheEndsUnderEachRepeatMode() {
        Playlist p = playlist(3);
        p.setCurrentIndex(2);
        p.repeatMode = Playlist.RepeatMode.OFF;
        // At the last of three tracks with OFF, a manual advance fails and the index stays at 2.
        assertFalse(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays the finished track (true, index 2), but a manual advance past the end
        // still fails.
        assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, p.getCurrentIndex());
        assertFalse(p.advance(Playlist.AdvanceReason.MANUAL));
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps forward from 2 to 0, and previous from 0 wraps back to 2.
        assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());

        p.setCurrentIndex(0);
        p.repeatMode = Playlist.RepeatMode.OFF;
        // At the first track, previous fails under OFF and ONE_TRACK, while a manual advance under
        // ONE_TRACK still moves 0 to 1.
        assertFalse(p.previous());
        assertEquals(0, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertFalse(p.previous());
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, p.getCurrentIndex());
    }

    @Test
    public void shuffleVisitsEveryOtherTrackOnceFromTheCurrentOne() {
        Playlist p = playlist(8);
        p.orderMode = Playlist.OrderMode.SHUFFLE;
        p.setCurrentIndex(5);
        List<Integer> order = new ArrayList<>();
        order.add(5);
        // Starting at 5, the loop records each index the advance reaches until it returns false;
        // eight entries, all distinct, means every track is visited once before advancing stops.
        while (p.advance(Playlist.AdvanceReason.MANUAL)) {
            order.add(p.getCurrentIndex());
        }
        assertEquals(8, order.size());
        assertEquals(8, new HashSet<>(order).size());
        // previous walks the same order back
        for (int i = 6; i >= 0; i--) {
            assertTrue(p.previous());
            assertEquals(order.get(i).intValue(), p.getCurrentIndex());
        }
        assertFalse(p.previous());
    }

    @Test
    public void savedPlaylistLoadsBackWithItsFieldsAndTracks() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.id = "owner";
        builder.folder = "Radio264401/radio_playlist_3";
        builder.author = "author";
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Radio264401's arrays are used so that positions 0, 1 and 2 hold a live stream, an asset
        // and a downloadable track, as checked below.
        Playlist saved = builder.addTracks(context, R.array.Radio264401_track_files, R.array.Radio264401_track_titles,
                R.array.Radio264401_track_descriptions, R.array.Radio264401_track_types).build();
        saved.setCurrentIndex(1);
        // A loader that wraps a playlist saves it; an empty loader must load and then read to
        // build one.
        new Playlist.PlaylistLoader(saved).save(context, "p.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "p.json");
        Playlist loaded = loader.read(context);
        assertEquals(saved, loaded);
        assertEquals("author", loaded.author);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(1, loaded.getCurrentIndex());
        assertTrue(loaded.getItem(0).type.isLiveStream());
        assertTrue(loaded.getItem(1).isAsset());
        assertTrue(loaded.getItem(2).isDownloadable());
        assertEquals(saved.getItem(2).description, loaded.getItem(2).description);
        // The loader's timestamp must lie within 60 s of now.
        assertTrue(Math.abs(System.currentTimeMillis() - loader.timestamp) < 60000);
    }

    @Test
    public void onlyStationsWithSeveralRemoteFilesAreExpandable() {
        // Both calls take the types array first and the files array second; the two stations must
        // give opposite answers.
        assertTrue(Playlist.isExpandable(context, R.array.Radio264395_track_types, R.array.Radio264395_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Radio264404_track_types, R.array.Radio264404_track_files));
    }

    /** A file older than the one-day default is stale, but the load intent's max age 0 takes it. */
    @Test
    public void maxAgeOfADayRefusesAnOldFileAndZeroTakesIt() throws Exception {
        String file = "Radio264395_playlist.json";
        FileOutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE);
        // 2 × 24 × 60 × 60 × 1000 = 172,800,000 ms before now, written with an empty track list.
        long twoDaysAgo = System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L;
        out.write(("{\"timestamp\":" + twoDaysAgo + ",\"id\":\"owner\",\"expandMode\":\"AUTOMATIC\","
                + "\"orderMode\":\"SEQUENTIAL\",\"repeatMode\":\"OFF\",\"tracks\":[]}").getBytes("UTF-8"));
        out.close();
        List<String> heard = new ArrayList<>();
        String prefix = Radio264395_PlaylistManager.getActionPrefix();
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Each entry looks like "broadcast.PLAYLIST_LOADED null", where null means the
                // broadcast carried no STATUS extra.
                heard.add(intent.getAction().substring(prefix.length()) + " "
                        + intent.getStringExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.STATUS"));
            }
        }, filter);

        Intent load = new Intent(prefix + "action.LOAD", null, context, Radio264395_PlaylistManager.class);
        load.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.FILENAME", file);
        // The hand-built intent sets no MAX_AGE_MILLISECS and is refused as STALE;
        // createLoadIntent, given the same file, loads it.
        start(load, 1);
        start(Radio264395_PlaylistManager.createLoadIntent(context, file), 2);
        assertEquals("[broadcast.PLAYLIST_NOT_LOADED STALE, broadcast.PLAYLIST_LOADED null]", heard.toString());
    }

    private void start(Intent intent, int startId) {
        // Same start-and-drain order as the manager test: the worker looper first, then the main
        // looper for delivery.
        IntentService service = Robolectric.buildService(Radio264395_PlaylistManager.class, intent)
                .create().startCommand(0, startId).get();
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
