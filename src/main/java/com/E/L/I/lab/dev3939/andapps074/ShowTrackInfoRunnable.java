/*
 * A Runnable that fills the track-info fields on audio from the item's own title and description,
 * blanks the other fields, clears the pending task, and swaps dialog 3 for dialog 2.
 */
package com.E.L.I.lab.dev3939.andapps074;

final class ShowTrackInfoRunnable implements Runnable {

	final Audio319059 audio;
	final AudioItem item;

	ShowTrackInfoRunnable(final Audio319059 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.trackInfoItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
