/*
 * Acts only once an edit is finished: the before and during hooks are empty, and afterTextChanged
 * dispatches on kind.
 */
package app.books.export;

import android.text.Editable;
import android.text.TextWatcher;

import org.renvaren.app.android.common.components.ClearableEditText;

/**
 * kind 0 filters a LanguagePickerFragment's list as its search text changes; kind 1 shows or
 * hides a ClearableEditText's clear icon.
 */
public final class SearchTextWatcher implements TextWatcher {
    public final int kind;
    public final Object target;

    public SearchTextWatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The cast follows kind, so the kind and the target must be passed as a matching pair.
        switch (this.kind) {
            case 0:
                ((LanguagePickerFragment) this.target).filterItems();
                return;
            default:
                ((ClearableEditText) this.target).updateClearIcon();
                return;
        }
    }
}
