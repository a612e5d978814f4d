package com.E.L.I.lab.dev3939.andapps074;

/**
 * Fills owner's track-info fields from item and the fetched info. Then replaces dialog 3 with
 * dialog 2.
 */
final class TrackInfoCallback
    implements InfoCallback
{

    TrackInfoCallback(Audio318442 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(FileMetadata trackinfo)
    {
        owner.removeDialog(3);
        owner.loadTask = null;
        owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        // A null trackinfo still shows the dialog, with artist, album and year set to empty
        // strings rather than null.
        if(trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio318442 owner;
    final AudioItem item;
}
