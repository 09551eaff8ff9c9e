package app.coroutines2;

import app.coroutines.scheduling.BackgroundScheduler;

/**
 * The dispatchers shared by the whole app.
 */
public final class DispatcherRegistry {
    public static final BackgroundScheduler defaultScheduler = new BackgroundScheduler();

    private DispatcherRegistry() {}
}
