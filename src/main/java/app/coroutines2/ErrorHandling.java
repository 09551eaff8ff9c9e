package app.coroutines2;

import app.coroutines.CoroutineContext;

/**
 * Reports an exception that no coroutine caught.
 */
public final class ErrorHandling {

    private ErrorHandling() {}

    /**
     * Hands exception to the current thread's uncaught-exception handler; context names the
     * coroutine it came from.
     */
    public static void handleException(CoroutineContext context, Throwable exception) {
        Thread thread = Thread.currentThread();
        thread.getUncaughtExceptionHandler().uncaughtException(thread, exception);
    }
}
