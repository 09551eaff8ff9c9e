package app.toolbar;

import android.widget.LinearLayout;

/**
 * The views of a selection toolbar shown in the reader's bottom bar (the text-select bar and its
 * compact form); root is the bar's row, whose visibility tells whether the bar is showing.
 */
public final class ToolbarBinding {
    public final LinearLayout root;

    public ToolbarBinding(LinearLayout root) {
        this.root = root;
    }
}
