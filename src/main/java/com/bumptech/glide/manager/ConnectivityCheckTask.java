package com.bumptech.glide.manager;

import android.util.Log;

/**
 * A task of a pre-N connectivity monitor; mode says which one. Mode 2 checks the connected state
 * again after a connectivity broadcast and reports a change.
 */
public final class ConnectivityCheckTask implements Runnable {
    public final ConnectivityMonitorPreApi24 monitor;
    public final int mode;

    public ConnectivityCheckTask(ConnectivityMonitorPreApi24 monitor, int mode) {
        this.monitor = monitor;
        this.mode = mode;
    }

    @Override
    public void run() {
        switch (mode) {
            case 2:
            default: {
                boolean wasConnected = monitor.isConnected;
                monitor.isConnected = monitor.isConnected();
                if (wasConnected != monitor.isConnected) {
                    if (Log.isLoggable("ConnectivityMonitor", Log.DEBUG)) {
                        Log.d("ConnectivityMonitor", "connectivity changed, isConnected: " + monitor.isConnected);
                    }
                    monitor.notifyChangeOnUiThread(monitor.isConnected);
                }
                return;
            }
        }
    }
}
