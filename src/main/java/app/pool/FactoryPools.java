/*
 * Builds a FactoryPool that keeps up to maxPoolSize idle objects in a synchronized pool and uses a
 * resetter that leaves objects unchanged.
 */
package app.pool;

import androidx.core.util.Pools;

// Creates factory-backed object pools
public abstract class FactoryPools {
    public static final TypedDispatcher NO_OP_RESETTER = new TypedDispatcher(0);

    public static FactoryPool createPool(int maxPoolSize, ObjectFactory factory) {
        Pools.SynchronizedPool basePool = new Pools.SynchronizedPool<>(maxPoolSize);
        return new FactoryPool(basePool, factory, NO_OP_RESETTER);
    }
}
