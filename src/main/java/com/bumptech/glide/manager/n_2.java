package com.bumptech.glide.manager;

/**
 * A connectivity monitor that can be registered for network changes and unregistered again.
 */
public interface n_2 {
    /** Returns whether registering succeeded. */
    boolean register();

    void unregister();
}
