/*
 * Pads a view so its content clears the navigation bar. Left, top and right stay at the values
 * given at construction, and the bottom is the base value plus the navigation bar's bottom inset.
 */
package app.reader;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

public final class PaddingInsetsListener implements OnApplyWindowInsetsListener {
    public final int bottom;
    public final int mode;
    public final int left;
    public final int right;
    public final int top;

    public PaddingInsetsListener(int left, int top, int right, int bottom, int mode) {
        this.mode = mode;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsetsCompat) {
        switch (mode) {
            case 0:
            default:
                // Computed from the stored base on every pass, so repeated inset dispatches do not
                // stack. A base of 16 with an inset of 48 gives 64.
                int navigationBottom = windowInsetsCompat.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
                int paddingBottom = this.bottom + navigationBottom;
                view.setPadding(this.left, this.top, this.right, paddingBottom);
                return windowInsetsCompat;
        }
    }
}
