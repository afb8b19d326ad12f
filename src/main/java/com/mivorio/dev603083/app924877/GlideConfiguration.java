package com.mivorio.dev603083.app924877;

import com.bumptech.glide.f_2;

public class GlideConfiguration implements com.bumptech.glide.d.a {

    /**
     * Sets the decode format used for all images this app loads.
     */
    @Override
    public final void a(f_2 builder) {
        // Prefer ARGB_8888 for decoded bitmaps
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
