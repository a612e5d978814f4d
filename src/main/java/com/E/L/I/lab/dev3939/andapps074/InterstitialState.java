/*
 * Plain int constants rather than an enum, compared against getState(); the private constructor
 * stops the class from being instantiated.
 */
package com.E.L.I.lab.dev3939.andapps074;

/**
 * When an InterstitialHelperBase runs the caller's pending action, as its getState() reports.
 */
public final class InterstitialState {

    public static final int BEFORE_SHOW = 0;
    public static final int AFTER_SHOW = 1;
    public static final int WHEN_STOPPED = 2;
    public static final int WHEN_PAUSED = 3;

    private InterstitialState() {
    }
}
