package com.E.L.I.lab.dev3939.andapps074;

/**
 * Fetch listener bound to one item. A result opens that item's track info dialog.
 */
final class Audio319144$16 implements MetadataTask.FetchListener {
	final /* synthetic */ Audio319144 activity;

	final /* synthetic */ AudioItem val$item;

	Audio319144$16(Audio319144 activity, AudioItem audioitem) {
		this.activity = activity;
		this.val$item = audioitem;
	}

	@Override
	public final void onError(String errorMessage, int infoSource) {
		// Only sources -1 and -3 record the error message. Every other source is ignored.
		switch (infoSource) {
		case -1:
		case -3:
			this.activity.lastBadHtml = errorMessage;
			break;
		default:
			break;
		}
	}

	@Override
	public final void onResult(StreamMetadata lr) {
		this.activity.showTrackInfoDialog(this.val$item, lr);
	}
}
