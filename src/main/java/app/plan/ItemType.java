/*
 * Lists the kinds of plan item with their string keys; byKey, filled once in the static block,
 * maps a key back to its constant and gives null for unknown keys.
 */
package app.plan;

import java.util.EnumSet;
import java.util.HashMap;

public enum ItemType {

    REFERENCE("reference"),
    NOTES("notes"),
    HEADING("heading");

    public static final HashMap<String, ItemType> byKey = new HashMap<>();

    static {
        for (ItemType x : EnumSet.allOf(ItemType.class))
            byKey.put(x.key, x);
    }

    public final String key;

    ItemType(String key) {
        this.key = key;
    }
}
