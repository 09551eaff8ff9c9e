/*
 * Editor action listener that starts a search on the owning SearchFragment when the keyboard's
 * search action is pressed, building the query from the fragment's current inputs.
 */
package app.reader;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

public final class SearchEditorListener implements TextView.OnEditorActionListener {
    public final SearchFragment fragment;
    public SearchEditorListener(SearchFragment f) { this.fragment = f; }
    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            SearchFragment.runSearch(this.fragment, SearchFragment.createQuery(this.fragment));
            return true;
        }
        // Other actions are left unconsumed, so the text view applies its own handling to them.
        return false;
    }
}
