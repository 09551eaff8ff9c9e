package app.coroutines2;

/**
 * A dispatcher that runs blocks on the main thread.
 */
public abstract class MainDispatcher extends TaskDispatcher {}
