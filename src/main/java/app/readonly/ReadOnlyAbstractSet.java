/*
 * Base set whose size() delegates to the abstract getSize(), and whose int constructor ignores its
 * argument.
 */
package app.readonly;

import kotlin.jvm.internal.markers.KMutableSet;

import java.util.AbstractSet;
import java.util.Set;

public abstract class ReadOnlyAbstractSet extends AbstractSet implements Set, KMutableSet {
    public ReadOnlyAbstractSet() {}

    @Override
    public final int size() {
        return getSize();
    }

    public abstract int getSize();

    public ReadOnlyAbstractSet(int i) {}
}
