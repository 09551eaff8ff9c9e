/*
 * Walks an ArrayMap2 by index. It yields keys in mode 0, MapEntry objects tied to the index in
 * mode 1, and values in any other mode. next() and remove() throw if the map's modCount differs
 * from the count this iterator expects.
 */
package app.util2;

import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;

public final class ViewIterator implements Iterator {
    public final ArrayMap2 map;
    public final ArrayMap2 source;
    public int expectedModCount;
    public final int mode;
    public int nextIndex;
    public int lastIndex;

    public ViewIterator(ArrayMap2 source_, int mode){
        this.mode = mode;
        map = source_;
        source = map;
        expectedModCount = map.modCount;
        // -1 marks the end, so an empty map is finished at once.
        nextIndex = map.isEmpty()? -1: 0;
        lastIndex = -1;
    }

    @Override
    public final boolean hasNext() {
        return this.nextIndex >= 0;
    }

    @Override
    public final Object next() {
        ArrayMap2 m = map;
        if (m.modCount != expectedModCount) {
            throw new ConcurrentModificationException();
        }
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        int i = nextIndex;
        lastIndex = i;
        Object result;
        switch (mode){
            case 0:
                result = source.keys()[i];
                break;
            case 1:
                result = new MapEntry(source, i);
                break;
            default:
                result = source.values()[i];
                break;
        }
        // Reaching size resets nextIndex to -1. With size 3, returning index 2 ends the walk.
        if (++nextIndex >= m.size) {
            nextIndex = -1;
        }
        return result;
    }

    @Override
    public final void remove() {
        ArrayMap2 m = map;
        if (m.modCount != expectedModCount) {
            throw new ConcurrentModificationException();
        }
        com.bumptech.glide.c_2.k(
                this.lastIndex >= 0,
                "no calls to next() since the last call to remove()");

        // The expected count is raised by 32 before removing. The next check therefore passes only
        // if the removal raises modCount by that same amount.
        expectedModCount += 1 << 5;

        int i = lastIndex;

        m.remove(m.keys()[i]);

        // At the end, -1 becomes -2, which hasNext still reports as finished.
        nextIndex--;
        lastIndex = -1;
    }
}
