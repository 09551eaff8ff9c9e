/*
 * Read-only window onto another list: reads are shifted by fromIndex into the backing list, and
 * the size is fixed when the view is built.
 */
package app.readonly;

import java.util.RandomAccess;

import kotlin.collections.AbstractList;

public final class ReadOnlySubList extends AbstractList implements RandomAccess {

    public final AbstractList list;

    public final int fromIndex;

    public final int size;

    public ReadOnlySubList(AbstractList list, int fromIndex, int toIndex) {
        this.list = list;
        this.fromIndex = fromIndex;
        IndexChecks.checkRangeIndexes(fromIndex, toIndex, list.size());
        // With fromIndex 2 and toIndex 5, the view holds 3 elements, backed by indexes 2 to 4.
        this.size = toIndex - fromIndex;
    }

    @Override
    public final Object get(int index) {
        // Bounds are checked against the view's size, not the backing list's; index 0 then maps to
        // backing index fromIndex.
        IndexChecks.checkElementIndex(index, this.size);
        return this.list.get(index + this.fromIndex);
    }

    @Override
    public final int getSize() {
        return this.size;
    }
}
