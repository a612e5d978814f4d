package com.E.L.I.lab.dev3939.andapps074;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
final class Audio319143$19 implements Runnable {
    final Audio319143 activity;

    Audio319143$19(final Audio319143 audio319143) {
        this.activity = audio319143;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
