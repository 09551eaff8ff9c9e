/*
 * Maps the three modes to their strings and back through byValue; DefaultSettings uses
 * SHOW_IF_NO_TIMING_INFO's "if-no-timing-info" as the audio-seekbar-style default.
 */
package app.settings2;

import java.util.EnumSet;
import java.util.HashMap;

public enum TimingInfoMode {
    NEVER("never"),
    SHOW_ALWAYS("always"),
    SHOW_IF_NO_TIMING_INFO("if-no-timing-info");

    public final String value;

    TimingInfoMode(String value) {
        this.value = value;
    }

    public static final HashMap<String, TimingInfoMode> byValue = new HashMap<>();

    static {
        for (TimingInfoMode e : EnumSet.allOf(TimingInfoMode.class)) {
            byValue.put(e.value, e);
        }
    }
}
