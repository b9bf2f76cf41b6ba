package com.mivorio.dev641680.app1045015;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Radio264407's own track-info toast: an asset that cannot be opened names the track, and its
 * lookup dialog is closed, so a restart does not show it again.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio264407TrackInfoTest {

    @Test
    public void unreadableAssetToastsItsTitleAndClosesItsLookup() throws Exception {
        StationHost host = new StationHost();
        ActivityController<? extends Activity> controller = host.start(Radio264407.class.getName(), null);
        Activity activity = controller.get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        AudioItem asset = ((PlaylistAdapter) list.getAdapter()).getItem(1);
        asset.uri = "missing.ogg";

        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list.findViewHolderForAdapterPosition(1).itemView.createContextMenu(menu);
        activity.onContextItemSelected(menu.getItem(0));
        host.idle();

        assertEquals(activity.getString(R.string.error_localized_reading_audio_library, asset.title), ShadowToast.getTextOfLatestToast());

        // The error removes the lookup dialog, so the restart does not show it again.
        host.recreate(controller);

        assertEquals(1, ShadowToast.shownToastCount());
    }
}
