package com.dalmerix.songs;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2
{
    @Override
    public final void a(GlideBuilder builder)
    {
        // Prefers 32-bit ARGB_8888 decoding over smaller bitmap formats.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
