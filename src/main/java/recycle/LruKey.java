package recycle;

/**
 * A key of a grouped LRU map. A key that the map already holds an equal copy of is handed back
 * through offer, so that its owner can reuse it.
 */
public interface LruKey {
    void offer();
}
