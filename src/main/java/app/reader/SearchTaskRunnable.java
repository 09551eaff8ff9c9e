/*
 * Runnable with two codes that carry a SearchHost search through its stages. Code 0, submitted by
 * runSearch, loads the progress strings, runs the worker's search and, unless the task's cancelled
 * flag is set, posts code 1 to the task's handler. Any other code clears the status and, when the
 * search found nothing, switches the Search fragment's progress panel to a no-matches state with a
 * search-again button.
 */
package app.reader;

import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;

import app.main.BaseReaderActivity2;
import app.util3.Translator;

public final class SearchTaskRunnable implements Runnable {
    public final int action;
    public final SearchHost searchTask;
    public SearchTaskRunnable(SearchHost task, int action) {
        this.action = action; this.searchTask = task;
    }
    @Override
    public final void run() {
        switch (action) {
        case 0:
            try {
                this.searchTask.searchingText = Translator.INSTANCE.translate("Search_Searching");
                this.searchTask.foundText = Translator.INSTANCE.translate("Search_Number_Found");
                this.searchTask.worker.search();
            } catch (Exception e) {
                Log.e("AB-SearchHost", "Search failed: " + e.getMessage());
            }
            if (!this.searchTask.cancelled) {
                this.searchTask.handler.post(new SearchTaskRunnable(this.searchTask, 1));
            }
            break;
        default:
            this.searchTask.updateStatus("");
            BaseReaderActivity2 activity = (BaseReaderActivity2) this.searchTask.listener;
            if (!activity.getState().hasBookmarks()) {
                // The fragment is found by its "Search" tag. If it is gone, nothing changes on
                // screen.
                Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("Search");
                SearchFragment fragment2 = null;
                if (fragment != null) {
                    fragment2 = (SearchFragment) fragment;
                }
                if (fragment2 != null) {
                    // The panel stays visible while the progress bar is hidden, so the label and
                    // button show the outcome.
                    if (fragment2.searchingView != null) {
                        fragment2.searchingView.setVisibility(View.VISIBLE);
                    }
                    if (fragment2.progressBar != null) {
                        fragment2.progressBar.setVisibility(View.GONE);
                    }
                    if (fragment2.progressLabel != null) {
                        fragment2.progressLabel.setText(Translator.INSTANCE.translate("Search_No_Matches_Found"));
                    }
                    if (fragment2.cancelButton != null) {
                        fragment2.cancelButton.setText(Translator.INSTANCE.translate("Search_Again_Button"));
                    }
                }
            }
            break;
        }
    }
}
