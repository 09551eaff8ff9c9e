/*
 * Two toolbar styles, each mapped to its string and back through byValue; ICONS_WITH_LABELS
 * supplies the text-select-toolbar-style default.
 */
package app.settings2;

import java.util.EnumSet;
import java.util.HashMap;

public enum ToolbarStyle {
    ICONS_ONLY("icons-only"),
    ICONS_WITH_LABELS("icons-with-labels");

    public final String value;

    ToolbarStyle(String value) {
        this.value = value;
    }

    public static final HashMap<String, ToolbarStyle> byValue = new HashMap<>();

    static {
        for (ToolbarStyle e : EnumSet.allOf(ToolbarStyle.class)) {
            byValue.put(e.value, e);
        }
    }
}
