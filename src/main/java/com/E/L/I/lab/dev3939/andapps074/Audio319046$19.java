package com.E.L.I.lab.dev3939.andapps074;

import android.widget.Toast;

final class Audio319046$19 implements Runnable {
                final Audio319046 this$0;

                Audio319046$19(Audio319046 audio319046) {
                    this.this$0 = audio319046;
                }

                @Override
                public void run() {
                    // Closes dialog 3 and shows a long toast; a duration of 1 is
                    // Toast.LENGTH_LONG.
                    this.this$0.removeDialog(3);
                    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
                }
            }
