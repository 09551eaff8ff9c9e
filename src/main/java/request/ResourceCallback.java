package request;

import writer.LoadError;

/**
 * Receives the outcome of a load: the resource on success, or the error on failure.
 */
public interface ResourceCallback {
    public abstract void onResourceReady(Object obj);

    public abstract void onLoadFailed(LoadError loadError);
}
