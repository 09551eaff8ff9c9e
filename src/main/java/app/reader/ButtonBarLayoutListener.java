/*
 * Resizes the buttons of a horizontal button bar when the observed view's width changes, then
 * always runs a callback. The usable width is the scroll view's width minus the button row's left
 * padding. 24dp of that is held back, and the rest is split evenly among as many buttons of at
 * least 80dp as fit, with each button's margins taken out of its share. The last handled width
 * lives in a one-element array supplied by the creator, so it persists between calls.
 */
package app.reader;

import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import app.ui.BaseNavigationFragment;

public final class ButtonBarLayoutListener implements View.OnLayoutChangeListener {
    public final BaseNavigationFragment fragment;
    public final int[] lastWidth;
    public final HorizontalScrollView scrollView;
    public final LinearLayout buttonLayout;
    public final Runnable onLayout;

    public ButtonBarLayoutListener(BaseNavigationFragment fragment, int[] lastWidth, HorizontalScrollView scrollView, LinearLayout buttonLayout, Runnable onLayout) {
        this.fragment = fragment;
        this.lastWidth = lastWidth;
        this.scrollView = scrollView;
        this.buttonLayout = buttonLayout;
        this.onLayout = onLayout;
    }

    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        int width = right - left;
        if (width > 0) {
            int[] lastWidth = this.lastWidth;
            int index = 0;
            // Skips resizing when the width is unchanged, so the relayouts that setLayoutParams
            // requests below don't repeat the work.
            if (width != lastWidth[0]) {
                lastWidth[0] = width;
                BaseNavigationFragment fragment = this.fragment;
                int reserved = fragment.dpToPx(24);
                int minButtonWidth = fragment.dpToPx(80);
                int scrollWidth = scrollView.getWidth();
                LinearLayout buttonLayout = this.buttonLayout;
                int available = scrollWidth - buttonLayout.getPaddingLeft();
                if (available > reserved) {
                    // Share the free width evenly among as many buttons as fit
                    int free = available - reserved;
                    // Example at density 2: free 912px and a minimum of 160px give 912/160 = 5
                    // buttons, each 912/5 = 182px. If free is below the minimum, the division
                    // gives 0, max makes it 1, and each button gets all of free.
                    int buttonWidth = free / Math.max(1, free / minButtonWidth);
                    for (; index < buttonLayout.getChildCount(); index++) {
                        View childAt = buttonLayout.getChildAt(index);
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) childAt.getLayoutParams();
                        layoutParams.width = buttonWidth - layoutParams.leftMargin - layoutParams.rightMargin;
                        childAt.setLayoutParams(layoutParams);
                    }
                }
            }
        }
        // Runs even when the width is zero or unchanged.
        onLayout.run();
    }
}
