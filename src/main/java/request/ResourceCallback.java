/*
 * Receives either the loaded resource object or the GlideException that describes a failed load.
 */
package request;

import com.bumptech.glide.load.engine.GlideException;

public interface ResourceCallback {
    public abstract void onResourceReady(Object obj);

    public abstract void onLoadFailed(GlideException loadError);
}
