package com.E.L.I.lab.dev3939.andapps074;

/**
 * Handles the result of a metadata fetch for one item. On failure, only codes -3 and -1 keep the
 * returned HTML; every other code is ignored.
 */
final class Audio319143$16 implements MetadataTask.FetchListener {
    final Audio319143 activity;
    final AudioItem item;

    Audio319143$16(final Audio319143 audio319143, final AudioItem audioItem) {
        this.activity = audio319143;
        this.item = audioItem;
    }

    @Override
    public final void onResult(final StreamMetadata result) {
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
