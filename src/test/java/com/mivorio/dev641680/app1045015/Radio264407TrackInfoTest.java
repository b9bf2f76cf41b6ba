package com.mivorio.dev641680.app1045015;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/**
 * Radio264407's own track-info toasts: an asset that cannot be opened names the track, and a
 * lookup dialog that comes back after a restart with no item to look up says so.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio264407TrackInfoTest {

    @Test
    public void unreadableAssetToastsItsTitleAndTheRestoredLookupHasNoItem() {
        Application app = RuntimeEnvironment.getApplication();
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, Radio264407.class);
        ActivityController<Radio264407> controller = Robolectric.buildActivity(Radio264407.class, launcher).setup();
        Radio264407 activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.recycler);
        AudioItem asset = ((PlaylistAdapter) list.getAdapter()).getItem(1);
        asset.uri = "missing.ogg";

        RoboMenuItem trackInfo = new RoboMenuItem(1);
        trackInfo.setGroupId(6);
        activity.onContextItemSelected(trackInfo);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(activity.getString(R.string.error_localized_reading_audio_library, asset.title), ShadowToast.getTextOfLatestToast());

        // The lookup dialog is still open. After a restart Android shows it again (Robolectric's
        // ShadowActivity keeps no managed dialogs across recreate, so the test shows it).
        controller.recreate();
        controller.get().showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(activity.getString(R.string.error_no_active_track_item), ShadowToast.getTextOfLatestToast());
    }
}
