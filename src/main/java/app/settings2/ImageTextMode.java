/*
 * Maps the image, text and both display choices to their strings and back through byValue;
 * ContentTab starts each tab at IMAGE.
 */
package app.settings2;

import java.util.EnumSet;
import java.util.HashMap;

public enum ImageTextMode {
    IMAGE("image"),
    TEXT("text"),
    BOTH("both");

    public final String value;

    ImageTextMode(String value) {
        this.value = value;
    }

    public static final HashMap<String, ImageTextMode> byValue = new HashMap<>();

    static {
        for (ImageTextMode e : EnumSet.allOf(ImageTextMode.class)) {
            byValue.put(e.value, e);
        }
    }
}
