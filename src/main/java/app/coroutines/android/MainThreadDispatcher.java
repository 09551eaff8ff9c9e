package app.coroutines.android;

import android.os.Handler;
import android.os.Looper;

import app.coroutines.CoroutineContext;
import app.coroutines2.Delay;
import app.coroutines2.MainDispatcher;
import app.coroutines2.PendingContinuation;

import com.google.common.util.concurrent.z_2;

/**
 * Runs blocks on the looper thread of a handler. Its immediate form runs a block at once when the
 * caller is already on that thread.
 */
public final class MainThreadDispatcher extends MainDispatcher implements Delay {
    public final Handler handler;
    public final boolean invokeImmediately;
    public final MainThreadDispatcher immediate;

    public MainThreadDispatcher(Handler handler) {
        this(handler, false);
    }

    private MainThreadDispatcher(Handler handler, boolean invokeImmediately) {
        this.handler = handler;
        this.invokeImmediately = invokeImmediately;
        this.immediate = invokeImmediately ? this : new MainThreadDispatcher(handler, true);
    }

    @Override
    public boolean isDispatchNeeded(CoroutineContext context) {
        return !invokeImmediately || Looper.myLooper() != handler.getLooper();
    }

    @Override
    public void dispatch(CoroutineContext context, Runnable block) {
        handler.post(block);
    }

    /** Resumes the continuation on this dispatcher once time milliseconds have passed. */
    @Override
    public void scheduleResume(long time, PendingContinuation continuation) {
        handler.postDelayed(new z_2(9, this, continuation, false), Math.max(time, 0L));
    }
}
