package com.mivorio.dev641680.app1045015;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part for a station screen under Robolectric (used by Start and StationJobsTest): it
 * starts the station from the manifest's launcher entry, hands out AudioService through
 * Robolectric's service binding, and runs the services the screen starts (AudioService and the
 * playlist managers) as Android would. Other started services (the cache's) are not run.
 */
final class StationHost {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    private final ServiceController<AudioService> audio;
    private int startId;

    StationHost() {
        Intent bind = new Intent(app, AudioService.class);
        audio = Robolectric.buildService(AudioService.class, bind).create();
        audioService = audio.get();
        IBinder binder = audioService.onBind(bind);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), binder);
    }

    /** The manifest's launcher entry named by the station's class name (short or full), or null; adds all names to the list. */
    static String launcherClass(Context context, String station, List<String> names) {
        String className = null;
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(launcher(context), 0)) {
            String name = info.activityInfo.name;
            names.add(name.substring(name.lastIndexOf('.') + 1));
            if (name.equals(station) || name.endsWith("." + station)) {
                className = name;
            }
        }
        return className;
    }

    private static Intent launcher(Context context) {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
    }

    /** Starts the launcher activity through create/start/resume (with a saved state, if given) and lets it settle. */
    ActivityController<? extends Activity> start(String className, Bundle savedState) throws ClassNotFoundException {
        Intent intent = launcher(app).setClassName(app, className).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(Class.forName(className).asSubclass(Activity.class), intent);
        if (savedState != null) {
            controller.setup(savedState);
        } else {
            controller.setup();
        }
        idle();
        return controller;
    }

    /**
     * The screen is made again from its saved state, as after a rotation. Android also brings back
     * the managed dialog that was showing (made and prepared anew); Robolectric's showDialog keeps
     * its own record, so that part is done here.
     */
    void recreate(ActivityController<? extends Activity> controller) {
        Activity old = controller.get();
        Integer dialogId = shadowOf(old).getLastShownDialogId();
        android.app.Dialog dialog = dialogId != null ? shadowOf(old).getDialogById(dialogId) : null;
        boolean showing = dialog != null && dialog.isShowing();
        if (dialog != null) {
            dialog.dismiss();
        }
        controller.recreate();
        if (showing) {
            controller.get().showDialog(dialogId);
        }
        idle();
    }

    /** Runs the main thread and every service started meanwhile until nothing is left to do. */
    void idle() {
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            String name = intent.getComponent() != null ? intent.getComponent().getClassName() : "";
            if (name.equals(AudioService.class.getName())) {
                audio.withIntent(intent).startCommand(0, ++startId);
            } else if (name.endsWith("_PlaylistManager")) {
                runIntentService(name, intent);
            }
        }
    }

    private void runIntentService(String name, Intent intent) {
        try {
            IntentService service = Robolectric.buildService(Class.forName(name).asSubclass(IntentService.class), intent)
                    .create().startCommand(0, ++startId).get();
            Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
            shadowOf(worker).idle();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Picks the options menu item as a person would: the screen's menu is made, then the item is selected. */
    boolean selectMenuItem(Activity activity, int id) {
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        MenuItem item = menu.findItem(id);
        if (item == null) {
            return false;
        }
        activity.onOptionsItemSelected(item);
        idle();
        return true;
    }

    /** The view's context menu (a long press) as the screen fills it. */
    static ContextMenuBuilder contextMenu(Activity activity, View view) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        view.createContextMenu(menu);
        return menu;
    }

    /** Lets the given time pass on the main thread's clock, running what falls due. */
    void play(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        idle();
    }

    /** Waits for the screen's background tasks (at most 10 s) until the condition holds. */
    boolean waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        return condition.getAsBoolean();
    }
}
