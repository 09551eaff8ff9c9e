/*
 * Holds the listener for one internet check and starts a dispatch task on a shared thread pool as
 * soon as it is built. The checked flag records that the listener has already been told.
 */
package app.network;

import app.ui.DispatchRunnable;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class InternetChecker {
    /**
     * Static, so every checker shares one cached pool that reuses idle threads and creates new
     * ones on demand.
     */
    public static final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Bound to the main looper, so anything posted through it runs on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ResultCallback listener;
    /**
     * Becomes true once the listener has been called, and is read before calling it again.
     */
    public boolean checked;

    public InternetChecker(ResultCallback listener) {
        this.listener = listener;
        DispatchRunnable r = new DispatchRunnable(2, this);
        executor.execute(r);
    }
}
