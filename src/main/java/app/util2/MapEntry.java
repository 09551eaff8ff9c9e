/*
 * A Map.Entry over one slot of an ArrayMap2. It keeps the map and an index instead of a copy of
 * the pair, so reads and setValue go to the map's current arrays. After an earlier key is removed,
 * the pairs shift down and the same index names a different pair.
 */
package app.util2;

import java.util.Map;
import java.util.Objects;

/**
 * View of the entry at an index of an ArrayMap2; it reads the map's arrays on each call.
 */
public final class MapEntry implements Map.Entry {
    public final ArrayMap2 map;
    public final int index;

    public MapEntry(ArrayMap2 map, int index) {
        this.map = map;
        this.index = index;
    }

    @Override
    public Object getKey() {
        return map.keys()[index];
    }

    @Override
    public Object getValue() {
        return map.values()[index];
    }

    @Override
    public Object setValue(Object value) {
        // Writes straight into the map and leaves modCount unchanged.
        Object old = map.valueArray[index];
        map.valueArray[index] = value;
        return old;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Map.Entry)) {
            return false;
        }
        Map.Entry other = (Map.Entry) o;
        return Objects.equals(getKey(), other.getKey()) && Objects.equals(getValue(), other.getValue());
    }

    @Override
    public int hashCode() {
        // Key hash XOR value hash, so it agrees with equals across Map.Entry types.
        return Objects.hashCode(getKey()) ^ Objects.hashCode(getValue());
    }
}
