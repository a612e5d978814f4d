/*
 * Callback run with the file metadata for one item. It removes dialog 3, clears trackInfoTask and
 * pendingTrack, copies the item's title and description and the metadata's artist, album and year
 * into the activity's fields, then opens dialog 2 scrolled to the top.
 */
package com.E.L.I.lab.dev3939.andapps074;

/**
 * Replaces track info dialog 3 with dialog 2. The title and description always come from the item;
 * artist, album and year are blanked when no track info arrives.
 */
final class Audio319143_FileInfoCallback implements InfoCallback {
    final Audio319143 activity;
    final AudioItem item;

    Audio319143_FileInfoCallback(final Audio319143 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final FileMetadata trackInfo) {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingTrack = null;
        activity.trackInfoTitle = item.title;

        // With trackInfo null, the three fields are set to "" rather than kept from the previous
        // track, so the dialog never shows another track's values.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        // This path has no source for the shoutcast text, so it is always blank here.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
