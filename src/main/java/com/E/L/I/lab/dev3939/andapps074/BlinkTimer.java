/*
 * Repeats a task on the main looper by having one Runnable post itself again after each run. start
 * and stop both clear pending posts of that Runnable, so only one chain of ticks exists.
 */
package com.E.L.I.lab.dev3939.andapps074;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread at once and then every half second, until stopped.
 */
public class BlinkTimer {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkTimer(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                // Posted again only after the task returns, so the half second counts from the end
                // of each run, and a slow task stretches the period.
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    /** Starting a running timer restarts it, so it never ticks twice as fast. */
    public void start() {
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
