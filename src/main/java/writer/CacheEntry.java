package writer;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.util.Preconditions;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

/**
 * A weak reference to an active engine resource, queued once the resource is no longer reachable.
 * It keeps the key, and for a memory-cacheable resource the wrapped resource, so that the resource
 * can still be handed back after the wrapper is gone.
 */
public final class CacheEntry extends WeakReference<EngineResource> {
    public final Key key;
    public final boolean cacheable;
    public Resource resource;

    public CacheEntry(Key key, EngineResource referent, ReferenceQueue queue) {
        super(referent, queue);
        this.key = Preconditions.checkNotNull(key, "Argument must not be null");
        this.resource = referent.isMemoryCacheable ? Preconditions.checkNotNull(referent.resource, "Argument must not be null") : null;
        this.cacheable = referent.isMemoryCacheable;
    }
}
