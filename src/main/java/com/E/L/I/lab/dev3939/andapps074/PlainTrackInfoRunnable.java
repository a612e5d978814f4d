package com.E.L.I.lab.dev3939.andapps074;

/**
 * Shows dialog 2 without fetched info. Title and description come from item, and the other fields
 * are empty. access$5300 runs before the fields are set.
 */
final class PlainTrackInfoRunnable
    implements Runnable
{

    PlainTrackInfoRunnable(Audio318442 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio318442.access$5100(owner);
        Audio318442.access$5300(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio318442.access$4900(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio318442 owner;
    final AudioItem item;
}
