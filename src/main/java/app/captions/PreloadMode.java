/*
 * Lists the preload modes. BY_VALUE maps the exact strings "none", "download" and "stream" to
 * their constants and returns null for everything else.
 */
package app.captions;

import java.util.EnumSet;
import java.util.HashMap;

public enum PreloadMode
{
    NONE("none"),
    DOWNLOAD("download"),
    STREAM("stream");

    private PreloadMode( String value ) {
        this.value = value; }

    public static final HashMap<String,PreloadMode> BY_VALUE = new HashMap<String,PreloadMode>();
    public final String value;

    static {
        for ( PreloadMode s : EnumSet.allOf( PreloadMode.class ))
            BY_VALUE.put( s.value, s );
    }
}
