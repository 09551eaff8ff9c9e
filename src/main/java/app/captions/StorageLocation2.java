/*
 * Two storage locations, each with a string value, and a static map from that string back to the
 * constant.
 */
package app.captions;

import java.util.EnumSet;
import java.util.HashMap;

public enum StorageLocation2
{
    ASSETS ("assets"),
    STORAGE ("storage");

    /**
     * Built in the static block. Case-sensitive; get returns null for an unknown string.
     */
    public static final HashMap<String,StorageLocation2> BY_VALUE = new HashMap<>();
    static {
        for ( StorageLocation2 value: EnumSet.allOf (StorageLocation2.class)) {
            BY_VALUE.put(value.value,value);
        }
    }

    StorageLocation2 (String value) {
        this.value = value;
    }

    public final String value;
}
