/*
 * Shows a web view's custom view over the activity's whole decor view in immersive mode, and
 * removes it again. The system UI flags and the requested orientation are saved on show and
 * restored on hide. activity must be set before either callback runs.
 */
package app.ui5;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

/**
 * Shows the web view's custom (full screen) view on top of the activity's decor view.
 */
public final class FullscreenChromeClient extends WebChromeClient {
    /**
     * Both callbacks cast this activity's decor view to FrameLayout.
     */
    public Activity activity;
    public int originalSystemUiVisibility;
    public int originalOrientation;
    public View customView;
    public CustomViewCallback customViewCallback;
    /**
     * When false, show requests are ignored and the view callback is not called.
     */
    public boolean fullscreenEnabled;

    @Override
    public void onHideCustomView() {
        Activity a = activity;
        // Does nothing when no custom view is showing, so a second hide has no effect.
        if (this.customView != null) {
            ((FrameLayout)a.getWindow().getDecorView()).removeView(this.customView);
            this.customView = null;
            // Restore the original system UI visibility and orientation.
            ((FrameLayout)activity.getWindow().getDecorView()).setSystemUiVisibility(originalSystemUiVisibility);
            if (a != null) {
                a.setRequestedOrientation(originalOrientation);
            }
            if (this.customViewCallback != null) {
                // The callback is cleared after use, so it is called only once per shown view.
                this.customViewCallback.onCustomViewHidden();
                this.customViewCallback = null;
            }
        }
    }

    @Override
    public void onShowCustomView(View paramView, CustomViewCallback viewCallback) {
        Activity a = activity;
        if (fullscreenEnabled) {
            // A show while a view is already visible hides that view and does not show the new
            // one.
            if (this.customView != null) {
                onHideCustomView();
                return;
            }
            customView = paramView;
            // Save the original system UI visibilities and orientation.
            this.originalSystemUiVisibility =
                    ((FrameLayout)a.getWindow().getDecorView()).getSystemUiVisibility();
            // Saved before the view is added and the flags change, so hiding restores the state
            // from before the show.
            this.originalOrientation = a.getRequestedOrientation();
            this.customViewCallback = viewCallback;
            // Add the custom view over the whole decor view.
            FrameLayout.LayoutParams layoutParams =
                    new FrameLayout.LayoutParams(-1, -1);
            ((FrameLayout)a.getWindow().getDecorView()).addView(this.customView, layoutParams);
            // Change appearance via systemUiVisibility.
            this.customView.setBackgroundColor(Color.BLACK);
            ((FrameLayout)a.getWindow().getDecorView()).setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|
                            View.SYSTEM_UI_FLAG_FULLSCREEN|
                            View.SYSTEM_UI_FLAG_IMMERSIVE);
        }
    }
}
