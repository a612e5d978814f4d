/*
 * Passes a MetadataTask fetch for one AudioItem to Audio319140. onResult calls showTrackInfoDialog
 * with the stored item, and onError can only update lastFailedHtml.
 */
package com.E.L.I.lab.dev3939.andapps074;

final class Audio319140_StreamInfoListener
  implements MetadataTask.FetchListener
{
  final Audio319140 activity;
  final AudioItem item;

  Audio319140_StreamInfoListener(Audio319140 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onResult(StreamMetadata result)
  {
    // The result is paired with the final item captured at construction.
    activity.showTrackInfoDialog(item, result);
  }
  
  @Override
  public final void onError(String html, int code)
  {
    // Only codes -3 and -1 keep the returned html on the activity; every other code is ignored.
    switch (code)
    {
    case -3: 
    case -1: 
      activity.lastFailedHtml = html;
      break;
    default: 
      break;
    }
  }
}
