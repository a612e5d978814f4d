package com.E.L.I.lab.dev3939.andapps074;

/**
 * Passes the fetch result for one item to Audio319059.
 */
final class TrackFetchListener implements MetadataTask.FetchListener {

	final com.E.L.I.lab.dev3939.andapps074.Audio319059 audio;
	final com.E.L.I.lab.dev3939.andapps074.AudioItem item;

	TrackFetchListener(final com.E.L.I.lab.dev3939.andapps074.Audio319059 audio, final com.E.L.I.lab.dev3939.andapps074.AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(final com.E.L.I.lab.dev3939.andapps074.StreamMetadata result) {
		audio.postTrackInfo(item, result);
	}

	@Override
	public final void onError(final String errorMessage, final int level) {
		// Only levels -3 and -1 record the message as lastBadHtml. All other levels are ignored.
		switch (level) {
			case -3:
			case -1:
				audio.lastBadHtml = errorMessage;
				break;
			default:
		} // switch
	}

} // TrackFetchListener
