package com.bririvan.zh.tov.bible;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import app.reader.ContentsFragment;

/** Clicks on the contents page's items, as its page script reports them ("I-n" links). */
final class ContentsLinks {
    private ContentsLinks() {
    }

    /** Follows a link in a web view the way a click in the page does. */
    static void follow(WebView view, String url) {
        assertTrue(url, shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the contents item whose block shows the title (the nearest item id before it). */
    static void clickItem(ContentsFragment contents, String title) {
        String html = shadowOf(contents.webView).getLastLoadDataWithBaseURL().data;
        int at = html.indexOf(title);
        assertTrue(title, at > 0);
        int id = html.lastIndexOf("id=\"I-", at);
        String link = html.substring(id + 4, html.indexOf('"', id + 4));
        follow(contents.webView, "file:///android_asset/" + link);
    }
}
