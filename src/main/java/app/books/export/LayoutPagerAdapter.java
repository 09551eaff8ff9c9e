/*
 * Pager adapter that turns the visible pane modes of the reader settings into consecutive pages,
 * with one lazily created fragment per mode. When pageCount is negative, getCount computes each
 * mode's position once from the session's pane list; a hidden mode gets position -1. getItem and
 * instantiateItem keep the three fragment fields pointing at the live page fragments, so other
 * classes can reach them directly. The owner must set session and a negative pageCount before the
 * pager first asks for its count.
 */
package app.books.export;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.html.PaneMode;
import app.reader2.ReaderSession;
import app.settings2.PaneList;

public final class LayoutPagerAdapter extends FragmentPagerAdapter {

    public SinglePaneLayout singlePaneFragment;
    public TwoPaneLayout twoPaneFragment;

    public InterlinearLayout verseByVerseFragment;

    /**
     * Page positions of each mode, or -1 when that mode is hidden; valid only after getCount has
     * run.
     */
    public int singlePaneIndex;
    public int twoPaneIndex;
    public int verseByVerseIndex;
    /**
     * Negative means the positions have not yet been computed.
     */
    public int pageCount;
    public ReaderSession session;

    public LayoutPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    /**
     * Any position that is neither the two-pane index nor the verse-by-verse index is reported as
     * SINGLE_PANE.
     */
    public final PaneMode getLayoutForPosition(int position) {
        if (position == twoPaneIndex) {
            return PaneMode.TWO_PANE;
        }
        if (position == verseByVerseIndex) {
            return PaneMode.VERSE_BY_VERSE;
        }
        return PaneMode.SINGLE_PANE;
    }

    public final int getPositionForLayout(PaneMode paneMode) {
        switch (paneMode) {
            case TWO_PANE:
                return twoPaneIndex;
            case VERSE_BY_VERSE:
                return verseByVerseIndex;
            default:
                return singlePaneIndex;
        }
    }

    @Override
    public final int getCount() {
        // Example: with the single pane hidden and the other two visible, singlePaneIndex is -1,
        // twoPaneIndex 0, verseByVerseIndex 1 and the count 2. With no session the count is 0 and
        // the indices keep their previous values.
        if (pageCount < 0) {
            pageCount = 0;
            ReaderSession session = this.session;
            if (session != null) {
                PaneList paneList = session.readerSettings.panelModes;
                if (paneList.getPane(PaneMode.SINGLE_PANE).visible) {
                    singlePaneIndex = pageCount;
                    pageCount++;
                } else {
                    singlePaneIndex = -1;
                }
                if (paneList.getPane(PaneMode.TWO_PANE).visible) {
                    twoPaneIndex = pageCount;
                    pageCount++;
                } else {
                    twoPaneIndex = -1;
                }
                if (paneList.getPane(PaneMode.VERSE_BY_VERSE).visible) {
                    verseByVerseIndex = pageCount;
                    pageCount++;
                } else {
                    verseByVerseIndex = -1;
                }
            }
        }
        return pageCount;
    }

    @Override
    public final Fragment getItem(int position) {
        // The fragment for each mode is created on first request and reused afterwards; a position
        // matching no index yields null.
        if (position == singlePaneIndex) {
            SinglePaneLayout fragment = singlePaneFragment;
            if (fragment == null) {
                fragment = new SinglePaneLayout();
                singlePaneFragment = fragment;
            }
            return singlePaneFragment;
        }
        if (position == twoPaneIndex) {
            TwoPaneLayout fragment = twoPaneFragment;
            if (fragment == null) {
                fragment = new TwoPaneLayout();
                twoPaneFragment = fragment;
            }
            return twoPaneFragment;
        }
        if (position == verseByVerseIndex) {
            InterlinearLayout fragment = verseByVerseFragment;
            if (fragment == null) {
                fragment = new InterlinearLayout();
                verseByVerseFragment = fragment;
            }
            return verseByVerseFragment;
        }
        return null;
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        // The base class may return a fragment the FragmentManager restored instead of calling
        // getItem. The matching field is therefore updated here to the fragment actually shown.
        Object item = super.instantiateItem(container, position);
        if (item instanceof Fragment) {
            Fragment fragment2 = (Fragment) item;
            if (position == singlePaneIndex) {
                if ((fragment2 instanceof SinglePaneLayout)) {
                    singlePaneFragment = (SinglePaneLayout) fragment2;
                    return item;
                }
            }
            if (position == twoPaneIndex) {
                if ((fragment2 instanceof TwoPaneLayout)) {
                    twoPaneFragment = (TwoPaneLayout) fragment2;
                    return item;
                }
            }
            if (position == verseByVerseIndex) {
                if ((fragment2 instanceof InterlinearLayout)) {
                    verseByVerseFragment = (InterlinearLayout) fragment2;
                }
            }
        }
        return item;
    }

    @Override
    public final int getItemPosition(Object object) {
        // -2 is PagerAdapter.POSITION_NONE: on a data change every page is treated as gone and
        // rebuilt.
        return -2;
    }

    @Override
    public final CharSequence getPageTitle(int position) {
        // Tabs carry no text; the tabs fragment sets icons on them instead.
        return "";
    }
}
