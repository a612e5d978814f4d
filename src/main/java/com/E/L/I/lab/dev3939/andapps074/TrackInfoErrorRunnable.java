/*
 * Error path for Audio318442's track-info request, using the unable_to_get_track_info string.
 * Unlike the success callbacks, it leaves loadTask and the pending item untouched.
 */
package com.E.L.I.lab.dev3939.andapps074;

import android.widget.Toast;

final class TrackInfoErrorRunnable
    implements Runnable
{

    TrackInfoErrorRunnable(Audio318442 audio)
    {
        owner = audio;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Closes dialog 3 and shows a long toast.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio318442 owner;
}
