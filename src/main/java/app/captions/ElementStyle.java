package app.captions;

import app.util3.StringUtils;
import java.util.ArrayList;

public final class ElementStyle {

    public ValueMode mode;
    public int       width;
    public int       height;

    public Rect2 margin;
    public Rect2 padding;

    /**
     * Default style: mode NONE, zero width and height, and no margin or padding.
     */
    public ElementStyle() {
        mode    = ValueMode.NONE;
        margin  = null;
        padding = null;
    }

    /**
     * Leaves all fields at their default values.
     */
    public ElementStyle( int unused ) { }

    /**
     * Parses a "rect" value from a string like "0 8 100 100" to a Rect2 instance.
     * @return A Rect2 instance, or null in case of failure.
     */
    public static Rect2 parseRect( String value )
    {
        final char[]      hex = StringUtils.HEX_DIGITS;
        final ArrayList<Float> fa = new ArrayList<Float>();

        // Split a value in format "0 0 100 100" into individual numeric values
        final ArrayList<String> p = StringUtils.splitOn( value, ' ', false );

        for ( String s : p ) {
            // Accept commas as decimal separators by replacing them with periods
            s = s.replace( ",", "." ).trim();
            try {
                final float v = Float.parseFloat( s );
                fa.add( v );     // Values that do not parse as numbers are skipped
            }
            catch( NumberFormatException e ) { }
        }

        Rect2 rect = null;

        // Exactly four numbers are needed, so empty input or three or five values return null.
        // Example: "0 8 100 100" gives x 0, y 8, width 100, height 100.
        if ( fa.size() == 4 )
        {
            final float left   = fa.get(0);
            final float top    = fa.get(1);
            final float right  = fa.get(2);
            final float bottom = fa.get(3);

            rect = new Rect2();
            rect.x      = left;
            rect.y      = top;
            rect.width  = right;
            rect.height = bottom;
        }

        return rect;
    }

}
