/*
 * Presents a source object as a Kotlin Sequence, with kind, fixed at construction, deciding how
 * iterator() reads that source.
 */
package app.readonly;

import app.function.Func2;
import app.sequences.SequenceIterator;

import java.util.Iterator;
import java.util.List;

import kotlin.sequences.Sequence;

public final class IterableAdapter implements Sequence {

    public final int kind;

    public final Object source;

    public IterableAdapter(int i, Object obj) {
        this.kind = i;
        this.source = obj;
    }

    // kind selects how the source is turned into an iterator
    @Override
    public final Iterator iterator() {
        // Kind 0 casts source to a List, 1 wraps this adapter in a SequenceIterator, 2 passes
        // source as a Func2 to c_2.A, and any other kind returns source itself as the Iterator.
        switch (this.kind) {
            case 0:
                return ((List) this.source).iterator();
            case 1:
                return new SequenceIterator(this);
            case 2:
                return com.bumptech.glide.c_2.A((Func2) this.source);
            default:
                return (Iterator) this.source;
        }
    }
}
