/*
 * Receives file metadata for one AudioItem and turns it into the Audio319058 track info dialog.
 * onTrackInfo clears trackInfoTask and pendingTrackItem. It writes the item's title and
 * description and the metadata's artist, album and year into the outer fields, and shows
 * DIALOG_TRACK_INFO_ID last.
 */
package com.E.L.I.lab.dev3939.andapps074;

/**
 * Fills the outer track-info fields from the item and the loaded info, then removes dialog 3 and
 * shows dialog 2.
 */
final class Audio319058_FileInfoCallback implements InfoCallback {
    Audio319058_FileInfoCallback(Audio319058 audio319058, AudioItem audioItem) {
        this.outer = audio319058;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(FileMetadata trackinfo)
    {
        outer.removeDialog(Audio319058.DIALOG_TRACK_INFO_PROGRESS_ID);
        // Both references are set to null on every call, whether or not trackinfo is null, before
        // any field is written.
        outer.trackInfoTask = null;
        outer.pendingTrackItem = null;
        outer.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, so values from an earlier track are not
        // shown.
        if(trackinfo != null) {
            outer.trackInfoArtist = trackinfo.artist;

            outer.trackInfoAlbum = trackinfo.album;

            outer.trackInfoYear = trackinfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Shoutcast is blanked on this path whatever the result holds.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(Audio319058.DIALOG_TRACK_INFO_ID);
    }

    final Audio319058 outer;
    final AudioItem item;
}
