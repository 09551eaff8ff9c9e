/*
 * Renders an HTML page of checkboxes, one for each enabled resource entry of the book named by the
 * "id" argument, and toggles an entry when it is tapped. onWebViewReady sets book and writes the
 * page. A script in the page turns each tap into a navigation to "I-<index>", which onPageLoaded
 * catches: it flips the entry's checked flag, then calls the page's changeCheckbox to swap the
 * icon. Both steps call getEntries, so an index points at the right entry only while the set of
 * enabled entries stays as it was when the page was written.
 */
package app.reader;

import java.util.ArrayList;

import app.io.SettingsHtmlWriter;
import app.main.DataManager;
import app.notes.NamedToggle;
import app.reader2.BookModel;
import app.ui.WebPageFragment;
import app.util3.StringUtils;
import app.util3.Translator;

/**
 * The resource configuration page of one book (page 91, shown from the text settings popup with
 * the book id as argument "id"): a checkbox for each of the book's resource entries. A tap switches
 * the entry's checked state.
 */
public class ResourceConfigFragment extends WebPageFragment {
    /** The book whose resources are listed; null until the page is rendered. */
    public BookModel book;

    @Override
    public final String getStyleSelector() {
        return "body.settings";
    }

    /** The book's resource entries that can be chosen (the enabled ones), in order. */
    public final ArrayList getEntries() {
        // The indexes written into the page count only enabled entries; while book is null the
        // list is empty.
        ArrayList result = new ArrayList();
        if (book != null) {
            for (Object entry : book.pageRefs.entries) {
                if (((NamedToggle) entry).enabled) {
                    result.add(entry);
                }
            }
        }
        return result;
    }

    @Override
    public final void onWebViewReady() {
        DataManager dataManager = getPageCache();
        String bookId = getArguments() != null ? getArguments().getString("id") : null;
        // Without an "id" argument, book stays null and the page has no items.
        book = bookId != null ? getBookContext().findBookByName(bookId) : null;

        SettingsHtmlWriter writer = new SettingsHtmlWriter(dataManager.getLibrary());
        dataManager.setAssetBaseUrl(writer);
        this.webView.reset();
        boolean darkTheme = writer.isDarkTheme();
        writer.begin();
        writer.openHead();
        writer.writeCharset();
        writer.writeViewport();
        writer.writeLine("<style type=\"text/css\">");
        writer.writeSettings();
        writer.writeLine("</style>");
        writer.closeHead();
        writer.openBody("settings");
        ArrayList entries = getEntries();
        for (int i = 0; i < entries.size(); i++) {
            NamedToggle entry = (NamedToggle) entries.get(i);
            // "I-<i>" is the index into getEntries, which onPageLoaded uses.
            writer.writeLine(writer.openBlockTag(i == 0 ? "settings-item checkbox" : "settings-item settings-separator checkbox", "I-" + i));
            writer.writeLine(writer.openBlockTag(darkTheme ? "settings-checkbox-left" : "settings-checkbox-right", null));
            // The image id "C-<i>" lets changeCheckbox find this row's icon.
            writer.writeLine("<span><img id=\"C-" + i + "\" src=\"" + writer.checkboxIcon(entry.checked) + "\" /></span>");
            writer.writeLine("</div>");
            writer.writeLine(writer.renderBlock("settings-title", null, Translator.INSTANCE.translate(entry.name)));
            writer.writeLine("</div>");
        }
        writer.writeLine("<script>");
        writer.writeLine("function onClickItem(e) {");
        writer.writeLine("    var target = e.target;");
        // Walks up from the clicked node to the first one that has an id: a tap on the icon stops
        // at "C-3", and a tap elsewhere in the row stops at "I-3".
        writer.writeLine("    while (target.id == '') { target = target.parentNode; }");
        // Both prefixes are two characters long, so substring(2) gives "3" either way and the
        // navigation goes to "I-3".
        writer.writeLine("    window.location.href = 'I-' + target.id.substring(2);");
        writer.writeLine("}");
        writer.writeLine("function changeCheckbox(index, value) {");
        writer.writeLine("    var el = document.getElementById('C-' + index)");
        writer.writeLine("    el.src = value ? '" + writer.checkboxIcon(true) + "' : '" + writer.checkboxIcon(false) + "';");
        writer.writeLine("}");
        writer.writeLine("els = document.getElementsByTagName('div');");
        writer.writeLine("for (var i = 0; i < els.length; i++) {");
        writer.writeLine("    if (els[i].className.indexOf('settings-item') >= 0) {");
        writer.writeLine("        els[i].addEventListener('click', onClickItem, false);");
        writer.writeLine("    }");
        writer.writeLine("}");
        writer.writeLine("</script>");
        writer.closeBody();
        writer.closeHtml();
        this.webView.loadHtml(writer.output.toString());
    }

    @Override
    public final void onPageLoaded(String url) {
        String path = StringUtils.lastPathSegment(url);
        if (path.startsWith("I-")) {
            // For a url ending in "I-2" this gives 2. An index outside the current entries is
            // ignored, and the url is still not passed on to super.
            int index = StringUtils.parseIntSafe(path.substring(2));
            ArrayList entries = getEntries();
            if (index >= 0 && index < entries.size()) {
                NamedToggle entry = (NamedToggle) entries.get(index);
                entry.checked = !entry.checked;
                // The icon is swapped by script, so the page is not rewritten.
                this.webView.runScript("changeCheckbox(" + index + ", " + entry.checked + ")");
            }
            return;
        }
        super.onPageLoaded(url);
    }
}
