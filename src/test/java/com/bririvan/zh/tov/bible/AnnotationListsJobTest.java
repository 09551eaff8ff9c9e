package com.bririvan.zh.tov.bible;

import static com.bririvan.zh.tov.bible.ReadJobsTest.click;
import static com.bririvan.zh.tov.bible.ToolsJobSteps.clickLink;
import static com.bririvan.zh.tov.bible.ToolsJobSteps.idle;
import static com.bririvan.zh.tov.bible.ToolsJobSteps.openDrawerItem;
import static com.bririvan.zh.tov.bible.ToolsJobSteps.pageOf;
import static com.bririvan.zh.tov.bible.VerseActionsJobTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.appcompat.widget.ListPopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import app.reader.AnnotationsFragment;
import app.reader.AudioPlayerFragment;
import app.reader.ChapterFragment;
import app.reader.NoteEditFragment;
import app.annotation.SortType;

/** Annotation lists: bookmarks, highlights and notes made in a chapter are listed, viewed, edited, shared, sorted and deleted. */
@RunWith(RobolectricTestRunner.class)
public class AnnotationListsJobTest {

    @Test
    public void bookmarksAndHighlightsAreListedViewedSharedSortedAndDeleted() throws Exception {
        AppMainActivity main = AppStartTest.startApp();
        ChapterFragment gen1 = ReadJobsTest.openContentsItem(main, 2);
        AudioPlayerFragment viewer = main.getBookViewer();
        click(gen1.webView, "SELECT-3");
        press(viewer.backgroundStyle.context, 21);   // bookmark Genesis 1:3
        click(gen1.webView, "SELECT-1");
        press(viewer.backgroundStyle.context, 19);
        press(viewer.bottomBarB.context, 2);         // highlight Genesis 1:1

        openDrawerItem(main, 200);
        AnnotationsFragment bookmarks = (AnnotationsFragment) AppStartTest.top(main);
        String page = pageOf(bookmarks.webView);
        assertTrue(page, page.contains("href=\"I-0\"") && page.contains("Gen 1:3"));
        // Share sends the bookmark's text out.
        clickLink(bookmarks.webView, "S-0");
        Intent shared = shadowOf(main).getNextStartedActivity();
        assertNotNull("nothing shared", shared);
        // View opens the chapter at the verse.
        clickLink(bookmarks.webView, "I-0");
        assertEquals("GEN", main.getCurrentPosition().book);

        // The highlights list, sorted by reference from the toolbar's sort menu.
        openDrawerItem(main, 202);
        AnnotationsFragment highlights = (AnnotationsFragment) AppStartTest.top(main);
        assertTrue(pageOf(highlights.webView).contains("Gen 1:1"));
        main.onOptionsItemSelected(((androidx.appcompat.widget.Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(2131362244));
        idle();
        ListPopupWindow sort = (ListPopupWindow) main.getDialogHelper().extra;
        sort.performItemClick(0);
        idle();
        assertEquals(SortType.REFERENCE, highlights.sortOrder);
        assertTrue(pageOf(highlights.webView).contains("Gen 1:1"));

        // Delete takes the highlight out of the list and the store.
        clickLink(highlights.webView, "D-0");
        openDrawerItem(main, 202);
        highlights = (AnnotationsFragment) AppStartTest.top(main);
        assertTrue(pageOf(highlights.webView), !pageOf(highlights.webView).contains("href=\"I-0\""));

        // A new start of the app (a new application on the same files) lists the bookmark again.
        AppMainActivity again = AppStartTest.restartApp();
        openDrawerItem(again, 200);
        page = pageOf(((AnnotationsFragment) AppStartTest.top(again)).webView);
        assertTrue(page, page.contains("Gen 1:3"));
    }

    /** Types a note's text in the open note editor and saves it with the toolbar's save button. */
    static void writeNote(AppMainActivity main, String text) {
        NoteEditFragment editor = (NoteEditFragment) AppStartTest.top(main);
        editor.inputView.setText(text);
        main.onOptionsItemSelected(new RoboMenuItem(2131362232));
        idle();
    }

    @Test
    public void aNoteIsListedAndEdited() throws Exception {
        AppMainActivity main = AppStartTest.startApp();
        ChapterFragment gen1 = ReadJobsTest.openContentsItem(main, 2);
        click(gen1.webView, "SELECT-2");
        press(main.getBookViewer().backgroundStyle.context, 20);
        writeNote(main, "Waters before light");

        openDrawerItem(main, 201);
        AnnotationsFragment notes = (AnnotationsFragment) AppStartTest.top(main);
        String page = pageOf(notes.webView);
        assertTrue(page, page.contains("Gen 1:2") && page.contains("Waters before light"));
        // Edit opens the note in the editor; the saved change shows in the list.
        clickLink(notes.webView, "E-0");
        writeNote(main, "Darkness over the deep");
        openDrawerItem(main, 201);
        page = pageOf(((AnnotationsFragment) AppStartTest.top(main)).webView);
        assertTrue(page, page.contains("Darkness over the deep") && !page.contains("Waters before light"));
    }

    /** Chooses the n-th entry of the toolbar's sort menu on an annotation list. */
    static void sortBy(AppMainActivity main, int entry) {
        main.onOptionsItemSelected(((androidx.appcompat.widget.Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(2131362244));
        idle();
        ((ListPopupWindow) main.getDialogHelper().extra).performItemClick(entry);
        idle();
    }

    @Test
    public void highlightsSortByColourDateAndReferenceAndANoteIsSharedAndDeleted() throws Exception {
        AppMainActivity main = AppStartTest.startApp();
        ChapterFragment gen1 = ReadJobsTest.openContentsItem(main, 2);
        AudioPlayerFragment viewer = main.getBookViewer();
        click(gen1.webView, "SELECT-1");
        press(viewer.backgroundStyle.context, 19);
        press(viewer.bottomBarB.context, 1);         // Genesis 1:1 with pen 1
        Thread.sleep(1100);                          // the store keeps whole seconds
        click(gen1.webView, "SELECT-3");
        press(viewer.backgroundStyle.context, 19);
        press(viewer.bottomBarB.context, 3);         // then Genesis 1:3 with pen 3
        click(gen1.webView, "SELECT-2");
        press(viewer.backgroundStyle.context, 20);
        writeNote(main, "Waters before light");

        // The highlights page's sort menu: by colour pen 1 comes first, by date the newest, by reference 1:1.
        openDrawerItem(main, 202);
        AnnotationsFragment highlights = (AnnotationsFragment) AppStartTest.top(main);
        String[] firstBy = {"Gen 1:1", "Gen 1:3", "Gen 1:1"};
        int[] entries = {2, 1, 0};
        String page = null;
        for (int i = 0; i < 3; i++) {
            sortBy(main, entries[i]);
            page = pageOf(highlights.webView);
            String other = firstBy[i].equals("Gen 1:1") ? "Gen 1:3" : "Gen 1:1";
            assertTrue(i + page, page.indexOf(firstBy[i]) >= 0 && page.indexOf(firstBy[i]) < page.indexOf(other));
        }
        assertEquals(SortType.REFERENCE, highlights.sortOrder);
        assertTrue(page, page.indexOf("color hlp1") >= 0 && page.indexOf("color hlp1") < page.indexOf("color hlp3"));

        // The note's share sends its reference and text; delete hides it and it stays gone.
        openDrawerItem(main, 201);
        AnnotationsFragment notes = (AnnotationsFragment) AppStartTest.top(main);
        clickLink(notes.webView, "S-0");
        Intent shared = shadowOf(main).getNextStartedActivity();
        assertNotNull("nothing shared", shared);
        Intent inner = shared.getParcelableExtra(Intent.EXTRA_INTENT);
        String text = (inner != null ? inner : shared).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Gen 1:2") && text.contains("Waters before light"));
        clickLink(notes.webView, "D-0");
        assertEquals("hideAnnotation(0)", shadowOf(notes.webView).getLastEvaluatedJavascript());
        openDrawerItem(main, 201);
        page = pageOf(((AnnotationsFragment) AppStartTest.top(main)).webView);
        assertTrue(page, !page.contains("Waters before light") && page.contains("annotation-message-none"));
    }
}
