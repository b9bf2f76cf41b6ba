package com.mivorio.dev641680.app1045015;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports on the main thread whether it is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleted(boolean deleteSuccessful);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onDeleted(deleted);
    }
}
