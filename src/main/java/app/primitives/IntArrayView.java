/*
 * Presents the slice [start, end) of an int array as a random-access List<Integer>. List index k
 * maps to values[start + k], and set writes straight into that shared array. A view can be
 * compared with another view element by element, or with any other list through AbstractList.
 * subList builds further views over the same array.
 */
package app.primitives;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.Collections;
import java.util.List;
import java.util.RandomAccess;

public final class IntArrayView
        extends AbstractList<Integer>
        implements RandomAccess, Serializable {

    public final int[] values;
    /**
     * start is inclusive and end is exclusive, so size() is end - start.
     */
    public final int start, end;

    public IntArrayView(int[] values, int start, int end) {
        this.values = values;
        this.start = start;
        this.end = end;
    }

    public boolean contains(Object o) {
        if (o instanceof Integer) {
            int value = (Integer) o;
            for (int i = start; i < end; i++) {
                if (values[i] == value) return true;
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * When both objects are views, their elements are compared pairwise, each offset by its own
     * start. Views over different arrays or offsets can therefore be equal. Other lists go through
     * AbstractList's element-wise comparison.
     */
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        } else if (!(other instanceof IntArrayView)) {
            return super.equals(other);
        } else {
            int s = size();
            if (((IntArrayView)other).size() != s) {
                return false;
            }
            for (int i = 0; i < s; i++) {
                if (values[i + start] != ((IntArrayView)other).values[i + ((IntArrayView)other).start]) {
                    return false;
                }
            }
            return true;
        }
    }

    public Integer get(int index) {
        com.google.common.base.Preconditions.checkElementIndex(index, size());
        return values[index + start];
    }

    /**
     * Gives the same result as List.hashCode for these elements, because Integer.hashCode is the
     * int value itself. This keeps it consistent with both branches of equals.
     */
    public int hashCode() {
        int result = 1;
        for (int i = start; i < end; i++) {
            result = 31 * result + values[i];
        }
        return result;
    }

    /**
     * The returned index is relative to start. For example, with start = 3 and the first match at
     * values[5], the result is 2.
     */
    public int indexOf(Object o) {
        if (o instanceof Integer) {
            int value = (Integer) o;
            for (int i = start; i < end; i++) {
                if (values[i] == value) return i - start;
            }
            return -1;
        } else {
            return -1;
        }
    }

    public boolean isEmpty() {
        return false;
    }

    public int lastIndexOf(Object o) {
        if (o instanceof Integer) {
            int value = (Integer) o;
            for (int i = end - 1; i >= start; i--) {
                if (values[i] == value) return i - start;
            }
            return -1;
        }
        return -1;
    }

    /**
     * The new value is unboxed, so a null value throws NullPointerException. The write changes the
     * backing array for every view that shares it.
     */
    public Integer set(int index, Integer value) {
        com.google.common.base.Preconditions.checkElementIndex(index, size());
        int result = values[index + start];
        values[index + start] = value;
        return result;
    }

    public int size() {
        return end - start;
    }

    /**
     * Guava requires 0 <= fromIndex <= toIndex <= size(). An empty range returns
     * Collections.emptyList() rather than a view. Otherwise the offsets shift by start: with start
     * = 2, subList(1, 3) covers values[3] and values[4].
     */
    public List<Integer> subList(int fromIndex, int toIndex) {
        com.google.common.base.Preconditions.checkPositionIndexes(fromIndex, toIndex, size());
        if (fromIndex == toIndex) return Collections.emptyList();
        return new IntArrayView(values, start + fromIndex, start + toIndex);
    }

    public String toString() {
        StringBuilder b = new StringBuilder(5 * size());
        b.append('[').append(values[start]);
        for (int i = start + 1; i < end; i++) {
            b.append(',').append(' ').append(values[i]);
        }
        return b.append(']').toString();
    }

}
