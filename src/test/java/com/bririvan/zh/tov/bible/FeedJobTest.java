package com.bririvan.zh.tov.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.webkit.WebView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import app.feed.FeedFragment;
import app.feed2.Channel;
import app.reader.ContentsFragment;
import stubs.server.StubServers;

/** Feeds: the feed from the contents page, fetched from the feed stand-in, its list and an item. */
@RunWith(RobolectricTestRunner.class)
public class FeedJobTest {

    /** A click on a link in the page, as the web view hands it to the app. */
    public static void click(WebView view, String link) {
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link);
    }

    /** The id of the item ("I-n" on the contents page, "F-n" in a feed) whose title is the text, as the page shows it. */
    static String itemLink(String html, String title) {
        int at = html.indexOf(">" + title + "<");
        assertTrue(title, at > 0);
        int id = html.lastIndexOf(html.contains("feed-container") ? "id=\"F-" : "id=\"I-", at);
        return html.substring(id + 4, html.indexOf('"', id + 4));
    }

    /** The device is online: its network reaches the internet and is validated. */
    static void online() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    public static String shownHtml(WebView view) {
        return shadowOf(view).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(view).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void newsFromTheContentsPageListsTheFeedAndOpensAnItem() throws Exception {
        StubServers stubs = StubServers.startAll();
        try {
            online();
            AppMainActivity main = AppStartTest.startApp();
            ContentsFragment contents = (ContentsFragment) AppStartTest.currentPage(main);
            click(contents.webView, itemLink(shownHtml(contents.webView), "More Screens"));
            AppStartTest.idleUntil(() -> shownHtml(contents.webView).contains(">News<"));
            click(contents.webView, itemLink(shownHtml(contents.webView), "News"));
            AppStartTest.idleUntil(() -> AppStartTest.top(main) instanceof FeedFragment);
            FeedFragment feed = (FeedFragment) AppStartTest.top(main);
            AppStartTest.idleUntil(() -> shownHtml(feed.webView).contains("A 30-day plan through Psalms"));
            String list = shownHtml(feed.webView);
            assertTrue(list.contains("New audio for the Gospels"));
            assertTrue(list.contains("F-4"));

            // The worker queued at the start saved the feed and its pictures.
            Channel news = (Channel) main.getState().feeds.findByValue("news");
            AppStartTest.idleUntil(() -> ((AppApplication) main.getApplication()).getSpeechHelper().createFeedLoader().listFeedImages(news).size() == 4);
            // Each of the 4 items is listed and saved once, though the worker and the page fetch the feed.
            String saved = app.ui4.FileManager.readFileText(((AppApplication) main.getApplication()).getSpeechHelper().createFeedLoader().feedFilePath(news)).toString();
            assertEquals(4, saved.split("<item>").length - 1);
            assertFalse(shownHtml(feed.webView).contains("F-5"));

            click(feed.webView, itemLink(list, "A 30-day plan through Psalms"));
            AppStartTest.idleUntil(() -> shownHtml(feed.webView).contains("Reminders can be set for any time of day."));
            String item = shownHtml(feed.webView);
            assertFalse(item.contains("New audio for the Gospels"));
            // The item's picture is the one the worker saved.
            String picture = item.substring(item.indexOf("src=\"file://") + 12, item.indexOf('"', item.indexOf("src=\"file://") + 5));
            assertTrue(picture, new File(picture).isFile());
        } finally {
            stubs.stopAll();
        }
    }
}
