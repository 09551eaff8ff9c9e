package app.reader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import app.reader2.ReaderSession;
import app.ui2.SearchResultAdapter;
import app.util3.StringUtils;
import search.SearchTask;

/**
 * One search started from the search page: the worker runs on the shared executor, each match is
 * posted back through handler (to the results list, or the results page), and the status line
 * shows the count found so far.
 */
public final class SearchHost {

    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public final Handler handler = new Handler(Looper.getMainLooper());
    public final SearchTask worker;
    public Context appContext;
    public ReaderSession readerState;
    public SearchResultAdapter resultsAdapter;
    public SearchListener listener;
    public TextView infoLabel;
    public TextView countText;
    public Future future;
    public boolean cancelled = false;
    public String searchingText = "";
    public String foundText = "";

    public SearchHost() {
        worker = new SearchTask(this);
    }

    /**
     * Shows text in the info line and the number found so far (the pending query's count) in the
     * count line.
     */
    public final void updateStatus(String text) {
        if (infoLabel != null) {
            infoLabel.setText(text);
        }
        if (countText != null && readerState != null && readerState.pendingSelection != null) {
            countText.setText(StringUtils.safeFormat(null, foundText, readerState.pendingSelection.sortOrder));
        }
    }
}
