package com.bririvan.zh.tov.bible;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MenuItem;
import android.webkit.WebView;

import com.google.android.material.navigation.NavigationView;

import org.renvaren.app.android.common.components.CustomisedWebView;

/** What a user does in the tests of the search, annotation, history, song, quiz and picture jobs. */
final class ToolsJobSteps {

    private ToolsJobSteps() {
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Chooses a drawer item by its id. */
    static void openDrawerItem(AppMainActivity main, int id) {
        MenuItem item = ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().findItem(id);
        main.onNavigationItemSelected(item);
        idle();
    }

    /** Clicks a link in a page: the web view's client hands it on as the app's web view does. */
    static void clickLink(WebView webView, String href) {
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, CustomisedWebView.ASSET_BASE_URL + href);
        idle();
    }

    /** The HTML last loaded into a web view. */
    static String pageOf(WebView webView) {
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }
}
