/*
 * When run, closes dialog 3 on the owner and shows a long toast saying the track info could not be
 * fetched.
 */
package com.E.L.I.lab.dev3939.andapps074;

import android.widget.Toast;

final class TrackInfoUnavailable implements Runnable {

  final Audio319061 owner;

  TrackInfoUnavailable(Audio319061 owner) {
    this.owner = owner;
  }


  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast
      .makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
      .show();
  }
}//TrackInfoUnavailable
