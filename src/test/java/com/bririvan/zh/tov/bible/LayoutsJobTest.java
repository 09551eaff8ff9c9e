/*
 * Drives the layout screen through choose and checks what the reader shows after each layout is
 * applied. choose opens the screen from drawer item 102 and selects a tab. For each pane it opens
 * the selector dialog with that pane's link and clicks the list entry whose title matches. It
 * captures the layout page and then applies the layout with the toolbar action. The first test
 * moves from two panes to verse by verse to single pane on one chapter. The second leaves the
 * screen by the back arrow without applying and answers yes to the question shown.
 */
package com.bririvan.zh.tov.bible;

import static com.bririvan.zh.tov.bible.ReadJobsTest.click;
import static com.bririvan.zh.tov.bible.ReadJobsTest.html;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import app.books.export.LayoutListDialog;
import app.books.export.LayoutTabsFragment;
import app.reader.AudioPlayerFragment;
import app.ui.MessageDialog;
import app.ui.WebPageFragment;

/** Layouts: the layout screen's tabs switch the reader between single pane, two panes and verse by verse (interlinear). */
@RunWith(RobolectricTestRunner.class)
public class LayoutsJobTest {

    /**
     * Opens the layout screen from the drawer and taps the layout's tab; for each pane, taps the pane's
     * entry and picks the collection from the list shown; then taps the toolbar's Done. Returns the layout page.
     */
    static String choose(AppMainActivity main, int tab, String... collections) {
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().findItem(102));
        shadowOf(Looper.getMainLooper()).idle();
        LayoutTabsFragment tabs = (LayoutTabsFragment) AppStartTest.top(main);
        ((TabLayout) tabs.getView().findViewById(R.id.tab_layout)).getTabAt(tab).select();
        shadowOf(Looper.getMainLooper()).idle();
        // The pager adapter's item at the same index as the tab holds the WebView whose links name
        // the panes.
        WebView layoutPage = ((WebPageFragment) tabs.pagerAdapter.getItem(tab)).webView;
        for (int pane = 0; pane < collections.length; pane++) {
            // Pane links are numbered from 0 ("I-0", "I-1"), and each click opens the dialog
            // tagged "Layout_Selector".
            click(layoutPage, "I-" + pane);
            LayoutListDialog list = (LayoutListDialog) main.getSupportFragmentManager().findFragmentByTag("Layout_Selector");
            assertTrue(html(list.webView).contains(collections[pane]));
            // The link index matches the list position, so the loop finds the first item with that
            // exact title. If the title is missing, get runs past the end and throws; the contains
            // check above reports that case more clearly first.
            int n = 0;
            while (!list.items.get(n).title.equals(collections[pane])) n++;
            click(list.webView, "I-" + n);
        }
        // The page is read before the toolbar action, so it still shows the choices made on the
        // layout screen.
        String page = html(layoutPage);
        main.onOptionsItemSelected(((androidx.appcompat.widget.Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(2131362232));
        shadowOf(Looper.getMainLooper()).idle();
        return page;
    }

    @Test
    public void eachLayoutShowsTheChapterInIt() throws Exception {
        AppMainActivity main = AppStartTest.startApp();
        // Contents item 2 opens a chapter in the reader; with no layout applied yet, there is no
        // second pane.
        ReadJobsTest.openContentsItem(main, 2);
        assertNull(main.getBookViewer().getSecondaryPlayer());

        String twoPanePage = choose(main, 1, "Sample English Bible", "Simple English Version");
        // The layout page names the collection chosen for each pane.
        assertTrue(twoPanePage, twoPanePage.matches("(?s).*>1<.*Sample English Bible.*>2<.*Simple English Version.*"));
        AudioPlayerFragment viewer = main.getBookViewer();
        assertTrue(html(viewer.getPrimaryPlayer().webView).contains("God created the heavens and the earth"));
        assertTrue(html(viewer.getSecondaryPlayer().webView).contains("At the start, God made the sky and the land"));
        // On a portrait screen the panes are stacked, and the drag handle sits on the line between them.
        assertTrue(viewer.pager.getBottom() <= viewer.secondaryPager.getTop());
        View handle = viewer.overlayView;
        // The handle's middle is its top margin plus half its height. For example, a margin of 390
        // and a height of 20 give 400: a pager bottom of 401 passes and 403 fails the 2-pixel
        // tolerance.
        int handleMiddle = ((FrameLayout.LayoutParams) handle.getLayoutParams()).topMargin + handle.getHeight() / 2;
        assertTrue(handleMiddle + " vs " + viewer.pager.getBottom(), Math.abs(handleMiddle - viewer.pager.getBottom()) <= 2);

        // No pane is picked here, yet the page expected below interleaves both collections, so the
        // two panes set for the previous layout carry over.
        choose(main, 2);
        String page = html(main.getBookViewer().getPrimaryPlayer().webView);
        assertNull(main.getBookViewer().getSecondaryPlayer());
        // Each verse is followed by the same verse in the other collection.
        assertTrue(page, page.contains("<body class=\"verse-by-verse\"") && page.matches("(?s).*God created the heavens and the earth.*"
                + "At the start, God made the sky and the land.*The earth was empty and dark.*The land had no shape and was dark.*"));

        choose(main, 0);
        assertTrue(html(main.getBookViewer().getPrimaryPlayer().webView).contains("<body class=\"single\""));
        assertNull(main.getBookViewer().getSecondaryPlayer());
        // Switching layouts three times still leaves the reader on chapter 1.
        assertEquals(1, main.getCurrentPosition().startChapter);
    }

    @Test
    public void backFromAChangedLayoutAsksToApplyIt() throws Exception {
        AppMainActivity main = AppStartTest.startApp();
        ReadJobsTest.openContentsItem(main, 2);
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().findItem(102));
        shadowOf(Looper.getMainLooper()).idle();
        LayoutTabsFragment tabs = (LayoutTabsFragment) AppStartTest.top(main);
        ((TabLayout) tabs.getView().findViewById(R.id.tab_layout)).getTabAt(2).select();
        shadowOf(Looper.getMainLooper()).idle();

        // The toolbar's back arrow.
        main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        shadowOf(Looper.getMainLooper()).idle();
        MessageDialog ask = (MessageDialog) main.getSupportFragmentManager().findFragmentByTag("Fragment-Message");
        assertNotNull("no question asked", ask);
        // The dialog reports a button press by navigating to an asset URL, so following that URL
        // stands in for tapping Yes.
        ContentsLinks.follow(ask.webView, "file:///android_asset/button-yes");
        assertTrue(html(main.getBookViewer().getPrimaryPlayer().webView).contains("<body class=\"verse-by-verse\""));
    }
}
