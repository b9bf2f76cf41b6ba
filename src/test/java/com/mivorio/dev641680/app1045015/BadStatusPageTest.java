/*
 * Runs the same check for each of two station launcher names. A local HTTP server answers every
 * request with an HTML page that has no status in it, and counts the requests. The test opens
 * Track Info for the first playlist row, with its uri pointed at that server. It expects empty
 * shoutcast text and one request, then recreates the activity, repeats, and expects the count
 * still at one. trackInfo drives the context menu and waits for the dialog; text reads a view only
 * while it is shown.
 */
package com.mivorio.dev641680.app1045015;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** S021 and S609 remember a stream whose status page would not do, also across a restart, and do not ask its server again. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class BadStatusPageTest {

    /**
     * The name pattern "{0}" makes each station string the name of its test case.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> stations() {
        return Arrays.asList(new Object[][] {
                {"Shoutcastradio_1579071021_ec0e9f68af"},
                {"Shoutcastradio_1618492609_ab03a3d726"},
        });
    }

    private final String station;
    /**
     * StationHost starts the launcher activity and provides the idle and waitFor helpers used
     * here.
     */
    private final StationHost host = new StationHost();
    private ActivityController<? extends Activity> controller;

    public BadStatusPageTest(String station) {
        this.station = station;
    }

    @Test
    public void aStreamWhoseStatusPageWillNotDoIsNotAskedAgainEvenAfterARestart() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        // Port 0 lets the system pick a free port, which is read back to build the stream uri.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // Every request is counted, whatever its path.
            asked.incrementAndGet();
            byte[] page = "<html><body>No status here</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            String uri = "http://localhost:" + server.getAddress().getPort() + "/stream";
            // launcherClass picks the activity class for this station name, given an empty list.
            controller = host.start(StationHost.launcherClass(host.app, station, new ArrayList<String>()), null);
            // The shoutcast text counts as "" because text maps a hidden view to the empty string.
            assertEquals("", text(trackInfo(uri), R.id.shoutcast_text));
            assertEquals(1, asked.get());

            // Recreating the activity stands for a restart; the second Track Info must not reach
            // the server.
            controller.recreate();
            host.idle();
            assertEquals("", text(trackInfo(uri), R.id.shoutcast_text));
            assertEquals(1, asked.get());
        } finally {
            server.stop(0);
        }
    }

    /** Track Info from the stream row's context menu (its uri pointed at the given server); waits for the info dialog. */
    private Dialog trackInfo(String streamUri) throws InterruptedException {
        Activity activity = controller.get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        ((PlaylistAdapter) list.getAdapter()).getItem(0).uri = streamUri;
        // The first row's uri is replaced just before the menu is built, so Track Info refers to
        // the local server.
        ContextMenuBuilder menu = StationHost.contextMenu(activity, list.findViewHolderForAdapterPosition(0).itemView);
        MenuItem trackInfo = menu.getItem(0);
        // The first menu item must carry group 6, which the test takes as Track Info.
        assertEquals(6, trackInfo.getGroupId());
        // Resetting ShadowDialog makes getLatestDialog see only the dialog that this call opens.
        ShadowDialog.reset();
        // Android prepares a managed dialog each time it is shown; Robolectric only when it makes one.
        ((Map<?, ?>) ReflectionHelpers.getField(shadowOf(activity), "dialogForId")).clear();
        activity.onContextItemSelected(trackInfo);
        // The wait ends once the latest dialog is showing and its title_text view exists.
        assertTrue(host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null));
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // A hidden view gives "", so hidden text and empty text compare the same.
        return view.isShown() ? view.getText().toString() : "";
    }
}
