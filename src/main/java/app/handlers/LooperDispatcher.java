package app.handlers;

import android.os.Handler;

import app.coroutines.CoroutineContext;
import app.coroutines2.MainDispatcher;

/**
 * Runs blocks on the looper thread of a handler.
 */
public final class LooperDispatcher extends MainDispatcher {
    public final Handler handler;

    public LooperDispatcher(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void dispatch(CoroutineContext context, Runnable block) {
        handler.post(block);
    }
}
