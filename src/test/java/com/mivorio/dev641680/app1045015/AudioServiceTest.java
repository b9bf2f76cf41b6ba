/*
 * Tests AudioService playback commands using Robolectric's ShadowMediaPlayer, which plays A for
 * 3000 ms and B for 5000 ms after a 100 ms preparation delay. setUp records each player broadcast
 * as one string: the action plus either the state and player type, the now-playing text, the error
 * or the seek position. It also binds the service and gives it a two-track playlist. Tests send
 * commands as start intents with an optional TRACK_INDEX, then advance the main looper clock with
 * playFor so that preparation, completion and position callbacks run.
 */
package com.mivorio.dev641680.app1045015;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String A = "http://localhost:8000/files/a.mp3";
    private static final String B = "http://localhost:8000/files/b.mp3";
    private static final String P = "com.mivorio.dev641680.app1045015.";

    /**
     * events is filled in delivery order, so the assertions can compare whole sequences.
     */
    private final List<String> events = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    private int startId;

    @Before
    public void setUp() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(A), new ShadowMediaPlayer.MediaInfo(3000, 100));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(B), new ShadowMediaPlayer.MediaInfo(5000, 100));
        Context context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + action);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String action = intent.getAction().substring((P + "broadcast.").length());
                String state = intent.getStringExtra(P + "extra.STATE");
                String text = intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT");
                String error = intent.getStringExtra(P + "extra.ERROR_MESSAGE");
                // The first extra present decides the string, checked in the order state, text,
                // error, then seek position. For example, a playing state broadcast gives
                // "STATE_CHANGED Playing 3".
                if (state != null) {
                    action += " " + state + " " + intent.getIntExtra(P + "extra.PLAYER_TYPE", 0);
                } else if (text != null) {
                    action += " " + text;
                } else if (error != null) {
                    action += " " + error;
                } else if (intent.hasExtra(P + "extra.SEEK_POSITION")) {
                    action += " " + intent.getIntExtra(P + "extra.SEEK_POSITION", -1);
                }
                events.add(action);
            }
        }, filter);
        // PLAYER_TYPE 3 is the value that the state events then report.
        Intent bind = new Intent(P + "audio.action.START", null, context, AudioService.class).putExtra(P + "extra.PLAYER_TYPE", 3);
        controller = Robolectric.buildService(AudioService.class, bind).create();
        // onBind returns a ServiceBinder, and its serviceRef gives the running service instance.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(bind)).serviceRef.get();
        // The four arrays are parallel, with one entry per track in the same order.
        playlist = new Playlist.PlaylistBuilder("station", null)
                .addTracks(new String[] {A, B}, new String[] {"Song A", "Song B"}, new String[] {"", ""}, new String[] {"remote", "remote"})
                .build();
        service.setPlaylist(playlist);
        service.playerType = 3;
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action, null, RuntimeEnvironment.getApplication(), AudioService.class);
        if (index >= 0) {
            // A negative index leaves TRACK_INDEX out of the intent.
            intent.putExtra(P + "extra.TRACK_INDEX", index);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    private void playFor(long millis) {
        // The main looper clock is advanced by millis, running every callback that falls due in
        // that time.
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    @Test
    public void playsTwoItemsInTurnPausesResumesAndStops() {
        send(service.getPlayAction(), 0);
        // 100 ms covers A's preparation delay.
        playFor(100);
        assertTrue(service.isPlaying());
        assertEquals("Song A", service.getNowPlayingText());
        // After another 3000 ms, A has ended and the service has moved on to B.
        playFor(3000);
        assertEquals(B, service.getCurrentItem().uri);
        // B has now played about one second, so getPosition gives 1.
        playFor(1100);
        assertEquals(1, service.getPosition());
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        // getNowPlayingText gives the no_track string after stop, while the broadcast sent at stop
        // carries empty text, as the last event shows.
        assertEquals(service.getString(R.string.no_track), service.getNowPlayingText());
        // Each track start yields Preparing, its text, TRACK_CHANGED, Playing and POSITION_CHANGED
        // 0. Pause and resume each report position 1.
        assertEquals(List.of(
                "STATE_CHANGED Preparing 3", "NOW_PLAYING_TEXT_CHANGED Song A", "TRACK_CHANGED",
                "STATE_CHANGED Playing 3", "POSITION_CHANGED 0",
                "STATE_CHANGED Preparing 3", "NOW_PLAYING_TEXT_CHANGED Song B", "TRACK_CHANGED",
                "STATE_CHANGED Playing 3", "POSITION_CHANGED 0",
                "STATE_CHANGED Paused 3", "POSITION_CHANGED 1",
                "STATE_CHANGED Playing 3", "POSITION_CHANGED 1",
                "STATE_CHANGED Stopped 3", "NOW_PLAYING_TEXT_CHANGED "), events);
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        // Every repeat mode runs on the same service, one after another, in declaration order.
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            service.setRepeatMode(mode);
            send(service.getPlayAction(), 1);
            playFor(100);
            send(service.getNextAction(), -1);
            playFor(100);
            // Next from B, the last track, wraps to A only under ALL_TRACKS; in the other modes it
            // stays on B.
            assertEquals(mode.name(), mode == Playlist.RepeatMode.ALL_TRACKS ? A : B, service.getCurrentItem().uri);
            send(service.getPlayAction(), 0);
            playFor(100);
            send(service.getPrevAction(), -1);
            playFor(100);
            // Previous from A wraps to B only under ALL_TRACKS, and playback continues afterward.
            assertEquals(mode.name(), mode == Playlist.RepeatMode.ALL_TRACKS ? B : A, service.getCurrentItem().uri);
            assertTrue(service.isPlaying());
            send(service.getNextAction(), -1);
            playFor(100);
            assertEquals(mode.name(), mode == Playlist.RepeatMode.ALL_TRACKS ? A : B, service.getCurrentItem().uri);
        }
    }

    @Test
    public void theEndOfThePlaylistFollowsTheRepeatMode() {
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 1);
        // 5200 ms covers B's 100 ms preparation plus its 5000 ms length.
        playFor(5200);
        assertTrue(service.isStopped());
        // With OFF, the end of the last track stops playback and clears the current item.
        assertEquals(null, service.getCurrentItem());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1);
        // With ONE_TRACK, B starts again after it ends.
        playFor(5200);
        assertTrue(service.isPlaying());
        assertEquals(B, service.getCurrentItem().uri);

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // The mode is changed while B repeats, with no new play command; the next end then moves
        // on to A.
        playFor(5200);
        assertEquals(A, service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
    }

    @Test
    public void aTrackThatCannotBeOpenedSendsTheErrorAndStops() {
        // addException makes opening A fail with an IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(A), new IOException("unreachable"));
        send(service.getPlayAction(), 0);
        // The failure happens at once, with no looper time needed.
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        // The error broadcast comes last, right after the Stopped state.
        assertEquals("ERROR " + service.getString(R.string.error_playing_track, "Song A"), events.get(events.size() - 1));
        assertEquals("STATE_CHANGED Stopped 3", events.get(events.size() - 2));
    }
}
