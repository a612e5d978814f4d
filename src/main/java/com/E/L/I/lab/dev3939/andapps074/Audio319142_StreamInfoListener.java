/*
 * Listener bound to one activity and one item: a successful fetch hands its metadata, with that
 * item, to showTrackInfo, and a failed one may record the response text in the activity's
 * lastBadHtml field.
 */
package com.E.L.I.lab.dev3939.andapps074;

/**
 * Passes the metadata found for an audio item on to the activity and keeps the
 * text returned by failed requests.
 */
final class Audio319142_StreamInfoListener implements MetadataTask.FetchListener {

    /**
     * The activity whose method and field receive the outcome; it is held for as long as the
     * listener is.
     */
    final Audio319142 activity;
    final AudioItem item;

    Audio319142_StreamInfoListener(Audio319142 activity,AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(StreamMetadata metadata) {
        // Metadata handling is delegated to the activity together with the item.
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 store the returned text in lastBadHtml; other codes leave the
        // previous value.
        switch (code) {
        case -3:
        case -1: {
                this.activity.lastBadHtml = html;
                break;
            }
        default:
            break;
        }
    }
}
