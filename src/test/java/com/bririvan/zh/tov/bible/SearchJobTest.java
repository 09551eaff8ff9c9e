package com.bririvan.zh.tov.bible;

import static com.bririvan.zh.tov.bible.AppStartTest.idleUntil;
import static com.bririvan.zh.tov.bible.AppStartTest.startApp;
import static com.bririvan.zh.tov.bible.AppStartTest.top;
import static com.bririvan.zh.tov.bible.ToolsJobSteps.idle;
import static com.bririvan.zh.tov.bible.ToolsJobSteps.openDrawerItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.reader.ChapterFragment;
import app.reader.SearchFragment;
import app.reader2.ReferenceWithText;
import app.ui.WebActionHandler;

/** Search: the drawer's search screen finds whole words and a result opens its chapter (or its picture-book page). */
@RunWith(RobolectricTestRunner.class)
public class SearchJobTest {

    static String search(AppMainActivity main, SearchFragment search, String text, boolean wholeWords) throws InterruptedException {
        search.searchEntry.setText(text);
        search.wholeWordsCheck.setChecked(wholeWords);
        search.searchButton.performClick();
        idleUntil(() -> search.searchTask.future.isDone());
        idle();
        StringBuilder found = new StringBuilder();
        for (Object o : main.getState().bookmarks) {
            ReferenceWithText r = (ReferenceWithText) o;
            found.append(r.reference.book).append(' ').append(r.reference.startChapter).append(':').append(r.reference.formatVerses()).append(';');
        }
        return found.toString();
    }

    @Test
    public void findsWholeWordsAndOpensTheChosenResult() throws InterruptedException {
        AppMainActivity main = startApp();
        openDrawerItem(main, 101);
        SearchFragment search = (SearchFragment) top(main);

        // "ligh" is only part of "light": no whole word, and the screen says so.
        assertEquals("", search(main, search, "ligh", true));
        assertEquals(View.VISIBLE, search.searchingView.getVisibility());
        assertEquals("No Matches Found", search.progressLabel.getText().toString());
        search.cancelButton.performClick();   // now "search again": back to the entry
        assertEquals("GEN 1:2;GEN 1:4;GEN 1:5;JHN 1:5;", search(main, search, "dark", false));
        search.cancelButton.performClick();
        // A full stop typed in the term is a full stop: "light." is found only where it ends a sentence.
        assertEquals("GEN 1:3;JHN 1:7;STY 1:;", search(main, search, "light.", false));
        search.cancelButton.performClick();
        // A reference to a range of verses gives that range, with the text of each of its verses.
        assertEquals("JHN 1:2-3;", search(main, search, "John 1:2-3", false));
        String rangeText = ((ReferenceWithText) main.getState().bookmarks.get(0)).text;
        assertTrue(rangeText, rangeText.contains("He was with God") && rangeText.contains("All things were made through him."));
        search.cancelButton.performClick();

        // A picture book's page has no verses: its hit is the page ("Story 1") with the page's text.
        assertEquals("GEN 1:3;GEN 1:4;GEN 1:5;JHN 1:4;JHN 1:5;JHN 1:7;STY 1:;", search(main, search, "light", true));
        assertEquals(7, search.resultsList.getAdapter().getCount());
        assertEquals(View.GONE, search.searchingView.getVisibility());
        View row = search.resultsList.getAdapter().getView(6, null, search.resultsList);
        assertEquals("Story 1", ((TextView) row.findViewById(R.id.reference)).getText().toString());
        assertEquals("In the beginning God made the light.", ((TextView) row.findViewById(R.id.context)).getText().toString().trim());

        // Tapping the fourth result opens John 1 at verse 4.
        search.resultsList.performItemClick(null, 3, 3);
        idle();
        assertEquals("AudioPlayerFragment", top(main).getClass().getSimpleName());
        assertEquals("C01|JHN.1.4", main.getCurrentPosition().format());

        // Back to the results; tapping the picture-page hit opens that page, its picture above its text.
        main.getOnBackPressedDispatcher().onBackPressed();
        idle();
        ((SearchFragment) top(main)).resultsList.performItemClick(null, 6, 6);
        idle();
        assertEquals("C01|STY.1", main.getCurrentPosition().format());
        ChapterFragment page = ReadJobsTest.shownChapter(main);
        assertTrue(ReadJobsTest.html(page.webView).contains("In the beginning God made the light."));
        assertEquals(page.imageView, page.getMainContainer().getChildAt(0));
    }
}
