/*
 * Scroller that ignores any duration passed to startScroll and always uses its public duration
 * field instead, which callers set before scrolling; the field starts at 0, the same value as
 * DEFAULT_DURATION.
 */
package app.ui5;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * Scroller that always scrolls with its own duration.
 */
public final class DurationScroller extends Scroller {
	public static final int DEFAULT_DURATION = 0;

	public int duration;

	public DurationScroller(Context context, Interpolator interpolator) {
		super(context, interpolator);
	}

	@Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        super.startScroll(startX, startY, dx, dy, this.duration);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy, this.duration);
    }
}
