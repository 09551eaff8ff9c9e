package app.reader;

import android.view.View;

import app.books.export.LayoutTabsFragment;
import app.main.BaseReaderActivity2;

/**
 * Forwards a click to the screen that owns the view. The kind picks the target: 1 is the layout
 * screen's "Add Bible" button, which opens the language selection of the host activity.
 */
public final class ClickForwarder implements View.OnClickListener {
    public final int kind;
    public final Object owner;

    public ClickForwarder(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 1: {
                // The layout screen's listener is its host activity (see LayoutTabsFragment.onAttach).
                LayoutTabsFragment fragment = (LayoutTabsFragment) this.owner;
                if (fragment.listener instanceof BaseReaderActivity2) {
                    ((BaseReaderActivity2) fragment.listener).showLanguageSelection();
                }
                return;
            }
            default:
                return;
        }
    }
}
