/*
 * Checks ShoutcastInfoTask against the ShoutcastServer stub with real listeners, then against a
 * plain web page, and checks StreamStats.parse on literal status lines. fetch runs the task, waits
 * for its background work, then idles the main looper so the Result callback has stored its
 * fields. listen keeps real connections open so the stub has listeners to count.
 */
package com.mivorio.dev641680.app1045015;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mivorio.dev641680.app1045015.stubs.ShoutcastServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ShoutcastInfoTaskTest {

    /**
     * Records whichever callback fires; stats stays null on error, and uri and code stay unset on
     * success.
     */
    private static class Result implements ShoutcastInfoTask.ResultCallback {
        StreamStats stats;
        String uri;
        int code;

        @Override public void onResult(StreamStats stats) { this.stats = stats; }
        @Override public void onError(String uri, int code) { this.uri = uri; this.code = code; }
    }

    private static Result fetch(String uri) throws Exception {
        Result result = new Result();
        ShoutcastInfoTask task = new ShoutcastInfoTask(result);
        task.execute(uri);
        // get blocks until the background work ends, but the callback only runs once the main
        // looper is idled.
        task.get();
        ShadowLooper.idleMainLooper();
        return result;
    }

    private static Socket listen(int port) throws Exception {
        Socket socket = new Socket("localhost", port);
        // Sends a stream request and reads 100 bytes, so the server is already streaming to this
        // listener when fetch asks for the figures.
        socket.getOutputStream().write("GET /stream HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        InputStream in = socket.getInputStream();
        for (int i = 0; i < 100; i++) {
            // read returns -1 at end of stream instead of blocking, so a short answer does not
            // hang the loop.
            in.read();
        }
        return socket;
    }

    @Test
    public void fetchesTheFiguresTheServerCountsForTwoListeners() throws Exception {
        ShoutcastServer server = new ShoutcastServer(0, null);
        server.setSongTitle("Artist, Song");
        server.setMaxListeners(50);
        server.start();
        Socket first = listen(server.getPort());
        Socket second = listen(server.getPort());
        try {
            Result result = fetch("http://localhost:" + server.getPort() + "/stream");
            // Two open sockets from localhost: current and peak are 2, while unique is 1.
            assertEquals(2, result.stats.currentListeners);
            assertEquals(1, result.stats.status);
            assertEquals(2, result.stats.peakListeners);
            assertEquals(50, result.stats.maxListeners);
            assertEquals(1, result.stats.uniqueListeners);
            assertEquals(64, result.stats.bitrate);
            assertEquals("Artist, Song", result.stats.getSongTitle());
        } finally {
            first.close();
            second.close();
            server.stop();
        }
    }

    @Test
    public void aPageThatIsNoStatusPageGivesTheErrorWithTheStreamUri() throws Exception {
        final ServerSocket web = new ServerSocket(0);
        // Serves one connection with a page that has no comma-separated figures; errors are
        // swallowed so the thread ends quietly.
        new Thread(() -> {
            try (Socket client = web.accept()) {
                client.getInputStream().read(new byte[1024]);
                OutputStream out = client.getOutputStream();
                out.write("HTTP/1.0 200 OK\r\n\r\n<html><body>It works!</body></html>".getBytes(StandardCharsets.ISO_8859_1));
            } catch (Exception ignored) {
            }
        }).start();
        String uri = "http://localhost:" + web.getLocalPort() + "/stream";
        Result result = fetch(uri);
        web.close();
        assertNull(result.stats);
        assertEquals(uri, result.uri);
        assertEquals(ShoutcastInfoTask.ERROR_NOT_STATUS_PAGE, result.code);
    }

    @Test
    public void parsesTheStatusLineAndRejectsMalformedOnes() {
        // The body's fields map in order to current 3, status 1, peak 7, max 100, unique 2 and
        // bitrate 128; everything after the sixth comma is the title, commas included.
        StreamStats stats = StreamStats.parse("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><BODY>3,1,7,100,2,128,A, B, C</BODY></HTML>");
        assertEquals(3, stats.currentListeners);
        assertEquals(7, stats.peakListeners);
        assertEquals(100, stats.maxListeners);
        assertEquals(2, stats.uniqueListeners);
        assertEquals(128, stats.bitrate);
        assertEquals("A, B, C", stats.getSongTitle());
        // A bare line with no HTML also parses, and an empty seventh field gives an empty title.
        assertEquals("", StreamStats.parse("0,0,0,32,0,64,").getSongTitle());
        // Fewer than seven fields, or an empty string, gives null rather than an exception.
        assertNull(StreamStats.parse("<html><body>3,1,7,100</body></html>"));
        assertNull(StreamStats.parse(""));
        try {
            // A field that is not a number throws NumberFormatException instead of returning null.
            StreamStats.parse("<body>3,1,seven,100,2,128,Song</body>");
            assertTrue("a figure that is no number must fail", false);
        } catch (NumberFormatException expected) {
        }
    }
}
