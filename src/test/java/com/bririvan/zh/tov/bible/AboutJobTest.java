/*
 * Opens the about page from the drawer of a started app. It checks the HTML the web view received
 * and the intents its link clicks start. The click helper asks the web view's client to handle a
 * URL, runs the main looper, and returns the next activity the main activity started. Dial links
 * become dial intents; web and store links become view intents.
 */
package com.bririvan.zh.tov.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.webkit.WebView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.reader.AboutFragment;

/** The about page: drawer item 402 shows about.html; its links go to the system. */
@RunWith(RobolectricTestRunner.class)
public class AboutJobTest {

    /** A click on a link in the page, as the web view reports it to its client. */
    static Intent click(AppMainActivity main, WebView view, String url) {
        // The client must claim each URL by returning true, so the web view never loads it itself.
        assertTrue(url, shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url));
        // Idling the looper lets any posted activity start happen before the intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void showsTheAboutTextAndHandsItsLinksToTheSystem() throws InterruptedException {
        AppMainActivity main = AppStartTest.startApp();
        Menu drawer = ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu();
        main.onNavigationItemSelected(drawer.findItem(402));
        shadowOf(Looper.getMainLooper()).idle();
        AboutFragment about = (AboutFragment) AppStartTest.top(main);
        // The page is loaded as data with a base URL, so its HTML can be read back from the
        // shadow.
        String html = shadowOf(about.webView).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("Scripture Reader") && html.contains("<body class=\"about\">"));
        assertTrue(html, html.contains("tel:+15550100"));

        Intent dial = click(main, about.webView, "tel:+15550100");
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+15550100", dial.getDataString());

        Intent web = click(main, about.webView, "https://example.org/");
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://example.org/", web.getDataString());

        Intent store = click(main, about.webView, "market://details?id=com.bririvan.zh.tov.bible");
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.bririvan.zh.tov.bible", store.getDataString());

        // On a device with no dialer or browser (a tablet, for one) the links go nowhere and the
        // page stays.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checkActivities(true), starting an activity that nothing resolves fails as on a
        // real device. These clicks must therefore not throw, and the about fragment must stay on
        // top.
        click(main, about.webView, "tel:+15550100");
        click(main, about.webView, "https://example.org/");
        assertSame(about, AppStartTest.top(main));
    }
}
