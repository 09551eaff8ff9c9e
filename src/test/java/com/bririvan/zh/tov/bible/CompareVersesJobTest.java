package com.bririvan.zh.tov.bible;

import static com.bririvan.zh.tov.bible.ReadJobsTest.click;
import static com.bririvan.zh.tov.bible.ToolsJobSteps.pageOf;
import static com.bririvan.zh.tov.bible.VerseActionsJobTest.press;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.reader.ChapterFragment;
import app.reader.CompareVersesFragment;

/** Compare verses: a selected verse is shown in each collection on the compare screen. */
@RunWith(RobolectricTestRunner.class)
public class CompareVersesJobTest {

    @Test
    public void aSelectedVerseIsShownInEveryCollection() throws Exception {
        AppMainActivity main = AppStartTest.startApp();
        ChapterFragment gen1 = ReadJobsTest.openContentsItem(main, 2);
        // The page has finished loading, as the web view reports it.
        org.robolectric.Shadows.shadowOf(gen1.webView).getWebViewClient().onPageFinished(gen1.webView, "file:///android_asset/");
        ToolsJobSteps.idle();
        click(gen1.webView, "SELECT-1");
        press(main.getBookViewer().backgroundStyle.context, 23);
        Object top = AppStartTest.top(main);
        assertTrue(String.valueOf(top), top instanceof CompareVersesFragment);
        String page = pageOf(((CompareVersesFragment) top).webView);
        assertTrue(page, page.contains("God created the heavens and the earth") && page.contains("At the start, God made the sky and the land"));
        // Each collection's heading is its name (stored under "default"), and no font is named "null".
        assertTrue(page, page.contains("<h2>Sample English Bible</h2>") && !page.contains("null"));
    }
}
