/*
 * Connects a CustomisedWebView to its listener: finished pages notify the view and then the
 * listener, link clicks become listener actions, and file: requests are rewritten by the listener
 * and, when the result points into the app's assets, answered from there. Anything not answered
 * here falls back to the default WebViewClient handling.
 */
package app.ui5;

import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;

import org.renvaren.app.android.common.components.CustomisedWebView;

/**
 * WebViewClient that serves files from the app's assets and passes page and link events
 * to the web view's listener.
 */
public final class AssetWebViewClient extends WebViewClient {

    public final CustomisedWebView webView;

    public  AssetWebViewClient (CustomisedWebView webView) {
        this.webView = webView;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        webView.onPageFinished();
        if(webView.listener != null) {
            webView.listener.onViewReady();
        }
    }

    /**
     * Used on newer API levels, where the request object is passed. Links go to the listener only
     * when it exists and canLoadPage() is true. Returning true stops the web view from loading
     * the URL itself.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        if (webView.listener != null && webView.listener.canLoadPage()) {
            webView.listener.runAction(url);
            return true;
        }
        return false;
    }


    /**
     * Older overload that receives the URL as a string; it applies the same rule as the request
     * overload above.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (webView.listener != null && webView.listener.canLoadPage()) {
            webView.listener.runAction(url);
            return true;
        }
        return false;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();

        WebResourceResponse result = null;
        // Only file: URLs are handled, and only while a listener exists; other schemes go straight
        // to the default handling.
        if (webView.listener != null && url.startsWith("file:")) {
            if (url.startsWith("file:///android_asset/")) {
                // An asset URL is served here only if rewriteFontPath changed it and the result
                // still points into the assets; otherwise the web view loads the original URL
                // itself.
                url = webView.listener.rewriteFontPath(url);
                if (!url.equals(request.getUrl().toString()) && url.startsWith("file:///android_asset/")) {
                    result = loadAssetResponse(url);
                }
            } else {
                // Other file: URLs are passed through rewriteBookPath and served here only when
                // the rewritten URL starts with the asset prefix.
                url = webView.listener.rewriteBookPath(url);
                if (url.startsWith("file:///android_asset/")) {
                    result = loadAssetResponse(url);
                }
            }
        }
        if (result != null) {
            return result;
        }
        return super.shouldInterceptRequest(view, request);
    }

    public WebResourceResponse loadAssetResponse(String shuri) {
        WebResourceResponse result = null;
        String assetPath = shuri.substring(22); // removes "file:///android_asset/"
        try {
            String mtype = "text/plain";
            String extension = MimeTypeMap.getFileExtensionFromUrl(shuri);
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            // The platform table decides first; woff2 and ttf get fixed types only when it has no
            // entry, and any other unknown extension becomes text/plain.
            mtype = mime.getMimeTypeFromExtension(extension);
            if (mtype == null) {
                if (extension.equalsIgnoreCase("woff2")) {
                    mtype = "font/woff2";
                } else if (extension.equalsIgnoreCase("ttf")) {
                    mtype = "font/ttf";
                }
                if (mtype == null) {
                    mtype = "text/plain";
                }
            }
            InputStream ins = webView.getContext().getAssets().open( assetPath);
            result = new WebResourceResponse(mtype, "UTF-8", ins);
        } catch (IOException e) {
            androidx.concurrent.futures.a_2.u("File not found in assets: ", assetPath, "AB-WebView");
        }
        return result;
    }
}
