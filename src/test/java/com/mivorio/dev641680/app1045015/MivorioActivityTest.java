/*
 * Tests MivorioActivity's up navigation through Screen, a minimal subclass. Its parent class names
 * come from a static field set before each launch, and its reachability check delegates to
 * ParentChecker with "material". The tests register a Home activity with the shadow package
 * manager, then check three things. A parent counts as reachable only when the first name resolves
 * to a known activity, and only then does the action bar show up. Pressing home then starts that
 * parent with CLEAR_TOP and finishes the screen, while with no parent, nothing starts and the
 * screen stays.
 */
package com.mivorio.dev641680.app1045015;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class MivorioActivityTest {

    /** A station screen whose parent names are set by the test. */
    public static class Screen extends MivorioActivity {
        /**
         * The field is static because Robolectric creates the activity itself; start sets it
         * before each build.
         */
        static String[] parents;
        private static final ParentChecker checker = new ParentChecker();

        @Override public String[] getParentClassNamesArray() { return parents; }
        @Override protected boolean isParentReachable() { return checker.isReachable(this, "material"); }
        @Override protected boolean getHandleCustomWindowColor() { return false; }
        @Override protected boolean isDetailActivity() { return false; }
        @Override protected boolean isToolbarEnabled() { return true; }
        @Override protected String getActivityTypeForAnalytics() { return "Radio"; }
        @Override protected String getActivityTitleForAnalytics() { return "Screen"; }
        @Override protected void setContentView() { setContentView(R.layout.audio_main); }
        @Override protected void onToolbarSwatchReady(int background, int foreground) { }
    }

    public static class Home extends Activity {
    }

    /**
     * setup takes the activity through create, start and resume, so the toolbar and its display
     * options are in place.
     */
    private static Screen start(String... parents) {
        Screen.parents = parents;
        return Robolectric.buildActivity(Screen.class).setup().get();
    }

    private static boolean showsUp(Screen screen) {
        // Up is shown when the DISPLAY_HOME_AS_UP bit is set in the action bar's display options.
        return (screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    @Test
    public void parentIsReachableOnlyWhenTheFirstNameIsAKnownActivity() {
        // Registering Home lets its class name resolve as a known activity.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addActivityIfNotPresent(new ComponentName(RuntimeEnvironment.getApplication(), Home.class));
        MivorioActivity.ParentChecker checker = new MivorioActivity.ParentChecker();

        // The app's own list names no parent.
        Screen screen = start(RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.activity_000_classes));
        assertFalse(checker.isReachable(screen, "material"));
        assertFalse(showsUp(screen));

        // The first name is unknown and the second is Home, and the result is still unreachable,
        // so only the first name counts.
        screen = start("com.mivorio.dev641680.app1045015.NoSuchScreen", Home.class.getName());
        assertFalse(checker.isReachable(screen, "material"));

        // With Home first, the parent is reachable even though the second name is unknown.
        screen = start(Home.class.getName(), "com.mivorio.dev641680.app1045015.NoSuchScreen");
        assertTrue(checker.isReachable(screen, "material"));
        assertTrue(showsUp(screen));
    }

    @Test
    public void upStartsTheParentOnTopOfItsTaskAndFinishes() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addActivityIfNotPresent(new ComponentName(RuntimeEnvironment.getApplication(), Home.class));
        Screen screen = start(Home.class.getName());

        // Selecting home returns true when it is handled.
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));

        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(Home.class.getName(), up.getComponent().getClassName());
        // The parent is started with FLAG_ACTIVITY_CLEAR_TOP, so an existing instance of it in the
        // task is brought back on top.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void upWithoutAReachableParentStartsNothing() {
        // No names are given, so there is no parent.
        Screen screen = start();

        // Home is not handled here: it returns false, starts nothing and leaves the screen
        // running.
        assertFalse(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));

        assertNull(shadowOf(screen).getNextStartedActivity());
        assertFalse(screen.isFinishing());
    }
}
