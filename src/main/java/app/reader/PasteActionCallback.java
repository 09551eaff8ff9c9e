/*
 * Text selection action mode for the search entry that shows a single icon-only paste item.
 * Choosing it inserts plain clipboard text over the current selection. onCreateActionMode records
 * the one allowed item id, and onPrepareActionMode strips every other item each time the menu is
 * prepared.
 */
package app.reader;

import android.app.Activity;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import app.network.AppUtils;

import java.util.ArrayList;

public final class PasteActionCallback implements android.view.ActionMode.Callback {
    public final SearchFragment host;
    /**
     * Ids allowed to stay in the menu; refilled with just 5004 on each create.
     */
    public final ArrayList selectedIds;

    public PasteActionCallback(SearchFragment host) {
        this.host = host;
        this.selectedIds = new ArrayList<>();
    }

    @Override
    public final boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        if (item.getItemId() == 5004) {
            SearchFragment fragment = host;
            Activity activity = fragment.getActivity();
            if (fragment.searchEntry != null && activity != null) {
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService("clipboard");
                if (clipboard != null) {
                    ClipDescription description = clipboard.getPrimaryClipDescription();
                    // Only a primary clip described as plain text is pasted; anything else leaves
                    // the entry unchanged.
                    if (description != null && description.hasMimeType("text/plain")) {
                        String text = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
                        // Bounds below zero are raised to 0, and min/max put them in order. A
                        // backward selection from 7 to 2 replaces the range 2 to 7, and a bare
                        // caret inserts at its position.
                        int start = Math.max(fragment.searchEntry.getSelectionStart(), 0);
                        int end = Math.max(fragment.searchEntry.getSelectionEnd(), 0);
                        fragment.searchEntry.getText().replace(Math.min(start, end), Math.max(start, end), text, 0, text.length());
                    }
                }
            }
        }

        return false;
    }

    @Override
    public final boolean onCreateActionMode(ActionMode mode, Menu menu) {
        menu.clear();
        ArrayList ids = this.selectedIds;
        ids.clear();
        ids.add(Integer.valueOf(5004));
        Drawable drawable = AppUtils.getTintedDrawable(this.host.getActivity(), 2131230991, -7829368);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        // The image span covers only the first character, so the icon is drawn in place of the
        // asterisk.
        SpannableString title = new SpannableString("* ");
        title.setSpan(new ImageSpan(drawable, 0), 0, 1, 33);
        menu.add(0, 5004, 0, title);

        return true;
    }

    @Override
    public final void onDestroyActionMode(ActionMode mode) {
    }

    @Override
    public final boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        ArrayList removed = new ArrayList<>();
        int index = 0;

        // Ids are collected first and removed afterwards, because removing inside this loop would
        // shift later items past the index.
        for (int i = 0; i < menu.size(); ++i) {
            int itemId = menu.getItem(i).getItemId();
            if (!this.selectedIds.contains(itemId)) {
                removed.add(Integer.valueOf(itemId));
            }
        }

        int size = removed.size();
        while (index < size) {
            Object o = removed.get(index);
            index++;
            menu.removeItem((Integer) o);
        }

        return true;
    }
}
