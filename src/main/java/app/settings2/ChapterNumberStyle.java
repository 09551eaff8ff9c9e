/*
 * Maps chapter-number styles to their settings strings and back through byValue; DefaultSettings
 * stores DROP_CAP's "drop-cap" and NONE's "none" in the S- and -R rows of chapter-number-format.
 */
package app.settings2;

import java.util.EnumSet;
import java.util.HashMap;

public enum ChapterNumberStyle {
    NONE("none"),
    TOP_OF_PAGE("top"),
    DROP_CAP("drop-cap"),
    INHERIT("inherit");

    public final String value;

    ChapterNumberStyle(String value) {
        this.value = value;
    }

    public static final HashMap<String, ChapterNumberStyle> byValue = new HashMap<>();

    static {
        // byValue is filled once when the class loads; a second constant with the same string
        // would replace the first entry.
        for (ChapterNumberStyle e : EnumSet.allOf(ChapterNumberStyle.class)) {
            byValue.put(e.value, e);
        }
    }
}
