package app.scheduling;

import java.util.ArrayDeque;

import app.coroutines.CoroutineContext;
import app.coroutines2.TaskDispatcher;

import com.google.common.util.concurrent.z_2;

/**
 * Runs blocks on another dispatcher with at most parallelism of them running at once. Blocks wait
 * in a queue; each worker takes the next one until the queue is empty.
 */
public final class BoundedDispatcher extends TaskDispatcher {
    public final TaskDispatcher dispatcher;
    public final int parallelism;
    private final ArrayDeque<Runnable> queue = new ArrayDeque<>();
    private int runningWorkers;

    public BoundedDispatcher(TaskDispatcher dispatcher, int parallelism) {
        this.dispatcher = dispatcher;
        this.parallelism = parallelism;
    }

    @Override
    public void dispatch(CoroutineContext context, Runnable block) {
        synchronized (this) {
            queue.addLast(block);
            if (runningWorkers >= parallelism) {
                return;
            }
            runningWorkers++;
            block = queue.pollFirst();
        }
        dispatcher.dispatch(this, new z_2(11, this, block, false));
    }

    /**
     * The next queued block, or null when the queue is empty, in which case the calling worker
     * stops and is no longer counted.
     */
    public Runnable nextTask() {
        synchronized (this) {
            Runnable next = queue.pollFirst();
            if (next == null) {
                runningWorkers--;
            }
            return next;
        }
    }
}
