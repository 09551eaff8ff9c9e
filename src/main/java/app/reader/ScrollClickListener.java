package app.reader;

import android.view.View;
import android.widget.HorizontalScrollView;

/**
 * The arrows at the ends of a scrolling button bar: a click scrolls the bar by half its width
 * towards the arrow (direction below zero: the start edge; otherwise the end edge). In a
 * right-to-left layout the start edge is on the right.
 */
public final class ScrollClickListener implements View.OnClickListener {
    public final AudioPlayerFragment fragment;
    public final HorizontalScrollView scrollView;
    public final int direction;

    public ScrollClickListener(AudioPlayerFragment fragment, HorizontalScrollView scrollView, int direction) {
        this.fragment = fragment;
        this.scrollView = scrollView;
        this.direction = direction;
    }

    @Override
    public void onClick(View view) {
        int step = scrollView.getWidth() / 2;
        boolean towardsStart = direction < 0;
        boolean rtl = scrollView.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        // Towards the start is leftwards, unless the layout runs right to left.
        int dx = (towardsStart != rtl) ? -step : step;
        scrollView.smoothScrollBy(dx, 0);
    }
}
