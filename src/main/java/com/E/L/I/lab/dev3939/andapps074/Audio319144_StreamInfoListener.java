/*
 * Connects a MetadataTask fetch to the activity: onResult forwards the metadata, with the bound
 * item, to showTrackInfoDialog, and onError may keep the failed response in lastBadHtml. Neither
 * method touches the progress dialog itself.
 */
package com.E.L.I.lab.dev3939.andapps074;

/**
 * Fetch listener bound to one item. A result opens that item's track info dialog.
 */
final class Audio319144_StreamInfoListener implements MetadataTask.FetchListener {
	final Audio319144 activity;

	final AudioItem item;

	Audio319144_StreamInfoListener(Audio319144 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onError(String html, int code) {
		// Only codes -1 and -3 record the returned page. Every other code is ignored.
		switch (code) {
		case -1:
		case -3:
			this.activity.lastBadHtml = html;
			break;
		default:
			break;
		}
	}

	@Override
	public final void onResult(StreamMetadata metadata) {
		this.activity.showTrackInfoDialog(this.item, metadata);
	}
}
