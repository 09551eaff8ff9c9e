package com.bumptech.glide.manager;

import android.net.ConnectivityManager;
import android.net.Network;

import app.reader.MediaQuizManager;

import com.bumptech.glide.util.Util;

/**
 * Network callback of a connectivity monitor: a network becoming available or lost updates the
 * monitor's connected state on the main thread, and its listener hears of each change.
 */
public final class ConnectivityNetworkCallback extends ConnectivityManager.NetworkCallback {
    public final MediaQuizManager monitor;

    public ConnectivityNetworkCallback(MediaQuizManager monitor) {
        this.monitor = monitor;
    }

    @Override
    public void onAvailable(Network network) {
        postOnConnectivityChange(true);
    }

    @Override
    public void onLost(Network network) {
        postOnConnectivityChange(false);
    }

    public void postOnConnectivityChange(boolean newState) {
        Util.postOnUiThread(() -> {
            boolean wasConnected = monitor.enabled;
            monitor.enabled = newState;
            // Only a change of state is reported.
            if (wasConnected != newState) {
                ((ConnectivityMonitor.ConnectivityListener) monitor.host).onConnectivityChanged(newState);
            }
        });
    }
}
