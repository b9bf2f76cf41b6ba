package com.mivorio.dev641680.app1045015;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Shoutcastradio_1618492776_c0344baf2b alone shares: its menu's share action and its rows' context
 * menu Share send the now-playing text (listening_to) as an ACTION_SEND text.
 */
@RunWith(RobolectricTestRunner.class)
public class StationShareTest {

    @Test
    public void theShareActionAndTheRowsShareSendWhatIsPlaying() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        StationHost host = new StationHost();
        ActivityController<? extends Activity> controller = host.start(
                StationHost.launcherClass(host.app, "Shoutcastradio_1618492776_c0344baf2b", new ArrayList<String>()), null);
        Activity activity = controller.get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        AudioItem remote = adapter.getItem(2);
        AudioItem asset = adapter.getItem(1);

        // Nothing played yet: the app's name.
        assertEquals(activity.getString(R.string.listening_to, activity.getString(AppHelper.getAppNameResId(activity))),
                share(activity, null));

        // Playing a remote file: its title, then its address.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        host.idle();
        assertEquals(activity.getString(R.string.listening_to, remote.title) + " " + remote.uri, share(activity, null));

        // A row's Share: that row's title (an asset has no address to add).
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list.findViewHolderForAdapterPosition(1).itemView.createContextMenu(menu);
        MenuItem rowShare = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == 4) {
                rowShare = menu.getItem(i);
            }
        }
        assertEquals(activity.getString(R.string.listening_to, asset.title), share(activity, rowShare));
        controller.pause().stop().destroy();
    }

    /** Picks the context menu's item, or the options menu's share action when null; returns the text sent. */
    private static String share(Activity activity, MenuItem contextItem) {
        if (contextItem != null) {
            activity.onContextItemSelected(contextItem);
        } else {
            MenuBuilder options = new MenuBuilder(activity);
            activity.onCreateOptionsMenu(options);
            activity.onOptionsItemSelected(options.findItem(R.id.share));
        }
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }
}
