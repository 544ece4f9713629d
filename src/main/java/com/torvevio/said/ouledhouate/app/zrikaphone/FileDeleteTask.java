package com.torvevio.said.ouledhouate.app.zrikaphone;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the path given to execute off the main thread and reports the outcome on it.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleteFinished(boolean isDeleted);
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
    protected void onPostExecute(Boolean isDeleted) {
        callback.onDeleteFinished(isDeleted);
    }
}
