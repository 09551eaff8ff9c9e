/*
 * Handles the keyboard's search action for a search box by hiding the keyboard through the owning
 * BookPagerFragment and consuming the event.
 */
package app.reader;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

public final class SearchActionListener implements TextView.OnEditorActionListener {
    public final BookPagerFragment owner;
    public final EditText searchBox;

    public SearchActionListener(BookPagerFragment owner, EditText searchBox) {
        this.owner = owner;
        this.searchBox = searchBox;
    }

    @Override
    public final boolean onEditorAction(TextView view, int action, KeyEvent keyEvent) {
        if (action == EditorInfo.IME_ACTION_SEARCH) {
            owner.hideKeyboard(searchBox);
            return true;
        }
        // Other editor actions return false, so the default handling still applies.
        return false;
    }
}
