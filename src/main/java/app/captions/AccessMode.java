/*
 * Lists the access modes and maps each one's attribute string to its constant. The static block
 * fills BY_VALUE once at class initialization, so an unknown or null string looks up to null.
 */
package app.captions;

import java.util.EnumSet;
import java.util.HashMap;

public enum AccessMode
{
    ANY_DEVICE("any"),
    RESTRICTED_DEVICES("restricted"),
    CODE_REQUIRED("code"),
    CALCULATOR("calc"),
    FALLING_BLOCKS("falling-blocks"),
    SNAKE("snake"),
    REGISTER("register");

    private AccessMode( String value ) {
        this.value = value; }

    public static final HashMap<String,AccessMode> BY_VALUE = new HashMap<String,AccessMode>();
    public final String value;

    static {
        for ( AccessMode s : EnumSet.allOf( AccessMode.class ))
            BY_VALUE.put( s.value, s );
    }
}
