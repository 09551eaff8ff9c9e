/*
 * Lists the storage scopes, keyed by hyphenated strings. BY_VALUE maps "app-specific" and
 * "top-level" to their constants and returns null for any unlisted string.
 */
package app.captions;

import java.util.EnumSet;
import java.util.HashMap;

public enum StorageScope
{
    APP_SPECIFIC("app-specific"),

    TOP_LEVEL("top-level");

    private StorageScope( String value ) {
        this.value = value; }

    public static final HashMap<String,StorageScope> BY_VALUE = new HashMap<String,StorageScope>();
    public final String value;

    static {
        for ( StorageScope s : EnumSet.allOf( StorageScope.class ))
            BY_VALUE.put( s.value, s );
    }
}
