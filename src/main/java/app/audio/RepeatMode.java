package app.audio;

import java.util.EnumSet;
import java.util.HashMap;

/**
 * What audio playback does at the end of a page or selection. The value is the name stored in the
 * settings ("repeat-selection").
 */
public enum RepeatMode {
    REPEAT_OFF_CONTINUE_TO_NEXT_PAGE("repeat-off-continue-to-next-page"),
    REPEAT_OFF_STOP_AT_END_OF_PAGE("repeat-off-stop-at-end-of-page"),
    REPEAT_PAGE("repeat-page"),
    REPEAT_SELECTION("repeat-selection");

    /** Maps each stored value back to its mode; an unknown value gives null. */
    public static final HashMap<String, RepeatMode> byKey = new HashMap<>();

    static {
        for (RepeatMode mode : EnumSet.allOf(RepeatMode.class)) {
            byKey.put(mode.value, mode);
        }
    }

    public final String value;

    RepeatMode(String value) {
        this.value = value;
    }
}
