package com.E.L.I.lab.dev3939.andapps074;

import android.widget.Toast;

final class Audio318446_UnableToGetInfoRunnable implements Runnable {
                final Audio318446 activity;

                Audio318446_UnableToGetInfoRunnable(Audio318446 activity) {
                    this.activity = activity;
                }

                @Override
                public void run() {
                    // Closes dialog 3 and shows a long toast.
                    this.activity.removeDialog(Audio318446.DIALOG_GETTING_TRACK_INFO);
                    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                }
            }
