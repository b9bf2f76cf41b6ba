package com.mivorio.dev641680.app1045015;

import android.os.Environment;

/**
 * What the audio cache may do now. Downloaded files live on external storage (see
 * AudioCacheMap), so keeping them, and queueing downloads again, needs that storage mounted.
 */
public final class CachePrefs {

    private CachePrefs() {
    }

    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Files downloaded earlier may still be used.
    public static boolean isCacheEnabled() {
        return isStorageAvailable();
    }

    // Items left queued are queued for download again.
    public static boolean isAutoDownloadEnabled() {
        return isStorageAvailable();
    }
}
