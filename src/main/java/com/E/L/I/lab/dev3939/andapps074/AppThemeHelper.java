package com.E.L.I.lab.dev3939.andapps074;

import android.content.Context;

/**
 * The app's own colour and name.
 */
public final class AppThemeHelper {

    private AppThemeHelper() {
    }

    /** The app theme's primary colour. */
    public static int getThemeColor(Context context) {
        return ThemeAttributes.getColor(context, R.attr.colorPrimary);
    }

    /** The app's label; the theme colour the screens pass along does not change it. */
    public static String getAppName(Context context, int themeColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
