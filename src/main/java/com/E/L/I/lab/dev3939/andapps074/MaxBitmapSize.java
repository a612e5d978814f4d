/*
 * Static fields shared across the app; check for 0 before using them as limits.
 */
package com.E.L.I.lab.dev3939.andapps074;

/**
 * The largest bitmap the GPU can draw, as recorded by MaxTextureSizeLinearLayout; 0 until recorded.
 */
public final class MaxBitmapSize {

    public static int width;
    public static int height;

    private MaxBitmapSize() {
    }
}
