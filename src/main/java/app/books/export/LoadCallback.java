package app.books.export;

import android.app.Activity;

import app.network2.ApiRequestBuilder;
import app.network2.ResponseCallback;
import app.ui.DualDispatchRunnable;

/**
 * Answer to one of a LanguagePickerFragment's language list requests: kind 0 is the suggested
 * list (for the device's country), kind 1 the full list. The list is handed to the fragment on
 * the UI thread.
 */
public final class LoadCallback implements ResponseCallback {
    public final LanguagePickerFragment fragment;
    public final ApiRequestBuilder request;
    public final int kind;

    public LoadCallback(LanguagePickerFragment fragment, ApiRequestBuilder request, int kind) {
        this.fragment = fragment;
        this.request = request;
        this.kind = kind;
    }

    @Override
    public void onFailure(String message) {
        LanguagePickerFragment.postToUi(this.fragment, message, this.kind);
    }

    @Override
    public void onResponseError(String message) {
        LanguagePickerFragment.postToUi(this.fragment, message, this.kind);
    }

    @Override
    public void onResponseSuccess(String message) {
        Activity activity = this.fragment.getActivity();
        if (activity != null) {
            activity.runOnUiThread(new DualDispatchRunnable(this, this.request, this.kind == 0 ? 7 : 8));
        }
    }
}
