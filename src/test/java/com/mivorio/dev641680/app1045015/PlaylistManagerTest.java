/*
 * Drives each station's PlaylistManager service through Robolectric the way Android would start
 * it, using intents whose actions carry a station-specific prefix and whose extras carry one
 * shared prefix. setUp loads the manager class by name and registers one local receiver that
 * records every broadcast in a list. run clears that list, starts a fresh service instance, drains
 * its worker looper and then the main looper, so the list is complete before the assertions read
 * it. The playlist is reached through the manager's static getter and setter, found by signature.
 * The stored status is read back from the manager's shared preferences.
 */
package com.mivorio.dev641680.app1045015;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Each station's PlaylistManager, started by intents as Android starts it: EXPAND the station's
 * arrays (and save), LOAD them back, then LOAD a missing and a stale file.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Package prefix; the manager class names, preference names and action prefixes are all built
     * by appending to it.
     */
    private static final String P = "com.mivorio.dev641680.app1045015.";
    /**
     * Extras share this one prefix, which holds no station name, unlike the action names built by
     * prefix().
     */
    private static final String EXTRA = P + "PlaylistManager.extra.";

    /**
     * Naming each run after its station makes a failure show which station's manager broke.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> stations() {
        // Each name must match a class name + "_PlaylistManager" and the arrays name + "_track_" +
        // kind in R.array; if either is missing, setUp or arrayId throws.
        String[] names = {"Radio264395", "Radio264404", "Radio264403", "Radio264401", "Radio264402",
                "Shoutcastradio_1618492609_ab03a3d726", "Shoutcastradio_1618492776_c0344baf2b", "Radio264725",
                "Radio264724", "Radio264407", "Shoutcastradio_1579071021_ec0e9f68af",
                "Shoutcastradio_1619008592_b7a6dc0a9a"};
        List<Object[]> result = new ArrayList<>();
        // The index becomes the number used in the folder name, so reordering the array changes
        // each station's folder; "Radio264401" is index 3, which gives
        // "Radio264401/radio_playlist_3".
        for (int n = 0; n < names.length; n++) {
            result.add(new Object[] {names[n], n});
        }
        return result;
    }

    private final String station;
    private final int number;
    /**
     * Passed as FILENAME with every command and deleted directly in the first test, e.g.
     * "Radio264395_playlist.json".
     */
    private final String file;
    /**
     * Filled by the receiver from setUp and cleared by run, so it holds only the last command's
     * broadcasts.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private Context context;
    private Class<?> manager;
    /**
     * Pre-incremented before each start, so the first start id is 1 and no id repeats within one
     * test instance.
     */
    private int startId;

    public PlaylistManagerTest(String station, int number) {
        this.station = station;
        this.number = number;
        this.file = station + "_playlist.json";
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        manager = Class.forName(P + station + "_PlaylistManager");
        IntentFilter filter = new IntentFilter();
        // An intent matches a filter only if the filter holds all of the intent's categories, so
        // broadcasts carrying the default category need this.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix() + "broadcast." + b);
        }
        // LocalBroadcastManager hands broadcasts to the main looper, which is why run idles that
        // looper last.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @Test
    public void expandsSavesAndLoadsTheStationsPlaylist() throws Exception {
        // The activity stages an empty shell with its folder and id, then asks for the expansion.
        Playlist.PlaylistBuilder shell = new Playlist.PlaylistBuilder(context);
        // Checked against the expanded playlist's folder further down, so EXPAND must keep the
        // staged folder.
        shell.folder = station + "/radio_playlist_" + number;
        shell.id = P + station;
        // Finds the static setter that takes a single Playlist and returns void; the receiver is
        // null because the method is static.
        staticMethod(void.class, Playlist.class).invoke(null, shell.build());
        Intent expand = command("EXPAND");
        expand.putExtra(EXTRA + "FILES_RES_ID", arrayId("files"));
        expand.putExtra(EXTRA + "TITLES_RES_ID", arrayId("titles"));
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", arrayId("descriptions"));
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", arrayId("types"));
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        run(expand);
        // EXPAND with SAVE_AFTER_EXPANDING must send exactly these two broadcasts, in this order.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), names());
        assertEquals(P + station, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist expanded = current();
        String[] files = context.getResources().getStringArray(arrayId("files"));
        assertEquals(files.length, expanded.size());
        // At least three tracks, so getItemUri(2) below stays in range.
        assertTrue(expanded.size() >= 3);
        assertEquals(shell.folder, expanded.folder);
        assertEquals("SAVED", storedStatus());

        // LOAD must build a new instance, checked by identity and then by equals against the
        // expanded playlist.
        run(command("LOAD"));
        assertEquals("PLAYLIST_LOADED", names().get(0));
        Playlist loaded = current();
        assertTrue(loaded != expanded);
        assertEquals(expanded, loaded);
        assertEquals(files[2], loaded.getItemUri(2));
        assertEquals("FRESH", storedStatus());

        Intent stale = command("LOAD");
        // With a 1 ms limit, the 5 ms sleep makes the file just saved older than allowed, so it is
        // refused as STALE.
        stale.putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L);
        Thread.sleep(5);
        run(stale);
        assertEquals("PLAYLIST_NOT_LOADED", names().get(0));
        assertEquals("STALE", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));

        // deleteFile returns true only if the file existed, which proves the save wrote under this
        // name.
        assertTrue(context.deleteFile(file));
        run(command("LOAD"));
        assertEquals("PLAYLIST_NOT_LOADED", names().get(0));
        assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("NOT_FOUND", storedStatus());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void expandAfterCancelReportsOnlyTheCancel() throws Exception {
        Playlist.PlaylistBuilder shell = new Playlist.PlaylistBuilder(context);
        shell.id = P + station;
        staticMethod(void.class, Playlist.class).invoke(null, shell.build());
        // One instance gets the CANCEL and then a queued EXPAND, as when both arrive before the
        // service stops.
        IntentService service = Robolectric.buildService((Class<IntentService>) manager).create().get();
        service.onStartCommand(command("CANCEL"), 0, ++startId);
        service.onStartCommand(command("EXPAND"), 0, ++startId);
        // mServiceLooper is IntentService's private worker looper; draining it handles CANCEL and
        // then EXPAND in order.
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
        // One broadcast in all: the CANCEL followed by the EXPAND yields a single ERROR.
        assertEquals(Arrays.asList("ERROR"), names());
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("CANCELLED_EXPANDING", storedStatus());
    }

    private String prefix() {
        // Example: P + "Radio264395.PlaylistManager."; broadcast and action names append
        // "broadcast." or "action.".
        return P + station + ".PlaylistManager.";
    }

    private Intent command(String action) {
        // The explicit component is the manager class, so Robolectric can build the service from
        // this intent.
        Intent intent = new Intent(prefix() + "action." + action, null, context, manager);
        intent.putExtra(EXTRA + "FILENAME", file);
        return intent;
    }

    private int arrayId(String kind) throws Exception {
        // Reads a static R.array field by name; a missing array throws NoSuchFieldException.
        return R.array.class.getField(station + "_track_" + kind).getInt(null);
    }

    /** Starts a new instance with the intent, lets its worker thread finish, then delivers the broadcasts. */
    @SuppressWarnings("unchecked")
    private void run(Intent intent) {
        // Cleared first so names() and broadcasts.get(0) see only this command's output.
        broadcasts.clear();
        IntentService service = (IntentService) Robolectric.buildService((Class<IntentService>) manager, intent)
                .create().startCommand(0, ++startId).get();
        Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
        // The worker runs first because it sends the broadcasts; the main looper then delivers
        // them to the receiver.
        shadowOf(worker).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> names() {
        List<String> result = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Strips the station's broadcast prefix, leaving bare names such as "PLAYLIST_SAVED".
            result.add(intent.getAction().substring((prefix() + "broadcast.").length()));
        }
        return result;
    }

    private Playlist current() throws Exception {
        // Finds the static getter that takes no parameters and returns Playlist.
        Playlist playlist = (Playlist) staticMethod(Playlist.class).invoke(null);
        assertNotNull(playlist);
        return playlist;
    }

    private String storedStatus() {
        // Returns null if the manager has never written "STATUS" to these preferences.
        return context.getSharedPreferences(P + station + ".PlaylistManager", Context.MODE_PRIVATE).getString("STATUS", null);
    }

    /** The manager's static playlist getter or setter, found by its signature (their names differ per manager). */
    private Method staticMethod(Class<?> returns, Class<?>... params) {
        // Returns the first match in getDeclaredMethods order and skips methods named access$...,
        // which can share the same static signature.
        for (Method m : manager.getDeclaredMethods()) {
            if (Modifier.isStatic(m.getModifiers()) && m.getReturnType() == returns
                    && Arrays.equals(m.getParameterTypes(), params) && !m.getName().startsWith("access$")) {
                m.setAccessible(true);
                return m;
            }
        }
        // The AssertionError fails the test when no method has the wanted signature.
        throw new AssertionError("no such method in " + manager);
    }
}
