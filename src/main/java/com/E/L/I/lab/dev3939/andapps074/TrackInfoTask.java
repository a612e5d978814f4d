/*
 * Adapts AsyncTask's main-thread hooks to one Callback: a subclass supplies only doInBackground.
 * This class forwards the start, the result or a cancellation to the callback given at
 * construction. The callback is held for the task's whole life, and an AsyncTask instance runs
 * only once.
 */
package com.E.L.I.lab.dev3939.andapps074;

import android.os.AsyncTask;

/**
 * Reads a track's information off the main thread and reports it to the screen's callback. The
 * task is handed only what it reads (a uri or an asset file), not the track, so the callbacks'
 * AudioItem argument is null: the screen keeps the track it asked about.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** What a task reports; the screens implement it in the two forms below. */
    interface Callback<R> {
        void onPreExecute(AudioItem item);

        void onPostExecute(AudioItem item, R result);

        void onCancelled(AudioItem item);
    }

    /** A stream's callback: its result is the stream's Shoutcast/ICY information. */
    public interface TrackInfoTaskCallback extends Callback<StreamMetadata> {
    }

    private final Callback<Result> callback;

    /**
     * Package-private, so only subclasses in this package can be built.
     */
    TrackInfoTask(Callback<Result> callback) {
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        callback.onPreExecute(null);
    }

    @Override
    protected void onPostExecute(Result result) {
        callback.onPostExecute(null, result);
    }

    /**
     * AsyncTask calls this after cancel instead of onPostExecute, so a callback gets exactly one
     * of onPostExecute and onCancelled.
     */
    @Override
    protected void onCancelled() {
        callback.onCancelled(null);
    }
}
