/*
 * Wraps File.delete in an AsyncTask: the path goes to doInBackground, and the result comes back to
 * an optional callback.
 */
package com.E.L.I.lab.dev3939.andapps074;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and reports back on it.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleteFinished(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; delete returns false when the file is absent or cannot be
        // removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // Runs on the main thread after doInBackground; a null callback just drops the result.
        if (callback != null)
            callback.onDeleteFinished(deleted);
    }
}
