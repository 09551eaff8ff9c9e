/*
 * Three license kinds, each with a short string value, and a static map that turns that string
 * back into the kind.
 */
package app.captions;

import java.util.EnumSet;
import java.util.HashMap;

public enum LicenseType
{
    NONE ("none"),
    TIME_LIMIT_DAYS ("days"),
    EXPIRY_DATE ("date");

    /**
     * Filled once in the static block. Case-sensitive; get returns null for a string it does not
     * know.
     */
    public static final HashMap<String,LicenseType> BY_VALUE = new HashMap<>();
    static {
        for ( LicenseType value: EnumSet.allOf (LicenseType.class)) {
            BY_VALUE.put(value.value,value);
        }
    }

    LicenseType (String value) {
        this.value = value;
    }

    public final String value;
}
