package app.coroutines.internal;

/**
 * Values the coroutine dispatchers size themselves by: value is the number of processors.
 */
public final class SystemProps {
    public static final int value = Runtime.getRuntime().availableProcessors();

    private SystemProps() {}
}
