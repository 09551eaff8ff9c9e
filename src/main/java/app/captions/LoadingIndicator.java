/*
 * Lists the loading indicator kinds. The static block indexes each constant by its string in
 * BY_VALUE, so "progress" yields PROGRESS and an unrecognized string yields null.
 */
package app.captions;

import java.util.EnumSet;
import java.util.HashMap;

public enum LoadingIndicator
{
    DEFAULT("default"),

    PICTURE("picture"),

    PROGRESS("progress"),

    CUSTOM("custom");

    private LoadingIndicator( String value ) {
        this.value = value; }

    public static final HashMap<String,LoadingIndicator> BY_VALUE = new HashMap<String,LoadingIndicator>();
    public final String value;

    static {
        for ( LoadingIndicator s : EnumSet.allOf( LoadingIndicator.class ))
            BY_VALUE.put( s.value, s );
    }
}
