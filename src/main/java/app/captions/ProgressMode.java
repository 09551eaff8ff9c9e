/*
 * Lists the progress display modes, keyed by string. The static block populates BY_VALUE once, so
 * a lookup of "determinate" returns DETERMINATE, while a string in different case returns null.
 */
package app.captions;

import java.util.EnumSet;
import java.util.HashMap;

public enum ProgressMode
{
    NONE("none"),

    DETERMINATE("determinate"),

    INDETERMINATE("indeterminate");

    private ProgressMode( String value ) {
        this.value = value; }

    public static final HashMap<String,ProgressMode> BY_VALUE = new HashMap<String,ProgressMode>();
    public final String value;

    static {
        for ( ProgressMode s : EnumSet.allOf( ProgressMode.class ))
            BY_VALUE.put( s.value, s );
    }
}
