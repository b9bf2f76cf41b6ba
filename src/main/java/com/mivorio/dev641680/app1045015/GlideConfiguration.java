package com.mivorio.dev641680.app1045015;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule{
    @Override
    public final void a(GlideBuilder builder){
        // Bitmaps are decoded with 8 bits per channel, including alpha.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
