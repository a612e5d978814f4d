/*
 * Configures Glide to decode bitmaps with PREFER_ARGB_8888, four bytes per pixel with alpha;
 * registerComponents adds nothing.
 */
package com.E.L.I.lab.dev3939.andapps074;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
