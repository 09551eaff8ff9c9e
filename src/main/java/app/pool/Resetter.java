/*
 * FactoryPool calls this on each released object before offering it back to the pool.
 */
package app.pool;

public interface Resetter {
    void reset(Object o);
}
