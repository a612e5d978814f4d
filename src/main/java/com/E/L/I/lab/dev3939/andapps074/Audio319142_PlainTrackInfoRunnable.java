/*
 * Runnable that closes the getting-track-info dialog, drops the pending fetch, fills the
 * activity's track info fields from the item alone with artist, album, year and shoutcast blank,
 * and opens the track info dialog.
 */
package com.E.L.I.lab.dev3939.andapps074;

final class Audio319142_PlainTrackInfoRunnable implements Runnable {

    final Audio319142 activity;
    final AudioItem item;

    Audio319142_PlainTrackInfoRunnable(Audio319142 activity,AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // removeDialog discards the dialog rather than only hiding it, so it is built anew the
        // next time it is shown.
        activity.removeDialog(Audio319142.DIALOG_ID_GETTING_TRACK_INFO);
        activity.trackInfoTask = null;
        activity.gettingTrackInfoItem = null;
        // show only the item's own title and description
        activity.trackInfoTitle = this.item.title;
        // Only title and description are shown; all other fields are emptied.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.item.description;
        // bind track info data and show it
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(Audio319142.DIALOG_ID_TRACK_INFO);
    }
}
