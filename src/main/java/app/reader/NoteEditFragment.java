package app.reader;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Edits the text of one note. Its arguments name the note: "bc" (collection), "book", "chapter",
 * "section-id", "date-modified" (an existing note's time), "text" (its text) and "is-new-note".
 * The activity's save and delete menu items read inputView and the arguments.
 */
public class NoteEditFragment extends BaseReaderFragment {

    public LinearLayout rootView;
    public EditText inputView;

    /**
     * The page the activity tracks: 63 adds a note, 64 edits one (the toolbar's save acts on both);
     * the back stack listener sets it from here once the editor is shown.
     */
    @Override
    public int getFragmentType() {
        return getArguments() != null && getArguments().getBoolean("is-new-note") ? 63 : 64;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = new LinearLayout(requireContext());
        rootView.setOrientation(LinearLayout.VERTICAL);
        rootView.setBackgroundColor(getBackgroundColor());
        inputView = new EditText(requireContext());
        inputView.setGravity(Gravity.TOP | Gravity.START);
        inputView.setMinLines(5);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f);
        params.setMargins(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8));
        rootView.addView(inputView, params);
        Bundle args = getArguments();
        String text = args != null ? args.getString("text", "") : "";
        inputView.setText(text);
        inputView.setSelection(inputView.getText().length());
        setupInsetsListener(rootView);
        return rootView;
    }
}
