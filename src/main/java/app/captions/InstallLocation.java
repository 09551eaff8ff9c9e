package app.captions;

import java.util.EnumSet;
import java.util.HashMap;

public enum InstallLocation
{
    AUTO("auto"),
    PREFER_EXTERNAL("preferExternal"),
    INTERNAL_ONLY("internalOnly");

    private InstallLocation( String value ) {
        this.value = value; }

    /**
     * Keys keep camel case: "preferExternal" and "internalOnly" match, while "prefer-external" or
     * "internalonly" do not.
     */
    public static final HashMap<String,InstallLocation> BY_VALUE = new HashMap<String,InstallLocation>();
    public final String value;

    static {
        for ( InstallLocation s : EnumSet.allOf( InstallLocation.class ))
            BY_VALUE.put( s.value, s );
    }

    /**
     * Looks up the install location for a string value; the result is not used.
     * @param value String item attribute value, including:
     *                  "internalOnly",
     *                  "auto",
     *                  "preferExternal"
     */
    public static void parseLocation( String value )
    {
        // Unknown or null values give null here without throwing.
        final InstallLocation p = BY_VALUE.get( value );
    }
}
