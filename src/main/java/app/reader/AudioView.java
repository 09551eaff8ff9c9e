/*
 * Declares what the reader's audio and export code needs from its screen: dialogs, toasts,
 * messages and progress; file and network checks; book, settings and session data; string lookups;
 * and notice of a saved file.
 */
package app.reader;

import android.net.Uri;

import app.reader2.BookDocument;
import app.reader2.BookModel;
import app.reader2.ScriptureReference;
import app.reader2.Section;
import app.ui.MessageInfo;

public interface AudioView {
    void onFileSaved(Uri uri, String filePath, String str2, int i);

    void showDialog(MessageInfo messageInfo);

    void showDialogOnce(MessageInfo messageInfo);

    void showToast(String message);

    void showMessage(String str);

    boolean fileExists(String str);

    boolean isNetworkAvailable();

    void setProgress(int progress);

    void hideProgress();

    Section getProjectInfo();

    BookDocument getPreferences();

    BookModel getSettings();

    ScriptureReference getSession();

    String getString(String key);

    String getStringById(int id);
}
