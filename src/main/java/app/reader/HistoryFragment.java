/*
 * Renders the visit history into the page's web view as HTML and handles taps on its entries. The
 * list comes from the session's getTtsSettings, read fresh on each render and on each tap.
 * renderHistory runs once the web view is ready and draws nothing while the web view or session is
 * missing. A tapped "R-n" link comes back through onPageLoaded, which looks entry n up again and
 * asks the host activity, bound in onAttach, to open it.
 */
package app.reader;

import android.app.Activity;
import android.content.Context;

import java.text.DateFormat;

import app.history.HistoryEntry;
import app.history.HistoryList;
import app.html.HtmlRenderer;
import app.main.BaseReaderActivity2;
import app.reader2.BookModel;
import app.reader2.ReaderSession;
import app.reader2.ScriptureReference;
import app.ui.WebPageFragment;
import app.ui3.LinkListener;
import app.util3.StringUtils;
import app.util3.Translator;

/**
 * The history page: the references visited (history.xml), newest first, each a link "R-n" to
 * entry n of the list. Clearing the history (in the activity) renders the page again.
 */
public class HistoryFragment extends WebPageFragment {

    public LinkListener linkListener;

    @Override
    public final int getExtraBottomPadding() {
        return 70;
    }

    @Override
    public final void onWebViewReady() {
        renderHistory();
    }

    public final HistoryList getHistory() {
        ReaderSession session = getBookContext();
        return session != null ? session.getTtsSettings() : null;
    }

    public final void renderHistory() {
        ReaderSession session = getBookContext();
        // Both are needed to build and show the page, so nothing is drawn until they exist.
        if (webView == null || session == null) {
            return;
        }
        HistoryList history = getHistory();
        HtmlRenderer render = new HtmlRenderer(session);
        render.begin();
        render.writeHead(null, session.getFirstBook(), null);
        render.writeLine("<body class=\"history\">");
        if (history == null || history.isEmpty()) {
            render.writeLine("<p>" + Translator.INSTANCE.translate("Menu_History") + "</p>");
        } else {
            DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
            // Walks from the last index down, but each link keeps the entry's real list position,
            // so onPageLoaded finds the same entry even when null references are skipped; with
            // three entries the links are written R-2, R-1, R-0.
            for (int i = history.size() - 1; i >= 0; i--) {
                HistoryEntry entry = (HistoryEntry) history.get(i);
                if (entry.ref == null) {
                    continue;
                }
                BookModel book = findBook(session, entry.ref);
                // Without a matching book, the reference formats itself.
                String text = book != null ? ReaderSession.formatReference(book, entry.ref, true, false) : entry.ref.format();
                // An entry with no date still gets its date line, left empty.
                String date = entry.date != null ? dateFormat.format(entry.date) : "";
                render.writeLine("<div class=\"history-item\"><a href=\"R-" + i + "\">" + text + "</a>"
                        + "<div class=\"history-date\">" + date + "</div></div>");
            }
        }
        render.closeBody();
        render.closeHtml();
        webView.loadHtml(render.output.toString());
    }

    /**
     * The collection a reference names by its prefix; the first panel's book when it names none.
     */
    public static BookModel findBook(ReaderSession session, ScriptureReference reference) {
        BookModel book = StringUtils.isNotBlank(reference.prefix) ? session.findBookByName(reference.prefix) : null;
        // A blank prefix or an unknown name both fall back to the first panel's book.
        return book != null ? book : session.getFirstPanelBook();
    }

    @Override
    public final void onPageLoaded(String url) {
        String page = StringUtils.lastPathSegment(url);
        if (page.startsWith("R-")) {
            // The bounds check below drops any index outside the list, such as R-5 on a
            // three-entry list.
            int index = StringUtils.parseIntSafe(page.substring(2));
            HistoryList history = getHistory();
            ReaderSession session = getBookContext();
            if (history != null && session != null && index >= 0 && index < history.size()) {
                ScriptureReference reference = ((HistoryEntry) history.get(index)).ref;
                // Any request id above 1 opens the reader, not the verse popup.
                ((BaseReaderActivity2) linkListener).showScriptureReference(findBook(session, reference), reference, 2);
            }
            // History links are handled here and never passed on to the base page handling.
            return;
        }
        super.onPageLoaded(url);
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                // The host must also be a BaseReaderActivity2, since onPageLoaded casts the
                // listener to it.
                linkListener = (LinkListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity + " must implement LinkListener");
            }
        }
    }
}
