/*
 * Renders the about text as an HTML page and handles taps on its links. onWebViewReady converts
 * the text's links and images, writes each line as a spacer, a rule or a rendered block, and loads
 * the result into the web view. The renderer gets compareResults as its context2, and onPageLoaded
 * later reads that object's songs collection by the index carried in "R-" links. onAttach must
 * bind linkListener before such a link is tapped, because onPageLoaded casts it to the reader
 * activity.
 */
package app.reader;

import android.app.Activity;
import android.content.Context;

import java.util.AbstractCollection;
import java.util.ArrayList;

import app.assistant.ContentsRegistry;
import app.feed.TextFormat;
import app.html.HtmlRenderer;
import app.main.BaseReaderActivity2;
import app.menu.MenuItemType;
import app.network2.ApiRequestBuilder;
import app.reader2.BookModel;
import app.reader2.DisplayLevel;
import app.reader2.ScriptureReference;
import app.ui.NavigationListener;
import app.ui.LinkFragment;
import app.ui3.LinkListener;
import app.util3.StringUtils;

public class AboutFragment extends LinkFragment {
    public ApiRequestBuilder compareResults;
    public LinkListener linkListener;

    @Override
    public final void onWebViewReady() {
        populateBottomBar(MenuItemType.ABOUT, "");
        String language = getPageCache().getAboutText();

        HtmlRenderer render = getPageCache().createReaderView();
        compareResults = new ApiRequestBuilder(1);
        DisplayLevel level = DisplayLevel.NONE;
        new ArrayList<>();
        new ArrayList<>();
        new ArrayList<>();
        render.context2 = compareResults;
        // Links get the "about-" prefix before images are linked. The text is then split at each
        // newline together with any carriage returns before it, so "a\r\nb" yields "a" and "b".
        language = render.linkImages(render.convertLinks(language, "about-"));
        String[] html = language.split("[\r]*\n");
        // Format 4 writes only the body lines, with no head, body tag or closing tags.
        if (render.format != 4) {
            render.begin();
            render.writeHead(null, render.book.getFirstBook(), null);
            render.writeLine("<body class=\"about\">");
        }
        for (String trunk : html) {
            if (StringUtils.isBlank(trunk)) {
                // A blank line becomes a half-height spacer instead of being dropped, which keeps
                // the gaps between paragraphs.
                render.writeLine("<div style='line-height:50%'>" + render.spaceEntity + "</div>");
            } else {
                String trimmed = trunk.trim();
                // A trimmed line of three or more of the same '-', '*' or '_' becomes a rule. So
                // "---" gives a rule, while "--" goes on to renderBlock.
                if (StringUtils.isNotBlank(trunk) && trimmed.length() > 2 && (StringUtils.isRepeatedChar('-', trimmed) || StringUtils.isRepeatedChar('*', trimmed) || StringUtils.isRepeatedChar('_', trimmed))) {
                    render.writeLine("<hr/>");
                } else {
                    render.writeLine(render.renderBlock("", null, trunk));
                }
            }
        }
        if (render.format != 4) {
            render.closeBody();
            render.closeHtml();
        }
        language = render.output.toString();
        webView.loadHtml(language);
    }

    @Override
    public final void onPageLoaded(String url) {
        String page = StringUtils.lastPathSegment(url);
        if (page.startsWith("R-")) {
            int index = Integer.parseInt(page.substring(2));
            ScriptureReference reference = null;
            AbstractCollection references = (ContentsRegistry) compareResults.songs;
            // An index past the end of the list leaves reference null, and that null is still
            // passed to showScriptureReference.
            if (references != null && index < references.size()) {
                reference = (ScriptureReference) ((ContentsRegistry) compareResults.songs).get(index);
            }
            BookModel book = getPageCache().getLibrary().getFirstPanelBook();
            ((BaseReaderActivity2) linkListener).showScriptureReference(book, reference, 0);
            return;
        }
        super.onPageLoaded(url);
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        // Both casts happen only when the context is an Activity. A failed cast is rethrown with
        // the activity and the missing interface in the message.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                linkListener = (LinkListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(TextFormat.concat(activity, " must implement LinkListener"));
            }
            try {
                navigationListener = (NavigationListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(TextFormat.concat(activity, " must implement OnBottomNavigationMenuListener"));
            }
        }
    }
}
