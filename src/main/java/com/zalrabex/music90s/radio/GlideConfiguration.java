package com.zalrabex.music90s.radio;

import com.bumptech.glide.f_2;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    @Override
    public final void a(f_2 builder) {
        // Prefers 32-bit ARGB_8888 bitmaps, four bytes per pixel.
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
