/*
 * Six watermark positions, three along the top and three along the bottom, each mapped to its
 * string and back through byValue. DefaultSettings uses BOTTOM_RIGHT's "bottom-right" for
 * text-on-image-watermark-position.
 */
package app.settings2;

import java.util.EnumSet;
import java.util.HashMap;

public enum WatermarkPosition {
    TOP_LEFT("top-left"),
    TOP_CENTRE("top-centre"),
    TOP_RIGHT("top-right"),
    BOTTOM_LEFT("bottom-left"),
    BOTTOM_CENTRE("bottom-centre"),
    BOTTOM_RIGHT("bottom-right");

    public final String value;

    WatermarkPosition(String value) {
        this.value = value;
    }

    public static final HashMap<String, WatermarkPosition> byValue = new HashMap<>();

    static {
        for (WatermarkPosition e : EnumSet.allOf(WatermarkPosition.class)) {
            byValue.put(e.value, e);
        }
    }
}
