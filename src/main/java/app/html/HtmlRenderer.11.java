package app.html;

import app.network2.ApiRequestBuilder;

import app.reader.MediaExportHandler;
import app.captions.SettingsList;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import app.reader2.ContentEntry;
import app.captions.MediaItem;
import app.css.Declarations;
import app.feed.TextFormat;
import app.fonts.FontFaceList;
import app.io.BaseHtmlWriter;
import app.reader2.BookDocument;
import app.reader2.BookModel;
import app.reader2.PlaybackState;
import app.reader2.ReaderSession;
import app.reader2.Section;
import app.settings2.ReaderSettings;
import app.util3.StringUtils;

public final class HtmlRenderer extends BaseReaderFragment {
    public static final Map ALIASES;

    public final boolean audioEnabled;
    public String allowedChars;
    public int footnoteIndex;
    public List pendingItems;
    public boolean allowImageZoom;
    public boolean collapsibleEnabled;
    public MediaExportHandler[] footerEntries;
    public String footer;
    public String anchorSuffix;
    public Pattern keywordPattern = null;

    public final ReaderSession book;
    public final ReaderSettings settings;

    /**
     * Builds the full <body>...</body> markup for one section. The output depends on paneMode: 3
     * adds navigation, a content wrapper and an audio player; 2 adds the picture and the footnote
     * lists; 1 adds the selection and bookmark script. This also resets footnoteIndex, overwrites
     * allowedChars, clears the section's progress builder and may create book.majorTitles.
     */
    public final String renderBody(BookDocument book, BookModel controller, Section section) {
        ReaderSession session = this.book;
        boolean editView = paneMode == 3;
        boolean appearanceView = paneMode == 2;
        StringBuilder builder = new StringBuilder();
        builder.setLength(0);
        // The order matters. Spaces are dropped first, so a literal "\s" pair is the only way to
        // keep a space, and unicode escapes are decoded last. For example "a b\sc" becomes "ab c".
        this.allowedChars = StringUtils.unescapeUnicode(session.getAllowedCharacters(controller, book).replace(" ", "").replace("\\s", " "));
        ApiRequestBuilder pages = section.progress;
        pages.clearAll();
        String bodyClass = viewMode(book);
        String direction = ((Declarations) settings.styleSheet.getStyleFor("body").declarations).getValue("direction");
        String dir = " dir=\"" + direction + '\"';
        String field = getFontName(controller, book);
        // The lang attribute is added only when the font name is not blank.
        String lang = StringUtils.isNotBlank(field) ? " lang=\"" + field + '\"' : "";
        builder.append("<body class=\"").append(bodyClass).append('\"').append(dir).append(lang).append('>').append(BaseHtmlWriter.LINE_SEPARATOR).append(BaseHtmlWriter.LINE_SEPARATOR);

        if (editView) {
            appendNavigation(builder, book, section);
            builder.append("<div id=\"content\">").append(BaseHtmlWriter.LINE_SEPARATOR);
        }

        // The section label is used as the picture source, only for picture-story books in the
        // edit or appearance view, and only when the label is not blank.
        if ((editView || appearanceView) && book.isPictureStoryType() && StringUtils.isNotBlank(section.label)) {
            builder.append("<img src=\"").append(resolveLink(section.label, controller, book)).append("\" />").append(BaseHtmlWriter.LINE_SEPARATOR);
        }

        // Footnote numbering starts again at 0 for every rendered body.
        footnoteIndex = 0;
        if (null != pages) {
            pages.clearAll();
        }

        // Title entries are written only for sections at level 0 or 1. An entry type found in
        // ALIASES is replaced by the mapped tag, and any other type is used as the tag name
        // directly.
        if (section.level <= 1) {
            ViewState state = new ViewState();
            ApiRequestBuilder apiBuilder = section.progress;
            // Creates an empty title list on the book when none exists, so the book is changed
            // even if it has no titles.
            FontFaceList entries = book.majorTitles == null ? (book.majorTitles = new FontFaceList()) : book.majorTitles;
            for (Object item : entries) {
                ContentEntry entry = (ContentEntry) item;
                String tag = entry.type;
                // ALIASES maps an entry type to the tag that is emitted for it.
                String key = (String) ALIASES.get(tag);
                if (key != null) {
                    tag = key;
                }
                String content = renderMarkup(controller, book, entry.content, apiBuilder, state);
                builder.append(createElement(tag, null, formatElementText(tag, content)));
            }
            // Two empty <b> elements always follow the title block, even when there are no titles.
            builder.append(createElement("b", null, "")).append(createElement("b", null, ""));
        }

        // A locked section shows the intro page's entries and uses the intro page's progress, not
        // its own.
        if (section.locked) {
            Section intro = book.getIntroPage();
            renderItems(intro.getEntries(), controller, book, intro, builder, intro.progress);
        } else {
            renderItems(section.getEntries(), controller, book, section, builder, section.progress);
        }

        // In this mode the highlight footnotes ("f") are always passed, with an empty list created
        // if needed. The bookmark footnotes ("e") are written only when there are any.
        if (paneMode == 2) {
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("<div>&#160;</div>").append(BaseHtmlWriter.LINE_SEPARATOR);
            if (null == pages.highlights) {
                pages.highlights = new ArrayList();
            }
            appendFootnotes(pages.highlights, "f", controller, builder);
            if (!(pages.bookmarks == null || pages.bookmarks.isEmpty())) {
                if (null == pages.bookmarks) {
                    pages.bookmarks = new ArrayList();
                }
                appendFootnotes(pages.bookmarks, "e", controller, builder);
            }
        }

        // Holds the footer texts already written. A child footer whose text equals an earlier one
        // is skipped, and an <hr/> goes between distinct footers.
        List appended = new ArrayList();
        String footerContent = renderFooter(controller, book);
        if (StringUtils.isNotBlank(footerContent)) {
            // The footer from the first panel's book gets plain "footer"; any other book adds
            // "footer-pane2".
            String footerClass = controller == session.getFirstPanelBook() ? "footer" : "footer footer-pane2";
            builder.append("<div class=\"").append(footerClass).append("\">");
            appendFooter(builder, footerContent);
            appended.add(footerContent);
        }

        MediaExportHandler[] children = footerEntries;
        if (children != null) {
            for (MediaExportHandler child : children) {
                if (null != child) {
                    // Each footer entry supplies its own book model and document, so its footer is
                    // rendered from that pair.
                    String childFooter = renderFooter((BookModel) child.controller, (BookDocument) child.host);
                    if (StringUtils.isNotBlank(childFooter) && !appended.contains(childFooter)) {
                        if (!appended.isEmpty()) {
                            builder.append("<hr/>");
                        }
                        appendFooter(builder, childFooter);
                        appended.add(childFooter);
                    }
                }
            }
        }
        // The footer wrapper is closed only when at least one footer text was appended.
        if (!appended.isEmpty()) {
            builder.append("</div>");
        }

        builder.append(BaseHtmlWriter.LINE_SEPARATOR);
        if (editView) {
            builder.append("</div>").append(BaseHtmlWriter.LINE_SEPARATOR);
            String mediaUrl = "";
            // An audio player is produced only in the edit view, with audio enabled and media that
            // has a label. If there are segments, the first segment's file is used; otherwise the
            // primary timing's file is used.
            if (audioEnabled) {
                PlaybackState media = book.getPageMedia(section);
                if (media != null && media.hasLabel()) {
                    String mediaFile;
                    if (media.hasSegments()) {
                        List segments = (List) media.getSegments();
                        MediaItem mediaItem = (MediaItem) segments.get(0);
                        mediaFile = mediaItem.fileName;
                    } else {
                        mediaFile = media.getPrimaryTiming().fileName;
                    }
                    SettingsList mediaSettings = session.application.getSettings();
                    // When the setting is "path", the media's directory is replaced by the
                    // configured base path and only the file name is kept.
                    if (mediaSettings.getString("export-html-audio-path-type", "").equals("path")) {
                        String basePath = mediaSettings.getString("export-html-audio-path", "");
                        String fileName = StringUtils.getFileName(mediaFile);
                        mediaUrl = TextFormat.concat(basePath, "/", fileName);
                    } else {
                        if (!mediaFile.contains("\\") && !mediaFile.contains("/")) {
                            // value is read but not used
                            char[] hexDigits = StringUtils.HEX_DIGITS;
                        }
                        String convertedPath = mediaFile.replace('\\', '/');
                        mediaUrl = "file://" + convertedPath;
                    }
                }
            }

            if (StringUtils.isNotBlank(mediaUrl)) {
                builder.append(BaseHtmlWriter.LINE_SEPARATOR);
                builder.append("<div id=\"toolbar-bottom\">").append(BaseHtmlWriter.LINE_SEPARATOR);
                builder.append("<div class=\"audio-player\">");
                builder.append(BaseHtmlWriter.LINE_SEPARATOR);
                builder.append("  <audio id=\"audio\" controls>");
                builder.append(BaseHtmlWriter.LINE_SEPARATOR);
                String ext;
                if (!(ext = StringUtils.getExtension(mediaUrl)).equalsIgnoreCase("webm") && !ext.equalsIgnoreCase("3gp")) {
                    mediaUrl = mediaUrl.replace(" ", "%20");
                    builder.append("    <source id=\"audio1\" src=\"").append(mediaUrl).append("\" />");
                    builder.append(BaseHtmlWriter.LINE_SEPARATOR);
                } else {
                    mediaUrl = StringUtils.removeExtension(mediaUrl).replace(" ", "%20");
                    builder.append("    <source id=\"audio1\" src=\"").append(mediaUrl).append(".").append(ext).append("\" type=\"audio/").append(ext).append("\" />").append(BaseHtmlWriter.LINE_SEPARATOR);
                    builder.append("    <source id=\"audio2\" src=\"").append(mediaUrl).append(".caf").append("\" type=\"audio/x-caf\" />").append(BaseHtmlWriter.LINE_SEPARATOR);
                    builder.append("    <source id=\"audio3\" src=\"").append(mediaUrl).append(".mp3").append("\" type=\"audio/mp3\" />").append(BaseHtmlWriter.LINE_SEPARATOR);
                }
                builder.append("  </audio>").append(BaseHtmlWriter.LINE_SEPARATOR);
                builder.append("</div>").append(BaseHtmlWriter.LINE_SEPARATOR);
                builder.append("</div>").append(BaseHtmlWriter.LINE_SEPARATOR).append(BaseHtmlWriter.LINE_SEPARATOR);
            }
        }

        // The selection script reports to its host by navigating to pseudo-URLs such as
        // "SELECT-id", "DESELECT-id", "TEXT-SELECTED-x,y" and "B-index".
        if (paneMode == 1) {
            openScript(builder);
            builder.append("function onClickText(e) {").append(BaseHtmlWriter.LINE_SEPARATOR);
            builder.append("    var target = e.target;");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("");
            // Climbs from the clicked node to the nearest selectable "seltxt" element or anchor.
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("    while (!isSelectableText(target) && !isClickable(target)) {");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("        target = target.parentNode;");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("    }");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("    if (isSelectableText(target)) {");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("        var id = removeIdSuffixes(target.id);");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("        if (target.className.indexOf('selected') < 0) {");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("            window.location.href = 'SELECT-' + id;");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("        }");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("        else {");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("            window.location.href = 'DESELECT-' + id;");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("        }");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("    }");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("}");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("document.addEventListener('contextmenu', function(e) { e.preventDefault(); });");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("document.addEventListener('selectionchange', function() {");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("   var sel = window.getSelection();");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("   if (sel.rangeCount > 0) {");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("      var range = sel.getRangeAt(0);");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("      var rect = range.getBoundingClientRect();");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("      var selectedText = sel.toString();");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("      if (selectedText.length > 0) {");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("          window.location.href = 'TEXT-SELECTED-' + Math.round(rect.left) + ',' + Math.round(rect.top);");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("      }");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("   }");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("});");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("els = document.getElementsByTagName('div');");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("for (var i = 0; i < els.length; i++) {");
            // Only divs with class "seltxt" and a non-empty id get the click handler.
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("    if ((els[i].className.indexOf('seltxt') >= 0) && (els[i].id != '')) {");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("        els[i].addEventListener('click', onClickText, false);");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("    }");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("}");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("function modifyClassOfElements(id, clsName, select) {");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("    modifyClassOfElement(id, clsName, select);");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("");
            // Touches the base id, then the letter-suffixed ids "a" to "z" in order, stopping at
            // the first letter with no element. For "v12" that is "v12", "v12a", "v12b" and so on.
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("    for (var i = 97; i <= 122; i++) {");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("        var letter = String.fromCharCode(i);");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("        if (!modifyClassOfElement(id + letter, clsName, select)) { break; }");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("    }");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("}");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("function modifyClassOfElement(id, clsName, select) {");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("    var found = false;");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("    var i = 0;");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("    var el = document.getElementById(id);");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("    while (el) {");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("        if (select) {");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("            if (el.className.indexOf(clsName) < 0) {");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("                el.className = clsName + ' ' + el.className;");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("            }");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("        }");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("        else {");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("            el.className = el.className.replace(clsName, '');");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("        }");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("        i++;");
            // Each id can continue over several elements named id+'+1', id+'+2' and so on. The
            // walk stops at the first gap, and the function returns true only if the base id
            // existed.
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("        el = document.getElementById(id + '+' + i);");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("        found = true;");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("    }");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("    return found;");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("}");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("function isSelectableText(target) {");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("    return (target.className.indexOf('seltxt') >= 0);");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("}");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("function isClickable(target) {");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("    return (target.tagName == 'A');");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("}");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("function selectElements(id) {");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("    modifyClassOfElements(id, 'selected', true);");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("}");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("function deselectElements(id) {");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("    modifyClassOfElements(id, 'selected', false);");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("}");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("function deselectAllElements() {");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("    var els = document.getElementsByTagName('div');");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("    for (var i = 0; i < els.length; i++) {");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("        if (els[i].id != '') {");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("            els[i].className = els[i].className.replace('selected', '');");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("        }");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("    }");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("}");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("function highlightElements(id, penIndex) {");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("    var styleName = 'hlp' + penIndex;");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("    modifyClassOfElements(id, styleName, true);");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("}");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("function removeHighlightingFromElements(id) {");
            // Highlight pens are the ten classes "hlp0" to "hlp9". Removing a highlight clears all
            // ten, because the pen in use is not tracked.
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("    for (var penIndex = 0; penIndex < 10; penIndex++) {");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("        var styleName = 'hlp' + penIndex;");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("        modifyClassOfElements(id, styleName, false);");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("    }");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("}");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("");
            // Strips a continuation suffix and any letter suffix, keeping the id up to the end of
            // its first number or number range. For example "v12-14b+2" becomes "v12-14b" after
            // the '+' cut, the match is "12-14", and the result is "v12-14".
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("function removeIdSuffixes(id) {");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("    if (id.indexOf('+') > 0) {");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("        id = id.substring(0, id.indexOf('+'));");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("    }");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("    var num = id.match(/[0-9]+(-[0-9]+)?/)[0];");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("    if (num) {");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("        id = id.substring(0, id.indexOf(num) + num.length);");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("    }");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("    return id;");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("}");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR);
            // The icon URL is resolved once and embedded into the script text. Each bookmark is a
            // span with id 'bookmark'+index, linking to "B-"+index and appended to the element
            // 'bookmarks'+sectionId.
            String bookmarkIcon = getImageUrl("ic_bookmark_24_red.png");
            builder.append("function addBookmark(sectionId, linkIndex) {");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("    var parentElement = document.getElementById('bookmarks' + sectionId);");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("    var bookmarkSpan = document.createElement('span');");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR);
            builder.append("    bookmarkSpan.id = 'bookmark' + linkIndex;");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR);
            builder.append("    bookmarkSpan.innerHTML = '<a href=\"B-' + linkIndex + '\">' + '<img src=\"").append(bookmarkIcon).append("\" class=\"annotation-bookmark\"/>' + '</a>';");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR);
            builder.append("    parentElement.appendChild(bookmarkSpan);").append(BaseHtmlWriter.LINE_SEPARATOR).append("}").append(BaseHtmlWriter.LINE_SEPARATOR);
            builder.append("").append(BaseHtmlWriter.LINE_SEPARATOR);
            builder.append("function removeBookmark(index) {").append(BaseHtmlWriter.LINE_SEPARATOR);
            builder.append("    var el = document.getElementById('bookmark' + index);").append(BaseHtmlWriter.LINE_SEPARATOR);
            builder.append("    el.parentNode.removeChild(el);").append(BaseHtmlWriter.LINE_SEPARATOR);
            builder.append("}").append(BaseHtmlWriter.LINE_SEPARATOR).append("");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR);
            closeScript(builder);
        }

        // The collapsible and plan-progress scripts share one script block, which is written only
        // when at least one of them added text.
        StringBuilder scriptBuilder = new StringBuilder();
        if (collapsibleEnabled) {
            scriptBuilder.append("var coll = document.getElementsByClassName(\"collapsible-button\");").append(BaseHtmlWriter.LINE_SEPARATOR);
            scriptBuilder.append("var i;").append(BaseHtmlWriter.LINE_SEPARATOR);
            scriptBuilder.append("").append(BaseHtmlWriter.LINE_SEPARATOR);
            scriptBuilder.append("for (i = 0; i < coll.length; i++) {").append(BaseHtmlWriter.LINE_SEPARATOR);
            scriptBuilder.append("    coll[i].addEventListener(\"click\", function() {").append(BaseHtmlWriter.LINE_SEPARATOR);
            scriptBuilder.append("        this.classList.toggle(\"active\");").append(BaseHtmlWriter.LINE_SEPARATOR);
            scriptBuilder.append("        var content = this.nextElementSibling;").append(BaseHtmlWriter.LINE_SEPARATOR);
            // A collapsible panel toggles between no height limit and its current scrollHeight in
            // pixels.
            scriptBuilder.append("        if (content.style.maxHeight) {").append(BaseHtmlWriter.LINE_SEPARATOR);
            scriptBuilder.append("            content.style.maxHeight = null;").append(BaseHtmlWriter.LINE_SEPARATOR);
            scriptBuilder.append("        } else {").append(BaseHtmlWriter.LINE_SEPARATOR);
            scriptBuilder.append("            content.style.maxHeight = content.scrollHeight + \"px\";").append(BaseHtmlWriter.LINE_SEPARATOR);
            scriptBuilder.append("        }").append(BaseHtmlWriter.LINE_SEPARATOR);
            scriptBuilder.append("    });").append(BaseHtmlWriter.LINE_SEPARATOR);
            scriptBuilder.append("}").append(BaseHtmlWriter.LINE_SEPARATOR);
        }

        if (session.isPlanProgressEnabled()) {
            scriptBuilder.append("var els = document.getElementsByClassName(\"plan-progress-button\");").append(BaseHtmlWriter.LINE_SEPARATOR);
            scriptBuilder.append("var i;").append(BaseHtmlWriter.LINE_SEPARATOR);
            scriptBuilder.append("").append(BaseHtmlWriter.LINE_SEPARATOR);
            scriptBuilder.append("for (i = 0; i < els.length; i++) {").append(BaseHtmlWriter.LINE_SEPARATOR);
            scriptBuilder.append("    els[i].addEventListener(\"click\", function(e) {").append(BaseHtmlWriter.LINE_SEPARATOR);
            scriptBuilder.append("        var target = e.target;").append(BaseHtmlWriter.LINE_SEPARATOR);
            // Walks up to the first ancestor with an id and navigates to that id.
            scriptBuilder.append("        while (target.id == '') { target = target.parentNode; }").append(BaseHtmlWriter.LINE_SEPARATOR);
            scriptBuilder.append("        window.location.href = target.id;").append(BaseHtmlWriter.LINE_SEPARATOR);
            scriptBuilder.append("    });").append(BaseHtmlWriter.LINE_SEPARATOR);
            scriptBuilder.append("}").append(BaseHtmlWriter.LINE_SEPARATOR);
            scriptBuilder.append("").append(BaseHtmlWriter.LINE_SEPARATOR);
            scriptBuilder.append("function hidePlanProgressBlock() {").append(BaseHtmlWriter.LINE_SEPARATOR);
            scriptBuilder.append("    var el = document.getElementById(\"plan-progress\");").append(BaseHtmlWriter.LINE_SEPARATOR);
            scriptBuilder.append("    el.style.display = \"none\";").append(BaseHtmlWriter.LINE_SEPARATOR);
            scriptBuilder.append("}");
            scriptBuilder.append(BaseHtmlWriter.LINE_SEPARATOR);
        }

        if (scriptBuilder.length() > 0) {
            builder.append("");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR);
            openScript(builder);
            builder.append(scriptBuilder);
            closeScript(builder);
        }

        builder.append("</body>");
        return builder.toString();
    }
}
