/*
 * Holds one shared dispatcher that posts blocks to the main looper's thread, created when this
 * class is first loaded.
 */
package app.coroutines.internal;

import android.os.Handler;
import android.os.Looper;

import app.coroutines.android.MainThreadDispatcher;

/**
 * The dispatcher of the app's main thread.
 */
public final class MainDispatcherHolder {
    public static final MainThreadDispatcher dispatcher = new MainThreadDispatcher(new Handler(Looper.getMainLooper()));

    private MainDispatcherHolder() {}
}
