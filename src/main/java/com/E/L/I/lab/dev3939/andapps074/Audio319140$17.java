package com.E.L.I.lab.dev3939.andapps074;

final class Audio319140$17
  implements InfoCallback
{
  final Audio319140 audio;
  final AudioItem item;

  Audio319140$17(Audio319140 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(FileMetadata trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown with the fetched details.
    audio.removeDialog(3);
    audio.trackInfoTask = null;
    audio.gettingTrackItem = null;
    audio.trackInfoTitle = item.title;
    // A null result still shows the dialog, with artist, album and year left blank.
    if (trackInfo != null)
    {
      audio.trackInfoArtist = trackInfo.artist;
      audio.trackInfoAlbum = trackInfo.album;
      audio.trackInfoYear = trackInfo.year;
    }
    else
    {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.trackInfoScrollY = 0;
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
