/*
 * Wraps a resource with engine bookkeeping. getResourceClass, get and getSize pass straight
 * through to the wrapped resource. recycle runs at most once per wrapper and reaches the wrapped
 * resource only when isRecyclable is set.
 */
package writer;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.util.Preconditions;

/**
 * Wraps a resource with its key, whether it may go to the memory cache, and whether recycling it
 * recycles the wrapped resource.
 */
public final class EngineResource implements Resource {
    public final boolean isMemoryCacheable;
    public final boolean isRecyclable;
    public final Resource resource;
    public final Key key;
    public final AudioCallback listener;
    private boolean isRecycled;

    public EngineResource(Resource resource, boolean isMemoryCacheable, boolean isRecyclable, Key key, AudioCallback listener) {
        // The resource and the listener are checked for null here; the key is stored unchecked and
        // may be null.
        this.resource = Preconditions.checkNotNull(resource, "Argument must not be null");
        this.isMemoryCacheable = isMemoryCacheable;
        this.isRecyclable = isRecyclable;
        this.key = key;
        this.listener = Preconditions.checkNotNull(listener, "Argument must not be null");
    }

    @Override
    public Class getResourceClass() {
        return resource.getResourceClass();
    }

    @Override
    public Object get() {
        return resource.get();
    }

    @Override
    public int getSize() {
        return resource.getSize();
    }

    @Override
    public synchronized void recycle() {
        // A second recycle throws rather than recycling the wrapped resource twice. Because the
        // method is synchronized, the check and the flag set happen as one step across threads.
        if (isRecycled) {
            throw new IllegalStateException("Cannot recycle a resource that has already been recycled");
        }
        isRecycled = true;
        // With isRecyclable false, only this wrapper is marked recycled and the wrapped resource
        // is left untouched.
        if (isRecyclable) {
            resource.recycle();
        }
    }
}
