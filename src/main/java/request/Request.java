package request;

/**
 * A load that can be started, paused and cleared, and asked about its state.
 */
public interface Request {
    public abstract void begin();

    public abstract void clear();

    public abstract void pause();

    public abstract boolean isRunning();

    public abstract boolean isResourceSet();

    public abstract boolean isCleared();

    public abstract boolean isAnyResourceSet();

    public abstract boolean isEquivalentTo(Request request);
}
