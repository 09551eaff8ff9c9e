/*
 * Lists the size units. BY_VALUE is filled in the static block and maps "pixels" and "percent" to
 * their constants and anything else to null.
 */
package app.captions;

import java.util.EnumSet;
import java.util.HashMap;

public enum SizeUnit
{
    PIXELS("pixels"),
    PERCENT("percent");

    private SizeUnit( String value ) {
        this.value = value; }

    public static final HashMap<String,SizeUnit> BY_VALUE = new HashMap<String,SizeUnit>();
    public final String value;

    static {
        for ( SizeUnit s : EnumSet.allOf( SizeUnit.class ))
            BY_VALUE.put( s.value, s );
    }
}
