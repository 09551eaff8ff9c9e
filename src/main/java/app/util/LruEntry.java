/*
 * Pairs a cached value with the size that LruCache2 counted for it.
 */
package app.util;

public final class LruEntry {
  public final Object value;
  public final int size;

  public LruEntry(int size, Object value) {
    this.value = value;
    this.size = size;
  }
}
