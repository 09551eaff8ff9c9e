package com.bririvan.zh.tov.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.reader.ChapterFragment;
import app.reader.ContentsFragment;

/** Picture books and video links: a Bloom picture book's pages, and a VIDEO- link in the text. */
@RunWith(RobolectricTestRunner.class)
public class PictureBookJobTest {

    @Test
    public void opensAPictureBookPageAndPlaysAVideoLink() throws Exception {
        AppMainActivity main = AppStartTest.startApp();
        ContentsLinks.clickItem((ContentsFragment) AppStartTest.currentPage(main), "Creation Story");
        ChapterFragment page1 = ReadJobsTest.shownChapter(main);
        String html = ReadJobsTest.html(page1.webView);
        // The first numbered page of the book (the cover is skipped): its text in the page, the
        // editor's markup and the picture's container cut out, and its picture above the text.
        assertTrue(html, html.contains("<body class=\"story\">") && html.contains("In the beginning God made the light."));
        assertTrue(html, !html.contains("bloom-editable") && !html.contains("<img"));
        assertEquals(page1.imageView, page1.getMainContainer().getChildAt(0));
        assertTrue(page1.imageView.getDrawable().getIntrinsicWidth() > 0);
        assertEquals("STY", main.getCurrentPosition().book);
        // Page 2, chosen in the chapter selector, shows its own text and picture.
        main.actionTextView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ReadJobsTest.button(main.getTextConfigHelper().chapterSection.items, "2").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ChapterFragment page2 = ReadJobsTest.shownChapter(main);
        assertTrue(ReadJobsTest.html(page2.webView).contains("God made the sky and the sea."));

        main.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        ContentsLinks.clickItem((ContentsFragment) AppStartTest.top(main), "The Wedding at Cana");
        ChapterFragment john2 = ReadJobsTest.shownChapter(main);
        String text = ReadJobsTest.html(john2.webView);
        // The video's play button after verse 1; a tap plays the shipped file in the page.
        assertTrue(text, text.contains("href=\"VIDEO-0\""));
        ReadJobsTest.click(john2.webView, "VIDEO-0");
        assertEquals("playVideoFile('VIDEO0', 'video/cana.mp4')", shadowOf(john2.webView).getLastEvaluatedJavascript());
        assertTrue(main.getAssets().open("video/cana.mp4").available() > 0);
    }
}
