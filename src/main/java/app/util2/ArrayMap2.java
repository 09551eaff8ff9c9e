/*
 * Keeps key/value pairs at matching indices of two parallel arrays, in insertion order. Lookups
 * scan linearly, so put and remove cost time in proportion to size. keys() and values() return the
 * backing arrays themselves; these methods leave slots from size onward null.
 */
package app.util2;

import java.util.Arrays;
import java.util.Objects;

/**
 * Map kept in two parallel arrays in insertion order. Each added or removed key raises modCount
 * by 32 (1 << 5), which its iterators check to detect changes made behind them.
 */
public class ArrayMap2 {
    public Object[] keyArray = new Object[4];
    public Object[] valueArray = new Object[4];
    public int size;
    public int modCount;

    public final Object[] keys() {
        return keyArray;
    }

    public final Object[] values() {
        return valueArray;
    }

    public final boolean isEmpty() {
        return size == 0;
    }

    /**
     * Objects.equals lets null serve as a key.
     */
    public final int indexOf(Object key) {
        for (int i = 0; i < size; i++) {
            if (Objects.equals(keyArray[i], key)) {
                return i;
            }
        }
        return -1;
    }

    public Object put(Object key, Object value) {
        int i = indexOf(key);
        // Replacing an existing key's value leaves modCount unchanged, since the set of keys stays
        // the same.
        if (i >= 0) {
            Object old = valueArray[i];
            valueArray[i] = value;
            return old;
        }
        // Capacity doubles when full, e.g. 4 to 8 to 16.
        if (size == keyArray.length) {
            keyArray = Arrays.copyOf(keyArray, size * 2);
            valueArray = Arrays.copyOf(valueArray, size * 2);
        }
        keyArray[size] = key;
        valueArray[size] = value;
        size++;
        modCount += 1 << 5;
        return null;
    }

    public Object remove(Object key) {
        int i = indexOf(key);
        if (i < 0) {
            return null;
        }
        Object old = valueArray[i];
        // Shifts the later pairs left by one, e.g. removing index 1 of 4 moves 2 pairs.
        System.arraycopy(keyArray, i + 1, keyArray, i, size - i - 1);
        System.arraycopy(valueArray, i + 1, valueArray, i, size - i - 1);
        size--;
        // Clears the freed last slot so the array holds no stale reference.
        keyArray[size] = null;
        valueArray[size] = null;
        modCount += 1 << 5;
        return old;
    }
}
