/*
 * Each button carries the string used in toolbar-order settings, and byValue turns that string
 * back into the button. DefaultSettings joins these strings with commas to build the default
 * order, so changing a value also changes that stored default.
 */
package app.settings2;

import java.util.EnumSet;
import java.util.HashMap;

/**
 * Buttons of the text-selection toolbar.
 */
public enum ToolbarButton {
    PLAY_AUDIO("play-audio"),
    REPEAT_AUDIO("repeat-audio"),
    IMAGE("image"),
    SHARE("share"),
    HIGHLIGHT("highlight"),
    NOTE("note"),
    BOOKMARK("bookmark"),
    COPY("copy"),
    COMPARE_VERSIONS("compare-versions"),
    ASK_ASSISTANT("ask-assistant");

    public final String value;

    ToolbarButton(String value)
    {
        this.value = value;
    }

    public static final HashMap<String, ToolbarButton> byValue = new HashMap<>();

    static {
        for (ToolbarButton tb : EnumSet.allOf(ToolbarButton.class)) {
            byValue.put(tb.value, tb);
        }
    }
}
