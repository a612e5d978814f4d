/*
 * A Runnable that removes dialog 3 on audio and shows the unable_to_get_track_info message as a
 * long toast.
 */
package com.E.L.I.lab.dev3939.andapps074;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {

	final Audio319059 audio;
	
	UnableToGetInfoRunnable(final Audio319059 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
