/*
 * Holds the text effect constants. BY_VALUE is built once at class load and maps "none", "shadow"
 * and "glow" to their constants, and anything else to null.
 */
package app.captions;

import java.util.EnumSet;
import java.util.HashMap;

public enum TextEffect
{
    NONE("none"),
    SHADOW("shadow"),
    GLOW("glow");

    private TextEffect( String value ) {
        this.value = value; }

    public static final HashMap<String,TextEffect> BY_VALUE = new HashMap<String,TextEffect>();
    public final String value;

    static {
        for ( TextEffect s : EnumSet.allOf( TextEffect.class ))
            BY_VALUE.put( s.value, s );
    }
}
