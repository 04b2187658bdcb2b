package com.galdero.musicsad;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file on a worker thread and reports the outcome on the main thread.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleterCallback {
        void onResult(boolean result);
    }

    private final FileDeleterCallback callback;

    public FileDeleter(FileDeleterCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onResult(result);
    }
}
