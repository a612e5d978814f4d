/*
 * Turns a millisecond count into a clock-style string, dropping any part of a second.
 */
package com.E.L.I.lab.dev3939.andapps074;

import java.util.Locale;

/**
 * Playback times as shown beside the seek bar.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** "m:ss", or "h:mm:ss" from an hour on. */
    public static String format(int millis) {
        // Integer division truncates: 3,725,999 ms is 3725 s, giving 1 hour, 2 minutes, 5 seconds,
        // "1:02:05".
        int totalSeconds = millis / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        // Minutes are not padded below an hour: 65,000 ms gives "1:05".
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
