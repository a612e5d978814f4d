/*
 * Stores the canvas's maximum bitmap width and height in MaxBitmapSize when drawing is hardware
 * accelerated on API 14 or later. The constructors enable drawing so onDraw runs, and the first
 * draw turns it off, accelerated or not.
 */
package com.E.L.I.lab.dev3939.andapps074;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated()) {
            MaxBitmapSize.width = canvas.getMaximumBitmapWidth();
            MaxBitmapSize.height = canvas.getMaximumBitmapHeight();
        }
        setWillNotDraw(true);
    }
}
