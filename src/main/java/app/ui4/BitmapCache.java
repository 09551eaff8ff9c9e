/*
 * Holds bitmaps in an LRU cache bounded by memory, with each entry weighed in kilobytes, so the
 * constructor's maximum is in kilobytes.
 */
package app.ui4;

import android.graphics.Bitmap;

import androidx.collection.LruCache;

import app.render.ContentRenderer;

public final class BitmapCache extends LruCache {
    public final ContentRenderer pool;

    public BitmapCache(ContentRenderer contentRenderer, int i) {
        super(i);
        this.pool = contentRenderer;
    }

    @Override // androidx.collection.LruCache
    public final int sizeOf(Object obj, Object obj2) {
        Bitmap bitmap = (Bitmap) obj2;
        String str = (String) obj;
        this.pool.getClass();
        // Integer division: a 4,000,000-byte bitmap weighs 3906, and one under 1024 bytes weighs
        // 0.
        return bitmap.getByteCount() / 1024;
    }
}
