package app.popup;

import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import app.reader.popup.ChapterPopup;
import app.ui.ListDialogFragment;
import app.ui4.BaseActivity;

/**
 * For kind 0, data must be a SectionInfo (a book and its font) and a list dialog is opened. For
 * any other kind, data must be a LabelInfo, which goes straight to onSelect.
 */
public final class FontChooserClickListener implements View.OnClickListener {
    public final Object data;
    public final int kind;
    public final ChapterPopup host;

    public FontChooserClickListener(ChapterPopup outerReference, Object _data, int _kind) {
        kind = _kind;
        host = outerReference;
        data = _data;
    }

    @Override
    public final void onClick(View view) {
        switch (kind){
            case 0:
                BaseActivity baseActivity = host.listener;
                SectionInfo sectionInfo = (SectionInfo)data;
                FragmentTransaction beginTransaction = baseActivity.getSupportFragmentManager().beginTransaction();
                baseActivity.getStatusBarHeight();
                ListDialogFragment listDialogFragment = new ListDialogFragment();
                // The dialog shares the section's item list and current selection rather than
                // building its own.
                listDialogFragment.items = sectionInfo.items;
                listDialogFragment.selectedKey = sectionInfo.title;
                listDialogFragment.selectedValue = sectionInfo.subtitle;
                // The host activity becomes the dialog's listener.
                listDialogFragment.listener = baseActivity;
                // show() adds the dialog under this tag and commits the transaction begun above.
                listDialogFragment.show(beginTransaction, "Fragment-Font-Chooser");
                break;
            default:
                host.listener.onSelect((LabelInfo)data);
        }
    }
}
