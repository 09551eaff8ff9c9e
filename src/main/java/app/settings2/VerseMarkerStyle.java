/*
 * Maps the two verse-marker styles to their strings and back through byValue; ViewerSettings
 * starts at DEFAULT.
 */
package app.settings2;

import java.util.EnumSet;
import java.util.HashMap;

public enum VerseMarkerStyle {
    DEFAULT("default"),
    END_OF_AYAH("end-of-ayah");

    public final String value;

    VerseMarkerStyle(String value) {
        this.value = value;
    }

    public static final HashMap<String, VerseMarkerStyle> byValue = new HashMap<>();

    static {
        for (VerseMarkerStyle e : EnumSet.allOf(VerseMarkerStyle.class)) {
            byValue.put(e.value, e);
        }
    }
}
