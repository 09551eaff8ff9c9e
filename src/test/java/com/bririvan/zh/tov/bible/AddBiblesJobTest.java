package com.bririvan.zh.tov.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import app.bible.model.BibleMetadata;
import app.books.export.LanguagePickerFragment;
import app.books.export.LayoutTabsFragment;
import app.books.export.ListItem;
import app.network2.ApiClientHolder;
import app.reader.AudioPlayerFragment;
import app.reader.ChapterFragment;
import app.reader2.BookModel;
import app.reader2.ScriptureReference;
import stubs.server.StubServers;

/**
 * Add Bibles: while reading, the layout screen's "Add Bible" lists the platform's languages, a
 * language's Bibles, adds one (token, connect, books) and the reader then shows its chapter, fetched
 * from the platform stand-in; after a restart the Bible and its saved chapter are there.
 */
@RunWith(RobolectricTestRunner.class)
public class AddBiblesJobTest {

    static List<String> titles(LanguagePickerFragment picker) {
        List<String> titles = new ArrayList<>();
        for (Object item : picker.filteredItems) {
            titles.add(((ListItem) item).title);
        }
        return titles;
    }

    /** Taps the row of the picker's list whose title is the text. */
    static void tap(LanguagePickerFragment picker, String title) {
        int row = titles(picker).indexOf(title);
        assertTrue(title + " not in " + titles(picker), row >= 0);
        ListView list = picker.listView;
        list.performItemClick(list, row, row);
    }

    /** The chapter page the reader shows, "" while there is none. */
    static String shownPage(AppMainActivity main) {
        AudioPlayerFragment viewer = main.getBookViewer();
        ChapterFragment chapter = viewer == null ? null : viewer.getPrimaryPlayer();
        return chapter == null ? "" : FeedJobTest.shownHtml(chapter.webView);
    }

    @Test
    public void addsABibleOfALanguageAndReadsItsChapter() throws Exception {
        StubServers stubs = StubServers.startAll();
        try {
            ApiClientHolder.retrofit = null;   // a fresh process has built no client yet
            FeedJobTest.online();
            AppMainActivity main = AppStartTest.startApp();
            ReadJobsTest.openContentsItem(main, 2);   // Genesis 1 of the shipped collection

            MenuItem layouts = ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().findItem(102);
            main.onNavigationItemSelected(layouts);
            shadowOf(Looper.getMainLooper()).idle();
            Button add = AppStartTest.top(main).getView().findViewById(R.id.bible_button);
            assertEquals(View.VISIBLE, add.getVisibility());
            add.performClick();
            shadowOf(Looper.getMainLooper()).idle();

            // Languages: the suggested ones are those of the device's country (US).
            LanguagePickerFragment picker = (LanguagePickerFragment) AppStartTest.top(main);
            AppStartTest.idleUntil(() -> picker.suggestedLoaded && picker.allLoaded);
            assertEquals(List.of("English"), titles(picker));
            assertEquals(2, picker.bibleItems.size());   // the "All" tab: the languages that have Bibles
            tap(picker, "English");

            // The Bibles of that language, then one of them added.
            AppStartTest.idleUntil(() -> !picker.filteredItems.isEmpty()
                    && ((ListItem) picker.filteredItems.get(0)).value instanceof BibleMetadata);
            assertEquals(List.of("KJVA", "WEB"), titles(picker));
            tap(picker, "WEB");
            AppStartTest.idleUntil(() -> AppStartTest.top(main) instanceof LayoutTabsFragment);
            BookModel web = main.getState().findBookById(206);
            assertNotNull(web);
            assertEquals("WEB", web.abbreviation);
            File saved = new File(main.getFilesDir(), "youversion/bible-206/book-collection.xml");
            assertTrue(saved.getPath(), saved.isFile());

            // Applying the layout shows the new Bible's Genesis 1 in the reader.
            main.onOptionsItemSelected(new RoboMenuItem(2131362232));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(web, main.getState().getFirstPanelBook());
            AppStartTest.idleUntil(() -> shownPage(main).contains("hovering over the surface"));
            String page = shownPage(main);
            assertTrue(page.contains("In the beginning, God created the heavens and the earth."));
            assertTrue(page.contains("<div id=\"s1\">The&nbsp;Creation</div>"));
            assertTrue(page.contains("<a href=\"F-0\"><sup>a</sup></a>"));
            assertFalse(page.contains("the Spirit of God moved over the waters"));   // the shipped text

            // After a restart the added Bible is there again, and its chapter is read from the
            // copy saved on the device (the platform is now out of reach).
            AppStartTest.idleUntil(() -> main.getBookViewer().getChildFragmentManager().getFragments().stream()
                    .noneMatch(f -> f instanceof ChapterFragment && ((ChapterFragment) f).pendingKey != null));
            stubs.stopAll();
            AppMainActivity again = AppStartTest.startApp();
            BookModel webAgain = again.getState().findBookById(206);
            assertNotNull(webAgain);
            assertEquals(webAgain, again.getState().getFirstPanelBook());
            again.openRequestedPage(new ScriptureReference(webAgain.getBookId() + "|GEN.1"));   // as a reference link does
            AppStartTest.idleUntil(() -> shownPage(again).contains("hovering over the surface"));
        } finally {
            stubs.stopAll();
        }
    }
}
