/*
 * Packs a type code, a target object and a boolean so that one Runnable class can carry several
 * unrelated deferred calls. run() casts target to the class its type expects and passes flag to
 * that class's call. Type 0 reports an InternetChecker result at most once, type 1 forwards the
 * silence-skipping flag to an audio event dispatcher, type 3 releases a pre-cache helper, and
 * every other type shows or hides the keyboard on a View.
 */
package app.network;

import android.util.Log;
import android.view.View;

import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.source.preload.PreCacheHelper;

import com.google.android.material.internal.ViewUtils;

import app.util3.StringUtils;

/**
 * Runs one of several deferred calls chosen by type, passing flag through. Any type other than 0,
 * 1 and 3 falls to the default branch, so target must then be a View.
 */
public final class DispatchRunnable implements Runnable {
    /**
     * Picks the branch in run(). The runtime class of target must match that branch, or the cast
     * throws ClassCastException.
     */
    public final int type;
    public final Object target;
    public final boolean flag;

    public DispatchRunnable(int type, Object target, boolean flag) {
        this.type = type;
        this.target = target;
        this.flag = flag;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0: {
                InternetChecker l = (InternetChecker) this.target;
                // The checked guard makes the report one-shot. A later runnable for the same
                // checker is dropped whatever its flag, so the listener hears only the first
                // result.
                if (!l.checked) {
                    boolean r = this.flag;
                    Log.i("InternetCheck", "Result: " + StringUtils.booleanToString(r));
                    l.listener.onResult(r);
                    // Set only after onResult returns. If the callback throws, checked stays false
                    // and a later runnable reports again.
                    l.checked = true;
                }
                return;
            }
            case 1:
                ((AudioRendererEventListener.EventDispatcher) this.target).skipSilenceEnabledChanged(this.flag);
                return;
            case 3:
                ((PreCacheHelper) this.target).release(this.flag);
                return;
            default:
                ViewUtils.showKeyboard((View) this.target, this.flag);
                return;
        }
    }
}
