/*
 * Turns each request into one index load: the name is checked, the file is looked up and
 * deserialized, and the map is registered before the reply is broadcast. AudioCacheUpdater also
 * calls read directly.
 */
package com.mivorio.dev641680.app1045015;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads an audio cache index from the app's private file FILENAME, one request after the other,
 * and puts it into AudioCacheService's registry under that name. The answer is a broadcast:
 * LOADED, FILE_NOT_FOUND or ERROR, with FILENAME and MERGE_AND_DELETE as asked.
 */
public class AudioCacheLoader extends IntentService {

    public static final String ACTION_LOADED = "com.mivorio.dev641680.app1045015.AudioCacheLoader.broadcast.LOADED";
    public static final String ACTION_FILE_NOT_FOUND = "com.mivorio.dev641680.app1045015.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String ACTION_ERROR = "com.mivorio.dev641680.app1045015.AudioCacheLoader.broadcast.ERROR";
    static final String EXTRA_FILENAME = "com.mivorio.dev641680.app1045015.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev641680.app1045015.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra(EXTRA_FILENAME);
        String action;
        // A missing or empty name cannot name a file, so it is answered with ERROR, not
        // FILE_NOT_FOUND.
        if (filename == null || filename.length() == 0) {
            action = ACTION_ERROR;
        } else if (!getFileStreamPath(filename).exists()) {
            action = ACTION_FILE_NOT_FOUND;
        } else {
            try {
                AudioCacheService.registerCache(filename, read(this, filename));
                action = ACTION_LOADED;
            } catch (IOException | ClassNotFoundException | ClassCastException ex) {
                ex.printStackTrace();
                action = ACTION_ERROR;
            }
        }
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        // MERGE_AND_DELETE is not used here, only echoed back (false when absent), so the receiver
        // can tell which kind of request this answers.
        intent.putExtra(EXTRA_MERGE_AND_DELETE, request.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    static AudioCacheMap read(Context context, String filename) throws IOException, ClassNotFoundException {
        BufferedInputStream buffered = new BufferedInputStream(context.openFileInput(filename));
        try {
            ObjectInputStream in = new ObjectInputStream(buffered);
            return (AudioCacheMap) in.readObject();
        } finally {
            // Closing the buffered stream closes the file under it, even when the
            // ObjectInputStream constructor fails on a bad header.
            buffered.close();
        }
    }
}
