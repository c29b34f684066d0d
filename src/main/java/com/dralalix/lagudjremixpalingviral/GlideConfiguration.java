/*
 * Acts as a Glide module: applyOptions makes decoding favor the 32-bit format with an alpha
 * channel, at more memory per pixel, and registerComponents adds nothing.
 */
package com.dralalix.lagudjremixpalingviral;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

// Decode images as ARGB_8888
public class GlideConfiguration implements com.bumptech.glide.module.GlideModule
{
    @Override
    public final void applyOptions(Context context, GlideBuilder builder)
    {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public final void registerComponents(Context context, Glide glide)
    {
        // Glide's default components are kept.
    }
}
