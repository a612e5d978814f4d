/*
 * Runnable for a failed track info fetch: it shows the unable_to_get_track_info string as a long
 * toast, and unlike the success paths leaves trackInfoTask and gettingTrackInfoItem untouched.
 */
package com.E.L.I.lab.dev3939.andapps074;

import android.widget.Toast;

final class Audio319142_UnableToGetInfoRunnable implements Runnable {

    final Audio319142 activity;

    Audio319142_UnableToGetInfoRunnable(Audio319142 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed, as on the success paths, before the failure toast.
        activity.removeDialog(Audio319142.DIALOG_ID_GETTING_TRACK_INFO);
        Toast.makeText(activity,R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }
}
