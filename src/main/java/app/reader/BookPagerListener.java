/*
 * Keeps the main pager in step with the secondary pager once a user drag on the secondary pager
 * comes to rest. onPageScrollStateChanged uses the fragment's audioFocused flag as a one-shot
 * marker: it is set when dragging starts and cleared when the pager returns to idle. Only in that
 * idle-after-drag case is the selected secondary page turned into a reference, matched to a page
 * of the queue model, and shown on the main pager. Page changes that never pass through the
 * dragging state leave the flag unset, so they do not sync.
 */
package app.reader;

import android.util.Log;
import android.webkit.WebView;

import androidx.viewpager.widget.ViewPager;

import app.reader2.BookDocument;
import app.reader2.BookModel;
import app.reader2.PassageLabel;
import app.reader2.Section;

// Handles page changes of the second pager and moves the main pager to the matching page
public final class BookPagerListener implements ViewPager.OnPageChangeListener {

  /**
   * Fragment that owns both pagers, their adapters, and the audioFocused, autoAdvance and
   * focusState fields this listener reads and writes.
   */
  public final AudioPlayerFragment f;

  public BookPagerListener(AudioPlayerFragment fragment) {
    this.f = fragment;
  }

  // Fires whenever user selects a new page
  @Override
  public final void onPageSelected(int position) {
    // Pauses the WebView of both chapter fragments, each only when the fragment and its view
    // exist, so neither keeps running while another page is shown.
    AudioPlayerFragment fragment = f;
    ChapterFragment primary = fragment.getPrimaryPlayer();
    if (primary != null) {
      WebView webView = primary.webView;
      if (webView != null) {
        webView.onPause();
      }
    }

    ChapterFragment secondary = fragment.getSecondaryPlayer();
    if (secondary != null) {
      WebView webView = secondary.webView;
      if (webView != null) {
        webView.onPause();
      }
    }

    fragment.refreshControls();
  }

  // Fires while page is actively scrolling or paging
  @Override
  public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    // Runs on every scroll frame, not only when a scroll finishes, so the copy adapter is marked
    // not user-visible as soon as any movement starts.
    f.pagerAdapterCopy.setUserVisible(false);
  }

  // State: 0 = idle, 1 = dragging, 2 = settling after fling/release
  @Override
  public final void onPageScrollStateChanged(int state) {
    AudioPlayerFragment fragment = f;
    // State 1 (dragging) only records that the user started the change; the sync waits for the
    // later idle state.
    if (state == 1) {
      fragment.audioFocused = true;
      return;
    }

    // The sync needs the main pager, the idle state and a drag recorded earlier; the settling
    // state 2 falls through without touching the flag.
    if (fragment.pager != null && state == 0 && fragment.audioFocused) {
      int selectedPage = fragment.secondaryPager.getCurrentItem();
      BookModel pagerModel = fragment.getQueue();
      BookModel projectModel = fragment.getPlaylistModel();
      // Resolves the secondary page into a reference whose host is the book document and whose
      // optional source is the section.
      PassageLabel reference = fragment.getPageCache().buildPagerState(selectedPage, projectModel);
      StringBuilder sb = new StringBuilder();
      sb.append("Current reference of page ");
      sb.append(selectedPage).append(" in Pager 2: ");
      sb.append(reference.toString());
      Log.d("AB-BookFragment", sb.toString());
      BookDocument doc = (BookDocument) reference.host;

      int pageIndex = -1;
      if (doc != null) {
        String identifier = doc.pageLabel;
        // The book is matched by page label in the queue model's sections, so the two pagers may
        // list different models of the same books.
        BookDocument target = pagerModel.sections.findNamed(identifier);
        if (target != null) {
          fragment.getPageCache().loadBookIfNeeded(pagerModel, target);
          Section page;
          int level;
          // With no source section the level is 0 and the intro page is used; for example, level 3
          // asks getPageOrLast for page 3 of the target book.
          if (reference.hasSource()) {
            Section ref = (Section) reference.source;
            level = ref.level;
          } else {
            level = 0;
          }

          if (level > 0) {
            page = AudioPlayerFragment.getPageOrLast(level, target);
          } else {
            page = target.getIntroPage();
          }

          if (page != null) {
            pageIndex = fragment.computeVerseIndex(target, page);
          }
        }
      }

      // pageIndex stays -1 when the document, the matching book or the page is missing, and the
      // else branch then disables swiping.
      if (pageIndex >= 0) {
        AudioPlayerFragment.setPagerSwipeable(fragment.pager, fragment.getLibraryStore());
        fragment.pagerAdapter.setUserVisible(false);
        // With autoAdvance set, the main pager is not moved, but focusState still records the
        // matched index.
        if (!fragment.autoAdvance) {
          fragment.pager.setCurrentItem(pageIndex, false);
          ChapterFragment currentFrag = fragment.pagerAdapter.currentFragment;
          if (currentFrag != null) {
            currentFrag.refreshLayout();
            // pendingRefresh is cleared before displayPage runs, so a deferred display happens
            // only once.
            if (currentFrag.pendingRefresh) {
              currentFrag.pendingRefresh = false;
              currentFrag.displayPage();
            }
          }

          // Calls the main pager's own listener directly with the new index.
          fragment.pageChangeListener.onPageSelected(pageIndex);
        }

        fragment.focusState = pageIndex;
      } else {
        fragment.pagerAdapter.setUserVisible(true);
        fragment.pager.setSwipeable(false);
      }

      fragment.audioFocused = false;
      return;
    }

    // Any idle state that skipped the sync above still clears the flag, so a later programmatic
    // change cannot reuse an old drag.
    if (state == 0) {
      fragment.audioFocused = false;
    }
  }
}
