/*
 * Connects a MetadataTask fetch to Audio319058. A result goes with the stored item to
 * showTrackInfo, and an error only updates lastBadHtml and opens no dialog.
 */
package com.E.L.I.lab.dev3939.andapps074;

/**
 * Listener for a metadata fetch. It keeps the outer Audio319058 and the item being looked up.
 */
final class Audio319058_StreamInfoListener implements MetadataTask.FetchListener {
    Audio319058_StreamInfoListener(Audio319058 audio319058, AudioItem audioItem) {
        this.outer = audio319058;
        this.item = audioItem;
    }


    @Override
    public final void onResult(StreamMetadata audioResult)
    {
        // item is the one captured at construction, so the result is shown for the item the fetch
        // began for.
        outer.showTrackInfo(item, audioResult);
    }

    @Override
    public final void onError(String html, int code)
    {
        // Only codes -3 and -1 store the message in lastBadHtml; other codes are ignored.
        switch(code) {
        case -3: 
        case -1: 
            outer.lastBadHtml = html;
            break;
        }
    }

    final Audio319058 outer;
    final AudioItem item;
}
