/*
 * Routes the three outcomes of a chapter request by kind. Kind 0 treats target as a
 * ChapterFragment: the outcome is logged and a runnable is posted to that fragment's UI thread.
 * Any other kind treats target as a ChapterShareManager and relays the same outcome and string to
 * each callback that takeListeners returns for chapterId. Each branch casts without checking, so
 * callers must pair each kind with the matching target type.
 */
package app.reader;

import android.app.Activity;
import android.util.Log;

import androidx.fragment.app.Fragment;

import java.util.List;

import app.feed.ChapterShareManager;
import app.feed.DispatchRunnable;
import app.network2.ResponseCallback;
import app.ui.DualDispatchRunnable;

/** Chapter request callbacks: logs and dispatches to a {@link ChapterFragment}, or forwards to listeners taken from a {@link ChapterShareManager}. */
public final class ChapterRequestCallback implements ResponseCallback {
    public final Object target;
    public final String chapterId;
    /**
     * The kind picks the branch in all three callbacks: 0 for the fragment path, any other value
     * for the listener relay.
     */
    public final int kind;

    public ChapterRequestCallback(Object target, String chapterId, int kind) {
        this.kind = kind;
        this.target = target;
        this.chapterId = chapterId;
    }

    @Override
    public void onFailure(String str) {
        switch (this.kind) {
            case 0:
                String str2 = this.chapterId;
                Log.e("AB-Platform", "Platform chapter request failure: " + str2 + ", message=" + str);
                Fragment chapterFragment = (ChapterFragment) this.target;
                Activity activity = chapterFragment.getActivity();
                // A fragment that is not attached to an activity gives null here, and the outcome
                // is then only logged.
                if (activity != null) {
                    // Failure and response error build the same DispatchRunnable with code 3, the
                    // chapter id and the message, so the fragment handles both in the same way.
                    activity.runOnUiThread(new DispatchRunnable(3, str2, chapterFragment, str));
                    return;
                }
                return;
            default:
                // Listeners are looked up by chapter id, so one response can serve several waiting
                // callbacks; a null list means nothing is relayed.
                List listeners = ((ChapterShareManager) this.target).takeListeners(this.chapterId);
                if (listeners != null) {
                    listeners.size();
                }
                if (listeners != null) {
                    for (ResponseCallback callback : (List<ResponseCallback>) listeners) {
                        callback.onFailure(str);
                    }
                }
                return;
        }
    }

    @Override
    public void onResponseError(String str) {
        switch (this.kind) {
            case 0:
                String str2 = this.chapterId;
                Log.e("AB-Platform", "Platform chapter request error: " + str2 + ", error=" + str);
                Fragment chapterFragment = (ChapterFragment) this.target;
                Activity activity = chapterFragment.getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new DispatchRunnable(3, str2, chapterFragment, str));
                    return;
                }
                return;
            default:
                List listeners = ((ChapterShareManager) this.target).takeListeners(this.chapterId);
                if (listeners != null) {
                    listeners.size();
                }
                if (listeners != null) {
                    for (ResponseCallback callback : (List<ResponseCallback>) listeners) {
                        callback.onResponseError(str);
                    }
                }
                return;
        }
    }

    @Override
    public void onResponseSuccess(String str) {
        switch (this.kind) {
            case 0:
                String str2 = this.chapterId;
                Log.i("AB-Platform", "Platform chapter request success: ".concat(str2));
                Activity activity = ((ChapterFragment) this.target).getActivity();
                if (activity != null) {
                    // On success the runnable receives this callback and the chapter id but not
                    // the response string, which only the listener branch passes on.
                    activity.runOnUiThread(new DualDispatchRunnable(this, str2, 3));
                    return;
                }
                return;
            default:
                List listeners = ((ChapterShareManager) this.target).takeListeners(this.chapterId);
                if (listeners != null) {
                    listeners.size();
                }
                if (listeners != null) {
                    // Each listener gets the raw response string, in list order.
                    for (ResponseCallback callback : (List<ResponseCallback>) listeners) {
                        callback.onResponseSuccess(str);
                    }
                }
                return;
        }
    }
}
