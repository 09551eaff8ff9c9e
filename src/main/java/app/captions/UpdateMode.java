/*
 * Lists the update modes. BY_VALUE is built in the static block, maps "manual" and "service" to
 * their constants, and returns null otherwise.
 */
package app.captions;

import java.util.EnumSet;
import java.util.HashMap;

public enum UpdateMode
{
    MANUAL("manual"),
    SERVICE("service");

    private UpdateMode( String value ) {
        this.value = value; }

    public static final HashMap<String,UpdateMode> BY_VALUE = new HashMap<String,UpdateMode>();
    public final String value;

    static {
        for ( UpdateMode s : EnumSet.allOf( UpdateMode.class ))
            BY_VALUE.put( s.value, s );
    }
}
