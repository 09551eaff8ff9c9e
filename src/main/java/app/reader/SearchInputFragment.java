/*
 * Abstract base for a search entry screen. It inflates the search layout and uses the layout's
 * edtSearch box, or one built in code when hasSelectedKb is true. editText always points at the
 * box in use. The box is prefilled from the "text" argument, gets right-to-left direction for
 * right-to-left books, and gains search buttons when a setting asks for them. onBarStyleApplied
 * styles the box and background. onResume focuses the box, and onStop hides the keyboard.
 */
package app.reader;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.FragmentActivity;

import com.bririvan.zh.tov.bible.AppApplication;
import com.bririvan.zh.tov.bible.R;

import app.network.AppUtils;
import app.arcade.GameTask;
import app.ui4.FontUtils;
import app.util3.StringUtils;

public abstract class SearchInputFragment extends BaseReaderFragment {

    public EditText editText;
    public AppCompatEditText inlineEditText;
    public Typeface typeface;
    public View rootView;

    @Override
    public boolean useCompactSearch() {
        // Compact mode means the first-panel book's default style is right-to-left.
        final boolean compact = this.readerState.getFirstPanelBook().defaultStyle.isRightToLeft();
        return compact;
    }

    @Override
    public void onSearchTextChanged(final String searchPhrase) {
        final EditText editBox = this.editText;
        insertTextAtCursor(searchPhrase, editBox);
    }

    public String getInitialText() {
        final Bundle argmap = this.getArguments();
        // Requires arguments to be set. The result is null when no "text" was passed.
        final String initialText = argmap.getString("text");
        return initialText;
    }

    @Override
    public void onBarStyleApplied() {

        // Apply the search text style.
        if (this.editText != null) {
            // Uses the typeface computed in onCreateView, so it needs a view to have been created.
            FontUtils.applySelectorStyle(this.readerState, this.editText, "ui.search.entry-text", this.typeface);
        }

        // Change background color.
        final String colorstyle = this.getConfig().getBackgroundColor();
        // The background falls back to white when the configured color can't be parsed.
        final int newBackgroundColor = AppUtils.parseColorOrDefault(Color.WHITE, colorstyle);
        this.rootView.setBackgroundColor(newBackgroundColor);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, @SuppressWarnings("NullableProblems") final ViewGroup container, final Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.lib_fragment_search, container, false);
        this.setupInsetsListener(rootView);

        final FontUtils fontUtils = FontUtils.INSTANCE;
        final AppApplication application = this.getAppApplication();
        // Resolved once per view and kept for every later restyle.
        this.typeface = fontUtils.typefaceForStyleName(this.getBookContext(), application, "ui.search.entry-text");

        final EditText plainSearchText = rootView.findViewById(R.id.edtSearch);
        final LinearLayout container2 = rootView.findViewById(R.id.container);
        if (hasSelectedKb()) {
            // Hide the normal text box.
            plainSearchText.setVisibility(View.GONE);

            this.getPreferenceManager();
            final FragmentActivity activity = this.getActivity();

            this.inlineEditText = new AppCompatEditText(activity);
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // 8 dp left and right, 16 dp top, no bottom margin; index 0 places the box first in
            // the container.
            params.setMargins(dpToPx(8), dpToPx(16), dpToPx(8), 0);
            this.inlineEditText.setLayoutParams(params);
            container2.addView(this.inlineEditText, 0);
            this.editText =  this.inlineEditText;
            // The created box gets its own touch handling, code 4, in place of the layout box's.
            this.editText.setOnTouchListener(new MultiTouchListener(4, this));

            // The new box is made current before selectMatchingKb runs.
            this.selectMatchingKb();
            this.getPreferenceManager();
        } else {
            final AppCompatEditText oldSearchEditText = this.inlineEditText;
            // A box left from an earlier view is dropped, so editText no longer refers to it.
            if (oldSearchEditText != null) {
                container2.removeView(oldSearchEditText);
                this.inlineEditText = null;
            }

            // Use original text box.
            this.editText =  plainSearchText;
            this.editText.setVisibility(View.VISIBLE);
        }

        if (this.useCompactSearch()) {
            // Right-to-left books get right-to-left text direction and a single-space hint. Other
            // books get an empty hint.
            this.editText.setTextDirection(View.TEXT_DIRECTION_ANY_RTL);
            this.editText.setHint(" ");
        } else {
            this.editText.setHint("");
        }

        final String initialText = this.getInitialText();
        // Prefill happens only for non-blank text; a null or blank argument leaves the box as it
        // is.
        if (StringUtils.isNotBlank(initialText)) {
            this.editText.setText("");
            // The box is cleared and then appended to, rather than set directly.
            this.editText.append(initialText);
            this.editText.setSelectAllOnFocus(false);
        }

        // Search buttons are built only when "search-input-buttons" is on.
        if (this.getConfig().getSettings().getBoolean("search-input-buttons")) {
            final LinearLayout buttonLayout = rootView.findViewById(R.id.lib_btnLayout);
            this.buildSearchButtons(buttonLayout);
        }

        // Styling runs last so it covers whichever box was chosen.
        this.onBarStyleApplied();
        return this.rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        this.editText.setFocusableInTouchMode(true);
        this.editText.requestFocus();

        // With a selected keyboard, the soft keyboard is hidden. Otherwise a task is posted 100 ms
        // later.
        if (this.hasSelectedKb()) {
            this.hideKeyboard(this.editText);
        } else {
            this.editText.postDelayed(new GameTask(4, this), 100);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Hides the keyboard whenever the screen stops, so it doesn't stay open on the next
        // screen.
        this.hideKeyboard(this.editText);
    }
}
