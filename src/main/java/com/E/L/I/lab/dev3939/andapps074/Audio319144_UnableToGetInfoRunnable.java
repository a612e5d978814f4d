/*
 * Runnable that removes SHOW_DIALOG_GETTING_TRACK_INFO and shows the unable_to_get_track_info
 * toast; trackInfoTask and gettingTrackInfoItem keep whatever values they had.
 */
package com.E.L.I.lab.dev3939.andapps074;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a long toast instead of track info.
 */
final class Audio319144_UnableToGetInfoRunnable implements Runnable {
	final Audio319144 activity;

	Audio319144_UnableToGetInfoRunnable(Audio319144 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(Audio319144.SHOW_DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
