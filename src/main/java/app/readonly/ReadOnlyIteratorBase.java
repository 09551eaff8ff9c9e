package app.readonly;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Forward iterator over a read-only list; index is the cursor, the position of the next element.
 */
public class ReadOnlyIteratorBase implements Iterator {

    private final List source;

    public int index;

    public ReadOnlyIteratorBase(List source) {
        this.source = source;
    }

    @Override
    public boolean hasNext() {
        return index < source.size();
    }

    @Override
    public Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return source.get(index++);
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
