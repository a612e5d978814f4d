/*
 * Opens the Audio319058 track info dialog for an item without fetched metadata. It keeps the same
 * order as the metadata callback: remove DIALOG_TRACK_INFO_PROGRESS_ID, set trackInfoTask and
 * pendingTrackItem to null, set the fields, then show DIALOG_TRACK_INFO_ID.
 */
package com.E.L.I.lab.dev3939.andapps074;

/**
 * Fallback that shows only the item's own title and description; all other fields are blank.
 */
final class Audio319058_PlainTrackInfoRunnable implements Runnable {

    @Override
    public final void run()
    {
        outer.removeDialog(Audio319058.DIALOG_TRACK_INFO_PROGRESS_ID);
        outer.trackInfoTask = null;
        outer.pendingTrackItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        // showingTrackInfo is set before showDialog, so it is already true while the dialog is
        // being shown.
        outer.showingTrackInfo = true;
        outer.showDialog(Audio319058.DIALOG_TRACK_INFO_ID);
    }

    Audio319058_PlainTrackInfoRunnable(Audio319058 audio319058, AudioItem audioItem) {
        this.outer = audio319058;
        this.item = audioItem;
    }
	 final Audio319058 outer;
	    final AudioItem item;

}
