/*
 * Once the popup dialog is shown, clears a window flag and passes the window's current attributes
 * to the window manager, so the decor view is laid out again with the changed flags.
 */
package app.reader;

import android.content.DialogInterface;
import android.view.ViewManager;
import android.view.WindowManager;

public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final PopupDialogFragment fragment;

    public DialogShowListener(PopupDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        PopupDialogFragment fragment = this.fragment;
        // Remove FLAG_NOT_FOCUSABLE once the dialog is shown
        fragment.getDialog().getWindow().clearFlags(8);
        ViewManager windowManager = (WindowManager) fragment.getActivity().getSystemService("window");
        // If the activity returns no window manager, the flag is cleared but the layout is not
        // updated.
        if (windowManager != null) {
            windowManager.updateViewLayout(fragment.getDialog().getWindow().getDecorView(),
                    fragment.getDialog().getWindow().getAttributes());
        }
    }
}
