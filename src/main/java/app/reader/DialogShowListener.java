package app.reader;

import android.content.DialogInterface;
import android.view.ViewManager;
import android.view.WindowManager;

public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final FloatingDialogFragment fragment;

    public DialogShowListener(FloatingDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        FloatingDialogFragment fragment = this.fragment;
        // Remove FLAG_NOT_FOCUSABLE once the dialog is shown
        fragment.getDialog().getWindow().clearFlags(8);
        // The decor view is relaid out with the window's current attributes. This is skipped when
        // the window service is unavailable.
        ViewManager windowManager = (WindowManager) fragment.getActivity().getSystemService("window");
        if (windowManager != null) {
            windowManager.updateViewLayout(fragment.getDialog().getWindow().getDecorView(),
                    fragment.getDialog().getWindow().getAttributes());
        }
    }
}
