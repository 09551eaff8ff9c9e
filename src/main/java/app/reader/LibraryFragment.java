package app.reader;

import base.ApplicationFragment;
import book.AppLibrary;
import com.bririvan.zh.tov.bible.AppApplication;
import reader.AppController;

public class LibraryFragment extends ApplicationFragment {
    public AppLibrary library;

    /**
     * The library is cached once found. While the application is null the field stays null, so the
     * lookup is retried on the next call.
     */
    public final AppLibrary getLibrary() {
        if (library == null) {
            AppApplication application = getAppApplication();
            library = application != null ? application.library : null;
        }
        return library;
    }

    public final AppController getAppController() {
        AppApplication application = getAppApplication();
        if (application != null) {
            return application.getController();
        }
        return null;
    }
}
