/*
 * Holds the cache policy constants. BY_VALUE is built once in the static block and maps each exact
 * string, such as "asset", to its constant; any other string maps to null.
 */
package app.captions;

import java.util.EnumSet;
import java.util.HashMap;

public enum CachePolicy
{
    ALL("all"),
    ASSET("asset"),
    NONE("none");

    private CachePolicy( String value ) {
        this.value = value; }

    public static final HashMap<String,CachePolicy> BY_VALUE = new HashMap<String,CachePolicy>();
    public final String value;

    static {
        for ( CachePolicy s : EnumSet.allOf( CachePolicy.class ))
            BY_VALUE.put( s.value, s );
    }
}
