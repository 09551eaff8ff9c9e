/*
 * Lists three style types with their text labels; BY_LABEL maps a label back to its type, e.g.
 * "paragraph" to PARAGRAPH_STYLE.
 */
package app.css;

import java.util.EnumSet;
import java.util.HashMap;

public enum StyleType   {
    NONE("none"),
    PARAGRAPH_STYLE("paragraph"),
    CHARACTER_STYLE("character")
    ;

    public final String label;
    public static final HashMap<String, StyleType> BY_LABEL = new HashMap<>();

    static {
        for (StyleType e: EnumSet.allOf(StyleType.class)) {
            BY_LABEL.put(e.label, e);
        }
    }

    private StyleType(String label) {
        this.label = label;
    }
}
