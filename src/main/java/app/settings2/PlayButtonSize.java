/*
 * Maps play-button sizes to "normal", "small" and "hidden" and back; the audio-play-button-size
 * default "normal" matches NORMAL.
 */
package app.settings2;

import java.util.EnumSet;
import java.util.HashMap;

public enum PlayButtonSize {
    NORMAL("normal"),
    SMALL("small"),
    HIDDEN("hidden");

    public final String value;

    PlayButtonSize(String value) {
        this.value = value;
    }

    public static final HashMap<String, PlayButtonSize> byValue = new HashMap<>();

    static {
        for (PlayButtonSize e : EnumSet.allOf(PlayButtonSize.class)) {
            byValue.put(e.value, e);
        }
    }
}
