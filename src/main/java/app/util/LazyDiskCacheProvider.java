/*
 * Lazily creates one object per provider and keeps it in the volatile instance field, using
 * double-checked locking so concurrent callers build it once. getDiskCache builds a Glide disk LRU
 * cache under the app's cache directory, while get memoizes whatever the wrapped supplier returns.
 * Both paths share instance and cast source differently, so source must have the type the chosen
 * path expects.
 */
package app.util;

import java.io.File;

import com.bumptech.glide.load.engine.cache.DiskCache;
import com.bumptech.glide.load.engine.cache.DiskLruCacheWrapper;
import com.bumptech.glide.util.GlideSuppliers.GlideSupplier;
import com.bumptech.glide.util.Preconditions;
import app.feed.CallbackAdapter;

public final class LazyDiskCacheProvider implements GlideSupplier {
  public final Object source;
  public volatile Object instance;

  public LazyDiskCacheProvider(Object source) {
    this.source = source;
  }

  public DiskCache getDiskCache() {
    if((DiskCache)this.instance == null) {
      synchronized (this) {
        if((DiskCache)this.instance == null) {
          File cacheDir = ((com.bumptech.glide.manager.CacheContextHolder)((CallbackAdapter)this.source).target).c.getCacheDir();
          DiskCache diskCache = null;
          File cacheFile;
          if(cacheDir == null) {
            cacheFile = null;
          } else {
            cacheFile = new File(cacheDir, "image_manager_disk_cache");
          }

          // Uses the directory if it exists or can be created; if the cache dir is missing or
          // mkdirs fails, no disk cache is built.
          if(cacheFile != null && (cacheFile.isDirectory() || cacheFile.mkdirs())) {
            diskCache = DiskLruCacheWrapper.create(cacheFile, DiskCache.Factory.DEFAULT_DISK_CACHE_SIZE);
          }

          this.instance = diskCache;
        }

        // Checked again so that a failed build is replaced by the object made on the next line
        // instead of staying null.
        if((DiskCache)this.instance == null) {
          this.instance = new com.google.gson.internal.e(11);
        }
      }
    }

    return (DiskCache)this.instance;
  }

  @Override
  public Object get() {
    if(instance == null) {
      synchronized(this) {
        if(instance == null) {
          Object value = ((GlideSupplier)this.source).get();
          // A null from the supplier fails here before instance is set, so a later call asks the
          // supplier again.
          Preconditions.checkNotNull(value, "Argument must not be null");
          this.instance = value;
        }
      }
    }

    return this.instance;
  }
}
