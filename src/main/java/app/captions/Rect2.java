package app.captions;

import java.util.Locale;

public final class Rect2
{
    public float x;
    public float y;
    public float width;
    public float height;

    /**
     * Converts a number to string, to use in CSS representation.
     *
     * If the number is an integer value, returns it without a fraction,
     * for instance "0", "100", "-25" and so on.
     *
     * Otherwise, returns the number with three decimal places: "0.003", "1234.568" and so on.
     */
    public static String formatNumber( double number )
    {
        // The cast truncates toward zero: 2.5 gives 2 and fails the check below, while -25.0 gives
        // -25 and matches.
        final long integer = (long) number;

        if( number == integer )    // Integer value?
            return String.format( Locale.US, "%d", integer );

        // Locale.US keeps a period as the decimal separator whatever the default locale is.
        return String.format( Locale.US, "%.3f", number );
    }

    /**
     * Returns a CSS string representation of the rectangle, for instance "0 0 100 100".
     */
    public final String toCssString()
    {
        final String s1 = formatNumber( this.x     );
        final String s2 = formatNumber( this.y     );
        final String s3 = formatNumber( this.width );
        final String s4 = formatNumber( this.height );

        return s1 + " " + s2 + " " + s3 + " " + s4;
    }

    @Override
    public boolean equals( Object t )
    {
        if ( this == t )
            return true;

        if ( t instanceof Rect2 == false )
            return false;

        final Rect2 rect = (Rect2) t;

        // Float.compare treats NaN as equal to NaN and 0.0 as different from -0.0, unlike ==.
        return Float.compare( this.x,      rect.x      ) == 0  &&
               Float.compare( this.y,      rect.y      ) == 0  &&
               Float.compare( this.width,  rect.width  ) == 0  &&
               Float.compare( this.height, rect.height ) == 0;
    }

    @Override
    public String toString() {
        return this.toCssString();
    }
}
