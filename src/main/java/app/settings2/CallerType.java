/*
 * Each constant carries the hyphenated string used in settings, and the static block fills byValue
 * so that string maps back to its constant; a string not listed gets null from byValue.get.
 */
package app.settings2;

import java.util.EnumSet;
import java.util.HashMap;

public enum CallerType {
    DEFAULT("default"),
    ABC("abc"),
    CUSTOM_SYMBOL("custom-symbol"),
    CUSTOM_SEQUENCE("custom-sequence"),
    CUSTOM_IMAGE("custom-image");

    public final String value;

    CallerType(String value) {
        this.value = value;
    }

    public static final HashMap<String, CallerType> byValue = new HashMap<>();

    static {
        for (CallerType e : EnumSet.allOf(CallerType.class)) {
            byValue.put(e.value, e);
        }
    }
}
