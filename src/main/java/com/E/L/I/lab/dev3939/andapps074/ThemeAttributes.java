/*
 * Theme lookups for screens that tint icons and text. Each value comes from obtainStyledAttributes
 * on a context's theme or on a Theme built by getThemeById. Every TypedArray is recycled in a
 * finally block, also when the lookup throws.
 */
package com.E.L.I.lab.dev3939.andapps074;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

/**
 * Reads attributes of the current theme, or of a theme overlay such as the toolbar's.
 */
public final class ThemeAttributes {

    private ThemeAttributes() {
    }

    /** The resource an attribute of the context's theme points at (a style, say), or 0. */
    public static int getResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            // 0 comes back both when the attribute is unset and when its value is not a resource
            // reference.
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** The context's theme with the given overlay applied, to read the overlay's colours from. */
    public static Resources.Theme getThemeById(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        // The copy is changed instead of the context's theme, so applying the overlay leaves the
        // context untouched.
        theme.setTo(context.getTheme());
        // force true lets the overlay's values replace those the base theme already sets.
        theme.applyStyle(themeResId, true);
        return theme;
    }

    /** The colour of icons and text on the theme's background: its primary text colour. */
    public static int getIconColor(Resources.Theme theme) {
        return getColor(theme, android.R.attr.textColorPrimary, 0);
    }

    /** The theme's dimmer, secondary text colour; fallback when the theme has none. */
    public static int getAccentColor(Resources.Theme theme, int fallback) {
        return getColor(theme, android.R.attr.textColorSecondary, fallback);
    }

    /** The colour of an attribute of the context's theme, or 0. */
    public static int getColor(Context context, int attr) {
        return getColor(context.getTheme(), attr, 0);
    }

    private static int getColor(Resources.Theme theme, int attr, int fallback) {
        TypedArray a = theme.obtainStyledAttributes(new int[] {attr});
        try {
            // A colour state list gives its default colour; a value that is set but is no colour
            // makes TypedArray throw UnsupportedOperationException.
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
