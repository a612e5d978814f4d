package com.E.L.I.lab.dev3939.andapps074;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in: ads are not rebuilt. It shows nothing and loads nothing; the calls only keep the
 * screens' and InterstitialHelperBase's code paths.
 */
public final class AdManager {

    private AdManager() {
    }

    public static void onInterstitialFinished() {
    }

    /** Leaves the screen's ad layout empty. */
    public static void showContentAd(Activity activity, LinearLayout adLayout) {
    }

    public static void showAdsWhenReady() {
    }
}
