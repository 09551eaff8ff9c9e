/*
 * Comparator base whose reverse() wraps this instance in a ReversedComparator. Both constructors
 * are empty.
 */
package app.util2;

import java.util.Comparator;

public abstract class ComparatorBase implements Comparator {
    public ComparatorBase() {
    }

    public ComparatorBase reverse() {
        return new ReversedComparator(this);
    }

    public ComparatorBase(int i) {
    }
}
