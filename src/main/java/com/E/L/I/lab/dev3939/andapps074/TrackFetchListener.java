package com.E.L.I.lab.dev3939.andapps074;

/**
 * Passes the fetch result for one item to Audio319059.
 */
final class TrackFetchListener implements MetadataTask.FetchListener {

	final Audio319059 audio;
	final AudioItem item;

	TrackFetchListener(final Audio319059 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(final StreamMetadata result) {
		audio.postTrackInfo(item, result);
	}

	@Override
	public final void onError(final String html, final int code) {
		// Only codes -3 and -1 record the page as lastBadHtml. All other codes are ignored.
		switch (code) {
			case -3:
			case -1:
				audio.lastBadHtml = html;
				break;
			default:
		} // switch
	}

} // TrackFetchListener
