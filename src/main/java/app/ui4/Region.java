/*
 * Pairs an integer index with a float rectangle.
 */
package app.ui4;

import android.graphics.RectF;

public final class Region {
    public final int index;
    public final RectF bounds;

    public Region(int i, RectF rectF) {
        this.index = i;
        this.bounds = rectF;
    }
}
