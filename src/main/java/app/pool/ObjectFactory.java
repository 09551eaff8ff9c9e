package app.pool;

// Creates new pooled objects
public interface ObjectFactory {
    /**
     * Called only when the pool has no spare object. Each call should return a new instance.
     */
    Object create();
}
