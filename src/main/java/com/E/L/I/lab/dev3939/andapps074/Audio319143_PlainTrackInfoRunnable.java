/*
 * Runnable that removes dialog 3, clears trackInfoTask and pendingTrack, sets every metadata field
 * of the activity to "" except the item's title and description, and opens dialog 2.
 */
package com.E.L.I.lab.dev3939.andapps074;

/**
 * Shows dialog 2 with only the item's title and description.
 */
final class Audio319143_PlainTrackInfoRunnable implements Runnable {
    final Audio319143 activity;
    final AudioItem item;

    Audio319143_PlainTrackInfoRunnable(final Audio319143 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingTrack = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // A scroll position of 0 makes the new dialog start at the top rather than where the last
        // one was left.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
