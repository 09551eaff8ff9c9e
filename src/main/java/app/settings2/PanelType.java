/*
 * Two panel kinds, each mapped to its string and back through byValue; PanelEntry compares these
 * constants by identity.
 */
package app.settings2;

import java.util.EnumSet;
import java.util.HashMap;

public enum PanelType {
    MAIN("main"),
    NOTES("notes");

    public final String value;

    PanelType(String value) {
        this.value = value;
    }

    public static final HashMap<String, PanelType> byValue = new HashMap<>();

    static {
        for (PanelType e : EnumSet.allOf(PanelType.class)) {
            byValue.put(e.value, e);
        }
    }
}
