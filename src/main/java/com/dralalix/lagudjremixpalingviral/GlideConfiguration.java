package com.dralalix.lagudjremixpalingviral;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

// Decode images as ARGB_8888
public class GlideConfiguration implements com.bumptech.glide.d.a_2
{
    @Override
    public final void a(GlideBuilder builder)
    {
        // ARGB_8888 uses four bytes per pixel and keeps alpha.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
