package com.bumptech.glide.load.data;

/**
 * Receives the outcome of a data fetch.
 */
public interface d {
    /** The fetch failed with the exception. */
    void c(Exception e);

    /** The fetch produced the data (null when there is none). */
    void g(Object data);
}
