package com.E.L.I.lab.dev3939.andapps074;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;

/**
 * Reached through Glide's module mechanism rather than called from app code.
 */
public class GlideConfiguration implements a {

    @Override
    public final void a(GlideBuilder builder) {
        // Prefer full ARGB_8888 decoding, four bytes per pixel with alpha.
        builder.decodeFormat = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
