package writer;

import com.bumptech.glide.load.model.ModelLoader.LoadData;

/**
 * A load from the source: the load data being fetched (request), the callback told of the result
 * (cacheWriter), the key the data is cached under, and fetched data waiting to be written to the
 * disk cache before it is decoded (dataToCache).
 */
public final class LoadJob {
    public final DecodeHelper helper;
    public final ImageCacheWriter cacheWriter;
    public volatile LoadData request;
    public ImageKey key;
    public Object dataToCache;

    public LoadJob(DecodeHelper helper, ImageCacheWriter cacheWriter) {
        this.helper = helper;
        this.cacheWriter = cacheWriter;
    }
}
