package com.bumptech.glide.manager;

import android.content.Context;

/**
 * Holds the context whose cache directory the image disk cache is made in.
 */
public final class CacheContextHolder {
    public final Context c;

    public CacheContextHolder(Context c) {
        this.c = c;
    }
}
