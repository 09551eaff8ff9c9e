package app.ui5;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import org.renvaren.app.android.common.components.CustomisedWebView;

/**
 * Clears the web view's animating state when the animation ends and moves to a pending position.
 */
public final class ScrollRestoreListener extends AnimatorListenerAdapter {

    public final CustomisedWebView webView;

    public  ScrollRestoreListener (CustomisedWebView webView) {
        this.webView = webView;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);

        // Cleared before moving, so the web view no longer counts as animating while goToPosition
        // runs. A negative pendingPosition means no move is pending.
        webView.animating = false;
        int findAll = webView.pendingPosition;
        if(findAll >= 0) {
            webView.goToPosition( findAll, false);
        }
    }
}
