package com.bumptech.glide.load.data;

import com.bumptech.glide.load.DataSource;

/**
 * Fetches data for a load and tells where it comes from.
 */
public interface e {
    /** Where the fetched data comes from, for the disk cache strategy. */
    DataSource d();
}
