package app.executor;

import com.bumptech.glide.load.engine.executor.GlideExecutor;
import com.google.common.util.concurrent.z_2;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes the named worker threads of an image-loading pool. Each task runs through z_2 kind 10:
 * with preventNetwork set, a network call on the worker ends the process; a throwable the task
 * raises goes to errorHandler's rule (logged under "GlideExecutor"), never back to the pool.
 */
public final class StrictThreadFactory implements ThreadFactory {
    private final ThreadFactory delegate;
    private final String name;
    public final GlideExecutor.UncaughtThrowableStrategy errorHandler;
    public final boolean preventNetwork;
    private final AtomicInteger threadNum = new AtomicInteger();

    public StrictThreadFactory(ThreadFactory delegate, String name, GlideExecutor.UncaughtThrowableStrategy errorHandler, boolean preventNetwork) {
        this.delegate = delegate;
        this.name = name;
        this.errorHandler = errorHandler;
        this.preventNetwork = preventNetwork;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = delegate.newThread(new z_2(10, this, runnable, false));
        thread.setName("glide-" + name + "-thread-" + threadNum.getAndIncrement());
        return thread;
    }
}
