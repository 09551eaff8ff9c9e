/*
 * Supplies ChapterFragment pages to a view pager. With swipe-between-books off, or for a quiz, the
 * count is fixedCount. Otherwise getCount totals every section's pages once into
 * bookCollection.pageCount, storing each document's introCount and pageCountCache. getItem then
 * uses those values to map a pager position to a document and page, mirroring for right-to-left
 * styles, so getCount must run before getItem in that mode. Created fragments are tracked in
 * fragments until destroyItem, and setPrimaryItem records the shown one.
 */
package app.ui2;

import app.reader.ChapterFragment;
import app.reader2.BookDocument;
import app.reader2.BookModel;
import app.reader2.ReaderSession;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.bririvan.zh.tov.bible.AppApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public final class BookPagerAdapter
        extends FragmentStatePagerAdapter {

    /**
     * Entries are added in getItem and removed in destroyItem, so this holds the fragments
     * currently alive.
     */
    public final ArrayList<ChapterFragment> fragments;
    public final Context context;
    public final ReaderSession reader;
    public final BookModel bookCollection;
    /**
     * Includes one extra page for front matter: 10 chapters plus front matter gives 11.
     */
    public final int fixedCount;
    public ChapterFragment currentFragment = null;
    /**
     * Copied into every fragment that getItem creates.
     */
    public boolean userVisible = false;
    public final String bookId;
    public final int paneIndex;
    /** A quiz's pager keeps its own pages, whatever chapter the session names current later. */
    public final boolean quiz;

    public BookPagerAdapter(
            AppApplication context,
            FragmentManager manager,
            ReaderSession reader,
            BookModel bookCollection,
            BookDocument book,
            int fixedCount,
            int paneIndex) {
        super(manager);
        this.context = context.getApplicationContext();
        this.reader = reader;
        this.bookCollection = bookCollection;
        this.fixedCount =
                fixedCount + (book != null && book.hasFrontMatter() ? 1 : 0);
        this.bookId = book != null ? book.pageLabel : "";
        this.paneIndex = paneIndex;
        this.quiz = BookDocument.isQuiz(book);
        fragments = new ArrayList<>();
    }

    /**
     * Only a true value is pushed to the current fragment and redraws it. A false value is just
     * stored for fragments created later.
     */
    public void setUserVisible(boolean visible) {
        userVisible = visible;
        if (currentFragment != null && visible) {
            ChapterFragment c = currentFragment;
            c.visibleToUser = true;
            c.displayPage();
        }
    }

    @Override
    public void destroyItem(
            @NonNull ViewGroup container,
            int position,
            @NonNull Object object) {

        super.destroyItem(container, position, object);

        // the fragment at the given position has been removed
        if (object instanceof ChapterFragment) {
            Log.d("BookPagerAdaptor",
                    "Removing chapter: " + ((ChapterFragment) object).getPageTitle());
            fragments.remove(object);
        }
    }

    @Override
    public int getCount() {
        boolean refreshBookCollection =
                reader.readerSettings.settingsMap
                .getBoolean("book-swipe-between-books") &&
                !quiz;

        if (refreshBookCollection) {
            BookModel book = bookCollection;
            if (book != null) {

                // A zero pageCount means "not yet computed". The totals are added straight into
                // book.pageCount. For a document with front matter and 3 visible pages plus a
                // single-page document, the total is 1 + 3 + 1 = 5.
                int cached = book.pageCount;
                if (cached == 0) {
                    // load essential metadata for all books
                    for (Object item : book.sections) {
                        BookDocument doc = (BookDocument) item;
                        ((AppApplication) context).getSpeechHelper().loadBookIfNeeded(book, doc);

                        doc.introCount = doc.hasFrontMatter() ? 1 : 0;
                        if (doc.introCount > 0)
                            book.pageCount += doc.introCount;

                        int count = 0;
                        // A visible-flagged document or an HTML5 module counts as one page.
                        // Otherwise the count is the size of the visible-page list, and a null
                        // list counts 0.
                        if (doc.visibleFlag || doc.isHtml5Module()) {
                            count = 1;
                        } else {
                            List indices =
                                    doc.getVisiblePages();
                            if (indices != null)
                                count = indices.size();
                        }
                        doc.pageCountCache = count;

                        if (count > 0)
                            book.pageCount += count;
                    }
                    cached = book.pageCount;
                }
                return cached;
            } else {
                return 0;
            }
        } else {
            return fixedCount;
        }
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // POSITION_NONE makes the pager discard and recreate every page on notifyDataSetChanged.
        return POSITION_NONE;
    }

    @NonNull
    @Override
    public Fragment getItem(int i) {
        int pageIndex = 0;

        boolean refreshBookCollection =
                reader.readerSettings.settingsMap
                .getBoolean("book-swipe-between-books") &&
                !quiz;

        String pageBookId = bookId;

        BookModel book = bookCollection;

        if (refreshBookCollection) {
            int count = book.pageCount;
            // Right-to-left mirrors the whole range. Take A with 2 pages and B with 3, so count =
            // 5. Position 0 maps to index 4, which is B with base 2 and page 2. The mirror below
            // turns that into 3-2-1 = 0. Documents are reversed, but pages inside each still run
            // forward.
            int index = book.defaultStyle.isRightToLeft() ? (count - i - 1) : i;
            BookDocument doc = book.sectionAtOffset(index);
            if (doc != null) {
                pageBookId = doc.pageLabel;
                int base = book.offsetOf(doc);
                pageIndex = index - base;

                if (book.defaultStyle.isRightToLeft()) {
                    // Relies on introCount and pageCountCache, which getCount fills in.
                    int groupCount = doc.introCount + doc.pageCountCache;
                    pageIndex = groupCount - pageIndex - 1;
                }
            } else {
                // A position outside every section gives an empty book id.
                pageBookId = "";
            }
        } else {
            pageIndex = i;
        }

        // bookCollection is dereferenced here in both modes, so it must be non-null before any
        // page is created.
        final String collectionId = book.getBookId();
        ChapterFragment fragment = new ChapterFragment();
        Bundle setup = new Bundle();
        // nextInt(89999) + 10000 yields an id from 10000 to 99998.
        setup.putInt("fragment-id", new Random().nextInt(89999) + 10000);
        setup.putString("book-id", pageBookId);
        setup.putString("book-collection-id", collectionId);
        setup.putInt("page-index", pageIndex);
        setup.putInt("pane-index", paneIndex);
        fragment.setArguments(setup);
        fragment.visibleToUser = userVisible;

        fragments.add(fragment);

        return fragment;
    }

    @Override
    public void setPrimaryItem(
            @NonNull ViewGroup container,
            int position,
            @NonNull Object object) {

        // onPrimaryItem runs only when the primary page actually changes, not on every call. The
        // object must be a ChapterFragment.
        if (currentFragment != object) {
            currentFragment = (ChapterFragment)object;
            currentFragment.onPrimaryItem();
        }
        super.setPrimaryItem(container, position, object);
    }

}
