/*
 * Starts one station as a manual run inside a JUnit test. It finds the station named by -Dstation
 * among the manifest's launcher activities and makes the media player succeed or fail by probing
 * each real URI. It then starts the activity through StationHost and prints its texts. Each
 * comma-separated step in -Dsteps goes through step; after each one, screenLine prints the visible
 * texts, plus any showing dialog and any new toast. Last, the decor view is drawn into
 * target/<station>.png and the activity is taken down, with native graphics mode letting draw
 * produce real pixels.
 */
package com.mivorio.dev641680.app1045015;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start command, not a test (the normal test run leaves it out):
 * mvn -q test -Dtest=Start -Dstation=Radio264395
 * Starts the station's launcher activity from the manifest as Android would, with Robolectric as
 * the host, prints the texts shown on its screen and writes target/&lt;station&gt;.png.
 * -Dsteps=... then does what a person would, one step after another, printing the screen (and a
 * shown dialog or toast) after each: row:N (tap row N), info:N (row N's context menu, Track Info),
 * menu:ID (options menu item, e.g. menu:refresh, menu:shuffle_mode_on), ID (tap the view, e.g. pause,
 * next, indicator_repeat), wait:MS (let time pass), restart (the screen is made again from its saved state).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // The empty default matches no activity, so a run without -Dstation fails and lists the
        // valid names.
        String station = System.getProperty("station", "");
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        List<String> stations = new ArrayList<>();
        String className = null;
        // Simple names are collected for the failure message, whether or not they match.
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(launcher, 0)) {
            String name = info.activityInfo.name;
            stations.add(name.substring(name.lastIndexOf('.') + 1));
            // Accepts the full class name or the simple name; "Radio264395" matches any activity
            // ending in ".Radio264395".
            if (name.equals(station) || name.endsWith("." + station)) {
                className = name;
            }
        }
        if (className == null) {
            fail("No launcher activity \"" + station + "\" in the manifest. Give one of -Dstation=" + stations);
        }
        Class<? extends Activity> activityClass;
        try {
            activityClass = Class.forName(className).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            fail(station + " is in the manifest but not in the build (it is still excluded in pom.xml).");
            return;
        }

        // Installed before the activity starts, so its first playback attempt already uses the
        // probe.
        playWhatTheServerAnswers();
        StationHost host = new StationHost();
        ActivityController<? extends Activity> controller = host.start(className, null);
        // Lets 1000 ms of simulated time pass before the first screen is printed.
        host.play(1000);
        System.out.println("== " + station);
        printTexts(controller.get().getWindow().getDecorView());
        // Baseline count, so only toasts caused by the steps are printed.
        int toasts = ShadowToast.shownToastCount();
        // An unset property splits into one empty string, which the loop skips.
        for (String step : System.getProperty("steps", "").split(",")) {
            if (step.trim().isEmpty()) {
                continue;
            }
            System.out.println("-- " + step.trim());
            step(host, controller, step.trim());
            System.out.println(screenLine(controller.get().getWindow().getDecorView(), new StringBuilder()));
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("[dialog]" + screenLine(dialog.getWindow().getDecorView(), new StringBuilder()));
            }
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
            }
        }
        View screen = controller.get().getWindow().getDecorView();

        // Sized from the laid-out decor view; a zero width or height would make createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target", station + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen: " + png.getAbsolutePath());

        controller.pause().stop().destroy();
    }

    private static void step(StationHost host, ActivityController<? extends Activity> controller, String step) throws Exception {
        Activity activity = controller.get();
        // The limit of 2 keeps any further colons in the argument; a step such as "pause" gets an
        // empty arg and falls to default.
        String[] parts = step.split(":", 2);
        String arg = parts.length > 1 ? parts[1] : "";
        switch (parts[0]) {
            case "row":
            case "info":
                RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
                int position = Integer.parseInt(arg);
                // Scrolling and idling first makes sure the row's view holder exists, since the
                // lookup returns null for positions not laid out.
                list.scrollToPosition(position);
                host.idle();
                View row = list.findViewHolderForAdapterPosition(position).itemView;
                if (parts[0].equals("row")) {
                    row.performClick();
                    host.idle();
                    return;
                }
                // Android prepares a managed dialog each time it is shown; Robolectric only when it makes one.
                ((Map<?, ?>) ReflectionHelpers.getField(shadowOf(activity), "dialogForId")).clear();
                Menu menu = StationHost.contextMenu(activity, row);
                for (int i = 0; i < menu.size(); i++) {
                    // Every item in group 6 is selected, in menu order.
                    if (menu.getItem(i).getGroupId() == 6) {
                        activity.onContextItemSelected(menu.getItem(i));
                    }
                }
                // Waits until a showing dialog has a title_text view, so the printed screen
                // includes the filled-in dialog.
                host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                        && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
                return;
            case "menu":
                if (!host.selectMenuItem(activity, id(activity, arg))) {
                    // A missing menu item is only reported; the remaining steps still run.
                    System.out.println("(no menu item " + arg + ")");
                }
                return;
            case "wait":
                host.play(Long.parseLong(arg));
                return;
            case "restart":
                host.recreate(controller);
                return;
            default:
                // Any other step is read as a whole view id name, e.g. "next".
                activity.findViewById(id(activity, step)).performClick();
                host.idle();
        }
    }

    private static int id(Activity activity, String name) {
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        // getIdentifier returns 0 for an unknown name, which fails the run with the name shown.
        if (id == 0) {
            fail("No view or menu id \"" + name + "\"");
        }
        return id;
    }

    /** The player opens what the server at a uri answers (as 1 minute of audio) and fails where none answers; an asset is always there. */
    private static void playWhatTheServerAnswers() {
        // Called for each data source: an http URI is requested with 2 s timeouts, and a non-2xx
        // code or an IOException throws, so the player fails; e.g. 404 / 100 = 4 fails. Everything
        // else gets a 60000 ms duration.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String uri = ReflectionHelpers.getField(source, "dataSource");
            if (uri.startsWith("http")) {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
                    connection.setConnectTimeout(2000);
                    connection.setReadTimeout(2000);
                    int code = connection.getResponseCode();
                    connection.disconnect();
                    if (code / 100 != 2) {
                        throw new IllegalStateException(uri + ": HTTP " + code);
                    }
                } catch (IOException e) {
                    throw new IllegalStateException(uri + ": " + e);
                }
            }
            return new ShadowMediaPlayer.MediaInfo(60000, 100);
        });
    }

    /** The shown texts on one line; the current row as *text*, the image buttons by their ids. */
    private static StringBuilder screenLine(View view, StringBuilder line) {
        if (view.isShown()) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                // Multi-line texts are joined with " / " so the whole screen fits on one line.
                String text = ((TextView) view).getText().toString().replace(System.getProperty("line.separator"), " / ");
                line.append(" | ").append(view.isActivated() ? "*" + text + "*" : text);
            } else if (view instanceof android.widget.ImageButton && view.getId() != View.NO_ID) {
                // Image buttons show as [entry name], e.g. [pause]; buttons with no id are left
                // out.
                line.append(" | [").append(view.getResources().getResourceEntryName(view.getId())).append("]");
            }
            // Recursion happens only inside shown views, so hidden subtrees add nothing.
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    screenLine(((ViewGroup) view).getChildAt(i), line);
                }
            }
        }
        return line;
    }

    private static void printTexts(View view) {
        // Prints one text per line, depth first, only for views that are shown.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                System.out.println(text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
