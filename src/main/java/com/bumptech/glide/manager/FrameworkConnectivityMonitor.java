package com.bumptech.glide.manager;

/**
 * A connectivity monitor that can be registered for network changes and unregistered again.
 */
public interface FrameworkConnectivityMonitor {
    /** Returns whether registering succeeded. */
    boolean register();

    void unregister();
}
