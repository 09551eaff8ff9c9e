/*
 * Pads a view by a fixed amount on every side and adds the navigation bar insets so that content
 * clears the bar. Mode 0 also adds the left and right insets; any other mode adds only the bottom
 * inset. The insets are returned unchanged, so children still receive them.
 */
package app.ui;

public final class InsetsPaddingListener implements androidx.core.view.OnApplyWindowInsetsListener {
    public final int mode;
    public final int padding;

    public InsetsPaddingListener(int padding, int mode) {
        this.mode = mode;
        this.padding = padding;
    }

    @Override
    public final androidx.core.view.WindowInsetsCompat onApplyWindowInsets(android.view.View view, androidx.core.view.WindowInsetsCompat windowInsetsCompat) {
        switch (mode) {
            case 0:
                androidx.core.graphics.Insets insets = windowInsetsCompat.getInsets(androidx.core.view.WindowInsetsCompat.Type.navigationBars());
                int padding = this.padding;
                // With padding 16 and a bottom inset of 48, the bottom padding becomes 64.
                view.setPadding(insets.left + padding, padding, insets.right + padding, padding + insets.bottom);
                break;
            default:
                int i = windowInsetsCompat.getInsets(androidx.core.view.WindowInsetsCompat.Type.navigationBars()).bottom;
                int padding2 = this.padding;
                view.setPadding(padding2, padding2, padding2, padding2 + i);
                break;
        }
        return windowInsetsCompat;
    }
}
