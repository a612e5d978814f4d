package com.E.L.I.lab.dev3939.andapps074;

/**
 * Shows dialog 2 without fetched info. Title and description come from item, and the other fields
 * are empty.
 */
final class PlainTrackInfoRunnable
    implements Runnable
{

    PlainTrackInfoRunnable(Audio318442 audio, AudioItem item)
    {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.loadTask = null;
        owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio318442 owner;
    final AudioItem item;
}
