/*
 * Keeps key-value pairs in an access-ordered LinkedHashMap and evicts the least recently used ones
 * once the summed entry sizes exceed maxSize. Subclasses override getSize to weigh values and
 * onItemEvicted to react when a value leaves or is refused. Every public operation is synchronized
 * on the cache instance.
 */
package app.util;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class LruCache2 {
  /**
   * With access order set to true, each get or put moves an entry to the end, so iteration starts
   * at the least recently used.
   */
  public final LinkedHashMap cache = new LinkedHashMap<>(100, 0.75F, true);
  public final long maxSize;
  public long size;

  public LruCache2(long maxSize) {
    this.maxSize = maxSize;
  }

  public final synchronized Object get(Object key) {
    LruEntry entry = (LruEntry) this.cache.get(key);
    return entry != null ? entry.value : null;
  }

  public int getSize(Object obj) {
    return 1;
  }

  public void onItemEvicted(Object key, Object value) {
  }

  public final synchronized Object put(Object key, Object value) {
    int itemSize = getSize(value);

    // An item as large as the whole cache is refused and reported as evicted: with maxSize 3, an
    // item of size 3 is never stored.
    if ((long) itemSize >= maxSize) {
      onItemEvicted(key, value);
      return null;
    }

    if (value != null) {
      size += itemSize;
    }
    LruEntry lruEntry = value == null ? null : new LruEntry(itemSize, value);

    LruEntry previous = (LruEntry) cache.put(key, lruEntry);
    if (previous != null) {
      size -= previous.size;

      // Putting an equal value again under the same key is not reported as an eviction.
      if (!previous.value.equals(value)) {
        onItemEvicted(key, previous.value);
      }
    }

    trimToSize(maxSize);
    return previous != null ? previous.value : null;
  }

  public final synchronized void trimToSize(long maxSize) {
    // With the default size of 1 and maxSize 3, a fourth distinct put makes size 4, so the first
    // entry in iteration order is removed.
    while (size > maxSize) {
      Iterator<Map.Entry> iterator = cache.entrySet().iterator();
      Map.Entry last = iterator.next();
      LruEntry toRemove = (LruEntry) last.getValue();
      size -= toRemove.size;
      Object key = last.getKey();
      iterator.remove();
      onItemEvicted(key, toRemove.value);
    }
  }
}
