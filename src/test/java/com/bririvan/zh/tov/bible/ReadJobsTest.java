package com.bririvan.zh.tov.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.reader.AudioPlayerFragment;
import app.reader.ChapterFragment;
import app.reader.ContentsFragment;
import app.reader.PopupDialogFragment;
import app.reader.popup.ChapterPopup;

/** Reading jobs: each starts the app, opens the contents page's links and reads what the web views show. */
@RunWith(RobolectricTestRunner.class)
public class ReadJobsTest {

    /**
     * Only the most recent loadDataWithBaseURL call is kept, so after a reload the earlier page's
     * HTML is gone; callers must read it before the next tap.
     */
    static String html(WebView view) {
        return shadowOf(view).getLastLoadDataWithBaseURL().data;
    }

    /** A tap on a link in the page: the web view hands its URL to the web view client. */
    static void click(WebView view, String link) {
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "file:///android_asset/" + link);
        // Without idling, the fragment or popup that the client's handling opens would still be
        // pending, and the caller would read the old page.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the contents page's n-th link (its block's id is "I-n") and returns the chapter then shown. */
    static ChapterFragment openContentsItem(AppMainActivity main, int n) {
        // For example, n = 2 taps "I-2", which these tests use to open Genesis 1; n = 3 opens John
        // 3:16.
        click(((ContentsFragment) AppStartTest.currentPage(main)).webView, "I-" + n);
        return shownChapter(main);
    }

    /**
     * Both the book viewer and its primary player must exist. A failed lookup reports which one is
     * missing instead of ending in a NullPointerException later.
     */
    static ChapterFragment shownChapter(AppMainActivity main) {
        AudioPlayerFragment viewer = main.getBookViewer();
        assertNotNull("no reader shown", viewer);
        ChapterFragment chapter = viewer.getPrimaryPlayer();
        assertNotNull("no chapter shown", chapter);
        return chapter;
    }

    /**
     * The cast assumes the fragment under the "popup" tag is a PopupDialogFragment; any other
     * fragment there throws ClassCastException.
     */
    static PopupDialogFragment popup(AppMainActivity main) {
        Fragment popup = main.getSupportFragmentManager().findFragmentByTag("popup");
        assertNotNull("no popup shown", popup);
        return (PopupDialogFragment) popup;
    }

    @Test
    public void readsAChapterAndSwipesToTheNext() throws InterruptedException {
        AppMainActivity main = AppStartTest.startApp();
        ChapterFragment genesis1 = openContentsItem(main, 2);
        String page = html(genesis1.webView);
        assertTrue(page.contains("God created the heavens and the earth"));
        // HtmlRenderer's anchors: a heading, each verse by its number, the footnote and glossary links.
        assertTrue(page.contains("<div id=\"s1\">The&nbsp;Creation</div>"));
        // "(?s)" lets ".*" cross line breaks, so the verse-2 block with its V-2 link is found
        // anywhere in the page, whatever its class value.
        assertTrue(page.matches("(?s).*<div id=\"2\" class=\"[^\"]*\"><a href=\"V-2\" class=\"verse-link\">.*"));
        assertTrue(page.contains("<a href=\"F-0\"><sup>a</sup></a>") && page.contains("<a href=\"G-0-0\">beginning</a>"));
        assertTrue(page.contains("<body class=\"single\" dir=\"ltr\""));
        assertTrue(html(genesis1.webView).contains("the Spirit of God moved over the waters"));

        AudioPlayerFragment viewer = main.getBookViewer();
        // Moving the pager one item forward stands in for a swipe; the idle lets the new page
        // become the primary player before shownChapter reads it.
        viewer.pager.setCurrentItem(viewer.pager.getCurrentItem() + 1);
        shadowOf(Looper.getMainLooper()).idle();
        ChapterFragment genesis2 = shownChapter(main);
        assertTrue(html(genesis2.webView).contains("So the heavens and the earth were finished"));
        assertEquals(2, main.getCurrentPosition().startChapter);
    }

    /** Back closes the popup dialog. */
    static void closePopup(AppMainActivity main) {
        // Back on the dialog dismisses it, and the idle commits the fragment removal, which the
        // test later checks by finding no "popup" tag.
        popup(main).getDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void footnoteCrossReferenceAndGlossaryLinksShowPopups() throws InterruptedException {
        AppMainActivity main = AppStartTest.startApp();
        ChapterFragment genesis1 = openContentsItem(main, 2);

        // Each popup is closed before the next tap, so only one fragment is under the "popup" tag
        // and popup(main) reads the newly opened one.
        click(genesis1.webView, "F-0");
        assertTrue(html(popup(main).webView).contains("When God began to create"));
        closePopup(main);
        click(genesis1.webView, "X-0");
        assertTrue(html(popup(main).webView).contains("John 1:5"));
        closePopup(main);
        click(genesis1.webView, "G-0-0");
        assertTrue(html(popup(main).webView).contains("The first moment of time"));
        closePopup(main);
        assertEquals(null, main.getSupportFragmentManager().findFragmentByTag("popup"));
    }

    /**
     * The label must match exactly. Every item is cast to TextView, so an item of another type
     * fails with ClassCastException rather than being skipped.
     */
    static android.widget.TextView button(java.util.List<?> buttons, String text) {
        for (Object b : buttons) {
            if (((android.widget.TextView) b).getText().toString().equals(text)) return (android.widget.TextView) b;
        }
        throw new AssertionError("no button " + text);
    }

    @Test
    public void aReferenceLinkAndTheSelectorsOpenTheirChapters() throws InterruptedException {
        AppMainActivity main = AppStartTest.startApp();
        ChapterFragment genesis1 = openContentsItem(main, 2);
        click(genesis1.webView, "X-0");
        // The cross-reference's R- link shows the verse in a popup; its L- link opens the chapter.
        click(popup(main).webView, "R-0");
        assertTrue(html(popup(main).webView).contains("The light shines in the darkness"));
        click(popup(main).webView, "L-0");
        assertTrue(html(shownChapter(main).webView).contains("The light shines in the darkness"));
        assertEquals("JHN", main.getCurrentPosition().book);

        // The toolbar's book name opens the book selector, its chapter number the chapter selector;
        // a chapter shows its verses, and a verse opens there (the page goes to its block).
        main.subtitleView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ChapterPopup selector = main.getTextConfigHelper();
        assertEquals("Genesis", button(selector.bookSection.items, "Genesis").getText().toString());
        selector.refresh();   // dismissed
        main.actionTextView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Each selector step reopens or refreshes the helper, so getTextConfigHelper is called
        // again after each idle instead of reusing the old selector.
        button(main.getTextConfigHelper().chapterSection.items, "3").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        button(main.getTextConfigHelper().verseSection.items, "16").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        WebView john3 = shownChapter(main).webView;
        assertTrue(html(john3).contains("a leader of the Jews"));
        assertEquals(3, main.getCurrentPosition().startChapter);
        // The page-finished callback is called by hand because the shadow web view never loads a
        // page; the verse scroll is evaluated only then.
        shadowOf(john3).getWebViewClient().onPageFinished(john3, "file:///android_asset/");
        shadowOf(Looper.getMainLooper()).idle();
        // The evaluated script is passed as the failure message, so a mismatch shows the whole
        // call rather than only false.
        assertTrue(shadowOf(john3).getLastEvaluatedJavascript(), shadowOf(john3).getLastEvaluatedJavascript().contains("('16')"));

        // Another book: the book selector's "Genesis", then its chapter 2 and verse 1.
        main.subtitleView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        button(main.getTextConfigHelper().bookSection.items, "Genesis").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        button(main.getTextConfigHelper().chapterSection.items, "2").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        button(main.getTextConfigHelper().verseSection.items, "1").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(html(shownChapter(main).webView).contains("So the heavens and the earth were finished"));
        assertEquals("GEN", main.getCurrentPosition().book);
        assertEquals(2, main.getCurrentPosition().startChapter);

        // The chapter selector's Introduction button shows the book's introduction.
        main.actionTextView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        button(main.getTextConfigHelper().chapterSection.items, "Introduction").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(html(shownChapter(main).webView).contains("This sample book tells of the"));
        assertEquals(0, main.getCurrentPosition().startChapter);

        // With the Settings page's Verse Selection unticked, the chapter selector has no verse tab.
        main.onNavigationItemSelected(((com.google.android.material.navigation.NavigationView) main.findViewById(R.id.navigation_view)).getMenu().findItem(400));
        shadowOf(Looper.getMainLooper()).idle();
        java.util.List<?> form = main.getState().getFields();
        int verses = 0;
        while (!"verse-selection".equals(((fields.FormField) form.get(verses)).placeholder)) verses++;
        // Following the link toggles the option, and back leaves the Settings page before the
        // chapter selector is opened again.
        ContentsLinks.follow(((app.reader.SettingsFragment) AppStartTest.top(main)).webView, "file:///android_asset/I-" + verses);
        main.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        main.actionTextView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, main.getTextConfigHelper().verseSection);
    }

    /**
     * Depth-first pre-order walk: each view is added before its children, and all views go into
     * the one list that is returned. The order matters to callers that pick the first or last
     * match.
     */
    static java.util.List<android.view.View> views(android.view.View root, java.util.List<android.view.View> out) {
        out.add(root);
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) views(((android.view.ViewGroup) root).getChildAt(i), out);
        }
        return out;
    }

    static void touch(android.view.View view, int action, float x) {
        // Down and event times are 0 and the y value is half the view's height, so only x varies.
        // The event is recycled after dispatch, since it comes from the MotionEvent pool.
        android.view.MotionEvent event = android.view.MotionEvent.obtain(0, 0, action, x, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void textAppearanceChangesTheFontSizeAndTheme() throws InterruptedException {
        AppMainActivity main = AppStartTest.startApp();
        openContentsItem(main, 2);
        android.view.Menu drawer = ((com.google.android.material.navigation.NavigationView) main.findViewById(R.id.navigation_view)).getMenu();
        main.onNavigationItemSelected(drawer.findItem(401));
        shadowOf(Looper.getMainLooper()).idle();
        java.util.List<android.view.View> shown = views(main.getTextConfigHelper().popupWindow.getContentView(), new java.util.ArrayList<>());

        // Dragging the font size slider to its end sets the largest size.
        app.ui5.SeekBar size = null;
        // The null check keeps the first SeekBar in pre-order, taken to be the font size slider.
        for (android.view.View v : shown) if (v instanceof app.ui5.SeekBar && size == null) size = (app.ui5.SeekBar) v;
        // Down near the left edge, then a move and up at width minus 1, drags the slider to its
        // end so its value reaches getMax().
        touch(size, android.view.MotionEvent.ACTION_DOWN, 1);
        touch(size, android.view.MotionEvent.ACTION_MOVE, size.getWidth() - 1);
        touch(size, android.view.MotionEvent.ACTION_UP, size.getWidth() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(size.getMax(), main.getState().readerSettings.landscapeTextSize);
        // The shown page has that size once (its CSS size times its zoom), also after it has loaded.
        ChapterFragment page = shownChapter(main);
        shadowOf(page.webView).getWebViewClient().onPageFinished(page.webView, "file:///android_asset/");
        shadowOf(Looper.getMainLooper()).idle();
        java.util.regex.Matcher css = java.util.regex.Pattern.compile("font-size: ?(\\d+)px").matcher(html(page.webView));
        assertTrue(css.find());
        // The rendered size is the CSS pixel size times the text zoom percent. For example, a
        // maximum of 40 passes with 40px at zoom 100 or 20px at zoom 200, because 40 × 100 = 20 ×
        // 200.
        assertEquals(size.getMax() * 100, Integer.parseInt(css.group(1)) * page.webView.getSettings().getTextZoom());

        // The line height slider gives the next page its line height and leaves its size.
        app.ui5.SeekBar lineHeight = null;
        // The loop keeps overwriting, so the last SeekBar other than the size slider in pre-order
        // is used.
        for (android.view.View v : shown) if (v instanceof app.ui5.SeekBar && v != size) lineHeight = (app.ui5.SeekBar) v;
        app.ui2.BookPagerAdapter pages = (app.ui2.BookPagerAdapter) main.getBookViewer().pager.getAdapter();
        // instantiateItem makes sure the next page's fragment exists, so its zoom can be read
        // before and after the line height change.
        ChapterFragment next = (ChapterFragment) pages.instantiateItem(main.getBookViewer().pager, main.getBookViewer().pager.getCurrentItem() + 1);
        int zoom = next.webView.getSettings().getTextZoom();
        // Down then up at half the width, with no move between, sets a middle value. The assertion
        // then checks that the zoom, and so the size, is unchanged.
        touch(lineHeight, android.view.MotionEvent.ACTION_DOWN, 1);
        touch(lineHeight, android.view.MotionEvent.ACTION_UP, lineHeight.getWidth() / 2f);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(zoom, next.webView.getSettings().getTextZoom());
        assertTrue(shadowOf(next.webView).getLastEvaluatedJavascript().contains("lineHeight='" + main.getState().readerSettings.maxLineWidth + "%'"));

        // A colour theme button switches the preset: the shown page takes its colours, and it is saved.
        for (android.view.View v : shown) if ("Dark".equals(v.getTag())) v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Dark", main.getState().readerSettings.getPresetName());
        assertTrue(html(shownChapter(main).webView).contains("#121212"));
        // The cast exposes the underlying SharedPreferences, showing the preset is stored under
        // "color-theme" and not only held in memory.
        assertEquals("Dark", ((app.network.AppStorage) main.getPreferences()).preferences.getString("color-theme", ""));

        // The font chooser's choice is shown in the page; the body's lang names no font.
        main.onNavigationItemSelected(drawer.findItem(401));
        shadowOf(Looper.getMainLooper()).idle();
        for (android.view.View v : views(main.getTextConfigHelper().popupWindow.getContentView(), new java.util.ArrayList<>())) {
            // Only the first FontPreviewView is clicked; the break stops after the chooser dialog
            // is asked for.
            if (v instanceof app.ui5.FontPreviewView) { v.performClick(); break; }
        }
        shadowOf(Looper.getMainLooper()).idle();
        android.widget.ListView fonts = ((androidx.appcompat.app.AlertDialog) ((androidx.fragment.app.DialogFragment)
                main.getSupportFragmentManager().findFragmentByTag("Fragment-Font-Chooser")).getDialog()).getListView();
        // Every list item labelled "DejaVu Serif" is clicked; performItemClick is given a null
        // view because the handler is only expected to use the position.
        for (int i = 0; i < fonts.getCount(); i++) if ("DejaVu Serif".equals(fonts.getItemAtPosition(i))) fonts.performItemClick(null, i, i);
        shadowOf(Looper.getMainLooper()).idle();
        String font = html(shownChapter(main).webView);
        // The second check makes sure the font name appears only as a font-family and never leaks
        // into the body's lang attribute.
        assertTrue(font, font.contains("font-family: DejaVu Serif") && !font.contains("lang=\"DejaVu"));
    }

    @Test
    public void contentsLinksOpenAReferenceAndAnotherScreen() throws InterruptedException {
        AppMainActivity main = AppStartTest.startApp();
        // "John 3:16" opens the reader at that chapter; back returns to the contents page.
        ChapterFragment john3 = openContentsItem(main, 3);
        assertTrue(html(john3.webView).contains("God loved the world so much"));
        assertEquals("JHN", main.getCurrentPosition().book);
        assertEquals(3, main.getCurrentPosition().startChapter);
        main.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        // "More Screens" links to the second contents screen.
        ContentsFragment contents = (ContentsFragment) AppStartTest.top(main);
        // The lookahead stops the match from crossing another "id=\"I-" before "More Screens", so
        // the captured id belongs to the block that holds that text. DOTALL lets the block span
        // lines.
        java.util.regex.Matcher more = java.util.regex.Pattern.compile("id=\"(I-\\d+)\"(?:(?!id=\"I-).)*More Screens",
                java.util.regex.Pattern.DOTALL).matcher(html(contents.webView));
        assertTrue(more.find());
        // The contents web view itself reloads with the second screen, so no reader or chapter
        // lookup follows.
        click(contents.webView, more.group(1));
        String screen2 = html(contents.webView);
        assertTrue(screen2.contains("News") && screen2.contains("Ask a Question") && !screen2.contains("More Screens"));
    }

    /** The chapter's floating previous/next buttons (NavClickListener): pressed in the shown chapter. */
    static ChapterFragment pressNav(AppMainActivity main, boolean next) {
        // The buttons are found in pre-order. The test expects exactly two, with previous first
        // and next second, and checks their content descriptions so a different order fails.
        java.util.List<android.widget.ImageButton> buttons = new java.util.ArrayList<>();
        for (android.view.View v : views(shownChapter(main).getView(), new java.util.ArrayList<>())) {
            if (v instanceof android.widget.ImageButton) buttons.add((android.widget.ImageButton) v);
        }
        assertEquals(2, buttons.size());
        assertEquals(next ? "Next chapter" : "Previous chapter", buttons.get(next ? 1 : 0).getContentDescription().toString());
        buttons.get(next ? 1 : 0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shownChapter(main);
    }

    @Test
    public void nextAndPreviousButtonsChangeTheChapterAcrossBooks() throws InterruptedException {
        AppMainActivity main = AppStartTest.startApp();
        // Item 2 opens Genesis 1; two presses reach Genesis 3, and the third crosses into John 1.
        openContentsItem(main, 2);
        assertTrue(html(pressNav(main, true).webView).contains("So the heavens and the earth were finished"));
        pressNav(main, true);
        assertEquals(3, main.getCurrentPosition().startChapter);
        // Past Genesis' last chapter the next book begins (swiping between books is on).
        assertTrue(html(pressNav(main, true).webView).contains("He was with God in the beginning"));
        assertEquals("JHN", main.getCurrentPosition().book);
        assertEquals(1, main.getCurrentPosition().startChapter);
        // Pressing previous from John 1 goes back to Genesis 3, the last chapter the test reached
        // in the earlier book.
        pressNav(main, false);
        assertEquals("GEN", main.getCurrentPosition().book);
        assertEquals(3, main.getCurrentPosition().startChapter);
    }

    @Test
    public void aDeepLinkAndANotificationIntentOpenTheirChapters() throws InterruptedException {
        AppMainActivity first = AppStartTest.startApp();
        // A link another app opens: the system finds the main screen by the manifest's intent filter.
        android.content.Intent link = new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse("scripturereader://JHN.3.16"));
        link.addCategory(android.content.Intent.CATEGORY_BROWSABLE);
        // The package manager resolves the browsable link through the manifest's intent filter. A
        // missing filter gives null, which the next line reports.
        android.content.pm.ResolveInfo target = first.getPackageManager().resolveActivity(link, 0);
        assertNotNull("no activity takes the link", target);
        assertEquals(AppMainActivity.class.getName(), target.activityInfo.name);
        // Setting the class makes the intent explicit, so Robolectric builds the activity from
        // exactly the intent a real launch would deliver.
        link.setClassName(first, target.activityInfo.name);
        AppMainActivity linked = org.robolectric.Robolectric.buildActivity(AppMainActivity.class, link).setup().get();
        // The chapter is opened asynchronously after setup, so the test idles until both the
        // viewer and its primary player exist.
        AppStartTest.idleUntil(() -> linked.getBookViewer() != null && linked.getBookViewer().getPrimaryPlayer() != null);
        assertTrue(html(shownChapter(linked).webView).contains("God loved the world so much"));
        assertEquals("JHN", linked.getCurrentPosition().book);
        assertEquals(3, linked.getCurrentPosition().startChapter);
        // Once loaded, the page goes to the verse's block (its id is the verse number).
        WebView john3 = shownChapter(linked).webView;
        // As in the selector test, the page-finished call triggers the script that scrolls to
        // block '16'.
        shadowOf(john3).getWebViewClient().onPageFinished(john3, "file:///android_asset/");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(john3).getLastEvaluatedJavascript(), shadowOf(john3).getLastEvaluatedJavascript().contains("('16')"));

        // A notification's tap intent (BaseNotificationBuilder.createPendingIntent) carrying a reference.
        java.util.HashMap<String, String> extras = new java.util.HashMap<>();
        extras.put("notification-reference", "GEN.2.1");
        // The application builds the pending intent from the extras; the test only passes along
        // the number it uses.
        android.app.PendingIntent tap = ((AppApplication) first.getApplicationContext()).getWebCache().createPendingIntent(extras, 7);
        android.content.Intent[] sent = shadowOf(tap).getSavedIntents();
        // The activity is built from the last of the pending intent's saved intents, which carries
        // the reference.
        android.content.Intent opened = sent[sent.length - 1];
        AppMainActivity notified = org.robolectric.Robolectric.buildActivity(AppMainActivity.class, opened).setup().get();
        AppStartTest.idleUntil(() -> notified.getBookViewer() != null && notified.getBookViewer().getPrimaryPlayer() != null);
        assertTrue(html(shownChapter(notified).webView).contains("So the heavens and the earth were finished"));
        assertEquals("GEN", notified.getCurrentPosition().book);
        assertEquals(2, notified.getCurrentPosition().startChapter);
    }
}
