/*
 * Wraps an int array as a fixed-length value with bounds-checked reads, element-by-element
 * equality, a content-based hash and a bracketed string form. The length is read once, when the
 * object is constructed.
 */
package app.primitives;

import java.io.Serializable;

public final class ImmutableIntArray implements Serializable {

    public final int[] values;
    public final int length;

    public ImmutableIntArray(int[] values) {
        this.values = values;
        this.length = values.length;
    }

    public static final ImmutableIntArray EMPTY = new ImmutableIntArray(new int[0]);

    public static ImmutableIntArray of(int value) {
        return new ImmutableIntArray(new int[] { value });
    }

    /**
     * Guava's checkElementIndex throws IndexOutOfBoundsException unless 0 <= index < length.
     */
    public final int get(int index) {
        com.google.common.base.Preconditions.checkElementIndex(index, length);
        return values[index];
    }

    public final boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        // Two instances are equal only when their lengths match and every element matches; any
        // other type is never equal.
        if (other instanceof ImmutableIntArray && ((ImmutableIntArray)other).length == length) {
            for (int i = 0; i < length; i++) {
                if (get(i) != ((ImmutableIntArray)other).get(i)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Uses the same formula as Arrays.hashCode(int[]), so equal contents give equal hashes. For
     * [1, 2]: 31*1+1 = 32, then 31*32+2 = 994.
     */
    public final int hashCode() {
        int result = 1;
        for (int i = 0; i < length; i++) {
            result = 31 * result + values[i];
        }
        return result;
    }

    public final String toString() {
        int s = length;
        final int[] temp = values;

        if (s == 0) {
            return "[]";
        } else {
            // Output looks like "[1, 2, 3]". The 5-per-element capacity is only the initial buffer
            // size.
            StringBuilder b = new StringBuilder(5 * s);
            b.append('[').append(temp[0]);
            for (int i = 1; i < s; i++) {
                b.append(',').append(' ').append(temp[i]);
            }
            return b.append(']').toString();
        }
    }

}
