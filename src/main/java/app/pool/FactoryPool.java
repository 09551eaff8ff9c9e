/*
 * Wraps a synchronized pool. acquire reuses an idle object or asks the factory for a new one, and
 * release resets the object before handing it back. For Poolable objects, the ReleaseState flag is
 * cleared on acquire and set on release, which lets them detect use after release.
 */
package app.pool;

import android.util.Log;

import androidx.core.util.Pools;

// Pool class
public final class FactoryPool implements Pools.Pool {
    public final Pools.SynchronizedPool pool;
    public final ObjectFactory factory;
    public final Resetter resetter;

    public FactoryPool(Pools.SynchronizedPool delegate, ObjectFactory factory, Resetter resetter) {
        this.pool = delegate;
        this.factory = factory;
        this.resetter = resetter;
    }

    @Override
    public final Object acquire() {
        Object acquired = pool.acquire();
        if (acquired == null) {
            acquired = this.factory.create();
            // Level 2 is Log.VERBOSE, so pool misses are logged only when verbose logging is
            // enabled for the "FactoryPools" tag.
            if (Log.isLoggable("FactoryPools", 2)) {
                Log.v("FactoryPools", "Created new " + acquired.getClass());
            }
        }

        if (acquired instanceof Poolable) {
            ((Poolable)acquired).getState().released = false;
        }

        return acquired;
    }

    @Override
    public final boolean release(Object object) {
        if (object instanceof Poolable) {
            ((Poolable)object).getState().released = true;
        }

        // Resetting happens before pool.release, so the object is reset even when a full pool
        // refuses it and false is returned.
        this.resetter.reset(object);
        return this.pool.release(object);
    }
}
