package app.coroutines2;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import app.coroutines.CoroutineContext;

/**
 * One daemon thread that runs blocks and resumes delayed coroutines when their time has come.
 */
public final class DelayExecutor extends TaskDispatcher implements Delay {
    public static final DelayExecutor INSTANCE = new DelayExecutor();

    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "kotlinx.coroutines.DefaultExecutor");
        thread.setDaemon(true);
        return thread;
    });

    private DelayExecutor() {}

    @Override
    public void dispatch(CoroutineContext context, Runnable block) {
        executor.execute(block);
    }

    /** Resumes the continuation on this executor's thread after time milliseconds. */
    @Override
    public void scheduleResume(long time, PendingContinuation continuation) {
        executor.schedule(() -> continuation.resumeOn(this), Math.max(time, 0L), TimeUnit.MILLISECONDS);
    }
}
