package app.books.export;

import android.os.Bundle;

import app.main.DataManager;
import app.plan.PlanWriter;
import app.ui.WebPageFragment;
import app.reader2.BookModel;
import app.util3.StringUtils;

public class LayoutInfoFragment extends WebPageFragment {

    /**
     * May be set by the caller before the web view is ready; when null, onWebViewReady resolves it
     * from the arguments.
     */
    public BookModel bookCollection;

    @Override
    public final void onWebViewReady() {
        BookModel collection = bookCollection;
        if (collection == null && getArguments() != null) {
            Bundle bundle = getArguments();
            String str = bundle.getString("bookCollectionId");
            collection = getBookContext().findBookByName(str);
        }
        this.bookCollection = collection;
        DataManager manager = getPageCache();
        PlanWriter planWriter = new PlanWriter(manager.library, 1);
        manager.setAssetBaseUrl(planWriter);
        BookModel bookCollection = this.bookCollection;
        planWriter.begin();
        planWriter.writeLayoutPage();
        planWriter.openBody("layout-info");
        String information = "";
        if (bookCollection != null) {
            // The name prefers the style map and falls back to the font map when the style text is
            // blank.
            information = bookCollection.styleMap.getFirstNonEmptyText();
            if (StringUtils.isBlank(information)) {
                information = bookCollection.fontMap.getFirstNonEmptyText();
            }
        }

        String info = "Not available.";
        // A null collection, or blank text from both maps, shows the "Not available." placeholder.
        if (!StringUtils.isNotBlank(information)) {
            information = info;
        }

        planWriter.writeLine("<div class=\"layout-info-label\">Name</div>");
        // Line breaks become <br/> so that multi-line text keeps its breaks inside the HTML div.
        information = information.replace("\n", "<br/>");
        String div = "<div class=\"layout-info-name\">" + information + "</div>";
        planWriter.writeLine(div);

        information = "";
        if (bookCollection != null) {
            // The abbreviation uses the image map first, with the same font-map fallback as the
            // name.
            information = bookCollection.imageMap.getFirstNonEmptyText();
            if (StringUtils.isBlank(information)) {
                information = bookCollection.fontMap.getFirstNonEmptyText();
            }
        }

        if (!StringUtils.isNotBlank(information)) {
            information = info;
        }

        planWriter.writeLine("<div class=\"layout-info-label\">Abbreviation</div>");
        information = information.replace("\n", "<br/>");
        div = "<div class=\"layout-info-abbrev\">" + information + "</div>";
        planWriter.writeLine(div);

        information = "";
        if (bookCollection != null) {
            information = bookCollection.metadata.getValue("copyright-text");
        }

        if (StringUtils.isNotBlank(information)) {
            planWriter.writeLine("<div class=\"layout-info-label\">Copyright</div>");
            information = information.replace("\n", "<br/>");
            div = "<div class=\"layout-info-copyright\">" + information + "</div>";
            planWriter.writeLine(div);
        }

        planWriter.closeBody();
        planWriter.closeHtml();
        String str = planWriter.output.toString();
        webView.loadHtml(str);
    }

    @Override
    public final int getFragmentType() {
        return 52;
    }
}
