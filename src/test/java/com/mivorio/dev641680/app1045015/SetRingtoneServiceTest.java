/*
 * Runs SetRingtoneService against a local ShoutcastServer stub that serves a remote file, with
 * writes to the first media-store row sent to a byte buffer. It then checks that the service
 * broadcast RINGTONE_SET once, that the copy has the expected size, and that the default alarm now
 * points at that row.
 */
package com.mivorio.dev641680.app1045015;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev641680.app1045015.stubs.ShoutcastServer;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix for both the extra names and the answer action.
     */
    private static final String P = "com.mivorio.dev641680.app1045015.SetRingtoneService.";

    @Test
    public void copiesARemoteFileIntoTheMediaStoreAndMakesItTheAlarm() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        final List<String> answers = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Keeps only the part after the prefix, e.g. "RINGTONE_SET".
                answers.add(intent.getAction().substring(P.length()));
            }
        }, new IntentFilter(P + "RINGTONE_SET"));
        // Port 0 asks for any free port, which getPort reads back.
        ShoutcastServer server = new ShoutcastServer(0, null);
        server.start();
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        // The shadow resolver sends writes for row 1 into copy, so the test expects the service's
        // insert to yield row 1.
        shadowOf(context.getContentResolver()).registerOutputStream(
                Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1"), copy);
        try {
            AudioItem item = new AudioItem("http://localhost:" + server.getPort() + "/files/bell.mp3", "Bell", "", AudioItem.Type.REMOTE);
            Intent intent = new Intent(context, SetRingtoneService.class)
                    .putExtra(P + "AUDIO_ITEM", item).putExtra(P + "AUDIO_FOLDER", "")
                    .putExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
            // onHandleIntent runs on the test thread; idling the main looper then delivers the
            // broadcast.
            Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
            ShadowLooper.idleMainLooper();
        } finally {
            // Stopped in finally, so a failing service call does not leave the port open.
            server.stop();
        }
        assertEquals(List.of("RINGTONE_SET"), answers);
        // The copy must be exactly 44 + 8000 × 5 = 40,044 bytes.
        assertEquals(44 + 8000 * 5, copy.size());
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1",
                RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM).toString());
    }
}
