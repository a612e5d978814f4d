package com.E.L.I.lab.dev3939.andapps074;

import android.widget.Toast;

final class Audio319140$19
  implements Runnable
{
  final Audio319140 audio;

  Audio319140$19(Audio319140 audio)
  {
    this.audio = audio;
  }
  
  @Override
  public final void run()
  {
    audio.removeDialog(3);
    // Dialog 3 is dismissed first; the duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
  }
}
