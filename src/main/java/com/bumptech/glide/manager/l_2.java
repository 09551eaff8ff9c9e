package com.bumptech.glide.manager;

import android.content.Context;

/**
 * Holds the context whose cache directory the image disk cache is made in.
 */
public final class l_2 {
    public final Context c;

    public l_2(Context c) {
        this.c = c;
    }
}
