/*
 * Renders stored user entries as an HTML page in the fragment's web view. onWebViewReady creates
 * the settings holder on first use and loads the user groups. For each group it writes a block
 * with one line per non-blank field, plus a formatted date when one is set. Field keys are matched
 * to the configured field definitions by id, and checkbox fields show the definition's label
 * instead of the stored value.
 */
package app.ui;

import app.notes.FeedRenderer;
import app.reader2.ReaderSession;
import app.render.ContentRenderer;
import app.users.FieldDefinition;
import app.users.FieldType;
import app.users.UserField;
import app.users.UserGroup;
import app.util3.StringUtils;

import com.bririvan.zh.tov.bible.AppApplication;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class UserListFragment extends WebPageFragment {

    @Override
    public final void onWebViewReady() {
        AppApplication application = getAppApplication();
        // The holder is created lazily and kept on the application, so later calls reuse it.
        if (application.settingsHolder == null) {
            application.settingsHolder = new ContentRenderer(application, 9);
        }

        ArrayList<UserGroup> users = application.settingsHolder.loadUsers();
        FeedRenderer          notes         = getPageCache().createVerseLoader();
        ReaderSession     context       = (ReaderSession) notes.context;
        notes.begin();
        notes.openHead();
        notes.writeCharset();
        notes.writeViewport();
        notes.openStyle();
        notes.addBaseStyles();
        notes.closeStyle();
        notes.closeHead();
        notes.openBody("user-list");

        ArrayList<FieldDefinition> fields = context.readerSettings.accessSettings.footerElement;
        for (UserGroup data: users) {
            notes.writeLine(notes.openBlockTag("user-block", null));
            for (UserField field : (ArrayList<UserField>) data.details) {
                if (StringUtils.isNotBlank(field.value)) {
                    String value = field.value;
                    FieldDefinition fieldDef = null;
                    String key = field.key;
                    // The search is linear for each field, and the first definition with an equal
                    // id wins; a null key never matches.
                    for (FieldDefinition fieldDefSearch : fields) {
                        if (key != null && key.equals(fieldDefSearch.id)) {
                            fieldDef = fieldDefSearch;
                            break;
                        }
                    }
                    // Checkbox fields show the option label instead of the stored value
                    if (fieldDef != null && fieldDef.type == FieldType.CHECKBOX) {
                        // A checkbox field shows the first non-empty text of its definition's
                        // label instead of the stored value.
                        value = fieldDef.label.getFirstNonEmptyText();
                    }
                    String line = notes.renderBlock("user-detail", null, value);
                    notes.writeLine(line);
                }
            }
            if (data.date != null) {
                Date date = data.date;
                // The date is formatted in the locale held by notes.source: day, abbreviated month
                // and year, then 24-hour time after a bar.
                SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy | HH:mm", (Locale) notes.source);
                String line = notes.renderBlock("user-date", null, formatter.format(date));
                notes.writeLine(line);
            }
            // Closes the user-block div opened for this group.
            notes.writeLine("</div>");
        }
        notes.closeBody();
        notes.closeHtml();

        webView.loadHtml(notes.output.toString());
    }

    @Override
    public final int getExtraBottomPadding() {
        return 20;
    }
}
