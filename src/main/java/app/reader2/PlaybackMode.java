/*
 * Three playback modes, each with a short string code; BY_CODE is filled once at class load so a
 * stored code maps back to its mode, and an unknown code gives null.
 */
package app.reader2;

import java.util.EnumSet;
import java.util.HashMap;

public enum PlaybackMode {

    NONE("none"),
    CONTINUE_FROM_PREVIOUS("continue"),
    PLAY_FILE("play");

    public final String code;

    PlaybackMode(String code) {
        this.code = code;
    }

    public static final HashMap<String, PlaybackMode> BY_CODE = new HashMap<>();

    static {
        for (PlaybackMode m : EnumSet.allOf(PlaybackMode.class)) {
            BY_CODE.put(m.code, m);
        }
    }

}
