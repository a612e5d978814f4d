/*
 * Listens for a stream metadata fetch for one item. A result goes on to the owner's showTrackInfo.
 * An error with code -3 or -1 stores the received text in the owner's lastBadHtml, and other codes
 * are ignored. No dialog is closed here, so the owner's showTrackInfo does that work. The nested
 * class does the same for Audio319061.
 */
package com.E.L.I.lab.dev3939.andapps074;

final class TrackInfoFetchListener implements MetadataTask.FetchListener
{

    TrackInfoFetchListener(Audio318442 audio, AudioItem item)
    {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamMetadata result)
    {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int code)
    {
        // Codes -3 and -1 keep the received text
        switch(code)
        {
        case -3:
        case -1:
            owner.lastBadHtml = html;
            break;

        default:
            // Other codes leave lastBadHtml as it was.
            return;
        }
    }

    final Audio318442 owner;
    final AudioItem item;

    static final class ForAudio319061 implements MetadataTask.FetchListener {

      final Audio319061 owner;
      final AudioItem item;

      ForAudio319061(Audio319061 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
      }


      @Override
      public final void onResult(StreamMetadata result) {
        owner.showTrackInfo(item, result);
      }


      @Override
      public final void onError(String html, int statusCode) {
        // only these two error codes keep the returned text
        switch (statusCode) {
        case -3:
        case -1:
          owner.lastBadHtml = html;
          break;
        }
      }
    }//ForAudio319061
}
