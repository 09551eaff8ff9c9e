/*
 * Iterates a Kotlin Sequence taken from the adapter's source and wraps each element in an
 * IndexedValue whose index counts up from 0; remove is refused.
 */
package app.sequences;

import java.util.Iterator;

import app.readonly.IterableAdapter;

import kotlin.collections.IndexedValue;
import kotlin.jvm.internal.markers.KMappedMarker;
import kotlin.sequences.Sequence;

/**
 * Walks the sequence held by the adapter, pairing each element with its index from 0.
 */
public final class SequenceIterator implements Iterator, KMappedMarker {
    private final Iterator iterator;
    private int index;

    public SequenceIterator(IterableAdapter adapter) {
        this.iterator = ((Sequence) adapter.source).iterator();
    }

    @Override
    public boolean hasNext() {
        return iterator.hasNext();
    }

    @Override
    public Object next() {
        // index wraps to a negative value after Integer.MAX_VALUE, so this throws once an
        // element's index no longer fits in an int.
        int i = index++;
        if (i < 0) {
            throw new ArithmeticException("Index overflow has happened.");
        }
        return new IndexedValue(i, iterator.next());
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
