package com.bumptech.glide.manager;

import android.annotation.SuppressLint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.bumptech.glide.util.GlideSuppliers.GlideSupplier;
import com.bumptech.glide.util.Util;

import java.util.concurrent.Executor;

/**
 * Connectivity monitor for Android before N: a connectivity broadcast makes it check the active
 * network again, on a background executor, and tell its listener on the main thread when the
 * connected state changed.
 */
public final class ConnectivityMonitorPreApi24 {
    /** Runs the checks one after another, off the main thread. */
    public static final Executor g = AsyncTask.SERIAL_EXECUTOR;

    public final GlideSupplier connectivityManager;
    public final ConnectivityMonitor.ConnectivityListener listener;
    public volatile boolean isConnected;

    public ConnectivityMonitorPreApi24(GlideSupplier connectivityManager, ConnectivityMonitor.ConnectivityListener listener) {
        this.connectivityManager = connectivityManager;
        this.listener = listener;
    }

    /** Whether the active network is connected; true when the state cannot be read. */
    @SuppressLint("MissingPermission")
    public boolean isConnected() {
        try {
            NetworkInfo networkInfo = ((ConnectivityManager) connectivityManager.get()).getActiveNetworkInfo();
            return networkInfo != null && networkInfo.isConnected();
        } catch (RuntimeException e) {
            if (Log.isLoggable("ConnectivityMonitor", Log.WARN)) {
                Log.w("ConnectivityMonitor", "Failed to determine connectivity status when connectivity changed", e);
            }
            return true;
        }
    }

    /** Tells the listener of a new connected state on the main thread. */
    public void notifyChangeOnUiThread(final boolean connected) {
        Util.postOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.onConnectivityChanged(connected);
            }
        });
    }
}
