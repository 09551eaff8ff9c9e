/*
 * Holds horizontal alignment constants keyed by their string value. The static block fills
 * BY_VALUE, so BY_VALUE.get returns null for any string that does not match.
 */
package app.captions;

import java.util.EnumSet;
import java.util.HashMap;

public enum Alignment
{
    CENTER("center"),
    LEFT("left"),
    RIGHT("right");

    private Alignment( String value ) {
        this.value = value; }

    public static final HashMap<String,Alignment> BY_VALUE = new HashMap<String,Alignment>();
    public final String value;

    static {
        for ( Alignment s : EnumSet.allOf( Alignment.class ))
            BY_VALUE.put( s.value, s );
    }
}
