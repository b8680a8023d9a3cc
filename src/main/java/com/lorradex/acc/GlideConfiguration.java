package com.lorradex.acc;

import com.bumptech.glide.GlideBuilder;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {
    @Override
    public final void a(GlideBuilder builder) {
        // Decoding prefers full 32-bit ARGB over a lower-memory format.
        builder.decodeFormat = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
