package com.mivorio.dev641680.app1045015;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the audio cache index registered in AudioCacheService under FILENAME to the app's
 * private file of that name, and broadcasts SAVED or ERROR with FILENAME. It is started as a
 * foreground service, so it shows a notification while it works.
 */
public class AudioCacheSaver extends IntentService {

    public static final String ACTION_SAVED = "com.mivorio.dev641680.app1045015.AudioCacheSaver.broadcast.SAVED";
    public static final String ACTION_ERROR = "com.mivorio.dev641680.app1045015.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NotificationIds.next(), savingNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra(AudioCacheLoader.EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String action = ACTION_ERROR;
        if (cache != null) {
            try {
                write(this, filename, cache);
                action = ACTION_SAVED;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheLoader.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    // Written beside the file and then renamed over it, so a load running meanwhile reads the old
    // index or the new one, never half of one.
    static void write(Context context, String filename, AudioCacheMap cache) throws IOException {
        File temp = context.getFileStreamPath(filename + ".tmp");
        ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
        try {
            out.writeObject(cache);
        } finally {
            out.close();
        }
        if (!temp.renameTo(context.getFileStreamPath(filename)))
            throw new IOException("Unable to replace " + filename);
    }

    // On the channel that AudioCacheService creates.
    static Notification savingNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .build();
    }
}
