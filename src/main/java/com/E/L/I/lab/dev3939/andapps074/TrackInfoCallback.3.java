package com.E.L.I.lab.dev3939.andapps074;

final class TrackInfoCallback implements TrackMetadataCallback {

  final Audio319061 owner;
  final AudioItem item;

  TrackInfoCallback(Audio319061 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }


  /**
   * Dialog 3 is removed before dialog 2 is shown. Fields are set before bind and populate, so the
   * dialog shows this item.
   */
  @Override
  public final void onInfo(TrackMetadata m) {
      owner.removeDialog(3);
      owner.unbindTrackInfoDialogResources();
      owner.trackInfoTitle = item.title;
      // With no metadata, artist, album and year are shown empty.
      if (m != null) {
        owner.trackInfoArtist = m.artist;
        owner.trackInfoAlbum = m.album;
        owner.trackInfoYear = m.year;
      } else {
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
      }
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      owner.bindTrackInfoDialogResources();
      owner.showingTrackInfo = true;
      owner.populateTrackInfoDialog();
      owner.showDialog(2);
  }
}//TrackInfoCallback
