/*
 * Lists the zoom modes, whose strings differ from their constant names. BY_VALUE maps "allow" to
 * ALLOW_ZOOM and "prevent" to PREVENT_ZOOM; unknown strings return null.
 */
package app.captions;

import java.util.EnumSet;
import java.util.HashMap;

public enum ZoomMode
{
    DEFAULT("default"),
    ALLOW_ZOOM("allow"),   // Allow zooming
    PREVENT_ZOOM("prevent");

    private ZoomMode( String value ) {
        this.value = value; }

    public static final HashMap<String,ZoomMode> BY_VALUE = new HashMap<String,ZoomMode>();
    public final String value;

    static {
        for ( ZoomMode s : EnumSet.allOf( ZoomMode.class ))
            BY_VALUE.put( s.value, s );
    }
}
