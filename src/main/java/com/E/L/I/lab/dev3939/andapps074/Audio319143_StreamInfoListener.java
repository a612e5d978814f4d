/*
 * Listener that passes a fetched StreamMetadata, with its bound item, to the activity's
 * showTrackInfo; on an error it stores the response text in lastBadHtml for the two codes matched
 * below.
 */
package com.E.L.I.lab.dev3939.andapps074;

/**
 * Handles the result of a metadata fetch for one item. On failure, only codes -3 and -1 keep the
 * returned HTML; every other code is ignored.
 */
final class Audio319143_StreamInfoListener implements MetadataTask.FetchListener {
    final Audio319143 activity;
    final AudioItem item;

    Audio319143_StreamInfoListener(final Audio319143 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(final StreamMetadata result) {
        // The item is the one given at construction, not one read from the activity when the
        // result arrives.
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onError(final String html, final int code) {
        switch (code) {
            case -3:
            case -1:
                activity.lastBadHtml = html;
                break;
        }
    }
}
