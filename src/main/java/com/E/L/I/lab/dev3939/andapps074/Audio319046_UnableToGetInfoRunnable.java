/*
 * Runs on an Audio319046 activity when track info cannot be obtained, and replaces the progress
 * dialog with a message.
 */
package com.E.L.I.lab.dev3939.andapps074;

import android.widget.Toast;

final class Audio319046_UnableToGetInfoRunnable implements Runnable {
                final Audio319046 activity;

                Audio319046_UnableToGetInfoRunnable(Audio319046 activity) {
                    this.activity = activity;
                }

                @Override
                public void run() {
                    // Closes dialog 3 and shows a long toast.
                    this.activity.removeDialog(Audio319046.DIALOG_GETTING_TRACK_INFO);
                    // The activity is the toast's Context, and the text is the
                    // unable_to_get_track_info string resource.
                    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                }
            }
