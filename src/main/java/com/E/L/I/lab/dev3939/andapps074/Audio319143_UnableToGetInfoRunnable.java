/*
 * Runnable for a failed track info fetch; it changes only what is on screen and leaves
 * trackInfoTask and pendingTrack as they are.
 */
package com.E.L.I.lab.dev3939.andapps074;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
final class Audio319143_UnableToGetInfoRunnable implements Runnable {
    final Audio319143 activity;

    Audio319143_UnableToGetInfoRunnable(final Audio319143 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
