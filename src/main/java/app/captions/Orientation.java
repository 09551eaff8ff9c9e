package app.captions;

import java.util.EnumSet;
import java.util.HashMap;

public enum Orientation
{
    PORTRAIT("portrait"),
    LANDSCAPE("landscape");

    private Orientation( String value ) {
        this.value = value; }

    /**
     * Filled in the static block below from each item's value string.
     */
    public static final HashMap<String,Orientation> BY_VALUE = new HashMap<String,Orientation>();
    public final String value;

    static {
        for ( Orientation s : EnumSet.allOf( Orientation.class ))
            BY_VALUE.put( s.value, s );
    }

    /**
     * Returns an Orientation enum item by its attribute value.
     * @param value    Enum item code (ex. "portrait").
     */
    public static Orientation fromValue( String value ) {
        // Returns null for unknown values, null input, or different casing such as "Portrait".
        return BY_VALUE.get( value );
    }
}
