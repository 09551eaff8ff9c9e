package app.pool;

// Poolable interface for object pools
public interface Poolable {
    /**
     * Must return the same state object on every call, since FactoryPool flips its flag on acquire
     * and release.
     */
    ReleaseState getState();
}
