/*
 * When run, closes dialog 3, clears the owner's pending track-info task, fills the track info from
 * the item's title and description with the other fields blank, and opens dialog 2.
 */
package com.E.L.I.lab.dev3939.andapps074;

final class TrackInfoDefaults implements Runnable {

  final Audio319061 owner;
  final AudioItem item;

  TrackInfoDefaults(Audio319061 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }


  @Override
  public final void run() {
    owner.removeDialog(3);
    owner.trackInfoTask = null;
    owner.pendingTrackInfoItem = null;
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
}//TrackInfoDefaults
