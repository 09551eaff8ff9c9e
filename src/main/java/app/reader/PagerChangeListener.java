/*
 * Watches the primary pager of AudioPlayerFragment. Scrolling turns off user visibility in the
 * adapter. When scrolling settles, a pending autoPlay is cleared and the primary player paused.
 * Selecting a page pauses the WebViews, forwards the event, and may rebuild panes, tabs and book
 * options when the current chapter changes.
 */
package app.reader;

import androidx.viewpager.widget.ViewPager;

import app.reader2.BookDocument;

/**
 * Page change listener for the primary ViewPager.
 */
public final class PagerChangeListener implements ViewPager.OnPageChangeListener {
    public final AudioPlayerFragment owner;

    public PagerChangeListener(AudioPlayerFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onPageScrolled(int position, float offset, int offsetPixels) {
        owner.pagerAdapter.setUserVisible(false);
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
        AudioPlayerFragment o = owner;
        // autoPlay lasts only until the scroll settles, then the primary player is paused once.
        if (state == ViewPager.SCROLL_STATE_IDLE && o.autoPlay) {
            o.autoPlay = false;
            ChapterFragment player = o.getPrimaryPlayer();
            if (player != null) player.pauseAudio();
        }
        if (o.secondaryPager != null && state == ViewPager.SCROLL_STATE_IDLE) {
            o.seekToCurrentPage(false);
        }
    }

    @Override
    public final void onPageSelected(int position) {
        AudioPlayerFragment o = owner;
        // Outside autoPlay, both players' WebViews are paused whenever a page is selected.
        if (!o.autoPlay) {
            ChapterFragment player = o.getPrimaryPlayer();
            if (player != null && player.webView != null) player.webView.onPause();
            player = o.getSecondaryPlayer();
            if (player != null && player.webView != null) player.webView.onPause();
        }
        // The chapter is captured before the forwarded listener and setupPanes run, so the
        // comparison below detects whether they changed it.
        BookDocument book = o.getBookContext().currentChapter;
        if (!o.autoAdvance) o.pageChangeListener.onPageSelected(position);
        o.focusState = position;
        // This parses as (paneContainer != leftPanel) != isSearchEnabled(), and configChanging is
        // true only while setupPanes runs.
        if (o.paneContainer != o.leftPanel != o.isSearchEnabled()) {
            o.configChanging = true;
            o.setupPanes(o.getBookContext().currentChapter);
            o.configChanging = false;
        }
        BookDocument current = o.getBookContext().currentChapter;
        if (book != current) {
            o.bookId = (current != null) ? current.pageLabel : o.bookId;
            AudioPlayerFragment.setPagerSwipeable(o.pager, current);
            o.rebuildTabs();
            o.updateBookOptions();
        }
        if (o.secondaryPager != null && !o.autoAdvance) {
            o.seekToCurrentPage(false);
        }
        // Insets are requested on every selection, whether or not the chapter changed.
        o.requestInsets();
    }
}
