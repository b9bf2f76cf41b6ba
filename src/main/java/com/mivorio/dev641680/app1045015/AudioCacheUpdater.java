/*
 * Handles one finished download at a time. The named index comes from AudioCacheService's
 * registry, or is read from its file, or is created empty at the default size. It is then
 * registered, updated and written back with AudioCacheSaver.write before the answer is broadcast.
 */
package com.mivorio.dev641680.app1045015;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in a cache index that is not the active one (AUDIO_CACHE_FILENAME):
 * KEY is marked downloaded to PATH and the index is saved. The answer, SAVED or ERROR, carries the
 * request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public static final String ACTION_SAVED = "com.mivorio.dev641680.app1045015.AudioCacheUpdater.broadcast.SAVED";
    public static final String ACTION_ERROR = "com.mivorio.dev641680.app1045015.AudioCacheUpdater.broadcast.ERROR";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NotificationIds.next(), AudioCacheSaver.savingNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra("com.mivorio.dev641680.app1045015.extra.AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra("com.mivorio.dev641680.app1045015.extra.KEY");
        String path = request.getStringExtra("com.mivorio.dev641680.app1045015.extra.PATH");
        String action = ACTION_ERROR;
        // A missing name, key or path skips all work and answers ERROR.
        if (filename != null && filename.length() > 0 && key != null && path != null) {
            try {
                AudioCacheMap cache = AudioCacheService.getCache(filename);
                if (cache == null) {
                    cache = getFileStreamPath(filename).exists()
                            ? AudioCacheLoader.read(this, filename)
                            : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    AudioCacheService.registerCache(filename, cache);
                }
                // Each setter stamps the item's timestamp, and the first may add the key and trim
                // the least recently used items. State is set last, so a status listener, if one
                // is set, hears DOWNLOADED.
                cache.setPath(key, path);
                cache.setDownloaded(key, true);
                cache.setState(key, CacheItem.CacheState.DOWNLOADED);
                // A failed rename of the temporary file throws IOException, which lands in the
                // catch and leaves the answer as ERROR.
                AudioCacheSaver.write(this, filename, cache);
                action = ACTION_SAVED;
            } catch (IOException | ClassNotFoundException | ClassCastException ex) {
                ex.printStackTrace();
            }
        }
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies every extra of the request onto the answer, including ones this service
        // does not read.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
