/*
 * Gives dialog fragments lazy access to the reader session held as sharedState on the app's
 * AppApplication.
 */
package app.reader;

import android.app.Activity;
import android.content.Context;

import com.bririvan.zh.tov.bible.AppApplication;

import app.reader2.ReaderSession;
import app.ui.BaseDialogFragment2;

public abstract class BaseProjectFragment extends BaseDialogFragment2 {

    public ReaderSession project;

    public final ReaderSession getProject() {
        // Needs an attached activity; a null application context leaves project null, so the next
        // call tries again.
        if (project == null) {
            Activity activity = getActivity();
            Context context = activity.getApplicationContext();
            project = context != null ? ((AppApplication) activity.getApplicationContext()).sharedState : null;
        }
        return project;
    }
}
