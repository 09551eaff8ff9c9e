/*
 * Lists the value modes. The static block fills BY_VALUE so that "none" and "custom" resolve to
 * their constants and any other string resolves to null.
 */
package app.captions;

import java.util.EnumSet;
import java.util.HashMap;

public enum ValueMode
{
    NONE("none"),

    CUSTOM("custom");

    private ValueMode( String value ) {
        this.value = value; }

    public static final HashMap<String,ValueMode> BY_VALUE = new HashMap<String,ValueMode>();
    public final String value;

    static {
        for ( ValueMode s : EnumSet.allOf( ValueMode.class ))
            BY_VALUE.put( s.value, s );
    }
}
