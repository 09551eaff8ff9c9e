package writer;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

/**
 * What a load job needs from its decode: here, the disk cache strategy that decides whether
 * fetched data is written to the cache first.
 */
public final class DecodeHelper {
    public final DiskCacheStrategy cacheStrategy;

    public DecodeHelper(DiskCacheStrategy cacheStrategy) {
        this.cacheStrategy = cacheStrategy;
    }
}
