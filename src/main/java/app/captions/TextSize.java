/*
 * Holds the text size constants. BY_VALUE maps the strings "normal" and "large" to their constants
 * and returns null for any other key.
 */
package app.captions;

import java.util.EnumSet;
import java.util.HashMap;

public enum TextSize
{
    NORMAL("normal"),
    LARGE("large");

    private TextSize( String value ) {
        this.value = value; }

    public static final HashMap<String,TextSize> BY_VALUE = new HashMap<String,TextSize>();
    public final String value;

    static {
        for ( TextSize s : EnumSet.allOf( TextSize.class ))
            BY_VALUE.put( s.value, s );
    }
}
