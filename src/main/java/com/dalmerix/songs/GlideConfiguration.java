/*
 * Glide module that sets one option: bitmaps are decoded preferring 32-bit ARGB_8888, and no
 * components are registered.
 */
package com.dalmerix.songs;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule
{
    @Override
    public final void applyOptions(Context context, GlideBuilder builder)
    {
        // Prefers four bytes per pixel with alpha over Glide's default decode format.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public final void registerComponents(Context context, Glide glide)
    {
        // No components of its own: Glide's defaults serve.
    }
}
