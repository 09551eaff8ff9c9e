package app.ui5;

/**
 * Receives a web view's page and link events and rewrites the asset URLs it requests. Each method
 * does nothing here (URLs pass unchanged, links are taken); WebActionHandler overrides them per
 * host.
 */
public abstract class BaseActionHandler {

    /**
     * Called when the page has finished loading.
     */
    public void onViewReady() {
    }

    /**
     * Called when a new page has been given to the web view.
     */
    public void onPageStarted() {
    }

    /**
     * Called when the web view is paused.
     */
    public void onPagePaused() {
    }

    /**
     * Whether links clicked in the page go to runAction instead of being loaded by the web view.
     */
    public boolean canLoadPage() {
        return true;
    }

    /**
     * A link clicked in the page.
     */
    public void runAction(String action) {
    }

    /**
     * Maps a requested asset URL to the asset that serves it.
     */
    public String rewriteFontPath(String s) {
        return s;
    }

    /**
     * Maps a requested file URL that is not an asset URL into the assets.
     */
    public String rewriteBookPath(String s) {
        return s;
    }
}
