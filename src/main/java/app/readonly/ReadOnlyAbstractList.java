/*
 * Base list that sends size() to getSize() and remove(int) to removeAt(), so subclasses supply
 * those along with get().
 */
package app.readonly;

import kotlin.jvm.internal.markers.KMutableList;

import java.util.AbstractList;
import java.util.List;

public abstract class ReadOnlyAbstractList extends AbstractList implements List, KMutableList {
    public ReadOnlyAbstractList() {}

    @Override
    public final Object remove(int i2) {
        return removeAt(i2);
    }

    @Override
    public final int size() {
        return getSize();
    }

    public abstract int getSize();

    public abstract Object removeAt(int i2);

    /**
     * The int argument is ignored, so this constructor acts like the no-argument one.
     */
    public ReadOnlyAbstractList(int i) {}
}
