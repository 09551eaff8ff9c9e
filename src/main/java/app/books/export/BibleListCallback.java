package app.books.export;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import app.network2.ResponseCallback;
import app.ui.DispatchRunnable;
import app.ui.DualDispatchRunnable;

/**
 * Answer of a platform request, handed to the fragment on the UI thread; kind picks the request.
 * Kind 0: the Bibles of a language for a LanguagePickerFragment. Kind 1: a Bible added for a
 * LanguagePickerFragment; the answer text is the new collection id. Kind 2: one chapter for a
 * CompareVersesFragment, which counts the answers, failed or not.
 */
public final class BibleListCallback implements ResponseCallback {
    public final Object fragment;
    public final int kind;

    public BibleListCallback(Object fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public void onFailure(String message) {
        onResponseError(message);
    }

    @Override
    public void onResponseError(String message) {
        switch (this.kind) {
            case 2:
                post(new DispatchRunnable(6, this.fragment));
                return;
            default:
                LanguagePickerFragment.postStatusMessage((LanguagePickerFragment) this.fragment, message);
                return;
        }
    }

    @Override
    public void onResponseSuccess(String message) {
        switch (this.kind) {
            case 0:
                post(new DispatchRunnable(7, this));
                return;
            case 1:
                post(new DualDispatchRunnable(this, message, 6));
                return;
            default:
                post(new DispatchRunnable(6, this.fragment));
                return;
        }
    }

    /** Nothing runs once the fragment is detached. */
    public void post(Runnable runnable) {
        Activity activity = ((Fragment) this.fragment).getActivity();
        if (activity != null) {
            activity.runOnUiThread(runnable);
        }
    }
}
