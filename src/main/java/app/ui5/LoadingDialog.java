/*
 * Builds and immediately shows a dialog with no title whose only content is a ProgressBar. The
 * dialog is returned already showing, and the caller must dismiss it.
 */
package app.ui5;

import com.bririvan.zh.tov.bible.R;
import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentActivity;

// Create a dialog to show while content is loading
public final class LoadingDialog extends Dialog {

    public LoadingDialog(Context context, int theme) {
        super(context, theme);
    }

    public static LoadingDialog createLoadingDialog(FragmentActivity context) {
        LoadingDialog dialog = new LoadingDialog(context, R.style.DialogTheme);
        dialog.setTitle("");
        // Being non-cancellable, it is not closed by the back button or by touches outside it, so
        // it stays up until the caller dismisses it.
        dialog.setCancelable(false);
        dialog.setOnCancelListener(null);
        ProgressBar progressBar = new ProgressBar(context);
        dialog.addContentView(progressBar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.show();
        return dialog;
    }
}
