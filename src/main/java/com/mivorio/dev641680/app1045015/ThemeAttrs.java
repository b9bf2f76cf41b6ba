package com.mivorio.dev641680.app1045015;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours of a theme that an attribute of the current theme names, such as the toolbar theme.
 */
public class ThemeAttrs {

    /** The resource id the attribute refers to, or 0 when the theme does not set it. */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The context with the theme applied over its own. */
    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour (87 % white when it has none). */
    public static int getPrimaryColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary, 0xDFFFFFFF);
    }

    /** The theme's secondary text colour, or fallback when it has none. */
    public static int getSecondaryColor(Context themed, int fallback) {
        return getColor(themed, android.R.attr.textColorSecondary, fallback);
    }

    private static int getColor(Context themed, int attr, int fallback) {
        TypedArray a = themed.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, fallback);
        a.recycle();
        return color;
    }
}
