/*
 * Runs File.delete on an AsyncTask worker with the first path passed to execute, then hands the
 * result to the callback on the main thread.
 */
package com.dorvezo.cnco;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports on the main thread whether it is gone.
 */
public class FileDeletionTask extends AsyncTask<String, Void, Boolean> {

    public interface DeletionCallback {
        void onComplete(boolean deleted);
    }

    private final DeletionCallback callback;

    public FileDeletionTask(DeletionCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        // A file that was already missing also counts as deleted, so only a file that stays in
        // place reports false.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onComplete(deleted);
    }
}
