package com.bririvan.zh.tov.bible;

import static com.bririvan.zh.tov.bible.AppStartTest.idleUntil;
import static com.bririvan.zh.tov.bible.AppStartTest.startApp;
import static com.bririvan.zh.tov.bible.AppStartTest.top;
import static com.bririvan.zh.tov.bible.ToolsJobSteps.idle;
import static com.bririvan.zh.tov.bible.ToolsJobSteps.openDrawerItem;
import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.reader.SearchFragment;
import app.reader2.ReferenceWithText;
import app.ui.WebActionHandler;

/** Search (J10): the drawer's search screen finds whole words and a result opens its chapter. */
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

        assertEquals("GEN 1:3;GEN 1:4;GEN 1:5;JHN 1:4;JHN 1:5;JHN 1:7;", search(main, search, "light", true));
        assertEquals(6, search.resultsList.getAdapter().getCount());
        assertEquals(View.GONE, search.searchingView.getVisibility());

        // Tapping the fourth result opens John 1 at verse 4.
        search.resultsList.performItemClick(null, 3, 3);
        idle();
        assertEquals("AudioPlayerFragment", top(main).getClass().getSimpleName());
        assertEquals("C01|JHN.1.4", main.getCurrentPosition().format());
    }
}
