/*
 * Lists the resizing modes, whose strings differ from their constant names. BY_VALUE maps "custom"
 * to CUSTOM_RESIZING and "prevent" to PREVENT_RESIZING; unknown strings yield null.
 */
package app.captions;

import java.util.EnumSet;
import java.util.HashMap;

public enum ResizingMode
{
    DEFAULT("default"),
    CUSTOM_RESIZING("custom"),
    PREVENT_RESIZING("prevent");

    private ResizingMode( String value ) {
        this.value = value; }

    public static final HashMap<String,ResizingMode> BY_VALUE = new HashMap<String,ResizingMode>();
    public final String value;

    static {
        for ( ResizingMode s : EnumSet.allOf( ResizingMode.class ))
            BY_VALUE.put( s.value, s );
    }
}
