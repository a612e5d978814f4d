package com.E.L.I.lab.dev3939.andapps074;

final class Audio319140$16
  implements MetadataTask.FetchListener
{
  final Audio319140 audio;
  final AudioItem item;

  Audio319140$16(Audio319140 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onResult(StreamMetadata result)
  {
    audio.showTrackInfoDialog(item, result);
  }
  
  @Override
  public final void onError(String html, int code)
  {
    // Only codes -3 and -1 keep the returned html on the activity; every other code is ignored.
    switch (code)
    {
    case -3: 
    case -1: 
      audio.lastFailedHtml = html;
      break;
    default: 
      break;
    }
  }
}
