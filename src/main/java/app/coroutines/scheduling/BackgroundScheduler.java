package app.coroutines.scheduling;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.coroutines.CoroutineContext;
import app.coroutines.internal.SystemProps;
import app.coroutines2.TaskDispatcher;

/**
 * Runs blocks on a pool of daemon threads, at least two and one per processor.
 */
public final class BackgroundScheduler extends TaskDispatcher {
    private final ExecutorService pool = Executors.newFixedThreadPool(Math.max(2, SystemProps.value), runnable -> {
        Thread thread = new Thread(runnable, "DefaultDispatcher-worker");
        thread.setDaemon(true);
        return thread;
    });

    @Override
    public void dispatch(CoroutineContext context, Runnable block) {
        pool.execute(block);
    }
}
