package app.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.renvaren.app.android.common.components.CustomisedWebView;

import app.reader.BaseReaderFragment;

/**
 * A screen that is one web page. Subclasses write the page into webView in onWebViewReady;
 * links the page follows arrive in onPageLoaded (through a WebActionHandler of kind 1).
 */
public abstract class WebPageFragment extends BaseReaderFragment {

    public LinearLayout container;
    public CustomisedWebView webView;
    /**
     * Below the page; holds the bottom navigation bar.
     */
    public LinearLayout bottomContainer;

    /**
     * Writes the page into webView; runs when the view is created and whenever a subclass asks for
     * a fresh render.
     */
    public void onWebViewReady() {
    }

    /**
     * Runs once the web view exists, before the first render.
     */
    public void onWebViewCreated() {
    }

    /**
     * A link followed in the page. By default web links open outside the app.
     */
    public void onPageLoaded(String url) {
        openUrl(url);
    }

    /**
     * Runs when the web view reports a pause in the page (kind 1 of WebActionHandler).
     */
    public void onWebViewDestroy() {
    }

    /**
     * Space in dp left around the web view: left, top, right, bottom.
     */
    public Rect getContentPadding() {
        return new Rect(8, 8, 8, 8);
    }

    public int getPageType() {
        return 0;
    }

    /** The page the activity tracks for this screen (its title follows it): the page type. */
    public int getFragmentType() {
        return getPageType();
    }

    public String getStyleSelector() {
        return "body";
    }

    public final boolean hasWebView() {
        return webView != null;
    }

    /**
     * Hands the address to the system, which opens a browser, mail or dialer for it.
     */
    public final void openUrl(String url) {
        Activity activity = getActivity();
        if (activity != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // No installed app handles this address; the link is not followed.
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        int backgroundColor = getBackgroundColor();
        container = new LinearLayout(requireContext());
        container.setOrientation(LinearLayout.VERTICAL);
        container.setBackgroundColor(backgroundColor);
        webView = createWebView(backgroundColor);
        webView.setActionHandler(new WebActionHandler(1, this));
        // The content padding is kept as margins, since the insets listener sets the container's
        // own padding.
        Rect padding = getContentPadding();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f);
        params.setMargins(dpToPx(padding.left), dpToPx(padding.top), dpToPx(padding.right), dpToPx(padding.bottom));
        container.addView(webView, params);
        bottomContainer = new LinearLayout(requireContext());
        bottomContainer.setOrientation(LinearLayout.VERTICAL);
        container.addView(bottomContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setupInsetsListener(container);
        onWebViewCreated();
        onWebViewReady();
        return container;
    }

    @Override
    public LinearLayout getBottomBarContainer() {
        return bottomContainer;
    }

    @Override
    public LinearLayout getMainContainer() {
        return container;
    }

    @Override
    public void onPause() {
        if (webView != null) {
            webView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }
    }

    @Override
    public void onDestroyView() {
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        container = null;
        bottomContainer = null;
        super.onDestroyView();
    }
}
