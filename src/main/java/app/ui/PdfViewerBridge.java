/*
 * Lets the PDF viewer page report a double tap. Bridge methods run off the UI thread, so the call
 * posts a DispatchRunnable to the activity's UI thread and does nothing once the fragment is
 * detached.
 */
package app.ui;

import android.app.Activity;
import android.webkit.JavascriptInterface;

public final class PdfViewerBridge {
    public final PdfViewerFragment fragment;

    public PdfViewerBridge(PdfViewerFragment pdfViewerFragment) {
        this.fragment = pdfViewerFragment;
    }

    @JavascriptInterface
    public void onScreenDoubleTap() {
        final Activity activity = fragment.getActivity();
        if (activity == null) return;
        activity.runOnUiThread(new DispatchRunnable(1, this));
    }
}
