package org.renvaren.app.android.common.components;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

import app.ui5.AssetWebViewClient;
import app.ui5.BaseActionHandler;
import app.ui5.ConsumingLongClickListener;
import app.ui5.FullscreenChromeClient;
import app.ui5.ScrollRestoreListener;
import app.ui5.YouTubeHost;

/**
 * The app's web view. Pages are given as HTML and resolved against the assets; page and link
 * events go to the listener (a BaseActionHandler), and asset requests pass through it to be
 * rewritten.
 */
public class CustomisedWebView extends WebView implements YouTubeHost {

    /**
     * Base of the pages given to loadHtml, so relative links and resources resolve to the assets.
     */
    public static final String ASSET_BASE_URL = "file:///android_asset/";

    public BaseActionHandler listener;
    /**
     * Whether images in the page load with it (applied by applySettings).
     */
    public boolean autoLoad;
    /**
     * Set once the current page has finished loading; cleared when a new page is given.
     */
    public boolean loaded;
    /**
     * A scroll position asked for before the page finished loading, applied when it has; -1 for
     * none.
     */
    public int lastPosition = -1;
    /**
     * Set between onPause and onResume.
     */
    public boolean paused;
    /**
     * Set while an animated scroll runs; a position asked for meanwhile waits in pendingPosition
     * (-1 for none).
     */
    public boolean animating;
    public int pendingPosition = -1;
    public final FullscreenChromeClient chromeClient;

    public CustomisedWebView(Context context) {
        super(context);
        chromeClient = new FullscreenChromeClient();
        chromeClient.fullscreenEnabled = true;
        if (context instanceof Activity) {
            chromeClient.activity = (Activity) context;
        }
        setWebChromeClient(chromeClient);
        setWebViewClient(new AssetWebViewClient(this));
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void applySettings() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        // Page scripts may not read other files from file URLs; only the PDF viewer turns this on.
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setLoadsImagesAutomatically(autoLoad);
    }

    /**
     * Readies a web view placed inside another layout (toolbar, popup, list, hidden renderer): no
     * scroll bars are drawn.
     */
    public void prepare() {
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
    }

    public void setActionHandler(BaseActionHandler handler) {
        this.listener = handler;
    }

    /**
     * Sets the action handler and makes the bridge object callable from the page's JavaScript
     * under the given name.
     */
    @SuppressLint({"JavascriptInterface", "AddJavascriptInterface"})
    public void setupBridge(BaseActionHandler handler, Activity activity, Object bridge, String name) {
        setActionHandler(handler);
        chromeClient.activity = activity;
        addJavascriptInterface(bridge, name);
    }

    /**
     * Forgets the state of the previous page: not loaded, no waiting scroll positions.
     */
    public void reset() {
        loaded = false;
        lastPosition = -1;
        pendingPosition = -1;
    }

    /**
     * Drops the cached resources and the back history, so the next page is read afresh.
     */
    public void clear() {
        clearCache(true);
        clearHistory();
    }

    /**
     * Makes long presses do nothing, so no text selection starts.
     */
    public void disableLongPress() {
        setOnLongClickListener(new ConsumingLongClickListener());
        setLongClickable(false);
        setHapticFeedbackEnabled(false);
    }

    public void loadHtml(String html) {
        loaded = false;
        loadDataWithBaseURL(ASSET_BASE_URL, html, "text/html", "UTF-8", null);
        if (listener != null) {
            listener.onPageStarted();
        }
    }

    public void runScript(String script) {
        evaluateJavascript(script, null);
    }

    /**
     * Called by the web view client when the page has finished loading: a position asked for
     * before then is applied now.
     */
    public void onPageFinished() {
        loaded = true;
        if (lastPosition >= 0) {
            int position = lastPosition;
            lastPosition = -1;
            goToPosition(position, false);
        }
    }

    /**
     * Scrolls to a vertical position in pixels, animated or at once. Before the page has loaded
     * the position is kept for then; during an animated scroll it waits until that ends.
     */
    public void goToPosition(int position, boolean animate) {
        if (!loaded) {
            lastPosition = position;
            return;
        }
        if (animating) {
            pendingPosition = position;
            return;
        }
        pendingPosition = -1;
        if (animate) {
            animating = true;
            ObjectAnimator animator = ObjectAnimator.ofInt(this, "scrollY", getScrollY(), position);
            animator.addListener(new ScrollRestoreListener(this));
            animator.start();
        } else {
            scrollTo(getScrollX(), position);
        }
    }

    @Override
    public void onPause() {
        paused = true;
        if (listener != null) {
            listener.onPagePaused();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        paused = false;
        super.onResume();
    }

    @Override
    public void setAllowFullScreen(boolean value) {
        chromeClient.fullscreenEnabled = value;
    }

    @Override
    public int getVerticalScrollRange() {
        return computeVerticalScrollRange();
    }

    @Override
    public int getScrollYPosition() {
        return getScrollY();
    }

    /**
     * Embedded videos may start playing without a further tap.
     */
    @Override
    public void setEmbeddedYouTubeVideos(boolean isSet) {
        getSettings().setMediaPlaybackRequiresUserGesture(!isSet);
    }

    @Override
    public void setFullyZoomedOut(boolean zoomedOut) {
        if (zoomedOut) {
            while (zoomOut()) {
                // zoomOut returns false once the smallest scale is reached.
            }
        }
    }
}
