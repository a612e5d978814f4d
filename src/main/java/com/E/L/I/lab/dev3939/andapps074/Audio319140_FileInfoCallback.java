/*
 * Takes file metadata for one AudioItem and fills Audio319140's trackInfo fields from the item's
 * title and description and the metadata's artist, album and year. Dialog ids are literals here: 3
 * is removed and 2 is shown, after trackInfoTask and gettingTrackItem are cleared.
 */
package com.E.L.I.lab.dev3939.andapps074;

final class Audio319140_FileInfoCallback
  implements InfoCallback
{
  final Audio319140 activity;
  final AudioItem item;

  Audio319140_FileInfoCallback(Audio319140 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(FileMetadata trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown with the fetched details.
    activity.removeDialog(3);
    // Both references are cleared on every call, null result or not, before any field is set.
    activity.trackInfoTask = null;
    activity.gettingTrackItem = null;
    activity.trackInfoTitle = item.title;
    // A null result still shows the dialog, with artist, album and year left blank.
    if (trackInfo != null)
    {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
