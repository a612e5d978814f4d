/*
 * Handles the case where no track info could be produced for Audio319058.
 */
package com.E.L.I.lab.dev3939.andapps074;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast in place of track info.
 */
final class Audio319058_UnableToGetInfoRunnable implements Runnable {

    @Override
    public final void run()
    {
        outer.removeDialog(Audio319058.DIALOG_TRACK_INFO_PROGRESS_ID);
        // Unlike the other paths, this one leaves trackInfoTask and pendingTrackItem as they are
        // and shows no track info dialog.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio319058_UnableToGetInfoRunnable(Audio319058 audio319058) {
        this.outer = audio319058;
    }
	
	final Audio319058 outer;

}
