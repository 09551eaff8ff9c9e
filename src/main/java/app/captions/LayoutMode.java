/*
 * Two layout modes, each tied to a lowercase string, with a static map that turns that string back
 * into the constant.
 */
package app.captions;

import java.util.EnumSet;
import java.util.HashMap;

/** Layout modes, stacked or inline */
public enum LayoutMode
{
    STACKED ("stacked"),
    INLINE ("inline");

    /**
     * Filled after the constants exist. Lookups are case-sensitive and return null for an unknown
     * string.
     */
    public static final HashMap<String,LayoutMode> BY_VALUE = new HashMap<>();
    static {
        for ( LayoutMode value: EnumSet.allOf (LayoutMode.class)) {
            BY_VALUE.put(value.value,value);
        }
    }

    LayoutMode (String value) {
        this.value = value;
    }

    public final String value;
}
