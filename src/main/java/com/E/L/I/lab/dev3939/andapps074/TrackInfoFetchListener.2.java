package com.E.L.I.lab.dev3939.andapps074;

/**
 * Passes fetch results for one item to its owner. Errors reach the owner only as stored text.
 */
final class TrackInfoFetchListener implements TrackInfoFetcher.Listener {

  final Audio319061 owner;
  final AudioItem item;

  TrackInfoFetchListener(Audio319061 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }


  @Override
  public final void onResult(TrackInfoResponse dm) {
    owner.fetchTrackInfo(item, dm);
  }


  @Override
  public final void onError(String html, int statusCode) {
    // only these two error codes keep the returned text
    switch (statusCode) {
    // Any other code is ignored.
    case -3:
    case -1:
      owner.lastBadHtml = html;
      break;
    }
  }
}//TrackInfoFetchListener
