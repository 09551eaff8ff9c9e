/*
 * Gives backward movement and index reporting over a read-only list, using the index field
 * inherited from ReadOnlyIteratorBase. add and set always throw UnsupportedOperationException.
 */
package app.readonly;

import java.util.ListIterator;
import java.util.NoSuchElementException;

import kotlin.collections.AbstractList;

/**
 * List iterator over a read-only AbstractList. index is the cursor, kept between elements.
 */
public final class ReadOnlyListIterator extends ReadOnlyIteratorBase implements ListIterator {

    public final AbstractList list;

    public ReadOnlyListIterator(AbstractList list, int position) {
        super(list);
        this.list = list;
        // The start position is checked against list.size() before the cursor is set; a position
        // equal to size places the cursor after the last element.
        IndexChecks.checkPositionIndex(position, list.size());
        this.index = position;
    }

    @Override
    public final void add(Object obj) {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    @Override
    public final boolean hasPrevious() {
        return this.index > 0;
    }

    @Override
    public final int nextIndex() {
        return this.index;
    }

    @Override
    public final Object previous() {
        if (!hasPrevious()) {
            throw new NoSuchElementException();
        }
        // The cursor steps back before the read. With index 3, previous() sets index to 2 and
        // returns get(2), and previousIndex() then gives 1.
        int i2 = this.index - 1;
        this.index = i2;
        return this.list.get(i2);
    }

    @Override
    public final int previousIndex() {
        // At the start of the list this gives -1.
        return this.index - 1;
    }

    @Override
    public final void set(Object obj) {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
