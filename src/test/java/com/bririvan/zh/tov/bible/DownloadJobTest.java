package com.bririvan.zh.tov.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Menu;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.download.ui.DownloadItem;
import app.reader.DownloadFragment;
import org.robolectric.fakes.RoboMenuItem;
import stubs.server.StubServers;

/** The Downloads screen fetches a chapter's audio from the audio Bible API stand-in, lists it, and deletes it; select all, and cancel of running downloads; the reader downloads a chapter's audio for playing. */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobTest {

    static String chapters(DownloadFragment downloads) {
        String html = FeedJobTest.shownHtml(downloads.webView);
        return html.substring(html.indexOf("<body"), html.indexOf("<script"));
    }

    /** The user opens the Downloads screen from the drawer and goes to Simple English Version, Genesis. */
    static String reopen(AppMainActivity main) throws InterruptedException {
        Menu drawer = ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu();
        main.onNavigationItemSelected(drawer.findItem(310));
        shadowOf(Looper.getMainLooper()).idle();
        DownloadFragment downloads = (DownloadFragment) AppStartTest.top(main);
        FeedJobTest.click(downloads.webView, "ITEM-1");
        FeedJobTest.click(downloads.webView, "ITEM-0");
        shadowOf(Looper.getMainLooper()).idle();
        return chapters(downloads);
    }

    /** The rows of the downloads table, where the app keeps what it has downloaded. */
    static long downloadRows(DownloadFragment downloads) {
        android.database.sqlite.SQLiteDatabase db = downloads.getDownloadManager().getDatabase();
        // The table is made with the first download saved.
        return app.ui4.AssetDatabaseHelper.tableExists(db, "audio_downloads") ? android.database.DatabaseUtils.queryNumEntries(db, "audio_downloads") : 0;
    }

    @Test
    public void downloadsAChaptersAudioListsItAndDeletesIt() throws Exception {
        StubServers stubs = StubServers.startAll();
        try {
            FeedJobTest.online();
            shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_NETWORK_STATE);
            AppMainActivity main = AppStartTest.startApp();
            String before = reopen(main);
            DownloadFragment downloads = (DownloadFragment) AppStartTest.top(main);
            assertTrue(before, before.contains(">Genesis 1<") && before.contains("Not Downloaded Yet"));

            // The user ticks chapter 1 and taps Download: its audio comes from the audio Bible API stand-in.
            FeedJobTest.click(downloads.webView, "CHECKBOX-0");
            main.onOptionsItemSelected(new RoboMenuItem(2131362233));
            AppStartTest.idleUntil(() -> ((DownloadItem) downloads.items.get(0)).state == 1);
            String listed = reopen(main);
            // Only the ticked chapter was fetched.
            assertTrue(listed, listed.contains("id=\"INFO-0\">Downloaded (121.1 KB)") && listed.contains("id=\"INFO-1\">Not Downloaded Yet"));
            java.io.File saved = new java.io.File(((DownloadItem) downloads.items.get(0)).task.getPageFor(1).getPrimaryTiming().mimeType);
            assertTrue(saved.isFile());
            assertEquals(1, downloadRows(downloads));
            // The screen's title and the book's count read as texts, not as their placeholders.
            main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().findItem(310));
            shadowOf(Looper.getMainLooper()).idle();
            DownloadFragment library = (DownloadFragment) AppStartTest.top(main);
            assertTrue(chapters(library), chapters(library).contains(">Downloads<"));
            FeedJobTest.click(library.webView, "ITEM-1");
            assertTrue(chapters(library), chapters(library).contains("Downloaded 1 of "));

            // Ticked again and deleted, the chapter is not downloaded any more.
            DownloadFragment again = (DownloadFragment) AppStartTest.top(main);
            FeedJobTest.click(again.webView, "CHECKBOX-0");
            main.onOptionsItemSelected(new RoboMenuItem(2131362231));
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(reopen(main).contains("id=\"INFO-0\">Not Downloaded Yet"));
            assertFalse(saved.exists());
            // Its row in the downloads table is gone too.
            assertEquals(0, downloadRows(again));
        } finally {
            stubs.stopAll();
        }
    }

    /** From the reader: Simple English Version's Genesis 2 has no audio yet; the toolbar's audio button asks, and Yes downloads it for playing. */
    @Test
    public void aChaptersAudioDownloadedFromTheReaderPlays() throws Exception {
        StubServers stubs = StubServers.startAll();
        try {
            FeedJobTest.online();
            shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_NETWORK_STATE);
            AppStartTest.startApp();
            android.content.Intent link = new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse("scripturereader://C02/GEN.2"));
            link.setClass(org.robolectric.RuntimeEnvironment.getApplication(), AppMainActivity.class);
            AppMainActivity main = org.robolectric.Robolectric.buildActivity(AppMainActivity.class, link).setup().get();
            AppStartTest.idleUntil(() -> main.getBookViewer() != null && main.getBookViewer().getPrimaryPlayer() != null);
            main.onOptionsItemSelected(new RoboMenuItem(2131362242));
            AppStartTest.idleUntil(() -> AppStartTest.top(main) instanceof app.ui.MessageDialog);
            app.ui.MessageDialog prompt = (app.ui.MessageDialog) AppStartTest.top(main);
            FeedJobTest.click(prompt.webView, "button-" + app.captions.DialogButton.YES.label);
            app.reader.AudioPlayerFragment reader = main.getBookViewer();
            // The download runs to its end; then the chapter's audio is prepared and the player waits, paused, as for audio shipped with the app.
            AppStartTest.idleUntil(() -> main.getController().getContentManager().downloadQueue.isEmpty2());
            AudioReadAlongTest.runUntil(() -> reader.audioButtonController.getAudioState() == app.media.AudioState.PAUSED);
        } finally {
            new AudioReadAlongTest().removeDecoder();   // ends the app's media session
            stubs.stopAll();
        }
    }

    @Test
    public void selectAllTicksEveryChapterAndCancelStopsTheDownloads() throws Exception {
        StubServers stubs = StubServers.startAll();
        try {
            FeedJobTest.online();
            shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_NETWORK_STATE);
            AppMainActivity main = AppStartTest.startApp();
            reopen(main);
            DownloadFragment downloads = (DownloadFragment) AppStartTest.top(main);
            java.util.List<?> chapters = downloads.items;
            assertTrue(chapters.size() > 1);

            // Select all ticks every chapter; tapped again, it clears them.
            FeedJobTest.click(downloads.webView, "SELECT-ALL");
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("selectAllCheckboxes();", shadowOf(downloads.webView).getLastEvaluatedJavascript());
            for (Object chapter : chapters) assertTrue(((DownloadItem) chapter).selected);
            FeedJobTest.click(downloads.webView, "SELECT-ALL");
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("deselectAllCheckboxes();", shadowOf(downloads.webView).getLastEvaluatedJavascript());
            for (Object chapter : chapters) assertFalse(((DownloadItem) chapter).selected);

            // All ticked and Download tapped: every chapter waits its turn while the first is fetched.
            FeedJobTest.click(downloads.webView, "SELECT-ALL");
            main.onOptionsItemSelected(new RoboMenuItem(2131362233));
            app.media2.AudioDownloadManager manager = downloads.getDownloadManager();
            for (int i = 0; i < 200 && manager.downloadQueue.isEmpty2(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertEquals(chapters.size(), manager.downloadQueue.getCount());
            assertTrue(shadowOf(downloads.webView).getLastEvaluatedJavascript().contains("updateItemDownloadPending(" + (chapters.size() - 1) + ", "));
            // While they run, the toolbar offers to cancel them.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(((androidx.appcompat.widget.Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(2131362229).isVisible());

            // The user cancels the downloads from the toolbar and confirms.
            main.onOptionsItemSelected(new RoboMenuItem(2131362229));
            shadowOf(Looper.getMainLooper()).idle();
            app.ui.MessageDialog confirm = (app.ui.MessageDialog) AppStartTest.top(main);
            FeedJobTest.click(confirm.webView, "button-" + app.captions.DialogButton.YES.label);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(manager.downloadQueue.isEmpty2());
            // Replies still on their way change nothing: no chapter is downloaded, none waits.
            for (int i = 0; i < 20; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            String after = reopen(main);
            assertFalse(after, after.contains("Downloaded (") || after.contains("Waiting"));
            assertTrue(after, after.contains("id=\"INFO-0\">Not Downloaded Yet"));
            assertEquals(0, downloadRows(downloads));
        } finally {
            stubs.stopAll();
        }
    }
}
