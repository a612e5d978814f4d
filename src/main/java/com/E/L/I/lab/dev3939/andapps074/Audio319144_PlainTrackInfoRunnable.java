/*
 * Runnable that needs no metadata: it removes SHOW_DIALOG_GETTING_TRACK_INFO, clears trackInfoTask
 * and gettingTrackInfoItem, and fills the activity's fields from the item with the metadata fields
 * blank.
 */
package com.E.L.I.lab.dev3939.andapps074;

/**
 * Fallback that shows the item's own title and description with every metadata field blank.
 */
final class Audio319144_PlainTrackInfoRunnable implements Runnable {
	final Audio319144 activity;

	final AudioItem item;

	Audio319144_PlainTrackInfoRunnable(Audio319144 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(Audio319144.SHOW_DIALOG_GETTING_TRACK_INFO);
		// Unlike the callback path, the pending request is cleared before the fields are filled.
		this.activity.trackInfoTask = null;
		this.activity.gettingTrackInfoItem = null;

		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		// The scroll reset and the showing flag are set before showDialog, so the dialog opens at
		// the top for this item.
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;

		this.activity.showDialog(Audio319144.SHOW_DIALOG_TRACK_INFO);
	}
}
