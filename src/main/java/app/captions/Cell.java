package app.captions;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Holds the session's pending media items (MediaItem2) in items; iterating the cell iterates them.
 * Kind 0 is the only kind the session builds.
 */
public final class Cell implements Iterable
{
    public final int kind;
    public final ArrayList items;

    public Cell( int kind ) {
        this.kind = kind;
        this.items = new ArrayList();
    }

    @Override
    public final Iterator iterator() {
        return items.iterator();
    }
}
