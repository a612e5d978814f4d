/*
 * Callback that turns a file metadata result for one item into the activity's track info state.
 * The getting dialog is removed, the title and description come from the item, and artist, album
 * and year come from the metadata when there is any. The pending task and item are cleared just
 * before SHOW_DIALOG_TRACK_INFO is shown.
 */
package com.E.L.I.lab.dev3939.andapps074;

/**
 * Fills the track info fields for the bound item and then shows dialog 2.
 */
final class Audio319144_FileInfoCallback implements InfoCallback {
	final Audio319144 activity;

	final AudioItem item;

	Audio319144_FileInfoCallback(Audio319144 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(FileMetadata audioInfo) {
		this.activity.removeDialog(Audio319144.SHOW_DIALOG_GETTING_TRACK_INFO);
		this.activity.trackInfoTitle = this.item.title;
		// A null audioInfo clears artist, album and year, so values from an earlier track do not
		// linger.
		if (audioInfo != null) {
			this.activity.trackInfoArtist = audioInfo.artist;
			this.activity.trackInfoAlbum = audioInfo.album;
			this.activity.trackInfoYear = audioInfo.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		// This path has no source for the shoutcast text, so it is always blank here.
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		// The fields must be set before the refresh, and showingTrackInfo must be set before
		// showDialog, so the dialog opens with this item's data.
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.trackInfoTask = null;
		this.activity.gettingTrackInfoItem = null;
		this.activity.showDialog(Audio319144.SHOW_DIALOG_TRACK_INFO);
	}
}
