/*
 * Fallback for Audio319140 that opens dialog 2 from an AudioItem alone, with no lookup result.
 */
package com.E.L.I.lab.dev3939.andapps074;

final class Audio319140_PlainTrackInfoRunnable
  implements Runnable
{
  final Audio319140 activity;
  final AudioItem item;

  Audio319140_PlainTrackInfoRunnable(Audio319140 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    // This shows the dialog with only the item's title and description; every other field is left
    // blank.
    activity.removeDialog(3);
    // trackInfoTask and gettingTrackItem are cleared just as in the metadata callback, so both
    // paths leave the activity in the same state apart from artist, album and year.
    activity.trackInfoTask = null;
    activity.gettingTrackItem = null;
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
