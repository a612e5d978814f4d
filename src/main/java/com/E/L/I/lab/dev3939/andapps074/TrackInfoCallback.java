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
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        Audio318442.access$5100(owner);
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
        Audio318442.access$4900(owner);
        owner.showingTrackInfo = true;
        Audio318442.access$5300(owner);
        owner.showDialog(2);
    }

    final Audio318442 owner;
    final AudioItem item;
}
