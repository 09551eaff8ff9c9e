/*
 * Builds a single-choice list dialog from items, each shown as its String.valueOf text, with the
 * entry equal to selectedValue checked. A tap stores the chosen text in selectedValue, passes
 * selectedKey and that text to listener when one is set, then dismisses. The fields must be set
 * before the dialog is created.
 */
package app.ui;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

import app.ui5.ResultCallback;

/**
 * The font chooser: lists the items with selectedValue checked. Choosing one tells the listener
 * selectedKey and the chosen item, then closes.
 */
public class ListDialogFragment extends BaseDialogFragment2 {
    public ArrayList items;
    public String selectedKey;
    public String selectedValue;
    public ResultCallback listener;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Null items gives an empty list rather than an error.
        int count = items != null ? items.size() : 0;
        String[] labels = new String[count];
        // Stays -1, so nothing is checked, when no label matches; with duplicate labels the last
        // match wins.
        int checked = -1;
        for (int i = 0; i < count; i++) {
            labels[i] = String.valueOf(items.get(i));
            if (labels[i].equals(selectedValue)) {
                checked = i;
            }
        }
        return new AlertDialog.Builder(requireActivity())
                .setSingleChoiceItems(labels, checked, (dialog, which) -> {
                    selectedValue = labels[which];
                    if (listener != null) {
                        listener.onResult(selectedKey, selectedValue);
                    }
                    dismiss();
                })
                .create();
    }
}
