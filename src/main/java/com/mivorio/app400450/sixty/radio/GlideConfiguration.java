package com.mivorio.app400450.sixty.radio;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    @Override
    public final void a(GlideBuilder builder) {
        // Asks for 32-bit ARGB_8888 bitmaps rather than a smaller pixel format.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
