/*
 * Takes file metadata for one AudioItem and shows it on Audio319142 as the track info dialog.
 * onTrackInfo removes DIALOG_ID_GETTING_TRACK_INFO and sets trackInfoTask and gettingTrackInfoItem
 * to null. It copies title and description from the item, and artist, album and year from the
 * metadata or as blanks. DIALOG_ID_TRACK_INFO is shown only after all fields and showingTrackInfo
 * are set.
 */
package com.E.L.I.lab.dev3939.andapps074;

/**
 * Track info callback; fills in the track info and displays it in a dialog.
 */
final class Audio319142_FileInfoCallback implements InfoCallback {

    final Audio319142 activity;
    final AudioItem item;

    Audio319142_FileInfoCallback(Audio319142 activity,AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(FileMetadata lastInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        activity.removeDialog(Audio319142.DIALOG_ID_GETTING_TRACK_INFO);
        // clear info BEFORE populating it
        activity.trackInfoTask = null;
        activity.gettingTrackInfoItem = null;
        // Title and description always come from the item, even when metadata is found.
        activity.trackInfoTitle = this.item.title;
        // populate track info if info was found
        if (lastInfo != null) {
            activity.trackInfoArtist = lastInfo.artist;
            activity.trackInfoAlbum = lastInfo.album;
            activity.trackInfoYear = lastInfo.year;
        }
        else {
            // With no info found, artist, album and year are cleared instead of keeping values
            // from an earlier track.
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast field is always cleared here.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.item.description;
        // bind track info data and show it
        activity.trackInfoScrollY = 0;
        // showingTrackInfo becomes true before showDialog on both the found and the not-found
        // path.
        activity.showingTrackInfo = true;
        activity.showDialog(Audio319142.DIALOG_ID_TRACK_INFO);
    }
}
