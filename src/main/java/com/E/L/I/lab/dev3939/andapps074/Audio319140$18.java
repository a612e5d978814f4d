package com.E.L.I.lab.dev3939.andapps074;

final class Audio319140$18
  implements Runnable
{
  final Audio319140 audio;
  final AudioItem item;

  Audio319140$18(Audio319140 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    // This shows the dialog with only the item's title and description; every other field is left
    // blank.
    audio.removeDialog(3);
    audio.trackInfoTask = null;
    audio.gettingTrackItem = null;
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.trackInfoScrollY = 0;
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
