/*
 * Gives library fragments access to application-wide objects. getLibrary caches the application's
 * sharedState on the first successful call; while no application is available it returns null and
 * tries again on the next call. getAppController returns the application's speech helper, or null.
 */
package app.reader;

import app.ui.BaseNavigationFragment;
import app.reader2.ReaderSession;
import com.bririvan.zh.tov.bible.AppApplication;
import app.main.DataManager;

public class LibraryFragment extends BaseNavigationFragment {
    public ReaderSession library;

    public final ReaderSession getLibrary() {
        if (library == null) {
            AppApplication application = getAppApplication();
            library = application != null ? application.sharedState : null;
        }
        return library;
    }

    public final DataManager getAppController() {
        AppApplication application = getAppApplication();
        if (application != null) {
            return application.getSpeechHelper();
        }
        return null;
    }
}
