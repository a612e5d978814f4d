/*
 * Static helpers only; the private constructor blocks instances, and getPlayerType ignores its
 * context argument.
 */
package com.E.L.I.lab.dev3939.andapps074;

import android.content.Context;

public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * AudioService has one way of playing, so there is no setting to read.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
