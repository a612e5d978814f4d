/*
 * Callbacks that take a file's tag metadata and show the track-info dialog for one item. There is
 * one for each of Audio318442, Audio319059 and Audio319061. All three take the same steps and
 * differ only in the owner's field names. Each removes dialog 3, clears the pending task and item,
 * fills the title and description from the item and artist, album and year from the tags, and
 * resets the scroll. It then sets showingTrackInfo and shows dialog 2.
 */
package com.E.L.I.lab.dev3939.andapps074;

final class TrackInfoCallback
    implements InfoCallback
{

    TrackInfoCallback(Audio318442 audio, AudioItem item)
    {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(FileMetadata trackinfo)
    {
        owner.removeDialog(3);
        owner.loadTask = null;
        owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        // With null metadata the three tag fields become empty strings rather than null.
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
        // The Shoutcast field is always cleared here; only the stream path could fill it.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The scroll is reset to 0 for each new item.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio318442 owner;
    final AudioItem item;

    /** Audio319059's callback: fills its track-info fields from the item and the file's tags. */
    static final class ForAudio319059 implements InfoCallback {

        final Audio319059 audio;
        final AudioItem item;

        ForAudio319059(final Audio319059 audio, final AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final FileMetadata trackInfo) {
            audio.removeDialog(3);
            audio.trackInfoTask = null;
            audio.trackInfoItem = null;
            audio.trackInfoTitle = item.title;
            if(trackInfo != null) {
                audio.trackInfoArtist = trackInfo.artist;
                audio.trackInfoAlbum = trackInfo.album;
                audio.trackInfoYear = trackInfo.year;
            }
            else {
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

    /**
     * It takes the same steps as the Audio319059 variant, clearing pendingTrackInfoItem instead of
     * trackInfoItem.
     */
    static final class ForAudio319061 implements InfoCallback {

      final Audio319061 owner;
      final AudioItem item;

      ForAudio319061(Audio319061 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
      }


      /**
       * Dialog 3 is removed before dialog 2 is shown. Fields are set before the dialog is shown, so
       * the dialog shows this item.
       */
      @Override
      public final void onTrackInfo(FileMetadata trackInfo) {
          owner.removeDialog(3);
          owner.trackInfoTask = null;
          owner.pendingTrackInfoItem = null;
          owner.trackInfoTitle = item.title;
          if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
          } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
          }
          owner.trackInfoShoutcast = "";
          owner.trackInfoDescription = item.description;
          owner.trackInfoScrollY = 0;
          owner.showingTrackInfo = true;
          owner.showDialog(2);
      }
    }//ForAudio319061
}
