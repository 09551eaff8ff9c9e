/*
 * Fills one search-result row per position. A row layout is inflated only when no view is
 * recycled, and its two TextViews are cached in a SearchResultViews tag. The reference is
 * formatted against the first panel book, or against the book named by the reference's prefix. The
 * context text has '~' replaced by spaces, is rendered from HTML and styled by selector.
 */
package app.ui2;

import app.reader2.ReaderSession;
import app.reader2.ReferenceWithText;
import app.reader2.ScriptureReference;
import app.reader2.BookModel;
import app.util2.ResizeHandler;
import app.util3.StringUtils;
import app.ui4.FontUtils;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.bririvan.zh.tov.bible.R;

import java.util.List;

/**
 * inflater and book must be set before rows are drawn. Rows read book.bookmarks by position while
 * the count comes from the list given to the constructor, so both must keep the same length.
 */
public final class SearchResultAdapter
        extends ArrayAdapter<ReferenceWithText> {

    public LayoutInflater inflater;
    public ReaderSession book;
    /**
     * Passed to applySelectorStyle for the reference and context views respectively.
     */
    public Typeface referenceFont, contextFont;

    public SearchResultAdapter(
            Context context,
            int layoutId,
            List<ReferenceWithText> items) {

        super(context, layoutId, items);
    }

    @Override
    public View getView(
            int position,
            View convertView,
            ViewGroup parent) {

        SearchResultViews holder;
        View current = convertView;
        ReaderSession book = this.book;

        // findViewById runs only on fresh inflation. Recycled rows reuse the holder stored in the
        // tag.
        if (current == null) {
            LayoutInflater inflater = this.inflater;
            int id = R.layout.item_search_result;
            current = inflater.inflate(id, parent, false);

            // set holder via tag
            holder = new SearchResultViews();
            holder.referenceView = current.findViewById(R.id.reference);
            holder.contextView = current.findViewById(R.id.context);
            current.setTag(holder);
        } else {
            // get holder from tag
            holder = (SearchResultViews)current.getTag();
        }

        ReferenceWithText result = null;
        // Without a book no entry is looked up, and the row's text is not set.
        if (book != null) {
            result = (ReferenceWithText) book.bookmarks.get(position);
        }

        if (result != null) {
            ScriptureReference reference = result.reference;
            BookModel collection = book.getFirstPanelBook();

            // A non-blank prefix selects the book with that name. An unknown name keeps the first
            // panel book.
            if (StringUtils.isNotBlank(reference.prefix)) {
                BookModel other =
                        book.findBookByName(reference.prefix);
                if (other != null)
                    collection = other;
            }

            String title = ReaderSession.formatReference(collection, reference, true, true);

            FontUtils.applySelectorStyle(book, holder.referenceView,
                    "ui.search.results-reference", referenceFont);

            holder.referenceView.setText(title);

            String context = result.text;
            if (StringUtils.isNotBlank(context)) {
                // For example, "in~the~beginning" becomes "in the beginning".
                context = context.replace('~', ' ');
                FontUtils.applySelectorStyle(book, holder.contextView, "ui.search.results-context", contextFont);

                Spanned html;
                // Android N and later go through ResizeHandler.fromHtml. Older versions use the
                // single-argument Html.fromHtml.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    html = ResizeHandler.fromHtml(context);
                } else {
                    html = Html.fromHtml(context);
                }
                holder.contextView.setText(html);
            } else {
                // Clearing here stops a recycled row from showing the previous result's context.
                holder.contextView.setText("");
            }
        }
        return current;
    }

}
