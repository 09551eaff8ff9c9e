/*
 * Click handler for the search screen. Mode 0 runs a search built from the current query. Any
 * other mode returns from the results to the entry, first cancelling a running search when the
 * cancel button shows the translated cancel label.
 */
package app.reader;

import android.view.View;

import app.util3.Translator;

import java.util.concurrent.Future;

public final class SearchClickListener implements View.OnClickListener {
    public final int mode;
    public final SearchFragment host;

    public SearchClickListener(SearchFragment host, int mode) {
        this.mode = mode;
        this.host = host;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0: {
                SearchFragment fragment = this.host;
                SearchFragment.runSearch(fragment, SearchFragment.createQuery(fragment));
                return;
            }
            default: {
                SearchFragment fragment = this.host;
                if (fragment.cancelButton.getText().equals(Translator.INSTANCE.translate("Search_Cancel_Button"))) {
                    SearchHost task = fragment.searchTask;
                    if (task != null) {
                        // Both the task and its worker are flagged, and the future is cancelled
                        // with interruption allowed, so a search already running is told to stop.
                        task.cancelled = true;
                        task.worker.cancelled = true;
                        Future future = task.future;
                        if (future != null) {
                            future.cancel(true);
                        }
                    }
                }
                fragment.switcher.showPrevious();
                // The results adapter is dropped before initViews rebuilds the views.
                fragment.resultsAdapter = null;
                fragment.initViews();
                View entry = fragment.searchEntry;
                if (entry != null) {
                    entry.requestFocus();
                }
                return;
            }
        }
    }
}
