package app.readonly;

import app.markers.MutableSetMarker;

import java.util.AbstractSet;
import java.util.Set;

public abstract class ReadOnlyAbstractSet extends AbstractSet implements Set, MutableSetMarker {
    public ReadOnlyAbstractSet() {}

    /**
     * Subclasses supply getSize.
     */
    @Override
    public final int size() {
        return getSize();
    }

    public abstract int getSize();

    /**
     * The int argument is ignored.
     */
    public ReadOnlyAbstractSet(int i) {}
}
