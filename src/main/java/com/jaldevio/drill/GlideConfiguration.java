/*
 * Configures Glide to prefer decoding images as ARGB_8888 bitmaps, and registers no custom
 * components.
 */
package com.jaldevio.drill;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so Glide adds no custom loaders or decoders.
     */
    @Override
    public final void registerComponents(Context context, Glide glide) {
    }
}
