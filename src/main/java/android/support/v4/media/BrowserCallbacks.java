package android.support.v4.media;

/**
 * The two roles of the framework-backed browser (FrameworkMediaBrowser): it receives the connection callbacks of its
 * MediaBrowserCompat.ConnectionCallback, and the replies of the browser service that its
 * CallbackHandler passes on.
 */
public interface BrowserCallbacks extends MediaBrowserCompat.ConnectionCallback.ConnectionCallbackInternal,
        MediaBrowserCompat.MediaBrowserServiceCallbackImpl {
}
