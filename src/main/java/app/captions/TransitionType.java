/*
 * Lists the transition types, keyed by string. The static block fills BY_VALUE so that, for
 * example, "slide-over" resolves to SLIDE_OVER, while a lookup with any unlisted string returns
 * null.
 */
package app.captions;

import java.util.EnumSet;
import java.util.HashMap;

public enum TransitionType
{
    SLIDE("slide"),
    DEPTH("depth"),
    FLOW("flow"),
    SLIDE_OVER("slide-over"),
    ZOOM("zoom"),
    FADE("fade");

    private TransitionType( String value ) {
        this.value = value; }

    public static final HashMap<String,TransitionType> BY_VALUE = new HashMap<String,TransitionType>();
    public final String value;

    static {
        for ( TransitionType s : EnumSet.allOf( TransitionType.class ))
            BY_VALUE.put( s.value, s );
    }
}
