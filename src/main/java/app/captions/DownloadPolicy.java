/*
 * Three download policies, each tied to a string value, plus a static map from those strings, and
 * from true and false, back to a policy.
 */
package app.captions;

import java.util.EnumSet;
import java.util.HashMap;

public enum DownloadPolicy
{
    ALWAYS_PROMPT ("prompt"),
    AUTOMATIC ("auto"),
    AUTOMATIC_IF_WIFI ("auto-wifi");

    /**
     * Keys are case-sensitive, and get returns null for an unknown string.
     */
    public static final HashMap<String,DownloadPolicy> BY_VALUE = new HashMap<>();

    static {
        for ( DownloadPolicy value: EnumSet.allOf (DownloadPolicy.class)) {
            BY_VALUE.put(value.value,value);
        }

        // boolean values map onto the matching policies
        BY_VALUE.put("true",AUTOMATIC);
        // Added after the loop; these keys do not clash with the enum values.
        BY_VALUE.put("false",ALWAYS_PROMPT);
    }

    DownloadPolicy (String value) {
        this.value = value;
    }

    public final String value;
}
