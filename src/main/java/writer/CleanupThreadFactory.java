/*
 * Supplies threads named glide-active-resources that lower their own priority to background before
 * running the task they were given.
 */
package writer;

import android.os.Process;

import java.util.concurrent.ThreadFactory;

/**
 * Makes the background-priority thread that clears released active resources.
 */
public final class CleanupThreadFactory implements ThreadFactory {
    @Override
    public Thread newThread(final Runnable runnable) {
        return new Thread(new Runnable() {
            @Override
            public void run() {
                // The priority is set inside the new thread because Process.setThreadPriority
                // applies to the thread that calls it.
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                runnable.run();
            }
        }, "glide-active-resources");
    }
}
