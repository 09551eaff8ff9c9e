package app.html;

import app.annotations.AnnotationList;
import app.captions.AccountRecord;
import captions.DocumentList;
import app.captions.ReadingState;
import app.captions.ZoomMode;
import catalog.BookOrder;
import app.feed.TextFormat;
import app.fonts.FontFaceList;
import app.markup.MarkerType;
import app.markup.MarkupEntry;
import app.markup.MarkupStyleMap;
import app.network2.ApiRequestBuilder;
import options.RenderOptions;
import app.reader2.BookDocument;
import app.reader2.BookModel;
import app.reader2.ContentEntry;
import app.reader2.PageMap;
import app.reader2.ReaderSession;
import app.reader2.ScriptureReference;
import app.reader2.Section;
import app.settings2.ReaderSettings;
import app.settings2.VerseMarkerStyle;
import app.settings2.ViewerSettings;
import app.util3.ScriptType;
import app.util3.StringUtils;

import java.text.DecimalFormat;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static common.Constants.LINE_SEPARATOR;

/**
 * Keeps per-render state in mutable fields such as currentBook, currentVerse and the word-pattern
 * cache, so results depend on the order of calls.
 */
public final class HtmlRenderer extends TextFormatter
{
    /**
     * Matches a bracketed chord such as "[C]", "[F#m7]", "[G/B]" or "[N.C.]". Group 1 holds the
     * text inside the brackets.
     */
    public static final Pattern CHORD_PATTERN = Pattern.compile("\\[((?:N\\.?C\\.?)|(?:[A-G](?:[#b])?(?:(?:maj|min|dim|aug|sus|add|m)?[0-9]*(?:[#b][0-9]*)?)*(?:/[A-G](?:[#b])?)?))\\]");

    public BookDocument currentVerse = null;
    public BookModel currentBook = null;
    public ApiRequestBuilder context2;
    public Pattern footnotePattern2 = null;
    public Pattern cachedWordPattern = null;
    /**
     * The book the cached word pattern was built for, compared by identity.
     */
    public BookModel cachedWordPatternChapter = null;

    public boolean showVerseNumbers;
    public boolean crossrefsEnabled;
    public boolean allowImageZoom;

    public boolean glossaryEnabled;

    public String anchorPrefix;
    public String anchorSuffix;
    public ArrayList chapterNotes;
    public String footer;
    public String cssClass;
    public int audioStart;
    public int audioStop;

    public List pendingItems;
    public int sectionIndex;
    public final String stylesheetHref;
    public final String scriptHref;
    public final String fontHref;
    public boolean isPlaintextOutput;
    public RenderOptions renderOptions;
    public final ReaderSession book;
    public final ReaderSettings settings;
    public final boolean rightToLeft;
    public final DecimalFormat decimalFormat;
    public final String imageFolder;
    public final String audioFolder;

    public final void renderVerse(String verseNum, StringBuilder html, ViewState state)
    {
        if (!showVerseNumbers)
            return;
        String numText = state.book.localizeDigits(state.chapter, verseNum);
        ViewerSettings style = state.book.getStyle(state.chapter);
        boolean hasRange = numText.contains("-");
        String cssClass;
        if (style.verseMarker == VerseMarkerStyle.END_OF_AYAH)
        {
            // Prefixes a right-to-left mark and the end-of-ayah sign. In a range every hyphen also
            // gets its own sign, so "3-5" becomes "&#x200f;&#x06dd;3&#x200f;-&#x06dd;5". The extra
            // mark before the hyphen is added only when the localized digits lack one.
            numText = "&#x200f;&#x06dd;".concat(numText);
            if (hasRange) {
                numText = numText.contains("&#x200f;-") ? numText.replace("-", "-&#x06dd;") :
                                   numText.replace("-", "&#x200f;-&#x06dd;");
            }
            cssClass = "v ayah";
        }
        else if (style.isRightToLeft() && style.fontFamily == ScriptType.DEFAULT)
        {
            numText = "&#x200f;".concat(numText);
            // The right-to-left mark before a range hyphen is added only if the localized text
            // does not already carry one, so it never appears twice.
            if (hasRange && !numText.contains("&#x200f;-")) {
                numText = numText.replace("-", "&#x200f;-");
            }
            cssClass = "v";
        }
        else
        {
            cssClass = "v";
        }
        // The link target uses the raw verse number, not the localized text shown.
        boolean hasLink = (outputMode == 1);
        if (hasLink)
            androidx.concurrent.futures.a_2.v(html,"<a href=\"V-", verseNum, "\" class=\"verse-link\">");
        StringBuilder sb = obtainBuilder();
        sb.append("<span class=\"");
        sb.append(cssClass);
        sb.append("\"");
        if (outputMode == 2)
            sb.append(" aria-hidden=\"true\"");
        sb.append(">");
        sb.append(numText);
        sb.append("</span>");
        html.append(sb.toString());
        if (hasLink)
            html.append("</a>");
        html.append(span("vsp", verseSpacer));
    }

    /** Scales the landscape text size by this book's text size relative to the first book's. */
    public final int computeScaledWidth(BookModel book, BookDocument document)
    {
        int landscapeSize = this.book.getFirstBook().defaultStyle.textSize;
        int portraitSize = book.defaultStyle.textSize;
        // The document's own text size replaces the book's only when its viewer settings are not
        // enabled.
        ViewerSettings style = (document != null && !document.viewerSettings.enabled)
            ? document.viewerSettings : null;
        if (style != null)
            portraitSize = style.textSize;
        // For example, a first book at 20, this book at 24 and a landscape size of 30 give 36.
        // When the first book's size is 0 the double division gives infinity, and the int cast
        // turns that into Integer.MAX_VALUE.
        double ratio = portraitSize / (double) landscapeSize;
        return (int) (settings.landscapeTextSize * ratio);
    }

    public final String renderFooter(BookModel book, BookDocument document)
    {
        if (book == null)
            return "";
        // The document's media map takes precedence over the book's. With no book or an empty map,
        // no footer is rendered.
        PageMap map = (document != null && document.mediaMap != null)
            ? document.mediaMap : book.mediaMap;
        if (map == null || map.isEmpty())
            return "";
        return wrapDiv(linkImages(this.book.renderText(map.asText())), "footer");
    }

    /** Render content with context-based link resolution. */
    public final String renderContent(BookModel book, ApiRequestBuilder context, String content, ViewState state)
    {
        StringBuilder sb = new StringBuilder();
        sb.setLength(0);
        // Glossary terms are linked before formatting, so the inserted links go through formatText
        // as well.
        content = linkGlossaryTerms(context, content, book);
        // renderCustomLink and findReferenceTarget read currentBook, so it is set before
        // formatting.
        currentBook = book;
        sb.append(formatText(content, context, state));
        return sb.toString();
    }

    /** Prefixes the file name with the document's path when that resource exists, then resolves it. */
    public final String resolveLink(String fileName, BookModel bookModel, BookDocument document)
    {
        if (bookModel != null && document != null && pendingItems != null)
        {
            String sectionPrefix = ReaderSession.getPathPrefix(bookModel, document);
            // The document-prefixed name is used only when pendingItems lists that exact string.
            // Otherwise the bare file name is resolved.
            if (pendingItems.contains(sectionPrefix + fileName))
                fileName = TextFormat.concat(sectionPrefix, fileName);
        }
        return resourcePath(fileName);
    }

    public final String renderPage(BookDocument chapter, BookModel bookModel, Section fragment)
    {
        String cssClass;
        boolean hasValidSource;
        String result;
        currentBook = bookModel;
        currentVerse = chapter;
        cssClass = getFontName(bookModel, chapter);
        // The language falls back to "en" when the book has no font name.
        language = !StringUtils.isNotBlank(cssClass) ? "en" : cssClass;
        isPlaintextOutput = fragment != null && fragment.getFormat().isPlainText();
        hasValidSource = fragment != null && fragment.source != null && !fragment.source.isEmpty();
        if (!hasValidSource)
        {
            // A glossary chapter whose book has no content references is rendered before any
            // output begins.
            if (chapter.isGlossary() && bookModel.contentRefs.entries.isEmpty())
                renderChapter(bookModel, chapter);
            begin();
            if (fragment != null)
            {
                result = fragment.subtitle;
                // fragment.subtitle caches the rendered body. It is stored only in output mode 1,
                // but once set it is reused in every mode.
                if (result == null)
                {
                    result = renderBody(chapter, bookModel, fragment);
                    if (outputMode == 1)
                        fragment.subtitle = result;
                }
                writeHead(chapter, bookModel, fragment);
                write(result);
            }
            finish();
            return output.toString();
        }
        String source = fragment.source;
        boolean usePrint = (outputMode == 3);
        boolean semanticCss = (outputMode == 2);
        StringBuffer sb = new StringBuffer(source.length());
        // Only png, jpg, jpeg and gif sources are rewritten, with the extension compared
        // case-insensitively. The folder part is dropped and the name is resolved against the
        // listed resources. Other sources stay unchanged.
        Matcher m = compile("(?:src|SRC)=[\"'](.*?)[\"']").matcher(source);
        while (m.find())
        {
            String srcPath = m.group(1);
            String type = StringUtils.getExtension(srcPath);
            String replacement = type.equalsIgnoreCase("png") ||
                                   type.equalsIgnoreCase("jpg") ||
                                   type.equalsIgnoreCase("jpeg") ||
                                   type.equalsIgnoreCase("gif") ?
                androidx.concurrent.futures.a_2.k("src=\"",
                    resolveLink(StringUtils.getFileName(srcPath), bookModel, chapter),
                    "\"") : m.group(0);
            // quoteReplacement is needed because a path or inlined file containing "$" or "\"
            // would otherwise be read as a group reference by appendReplacement.
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(sb);
        source = sb.toString();

        Matcher ammDie = compile("<link.*?(?:href|HREF)=[\"'](.*?)[\"'].*?>(</link>)?").matcher(source);
        StringBuffer sb2 = new StringBuffer(source.length());
        while (ammDie.find())
        {
            String linkHref = ammDie.group(1);
            String type = StringUtils.getExtension(linkHref);
            String result2 = "";
            // A CSS link is replaced only when the document's cache has that file name. Non-CSS
            // links and uncached files keep their original tag.
            if (type.equalsIgnoreCase("css"))
            {
                String fileName = StringUtils.getFileName(linkHref);
                AccountRecord cached = chapter.getHintCache().lookup(fileName);
                if (cached != null)
                {
                    StringBuilder sb3 = new StringBuilder();
                    if (inlineResources)
                    {
                        sb3.append("<style>");
                        sb3.append(LINE_SEPARATOR);
                        // A blank cached entry still yields an empty style element, which replaces
                        // the link.
                        if (StringUtils.isNotBlank(cached.color))
                            sb3.append(cached.color);
                        sb3.append("</style>");
                        sb3.append(LINE_SEPARATOR);
                    }
                    else
                    {
                        androidx.concurrent.futures.a_2.v(sb3,"<link rel=\"stylesheet\" href=\"css/", fileName, "\" type=\"text/css\" />");
                    }
                    result2 = sb3.toString();
                }
                else {
                    result2 = ammDie.group(0);
                }
            }
            else
            {
                result2 = ammDie.group(0);
            }
            ammDie.appendReplacement(sb2, Matcher.quoteReplacement(result2));
        }
        ammDie.appendTail(sb2);
        source = sb2.toString();

        StringBuilder sb4 = new StringBuilder();
        if (inlineResources)
        {
            sb4.append("<style>");
            sb4.append(LINE_SEPARATOR);
            appendStyles(sb4, bookModel, chapter);
            sb4.append("</style>");
            sb4.append(LINE_SEPARATOR);
        }
        else
        {
            androidx.concurrent.futures.a_2.w(sb4,"<link rel=\"stylesheet\" href=\"", stylesheetHref, "\" type=\"text/css\" />", LINE_SEPARATOR);
        }
        if (usePrint)
            appendScripts(sb4);
        writePage(sb4, bookModel, chapter, fragment);
        String styleHtml = sb4.append("</head>").toString();
        // replaceFirst reads "$" in the replacement as a group reference, so it is escaped first.
        // Only the first "</head>" gets the styles, and a page without one gets none.
        source = source.replaceFirst("</head>", styleHtml.replace("$", "\\$"));

        // Inline local JavaScript files
        Matcher javaScrip = compile("<script.*?(?:src|SRC)=[\"'](.*?)[\"'].*?></script>").matcher(source);
        StringBuffer sb5 = new StringBuffer(source.length());
        while (javaScrip.find())
        {
            String scriptSrc = javaScrip.group(1);
            String scriptType = StringUtils.getExtension(scriptSrc);
            String result3 = "";
            // Only .js sources that are found in the cache get inlined. The pattern requires a src
            // attribute, so inline scripts are never touched.
            if (scriptType.equalsIgnoreCase("js"))
            {
                AccountRecord jsCached = chapter.getHintCache().lookup(StringUtils.getFileName(scriptSrc));
                if (jsCached != null)
                {
                    StringBuilder sb6 = new StringBuilder();
                    sb6.append("<script>");
                    sb6.append(LINE_SEPARATOR);
                    if (StringUtils.isNotBlank(jsCached.color))
                        sb6.append(jsCached.color);
                    result3 = TextFormat.appendAndBuild(sb6, "</script>", LINE_SEPARATOR);
                }
                else
                {
                    result3 = javaScrip.group(0);
                }
            }
            else
            {
                result3 = javaScrip.group(0);
            }
            javaScrip.appendReplacement(sb5, Matcher.quoteReplacement(result3));
        }
        javaScrip.appendTail(sb5);
        source = sb5.toString();
        // Picture-story pages in print or semantic mode get the fragment's label image right after
        // every body tag found.
        if ((usePrint || semanticCss) && chapter.isPictureStoryType() &&
                StringUtils.isNotBlank(fragment.label))
        {
            String imgSrc = resolveLink(fragment.label, bookModel, chapter);
            String imgHtml = androidx.concurrent.futures.a_2.k("<div align=\"center\"><img src=\"", imgSrc, "\" /></div>");
            Matcher bodyMatcher = compile("<body.*?>").matcher(source);
            StringBuffer sb7 = new StringBuffer(source.length());
            while (bodyMatcher.find())
            {
                String bodyTag = bodyMatcher.group(0);
                bodyMatcher.appendReplacement(sb7, Matcher.quoteReplacement(bodyTag + LINE_SEPARATOR +
                    imgHtml + LINE_SEPARATOR));
            }
            bodyMatcher.appendTail(sb7);
            source = sb7.toString();
        }
        // This pass runs after the picture-story image was placed after the body tag, so the
        // navigation and the opening content div land before that image. The result is a body tag,
        // then navigation, then the content div, then the image.
        if (usePrint)
        {
            Matcher bodyMatcher = compile("<body.*?>").matcher(source);
            StringBuffer sb7 = new StringBuffer(source.length());
            while (bodyMatcher.find())
            {
                StringBuilder sb8 = new StringBuilder();
                sb8.append(bodyMatcher.group(0));
                sb8.append(LINE_SEPARATOR);
                appendNavigation(sb8, chapter, fragment);
                sb8.append("<div id=\"content\">");
                sb8.append(LINE_SEPARATOR);
                bodyMatcher.appendReplacement(sb7, Matcher.quoteReplacement(sb8.toString()));
            }
            bodyMatcher.appendTail(sb7);
            // Every literal "</body>" gets the matching closing div. This pairs with the content
            // div opened after each body tag.
            source = sb7.toString().replace("</body>", "</div>\n</body>");
        }
        return source;
    }

    public final String renderBodyWithClass(BookModel book, String content, String cssClass, ApiRequestBuilder context, ViewState state)
    {
        begin();
        writeHead(null, book, null);
        write("<body class='" + cssClass + "'>");
        write("<div>");
        write(renderContent(book, context, content, state));
        write("</div>");
        closeBody();
        finish();
        String result = output.toString();
        return result;
    }

    public final String renderImage(ApiRequestBuilder context, String location, String url, String title, String router, ViewState state)
    {
        // A file not found among the listed resources renders as an empty string and is not
        // recorded.
        String url2 = findReferenceTarget(url);
        if (url2 == null)
            return "";
        // Every found image is recorded, even when it gets no zoom link, so entry positions stay
        // aligned with image order.
        if (context.entries == null)
            context.entries = new ArrayList();
        context.entries.add(url2);
        // The index is the position just added to context.entries. The "I-" link must use this
        // number, so the third listed image links as "I-2".
        int imgIndex = context.entries.size() - 1;

        // Build image tag
        String imgTag;
        if (com.bumptech.glide.g_2.a(outputMode) == 0)
        {
            // Images in an audio link never get a zoom link.
            if (location.contains("audio-link"))
            {
                imgTag = androidx.concurrent.futures.a_2.k("<img src=\"", url2, "\" />");
            }
            else
            {
                ArrayList<ReadingState> gallery = settings.assetNames.findByCategory("illustration");
                String target = StringUtils.getFileName(url2);
                ZoomMode imageMode = ZoomMode.DEFAULT;
                if (StringUtils.isNotBlank(target))
                {
                    int size = gallery.size();
                    for (int i = 0; i < size; i++)
                    {
                        ReadingState item = gallery.get(i);
                        // The first gallery entry whose path matches the file name
                        // case-insensitively decides the zoom mode. A DEFAULT mode falls back to
                        // allowImageZoom.
                        if (target.equalsIgnoreCase(item.path))
                        {
                            imageMode = item.mode;
                            break;
                        }
                    }
                }
                // Images get an 'I-' link only when their mode allows zooming.
                boolean canZoom = imageMode == ZoomMode.ALLOW_ZOOM ||
                                  (imageMode == ZoomMode.DEFAULT && allowImageZoom);
                if (canZoom)
                {
                    imgTag = androidx.concurrent.futures.a_2.h("<a href=\"I-", imgIndex, "\"><img src=\"", url2, "\" /></a>");
                }
                else
                {
                    imgTag = androidx.concurrent.futures.a_2.k("<img src=\"", url2, "\" />");
                }
            }
        }
        else
        {
            imgTag = androidx.concurrent.futures.a_2.k("<img src=\"", url2, "\" />");
        }

        // Build image+caption block
        String imgPartString = span("image", imgTag);
        // Without a title the image is returned as a bare span, except in plaintext output, where
        // it still gets the image block.
        if (!StringUtils.isNotBlank(title) && !isPlaintextOutput)
        {
            return androidx.concurrent.futures.a_2.j("", imgPartString);
        }

        // Close a block left open before the image
        String result = "";
        // An open block is closed first so the image block is not nested inside it.
        if (state.blockOpen)
        {
            state.blockOpen = false;
            result = "</div>";
        }
        result = TextFormat.concat(result, openDiv("image-block", null));
        result = TextFormat.concat(result, imgPartString);

        // Caption+credit text
        if (StringUtils.isNotBlank(title))
        {
            String captionText = title;
            if (StringUtils.isNotBlank(router))
            {
                // The credit follows in parentheses, for example "Map (Public domain)".
                captionText = captionText + " (" + router + ")";
            }
            String captionHtml = span("caption", captionText);
            result = TextFormat.concat(result, div("caption", null, captionHtml));
        }
        return TextFormat.concat(result, "</div>");
    }

    @Override
    public final String renderCustomLink(String children, String childProps)
    {
        // Targets starting with "r-" are used as the link as they stand.
        if (childProps.startsWith("r-"))
            return buildLink(childProps, children, null);
        ScriptureReference ref = new ScriptureReference(childProps);
        // Without a current book, references resolve against the first panel book.
        BookModel book = currentBook != null ? currentBook : this.book.getFirstPanelBook();
        if (isReferenceValid(book, ref))
        {
            String link = buildVerseLink(book, ref, context2);
            if (StringUtils.isNotBlank(link))
                return buildLink(link, children, null);
        }
        else if (!StringUtils.isNotBlank(ref.prefix))
        {
            // No prefix - search all books
            ArrayList books = this.book.books;
            int booksCount = books.size();
            for (int bIdx = 0; bIdx < booksCount; bIdx++)
            {
                BookModel b = (BookModel) books.get(bIdx);
                if (isReferenceValid(b, ref))
                {
                    String link = buildVerseLink(b, ref, context2);
                    if (StringUtils.isNotBlank(link))
                        return buildLink(link, children, null);
                    // The search stops at the first book where the reference is valid, even when
                    // that book yields a blank link. A later book is never tried.
                    break;
                }
            }
        }
        return null;
    }

    /** Renders a document's intro page as a full page. */
    public final String renderSection(BookModel book, BookDocument section)
    {
        currentBook = book;
        currentVerse = section;
        begin();
        writeHead(section, book, section.getIntroPage());
        write(renderBody(section, book, section.getIntroPage()));
        finish();
        return output.toString();
    }

    /** Finds the listed resource matching the file name, with or without the current document's path. */
    public final String findReferenceTarget(String fileName)
    {
        BookModel bookModel = currentBook;
        BookDocument document = currentVerse;
        // The lookup depends on currentBook and currentVerse set by an earlier render call. The
        // first listed item matching either the prefixed or the bare normalized name, ignoring
        // case, wins.
        if (pendingItems != null && StringUtils.isNotBlank(fileName))
        {
            String normalized = StringUtils.normalizePath(fileName);
            String prefixed = TextFormat.concat(ReaderSession.getPathPrefix(bookModel, document), normalized);
            for (String item : (List<String>) pendingItems)
            {
                String itemName = StringUtils.normalizePath(item);
                if (!itemName.equalsIgnoreCase(prefixed) && !itemName.equalsIgnoreCase(normalized))
                    continue;
                return resourcePath(item);
            }
        }
        return null;
    }

    public final MarkupStyleMap getTextStyleCatalog()
    {
        return book.settings2.styleMap;
    }

    public final String renderPlainText(BookModel book, ScriptureReference ref)
    {
        FontFaceList fragments = new FontFaceList();
        MarkupStyleMap styleMap = this.book.settings2.styleMap;
        String bookName = ref.book;
        BookDocument document = book.sections.find(bookName);
        // Only the reference's start chapter is read. Verses are limited to the start to end verse
        // range.
        Section chapter = document == null ? null : document.findPage(ref.startChapter);
        if (chapter == null)
            return "";
        chapter.collectSection(fragments, styleMap, ref.startVerse(), ref.endVerse());
        StringBuilder sb = new StringBuilder();
        ContentEntry frag;
        int size = fragments.size();
        for (int i = 0; i < size; i++)
        {
            frag = (ContentEntry) fragments.get(i);
            if (sb.length() > 0)
                sb.append(" ");
            AbstractCollection<MarkerType> types = MarkupEntry.elementsOf(styleMap.findEntry(frag.type));
            // Reference, section heading, illustration and video fragments contribute no text.
            if (!types.contains(MarkerType.REFERENCE) && !types.contains(MarkerType.SECTION_HEADING) &&
                    !types.contains(MarkerType.ILLUSTRATION) && !types.contains(MarkerType.VIDEO))
                sb.append(toPlainText(frag.content));
        }
        return applyQuoteStyle(sb.toString(), book, document);
    }

    public final String buildVerseLink(BookModel book, ScriptureReference ref, ApiRequestBuilder context)
    {
        int mode = com.bumptech.glide.g_2.a(outputMode);
        if (mode == 0)
        {
            if (context == null) return "";
            AbstractCollection songs = context.ensureSongs();
            songs.add(ref);
            // The reference is appended to the context's list. The link carries its 0-based
            // position after the "R-" prefix.
            return TextFormat.prefixNumber(songs.size() - 1, "R-");
        }
        if (mode == 2)
        {
            if (book == null) book = this.book.getFirstBook();
            String bookRef = "";
            String code = book.imageMap.getCode();
            if (StringUtils.isNotBlank(code)) bookRef = TextFormat.concat(code, "-");
            String bookId = ref.book;
            BookOrder order = book.bookOrder;
            int bookIndex;
            if (order != null)
            {
                int index = ((ArrayList) order.bookIds).indexOf(bookId);
                // A book id in bookOrder is numbered from 1. An id missing from the order becomes
                // 0.
                bookIndex = index < 0 ? 0 : index + 1;
            }
            else
            {
                DocumentList documents = book.sections;
                BookDocument document = documents.find(bookId);
                int index = -1;
                if (document != null)
                {
                    if (!document.nested)
                    {
                        index = documents.indexOf(document);
                    }
                    else
                    {
                        BookDocument parent = book.getParentDocument(document);
                        if (parent != null) index = documents.indexOf(parent);
                    }
                }
                // A nested document is numbered by its parent's position. A document that is not
                // found gives index -1, which becomes book number 0.
                bookIndex = index + 1;
            }
            String bookNum = StringUtils.zeroPad(bookIndex, 2);
            String chapter = StringUtils.zeroPad(ref.startChapter, 3);
            // With code "en", book number 3, book "MAT" and chapter 5, this builds
            // "en-03-MAT-005.html". Without a start verse the bare file name is returned.
            String fileName = TextFormat.appendAndBuild(new StringBuilder().append(bookRef).append(bookNum).append("-")
                    .append(ref.book).append("-"), chapter, ".html");
            return ref.hasStartVerse() ? androidx.concurrent.futures.a_2.f(ref.startVerse(), fileName, "#v") : fileName;
        }
        // Output modes other than the two handled above get no verse link.
        return "";
    }

    /** Build a hyperlink with optional base alias. */
    public final String buildLink(String link, String display, String baseAlias)
    {
        // A non-blank alias replaces the display text. With a blank link, that text is returned
        // without an anchor.
        if (StringUtils.isNotBlank(baseAlias))
            display = baseAlias;
        if (StringUtils.isNotBlank(link))
        {
            return span("reflink",
                    androidx.concurrent.futures.a_2.l("<a href=\"", link, "\">", display, "</a>"));
        }
        return display;
    }

    /** Cache word pattern per book -- only rebuild when the book changes. */
    public final Pattern buildWordPattern(BookModel book)
    {
        // The cache is keyed by the identity of the book object. Passing a different book rebuilds
        // it, even one with equal content.
        if (cachedWordPattern != null && cachedWordPatternChapter == book)
            return cachedWordPattern;
        Pattern symbolPattern = ReaderSession.LETTER_PATTERN;
        HashSet symbolSet = new HashSet();
        ArrayList sections = book.sections;
        for (int x = 0, sSize = sections.size(); x < sSize; x++)
        {
            BookDocument section = (BookDocument) sections.get(x);
            ReaderSession.addCharacters(symbolPattern.matcher(section.name).replaceAll(""), symbolSet);
            ReaderSession.addCharacters(symbolPattern.matcher(section.separator).replaceAll(""), symbolSet);
            ArrayList titles = (ArrayList) section.getSections();
            for (int t = 0, tSize = titles.size(); t < tSize; t++)
            {
                String title = (String) titles.get(t);
                ReaderSession.addCharacters(symbolPattern.matcher(title).replaceAll(""), symbolSet);
            }
        }
        StringBuilder symbols = new StringBuilder();
        java.util.Iterator ssi = symbolSet.iterator();
        while (ssi.hasNext())
        {
            String sym = (String) ssi.next();
            symbols.append(sym);
        }
        // The optional "1 ", "2 " or "3 " allows numbered book names. The extra characters are
        // those left in section names, separators and titles once LETTER_PATTERN matches are
        // removed.
        String pattern = "(?:[123] )?[\\w\\p{L}][\\w\\p{L}\\p{M}\\s" +
            symbols.toString().replace("-", "\\-") + "]*";
        cachedWordPattern = buildVerseNumberPattern(pattern);
        cachedWordPatternChapter = book;
        return cachedWordPattern;
    }

}
