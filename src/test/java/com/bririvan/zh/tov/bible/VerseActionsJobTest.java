package com.bririvan.zh.tov.bible;

import static com.bririvan.zh.tov.bible.ReadJobsTest.click;
import static com.bririvan.zh.tov.bible.ReadJobsTest.html;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.annotation.AnnotationType;
import app.annotations.AnnotationList;
import app.reader.AudioPlayerFragment;
import app.reader.ChapterFragment;
import app.reader.NoteEditFragment;

/** Verse actions: verses selected by tapping (SELECT- links), then copied, highlighted, bookmarked, shared, noted. */
@RunWith(RobolectricTestRunner.class)
public class VerseActionsJobTest {

    /** Clicks the view with the given tag in a bar. */
    static void press(Object bar, int tag) {
        View button = ((LinearLayout) bar).findViewWithTag(tag);
        assertNotNull("no button " + tag, button);
        button.performClick();
        ToolsJobSteps.idle();
    }

    @Test
    public void selectedVersesAreCopiedHighlightedBookmarkedSharedAndNoted() throws Exception {
        AppMainActivity main = AppStartTest.startApp();
        ChapterFragment gen1 = ReadJobsTest.openContentsItem(main, 2);
        List<String> ids = new ArrayList<>();
        Matcher m = Pattern.compile("<div id=\"([^\"]+)\" class=\"txs seltxt").matcher(html(gen1.webView));
        while (m.find()) if (!ids.contains(m.group(1))) ids.add(m.group(1));
        assertTrue(ids.toString(), ids.size() >= 2);

        // Two verses tapped: the selection bar shows; copy puts their text on the clipboard.
        click(gen1.webView, "SELECT-" + ids.get(0));
        click(gen1.webView, "SELECT-" + ids.get(1));
        assertEquals(2, gen1.selectedLabels.size());
        AudioPlayerFragment viewer = main.getBookViewer();
        assertEquals(View.VISIBLE, ((View) viewer.backgroundStyle.source).getVisibility());
        press(viewer.backgroundStyle.context, 22);
        String copied = ((ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied, copied.contains("God created the heavens and the earth"));
        assertTrue(gen1.selectedLabels.isEmpty());

        // Highlight: the highlight button shows the pens; pen 2 marks the verse.
        click(gen1.webView, "SELECT-" + ids.get(0));
        press(viewer.backgroundStyle.context, 19);
        press(viewer.bottomBarB.context, 2);
        AnnotationList highlights = gen1.chapterInfo.getAnnotations().findAllOfType(ids.get(0), AnnotationType.HIGHLIGHT);
        assertEquals("2", ((app.annotation.Annotation) highlights.get(0)).color);

        // Bookmark.
        click(gen1.webView, "SELECT-" + ids.get(1));
        press(viewer.backgroundStyle.context, 21);
        assertNotNull(gen1.chapterInfo.getAnnotations().findAllOfType(ids.get(1), AnnotationType.BOOKMARK));

        // Share: the text goes to the system's chooser (or the share choices popup).
        click(gen1.webView, "SELECT-" + ids.get(0));
        press(viewer.backgroundStyle.context, 18);
        if (main.getTextConfigHelper().popupWindow.isShowing()) {   // a chapter with audio offers text, audio, video
            main.getTextConfigHelper().popupWindow.getContentView().findViewWithTag(100).performClick();
            ToolsJobSteps.idle();
        }
        Intent shared = shadowOf(main).getNextStartedActivity();
        assertNotNull("nothing shared", shared);
        String text = ((Intent) shared.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("God created the heavens"));

        // Note: the note editor opens for the verse.
        click(gen1.webView, "SELECT-" + ids.get(1));
        press(viewer.backgroundStyle.context, 20);
        assertTrue(String.valueOf(AppStartTest.top(main)), AppStartTest.top(main) instanceof NoteEditFragment);
    }
}
