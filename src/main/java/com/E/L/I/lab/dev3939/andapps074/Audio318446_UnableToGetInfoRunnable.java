package com.E.L.I.lab.dev3939.andapps074;

import android.widget.Toast;

final class Audio318446_UnableToGetInfoRunnable implements Runnable {
                final Audio318446 activity;

                Audio318446_UnableToGetInfoRunnable(Audio318446 activity) {
                    this.activity = activity;
                }

                @Override
                public void run() {
                    // Closes dialog 3 and shows a long toast; a duration of 1 is
                    // Toast.LENGTH_LONG.
                    this.activity.removeDialog(3);
                    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
                }
            }
