package com.mivorio.dev641680.app1045015;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the station screens. onCreate sets the content through the no-arg setContentView() hook
 * and sets up the toolbar (the theme's action bar); once the subclass has built its views, the
 * toolbar colours are handed to onToolbarSwatchReady and onDelayedAdLoad runs after the first
 * layout. Up leads to the first of getParentClassNamesArray() while isParentReachable() holds.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Answers isParentReachable: the first of the activity's parent class names must be an
     * activity of this package that the package manager knows, or Up has nowhere to go. The app
     * has one UI flavour, "material", which all parents share.
     */
    public static class ParentChecker {
        public boolean isReachable(MivorioActivity activity, String flavour) {
            String[] names = activity.getParentClassNamesArray();
            if (names == null || names.length == 0) {
                return false;
            }
            try {
                activity.getPackageManager().getActivityInfo(new ComponentName(activity, names[0]), 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }

    /** Class names of the parent screens; Up goes to the first. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /** Sets the screen's layout; called by onCreate. */
    protected abstract void setContentView();

    /**
     * Called after onCreate with the toolbar's background colour and its text colour, each -1
     * when the theme does not give it.
     */
    protected abstract void onToolbarSwatchReady(int background, int foreground);

    /** Called once the screen has been laid out, for content that may wait (the ads). */
    public void onDelayedAdLoad() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        TypedArray a = obtainStyledAttributes(new int[]{android.support.v7.appcompat.R.attr.colorPrimary});
        int background = a.getColor(0, -1);
        a.recycle();
        int foreground = -1;
        int toolbarTheme = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            foreground = ThemeAttrs.getPrimaryColor(ThemeAttrs.getThemedContext(this, toolbarTheme));
        }
        onToolbarSwatchReady(background, foreground);

        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Finishes the subclass's onCreateOptionsMenu(Menu); the menu is shown when this returns true.
     * The screens pass false for addCommonItems; there are no common items in this app.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent up = new Intent();
            up.setClassName(this, getParentClassNamesArray()[0]);
            up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(up);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
