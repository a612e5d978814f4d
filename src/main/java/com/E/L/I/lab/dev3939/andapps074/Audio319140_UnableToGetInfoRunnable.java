/*
 * Runs on Audio319140 when track info cannot be shown. It removes dialog 3 and shows a long toast
 * with the unable_to_get_track_info string, using the activity as Context. It leaves trackInfoTask
 * and gettingTrackItem untouched.
 */
package com.E.L.I.lab.dev3939.andapps074;

import android.widget.Toast;

final class Audio319140_UnableToGetInfoRunnable
  implements Runnable
{
  final Audio319140 activity;

  Audio319140_UnableToGetInfoRunnable(Audio319140 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(3);
    // Dialog 3 is dismissed first.
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
