package com.E.L.I.lab.dev3939.andapps074;

/**
 * The app's styleable attribute sets, by the view that reads them.
 */
public final class Styleables {

    public static final class Views {
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
