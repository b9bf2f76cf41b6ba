/*
 * Drives AudioCacheService end to end under Robolectric against a real HTTP server on the loopback
 * address. setUp serves two audio bodies, an HTML page whose path ends in .mp3, and a slow stream
 * held open by a latch. It also registers a local receiver that records every cache broadcast.
 * Each test sends commands through start, then calls runUntil. That helper idles the main looper
 * and hands every service the app starts to a Robolectric controller until a recorded broadcast or
 * state matches. tearDown releases the slow stream, stops the server, destroys the services and
 * clears the CACHE_FILE registry entry.
 */
package com.mivorio.dev641680.app1045015;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * P is the package prefix that every action and extra name used below is built on.
     */
    private static final String P = "com.mivorio.dev641680.app1045015.";
    private static final String CACHE_FILE = "audio_cache.dat";
    /**
     * The bodies differ in length and byte pattern, so comparing file contents shows which
     * download landed in which file.
     */
    private static final byte[] SONG_A = body(3000, 1), SONG_B = body(5000, 2);

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The list is synchronized, and the readers below iterate it inside synchronized blocks,
     * because the receiver adds to it while the test also reads it.
     */
    private final List<Intent> broadcasts = Collections.synchronizedList(new ArrayList<Intent>());
    /**
     * Services other than FileDownloader that the app starts are kept here so that tearDown can
     * destroy each of them.
     */
    private final List<ServiceController<? extends Service>> helpers = new ArrayList<>();
    /**
     * slowStarted opens once the slow handler has sent its first 1000 bytes. slowGate holds back
     * the rest of that body until a test or tearDown counts it down.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1), slowGate = new CountDownLatch(1);
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> cacheController;
    /**
     * A single FileDownloader controller receives every start command for that class, in the way
     * one running service instance gets several commands.
     */
    private ServiceController<FileDownloader> downloader;
    /**
     * The counter is shared by all services, so each startCommand gets a fresh, increasing id.
     */
    private int startId;

    /**
     * Each byte is its index times the seed, truncated to a byte. For example, body(5000, 2)
     * starts 0, 2, 4 and wraps every 128 indices.
     */
    private static byte[] body(int size, int seed) {
        byte[] b = new byte[size];
        for (int i = 0; i < size; i++)
            b[i] = (byte) (i * seed);
        return b;
    }

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port; base reads the chosen port back once the server
        // has started.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached thread pool keeps the slow handler, while it blocks on slowGate, from holding
        // up requests for the other paths.
        server.setExecutor(Executors.newCachedThreadPool());
        serve("/a.mp3", "audio/mpeg", SONG_A);
        serve("/b.mp3", "audio/mpeg", SONG_B);
        // The path ends in .mp3 but the content type is HTML, so any refusal can only come from
        // the header.
        serve("/page.mp3", "text/html; charset=utf-8", "<html></html>".getBytes("UTF-8"));
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The server announces 200000 bytes but sends only 1000 before waiting. The client
            // therefore sees a download in progress that cannot finish until slowGate opens.
            exchange.sendResponseHeaders(200, 200000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[1000]);
                out.flush();
                slowStarted.countDown();
                slowGate.await();
                // If the client has already closed the connection, this write throws, and the
                // catch below ends the handler without an error.
                out.write(new byte[199000]);
            } catch (Exception closedByClient) {
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        IntentFilter filter = new IntentFilter();
        // Each cache broadcast action is P plus "AudioCache.broadcast." plus one of these names.
        // CANCELLED comes from FileDownloader's own constant instead.
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR",
                "STATUS_CHANGE", "SAVED", "LOADED"})
            filter.addAction(P + "AudioCache.broadcast." + action);
        filter.addAction(FileDownloader.ACTION_CANCELLED);
        // A filter matches only intents whose categories all appear in it, so adding the default
        // category lets broadcasts that carry it still be recorded.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // The service is only created here. Commands reach it later through start or explicit
        // startCommand calls.
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
    }

    private void serve(String path, String type, byte[] content) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, content.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(content);
            }
        });
    }

    @After
    public void tearDown() {
        // The gate is opened first so that no server thread is left blocked inside the slow
        // handler when the server stops.
        slowGate.countDown();
        server.stop(0);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        if (downloader != null)
            downloader.destroy();
        for (ServiceController<? extends Service> helper : helpers)
            helper.destroy();
        cacheController.destroy();
        // registerCache is static, so without clearing it the CACHE_FILE entry would outlive this
        // service instance and leak into the next test.
        AudioCacheService.registerCache(CACHE_FILE, null);
    }

    private AudioCacheService service() {
        return cacheController.get();
    }

    private void start(String action, String uri) {
        // The action is P plus "AudioCache.action." plus the command name, addressed explicitly to
        // AudioCacheService.
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        if (uri != null)
            intent.putExtra(P + "extra.FROM_URI", uri);
        cacheController.withIntent(intent).startCommand(0, ++startId);
    }

    // Runs the main looper and every service the app starts, as Android would, until done holds.
    @SuppressWarnings("unchecked")
    private void runUntil(BooleanSupplier done) throws Exception {
        // The loop stops after 15 seconds and fails, listing the action suffixes recorded so far
        // to show how far the flow got.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            // Each getNextStartedService call takes one queued start off the list, so every start
            // the app made is delivered exactly once.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                String name = started.getComponent().getClassName();
                if (name.equals(FileDownloader.class.getName())) {
                    if (downloader == null)
                        downloader = Robolectric.buildService(FileDownloader.class).create();
                    downloader.withIntent(started).startCommand(0, ++startId);
                } else {
                    // Any other class is loaded by name and given its own controller, created with
                    // the intent that started it.
                    Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
                    helpers.add(Robolectric.buildService(type, started).create().startCommand(0, ++startId));
                }
                // Idling after each start delivers the broadcasts that service sent before the
                // next start or check.
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (done.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out; broadcasts: " + actions());
            // The short sleep gives the server and download threads time to progress between
            // polls.
            Thread.sleep(5);
        }
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        synchronized (broadcasts) {
            for (Intent intent : broadcasts)
                actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }

    /**
     * Returns the first recorded intent whose action ends in the given name and whose extra P +
     * "extra." + extra equals value, or null when none matches.
     */
    private Intent broadcast(String action, String extra, String value) {
        synchronized (broadcasts) {
            for (Intent intent : broadcasts)
                if (intent.getAction().endsWith("." + action) && value.equals(intent.getStringExtra(P + "extra." + extra)))
                    return intent;
        }
        return null;
    }

    private BooleanSupplier has(String action, String extra, String value) {
        return () -> broadcast(action, extra, value) != null;
    }

    private CacheItem.CacheState state(String uri) {
        return service().getCacheItem(uri).state;
    }

    @Test
    public void downloadsIntoCacheFolderAndAnswersAlreadyInCacheAfterwards() throws Exception {
        String a = base + "/a.mp3", b = base + "/b.mp3";
        start("DOWNLOAD", a);
        start("DOWNLOAD", b);
        // Only b's DOWNLOADED broadcast is waited for. The loop below then checks the results for
        // both a and b.
        runUntil(has("DOWNLOADED", "FROM_URI", b));

        for (String uri : new String[] {a, b}) {
            File file = new File(broadcast("DOWNLOADED", "FROM_URI", uri).getStringExtra(P + "extra.TO_PATH"));
            assertEquals(service().getCacheDirectory(), file.getParent());
            // uri == a compares references, which works here because uri comes from the array
            // built from these same two strings.
            assertArrayEquals(uri == a ? SONG_A : SONG_B, Files.readAllBytes(file.toPath()));
            assertEquals(CacheItem.CacheState.DOWNLOADED, state(uri));
            assertTrue(service().isCached(uri));
            assertNotNull(broadcast("DOWNLOADING", "FROM_URI", uri));
            assertNotNull(broadcast("STATUS_CHANGE", "STATUS", "DOWNLOADED"));
        }
        // Once both downloads are done, the service has left the foreground.
        assertTrue(shadowOf(service()).isForegroundStopped());

        // A file already in the cache is not fetched again and keeps no notification up.
        start("DOWNLOAD", a);
        runUntil(has("ALREADY_IN_CACHE", "FROM_URI", a));
        // A hit in the cache leaves the item READY, not DOWNLOADED.
        assertEquals(CacheItem.CacheState.READY, state(a));
        assertTrue(shadowOf(service()).isForegroundStopped());
        // No FileDownloader start is queued for a file that is already cached.
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void theDownloadBufferOfALargeFileStaysAtMostEightMegabytes() {
        // ProgressReporter is an inner class, so it is built on an uncreated FileDownloader
        // instance, with null as its second argument.
        FileDownloader.ProgressReporter reporter =
                Robolectric.buildService(FileDownloader.class).get().new ProgressReporter(base + "/a.mp3", null);
        reporter.setTotalBytes(600L * 1024 * 1024);
        // A 600 MB total still gives a buffer of 8 * 1024 * 1024 = 8388608 bytes.
        assertEquals(8 * 1024 * 1024, reporter.getBufferSize());
    }

    @Test
    public void refusesHtmlAnswer() throws Exception {
        String page = base + "/page.mp3";
        start("DOWNLOAD", page);
        runUntil(has("ERROR", "FILE", page));

        // The HTML content type produces this error text in ERROR_MESSAGE, keyed by the uri in the
        // FILE extra.
        assertEquals("Unacceptable content-type.", broadcast("ERROR", "FILE", page).getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals(CacheItem.CacheState.ERROR, state(page));
        assertFalse(service().isCached(page));
        assertTrue(shadowOf(service()).isForegroundStopped());
    }

    @Test
    public void cancelStopsRunningDownloadOnlyAndLeavesNoPartialFile() throws Exception {
        String slow = base + "/slow.mp3", a = base + "/a.mp3";
        start("DOWNLOAD", slow);
        start("DOWNLOAD", a);
        // Waits until the server has sent the first 1000 bytes and the service reports DOWNLOADING
        // for the slow uri. At that point the a download is still pending.
        runUntil(() -> slowStarted.getCount() == 0 && state(slow) == CacheItem.CacheState.DOWNLOADING);

        ((ServiceBinder<AudioCacheService>) service().onBind(new Intent())).serviceRef.get().cancelDownload(slow);
        // The cancel above goes through the binder's serviceRef, as a bound client would. This
        // loop then runs until every start queued so far has been handed to its service.
        runUntil(() -> shadowOf(app).peekNextStartedService() == null);
        // The slow handler is released only after the cancel, so the slow download cannot have
        // finished on its own.
        slowGate.countDown();
        runUntil(has("DOWNLOADED", "FROM_URI", a));

        assertEquals(CacheItem.CacheState.CANCELLED, state(slow));
        // getCachedPath still gives a path for the cancelled item, but no file remains at that
        // path.
        assertFalse(new File(service().getCachedPath(slow)).exists());
        // Exactly one CANCELLED broadcast is sent, even though two downloads were queued.
        assertEquals(1, Collections.frequency(actions(), "CANCELLED"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, state(a));
        assertTrue(shadowOf(service()).isForegroundStopped());
    }

    @Test
    public void deletesCachedFile() throws Exception {
        String a = base + "/a.mp3";
        start("DOWNLOAD", a);
        runUntil(has("DOWNLOADED", "FROM_URI", a));
        String path = service().getCachedPath(a);

        start("DELETE", a);
        runUntil(has("DELETED", "FROM_URI", a));

        // DELETED carries the removed file's former path in TO_PATH.
        assertEquals(path, broadcast("DELETED", "FROM_URI", a).getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service().isCached(a));
        // After deletion, the item stays known to the service in state READY.
        assertEquals(CacheItem.CacheState.READY, state(a));
    }

    @Test
    public void savesIndexAndLoadsItBackInNewInstance() throws Exception {
        String a = base + "/a.mp3";
        start("DOWNLOAD", a);
        runUntil(has("DOWNLOADED", "FROM_URI", a));
        String path = service().getCachedPath(a);
        // As a station screen does once bound; the item downloaded before stays.
        ((ServiceBinder<AudioCacheService>) service().onBind(new Intent())).serviceRef.get().setCurrentFilename(CACHE_FILE);
        // Naming CACHE_FILE as the current file keeps the item that was downloaded beforehand.
        assertTrue(service().isCached(a));

        Intent save = new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class);
        // SAVE_CACHE carries no FILENAME here, and the SAVED broadcast awaited next names
        // CACHE_FILE.
        cacheController.withIntent(save).startCommand(0, ++startId);
        runUntil(has("SAVED", "FILENAME", CACHE_FILE));
        // The index is written to the app's private file area under that name.
        assertTrue(app.getFileStreamPath(CACHE_FILE).exists());

        // A new process: a new service and an empty registry.
        cacheController.destroy();
        // Clearing the old starts keeps runUntil from replaying them into the new service.
        shadowOf(app).clearStartedServices();
        // With the registry entry cleared, the new instance can only get the item back from the
        // saved file.
        AudioCacheService.registerCache(CACHE_FILE, null);
        // Clearing broadcasts means the LOADED broadcast awaited below must come from the new
        // instance.
        broadcasts.clear();
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        // Setting the filename on a fresh service loads the saved index, which is signalled by
        // LOADED.
        service().setCurrentFilename(CACHE_FILE);
        runUntil(has("LOADED", "FILENAME", CACHE_FILE));

        assertTrue(service().isCached(a));
        assertEquals(CacheItem.CacheState.DOWNLOADED, state(a));
        assertEquals(path, service().getCachedPath(a));
    }

    @Test
    public void savesAnotherCacheUnderItsOwnNameOnly() throws Exception {
        String a = base + "/a.mp3";
        // This map has one downloaded item under a uri that the active cache never sees.
        AudioCacheMap other = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        other.setPath("http://elsewhere/x.mp3", "/x.mp3");
        other.setDownloaded("http://elsewhere/x.mp3", true);
        // The map is registered under other.dat and also written there, so that file starts out
        // holding only that item.
        AudioCacheService.registerCache("other.dat", other);
        AudioCacheSaver.write(app, "other.dat", other);
        start("DOWNLOAD", a);
        runUntil(has("DOWNLOADED", "FROM_URI", a));
        // The active cache is named CACHE_FILE and holds a.
        service().setCurrentFilename(CACHE_FILE);

        Intent save = new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FILENAME", "other.dat");
        cacheController.withIntent(save).startCommand(0, ++startId);
        runUntil(has("SAVED", "FILENAME", "other.dat"));

        // The other cache's file keeps its own contents, not the active cache's.
        AudioCacheMap stored = AudioCacheLoader.read(app, "other.dat");
        assertTrue(stored.isCached("http://elsewhere/x.mp3"));
        assertFalse(stored.isCached(a));
        // Clears the extra registry entry, which tearDown does not clear.
        AudioCacheService.registerCache("other.dat", null);
    }
}
