package com.mivorio.dev641680.app1045015;

import android.content.Context;

/**
 * The application's name, the fallback text of a share.
 */
public class AppHelper {

    /** The string resource id of the application's label. */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int appNameResId) {
        return context.getString(appNameResId);
    }
}
