package app.html;

import app.annotation.Annotation;
import app.annotation.AnnotationType;
import app.annotations.AnnotationList;
import app.captions.Illustration;
import app.captions.RecordList;
import app.feed.TextFormat;
import app.fonts.FontFaceList;
import app.io.BaseHtmlWriter;
import app.main.DataManager;
import app.markup.MarkerType;
import app.markup.MarkupEntry;
import app.media4.InsertPosition;
import app.media4.MediaItem2;
import app.media4.Reference;
import app.media4.ReferenceList;
import app.media4.SourceList;
import app.network2.ApiRequestBuilder;
import app.plan.ItemList;
import app.reader.MediaExportHandler;
import app.reader2.BookDocument;
import app.reader2.BookModel;
import app.reader2.ContentEntry;
import app.reader2.DisplayLevel;
import app.reader2.PlaybackState;
import app.reader2.ReaderSession;
import app.reader2.Section;
import app.reader2.SidebarBlock;
import app.reader2.VerseLabel;
import app.settings2.CallerType;
import app.settings2.ChapterNumberStyle;
import app.settings2.ReaderSettings;
import app.util3.StringUtils;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Renders parsed book content into HTML for display: verse numbers, headings, chapter numbers,
 * lists, tables, sidebars and videos.
 */
public final class HtmlRenderer extends HtmlRendererBase {
    public static final Map ALIASES;
    public MediaExportHandler[] footerEntries;
    public ApiRequestBuilder context2;
    public DataManager displayMode;
    public SourceList verseMedia;
    public boolean explanatoryTextCollapsible;
    public CallerType bibleSettings;
    public CallerType crossrefCallerType;
    public BookModel currentBook = null;
    public Pattern cachedPattern = null;
    public boolean showVerseNumbers;
    public boolean allowWordBreaks;
    public final String imageBaseHref;
    public final String chapterSuffix;
    public AnnotationList bookmarkMarkers;
    public AnnotationList noteMarkers;
    public final boolean linkReferences;
    public String backgroundColor;
    public final ReaderSession appSession;
    public final ReaderSettings settings;

    /**
     * Renders items into html one entry at a time. The open lists, blocks, headings and pending
     * verse state in viewState are carried from entry to entry and closed at the end or by later
     * entries.
     */
    public final void renderItems(final FontFaceList items, final BookModel model, final BookDocument doc, final Section verseSection, final StringBuilder html, final ApiRequestBuilder stylesheet){
        ViewState viewState = new ViewState(doc, model, verseSection);
        boolean locked = verseSection != null && verseSection.locked;
        loadSettings(model, doc);
        boolean hideEmptyVerse = isSettingEnabled("hide-empty-verses");
        boolean hideVersesZero = isSettingEnabled("hide-verse-number-1");
        viewState.verseByVerse = settings.paneMode == PaneMode.VERSE_BY_VERSE;
        viewState.verseLayoutOne = settings.getProperties().getString("verse-layout", "").contains("one");
        // Sidebars are rendered through a nested call. They skip the illustration and media
        // matching, so verseMedia keeps the outer chapter's list.
        boolean inSidebar = items.isNamed("Sidebar");
        ReaderSession session = appSession;
        if (!inSidebar) {
            RecordList illustrations = new RecordList("illustration");
            if (doc != null && verseSection != null) {
                ArrayList illustrationList = session.project.illustrations.getByType("illustration");
                for (Object o : illustrationList) {
                    Illustration illustration = (Illustration) o;
                    AbstractCollection references = illustration.references;
                    if (references != null && !references.isEmpty()) {
                        for (Object reference : illustration.getReferences()) {
                            if (matchesReference(model, doc, verseSection, (Reference) reference)) {
                                illustrations.add(illustration);
                            }
                        }
                    }
                }
            }
            viewState.style = illustrations;
            SourceList verseMediaList = new SourceList();
            if (doc != null && verseSection != null) {
                ArrayList mediaItems = session.mediaItems;
                for (Object o : mediaItems) {
                    MediaItem2 item = (MediaItem2) o;
                    AbstractCollection references = item.references;
                    if (references != null && !references.isEmpty()) {
                        if (item.references == null) {
                            item.references = new ReferenceList();
                        }
                        ArrayList itemReferences = item.references;
                        for (Object reference : itemReferences) {
                            if (matchesReference(model, doc, verseSection, (Reference) reference)) {
                                verseMediaList.add(item);
                            }
                        }
                    }
                }
            }
            verseMedia = verseMediaList;
            viewState.fontSet = verseMediaList;
        }
        String format = settings.getProperties().getString("chapter-number-format", "");
        // The book's format overrides the app setting only when it is not blank. A name missing
        // from byName gives a null style.
        ChapterNumberStyle chapterNumberStyle = format != null ? (ChapterNumberStyle) ChapterNumberStyle.byName.get(format) : null;
        if (doc != null) {
            String bookFormat = doc.getProperties().getString("chapter-number-format", "");
            if (StringUtils.isNotBlank(bookFormat)) {
                chapterNumberStyle = bookFormat != null ? (ChapterNumberStyle) ChapterNumberStyle.byName.get(bookFormat) : null;
            }
        }
        viewState.styleSheet = chapterNumberStyle;
        AnnotationList annotationList = verseSection != null ? verseSection.getAnnotations() : new AnnotationList();
        // Cleared on every call, so panel entries never carry over. It stays null unless the view
        // is verse by verse with more than one panel.
        footerEntries = null;
        // The same chapter in the other panels, for verse-by-verse display
        if (doc != null && settings.paneMode == PaneMode.VERSE_BY_VERSE) {
            final ArrayList<BookModel> books = (ArrayList) session.getPanels();
            if(books.size() > 1) {
                MediaExportHandler[] entries = new MediaExportHandler[books.size() - 1];
                int level = verseSection != null ? verseSection.number : 0;
                // Panel 0 is skipped, so entries[i-1] belongs to panel i. An entry stays null when
                // that panel lacks the book or the section, or is currentBook.
                for(int i = 1; i < books.size(); ++i) {
                    BookModel panel = books.get(i);
                    BookDocument chapter = panel.books.find(doc.bookId);
                    entries[i-1] = null;
                    if(chapter != null && panel != currentBook) {
                        Section section = chapter.getSection(level);
                        if(section != null)
                            entries[i-1] = new MediaExportHandler(chapter, panel, section);
                    }
                }
                footerEntries = entries;
            }
        }
        Section section = viewState.verse;
        BookDocument chapter = viewState.chapter;
        PlaybackState reference = chapter != null ? chapter.getVerseInfo(section) : null;
        ItemList labels = reference != null ? reference.getLabels() : null;
        viewState.results = labels;
        viewState.expanded = false;
        if (viewState.hasResults()){
            // With verse ids, the whole chapter is shown at phrase level if any label is phrase
            // level. Without them, phrase level applies unless the item list has a variable font.
            if (BookDocument.hasVerseIds(chapter)) {
                viewState.verseId = Integer.toString(section.number);
                VerseLabel ref = labels.findItem(viewState.verseId);
                if (ref != null) {
                    viewState.heading = ref.heading;
                    DisplayLevel displayLevel = DisplayLevel.NONE;
                    for (Object o : labels) {
                        if (((VerseLabel) o).level == DisplayLevel.PHRASE_LEVEL) {
                            displayLevel = DisplayLevel.PHRASE_LEVEL;
                            break;
                        }
                    }
                    viewState.displayLevel = displayLevel;
                }
            } else if (!items.hasVariableFont()) {
                viewState.displayLevel = DisplayLevel.PHRASE_LEVEL;
            }
        }
        // TOP and BOTTOM section content is added only for lists named "Chapter", not for sidebars
        // or other nested lists.
        if (items.isNamed("Chapter")) {
            appendSectionContent(InsertPosition.TOP, html, stylesheet, viewState);
        }
        int index = 0;
        while (index < items.size()) {
            ContentEntry contentEntry = (ContentEntry)items.get(index);
            String tag = contentEntry.type;
            String caption = contentEntry.value;
            viewState.bookName = contentEntry.content;

            EnumSet markers = EnumSet.noneOf(MarkerType.class);
            MarkupEntry style = getTextStyleCatalog().findStyle(tag);
            // Unknown tags starting with "p_" are treated as plain paragraphs. Every other tag
            // takes its markers from the catalog style, which may be null.
            if (style != null || !tag.startsWith("p_")) {
                markers = MarkupEntry.elementsOf(style);
            } else {
                markers.add(MarkerType.PARAGRAPH);
            }
            boolean paragraph = markers.contains(MarkerType.PARAGRAPH);
            boolean listItem = markers.contains(MarkerType.LIST_ITEM);
            String newline = BaseHtmlWriter.LINE_SEPARATOR;
            ArrayList<String> listOpenTags = viewState.listOpenTags;
            ArrayList<Integer> listCounters = viewState.listCounters;

            if(paragraph || markers.contains(MarkerType.LIST) || markers.contains(MarkerType.POETRY)) {
                appendParagraph(items, html, stylesheet, viewState, index, tag, markers, locked, annotationList);

            } else if (markers.contains(MarkerType.VERSE_NUMBER)) {
                closeFootnoteDiv(html, viewState);
                writeVerseByVerse(html, stylesheet, viewState);
                boolean emptyVerse = !StringUtils.isNotBlank(viewState.bookName);
                // Looks ahead to the next "v" entry, ignoring section headings. The verse counts
                // as empty only if every entry before that has blank content. The loop stops at
                // the first entry with text.
                for(int j = index + 1; emptyVerse && j < items.size(); ++j) {
                    ContentEntry next = (ContentEntry)items.get(j);
                    if (next.type.equals("v")){
                        break;
                    }
                    EnumSet nextMarkers = getTextStyleCatalog().getElements(next.type);
                    if (!nextMarkers.contains(MarkerType.SECTION_HEADING)){
                        emptyVerse = !StringUtils.isNotBlank(next.content);
                    }

                }

                // When v is false, the empty verse gets no block, anchor or number. Any pending
                // prefix, BEFORE content and drop cap are still written.
                boolean v = !hideEmptyVerse || !emptyVerse;

                if (v){
                    viewState.verseNumber = caption;
                    // Each verse takes its level and heading from its own label. A missing label
                    // means NONE. A verse-level label is expanded only when this verse has a label
                    // with an empty phrase and a positive count.
                    if (section != null && section.hasNotes()) {
                        VerseLabel ref1 = null;
                        if (viewState.hasResults()) {
                            ref1 = viewState.results.findItem(viewState.verseNumber);
                        }
                        viewState.displayLevel = ref1 != null ? ref1.level : DisplayLevel.NONE;
                        viewState.heading = ref1 != null ? ref1.heading : "";
                        viewState.counter = 0;
                        if (viewState.displayLevel == DisplayLevel.VERSE_LEVEL) {
                            boolean expanded = false;
                            for (Object o : viewState.results) {
                                VerseLabel label = (VerseLabel) o;
                                if (label.verseNumber.equals(viewState.verseNumber) && label.phrase.equals("") && label.count > 0) {
                                    expanded = true;
                                    break;
                                }
                            }
                            viewState.expanded = expanded;
                        } else {
                            viewState.expanded = false;
                        }
                    }

                    String block;
                    if (viewState.verseByVerse) {
                        block = "verse-block-" + viewState.columns;
                        html.append(newline);
                        html.append("<div class=\"");
                        html.append(block);
                        html.append("\" id=\"verseblock-");
                        html.append(viewState.verseNumber);
                        html.append("\" >");
                    } else {
                        if (viewState.verseLayoutOne) {
                            openDiv(html, "verse-block");
                        } else if (viewState.spaceBefore) {
                            html.append(" ");
                        }
                    }

                    // For modes 1 and 2, an empty anchor "v" plus the first digit run of the verse
                    // number is added, for example v12.
                    int mode = com.bumptech.glide.g_2.a(pageViewer);
                    if (mode == 1 || mode == 2) {
                        String number = StringUtils.firstDigitRun(viewState.verseNumber);
                        html.append("<a id=\"");
                        html.append("v");
                        html.append(number);
                        html.append("\"></a>");
                    }

                    viewState.blockOpen = true;
                }

                // A pending prefix is written once, right after the verse block opens, and then
                // cleared. spaceBefore makes the next verse start with a space.
                if (StringUtils.isNotBlank(viewState.pendingPrefix)) {
                    html.append(viewState.pendingPrefix);
                    viewState.pendingPrefix = "";
                    viewState.spaceBefore = true;
                }
                appendSectionContent(InsertPosition.BEFORE, html, stylesheet, viewState);
                // The drop cap is cleared even when the chapter number is hidden, so it appears at
                // most once, before the first verse after a "c" marker.
                if (viewState.styleSheet == ChapterNumberStyle.DROP_CAP && StringUtils.isNotBlank(viewState.dropCap)) {
                    if (isChapterNumberShown(chapter)) {
                        html.append(renderBlock("c-drop", null, viewState.dropCap));
                        html.append(" ");
                    }
                    viewState.dropCap = "";
                    viewState.pendingBreak = false;
                }
                if (v) {
                    String verseKey = viewState.verseNumber;
                    Annotation styleAnnotation = annotationList.getHighlight(verseKey);
                    bookmarkMarkers = annotationList.getMarkers(verseKey, AnnotationType.BOOKMARK);
                    noteMarkers = annotationList.getMarkers(verseKey, AnnotationType.NOTE);
                    // Phrase-level blocks get a fresh id from nextId() each time, so several
                    // blocks in one verse have distinct ids.
                    if (viewState.displayLevel == DisplayLevel.PHRASE_LEVEL) {
                        openTextBlock(html, VerseLabel.makeId(verseKey, viewState.nextId()), styleAnnotation, viewState);
                    } else {
                        openTextBlock(html, verseKey, styleAnnotation, viewState);
                    }

                    viewState.verseCount = 0;
                    String verseText = viewState.bookName;
                    String verseLabel;
                    int pos;
                    // A published verse label "\vp 1a\vp* text" overrides the displayed number.
                    // substring(4) skips "\vp " and pos + 4 skips "\vp*", leaving label "1a" and
                    // text "text". verseKey is still used for ids and annotations.
                    if (verseText.startsWith("\\vp") && (pos = verseText.indexOf("\\vp*")) > 0){
                        verseLabel = verseText.substring(4, pos).trim();
                        verseText = verseText.substring(pos + 4).trim();
                    } else {
                        verseLabel = verseKey;
                    }
                    viewState.bookName = verseText;
                    // The number for verse 1 is left out only when all of these hold: a drop-cap
                    // chapter number was just written, nothing has set pendingBreak since, and
                    // hide-verse-number-1 is enabled.
                    if(!verseKey.equals("1") || viewState.pendingBreak || viewState.styleSheet != ChapterNumberStyle.DROP_CAP || !hideVersesZero){
                        renderVerse(verseLabel, html, viewState);
                    }
                }

            } else if ((markers.contains(MarkerType.SECTION_HEADING) || markers.contains(MarkerType.MAJOR_TITLE)) && StringUtils.isNotBlank(viewState.bookName)) {
                String headingHtml = viewState.bookName;
                boolean collapsible = viewState.hasResults() && viewState.results.hasHeading();
                closeFootnoteDiv(html, viewState);
                writeVerseByVerse(html, stylesheet, viewState);
                closeNoteDiv(html, viewState);
                boolean minorReference = tag.equals("mr");
                BookDocument headingChapter = viewState.chapter;
                // Links of the form [text](target), optionally starting with "!", are stripped
                // from "mr" headings only in book "PSA". The pattern is compiled once and cached
                // in linkPattern.
                if (minorReference && headingHtml != null && headingHtml.contains("[")) {
                    if (linkPattern == null){
                        linkPattern = compilePattern("(!?)\\[([^\\[]*?)\\]\\((.*?)\\)");
                    }
                    if (linkPattern.matcher(headingHtml).find() && headingChapter != null && headingChapter.bookId.equals("PSA")) {
                        headingHtml = stripLinks(headingHtml);
                    }
                }

                String rendered = renderMarkup(viewState.book, viewState.chapter, headingHtml, stylesheet, viewState);
                // "mr" headings skip scripture reference linking even when marked as references.
                // Reference headings also skip the trailing-word spacing below.
                if (markers.contains(MarkerType.REFERENCE) && !minorReference) {
                    rendered = processScriptureRefs(rendered, stylesheet, viewState.book, headingChapter, null);
                }
                if (!markers.contains(MarkerType.REFERENCE)) {
                    // Replace the spaces outside of tags between the trailing words (up to 14 characters) with spaceEntity
                    ArrayList wordRanges = new ArrayList();
                    StringBuilder wordBuffer = new StringBuilder();
                    int wordStart = -1;
                    boolean inTag = false;
                    for (int i = 0; i < rendered.length(); i++) {
                        char c = rendered.charAt(i);
                        if (inTag) {
                            if (c == '>') inTag = false;
                        } else if (c == '<') {
                            if (wordStart >= 0) {
                                wordRanges.add(new IntPair(wordStart, i-1));
                                wordBuffer.setLength(0);
                                wordStart = -1;
                            }
                            inTag = true;
                        } else {
                            int charType = Character.getType(c);
                            // Character type 6 is NON_SPACING_MARK and 8 is
                            // COMBINING_SPACING_MARK, so combining marks stay inside a word.
                            // Apostrophes and hyphens also count as word characters, so "don't"
                            // and "well-known" are single words.
                            boolean wordChar = Character.isLetterOrDigit(c) || charType == 6 || charType == 8 || c == '\'' || c == '\u2019' || c == '-';
                            if (wordChar) {
                                if (wordStart < 0) {
                                    wordBuffer.setLength(0);
                                    wordStart = i;
                                }
                                wordBuffer.append(c);
                            } else if (wordStart >= 0) {
                                wordRanges.add(new IntPair(wordStart, i - 1));
                                wordBuffer.setLength(0);
                                wordStart = -1;
                            }
                        }
                    }
                    if (wordStart >= 0) {
                        wordRanges.add(new IntPair(wordStart, rendered.length() - 1));
                    }
                    if (wordRanges.size() > 1) {
                        // breakStart starts at the second-to-last word and moves back while the
                        // run up to the end of the last word stays within 14 characters. Only the
                        // gaps after breakStart are rewritten.
                        int breakStart = wordRanges.size() - 2;
                        IntPair lastWordIndex = (IntPair) androidx.concurrent.futures.a_2.e(wordRanges, 1);
                        int lastWordEnd = lastWordIndex.end + 1;
                        int charsLeft = countTextChars(((IntPair)wordRanges.get(breakStart)).start, lastWordIndex.end + 1, rendered);
                        if (charsLeft <= 14) {
                            while (breakStart > 0) {
                                charsLeft = countTextChars(((IntPair)wordRanges.get(breakStart-1)).start, lastWordEnd, rendered);
                                if (charsLeft > 14) break;
                                breakStart--;
                            }
                            StringBuilder result = new StringBuilder(rendered);
                            boolean changed = false;
                            for (int wi = wordRanges.size() - 1; wi > breakStart; wi--) {
                                IntPair prevWord = (IntPair)wordRanges.get(wi - 1);
                                IntPair nextWord = (IntPair)wordRanges.get(wi);
                                for (int ci = nextWord.start - 1; ci > prevWord.end; ci--) {
                                    if (Character.isWhitespace(result.charAt(ci))) {
                                        int tagOpen = -1;
                                        int tagClose = -1;
                                        // Whitespace is replaced only when it lies outside markup.
                                        // This is the case when the last '<' before it has already
                                        // been closed by a '>'. Spaces inside attributes such as
                                        // class="a b" are left alone.
                                        for (int ti = 0; ti < ci; ti++) {
                                            char tc = result.charAt(ti);
                                            if (tc == '<') tagOpen = ti;
                                            else if (tc == '>') tagClose = ti;
                                        }
                                        if (tagOpen <= tagClose) {
                                            result.replace(ci, ci+1, spaceEntity);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                            if (changed) rendered = result.toString();
                        }
                    }
                }
                String style1 = (String)ALIASES.get(tag);
                if (style1 == null) style1 = tag;
                // A blank line goes before an "s" heading unless the previous block was also "s",
                // so stacked headings stay together.
                if (style1.equals("s") && !lastBlockClass.equals("s")) html.append(newline);
                openDiv(html, style1);
                boolean inlineHeading = collapsible && !markers.contains(MarkerType.REFERENCE);
                // Heading ids drop the digits from the tag and add how many times that name is in
                // seenTags, counting this one. Example: tags s1, s2, s1 give ids "s1", "s2", "s3".
                String tagName = tag.replaceAll("\\d", "");
                viewState.seenTags.add(tagName);
                int count = 0;
                for (Object t : viewState.seenTags) {
                    if (((String) t).equals(tagName)) count++;
                }
                String heading_tag = tagName + count;
                if (inlineHeading) {
                    // With verse ids, the heading id is joined to the section number so it matches
                    // the ids used by the results labels.
                    if (BookDocument.hasVerseIds(headingChapter)) heading_tag = TextFormat.joinIds(Integer.toString(section.number), heading_tag);
                    openTextBlock(html, heading_tag, null, viewState);
                } else {
                    html.append("<div id=\"" + heading_tag + "\">");
                }
                html.append(rendered);
                viewState.pendingBreak = true;
                viewState.bookName = null;
                // Inline headings were opened through openTextBlock and are closed through
                // closeFootnoteDiv. The final </div> closes the div from openDiv.
                if (inlineHeading) closeFootnoteDiv(html, viewState);
                else html.append("</div>");
                html.append("</div>");
                lastBlockClass = tag;
                viewState.lineOpen = true;

            } else if (tag.equals("c")) {
                // When the next entry is "cl", the chapter label is left to that entry. Otherwise
                // the title is verseSection.title, or the formatted chapter number if the title is
                // blank. Both doc and verseSection must be non-null here.
                closeNoteDiv(html, viewState);
                String next = this.getItemText(items, index + 1);
                if (!next.equals("cl")){
                    String title = verseSection.title;
                    if (StringUtils.isBlank(title)){
                        title = model.formatChapterNumber(doc, caption);
                    }
                    if (StringUtils.isNotBlank(doc.pageExtra)){
                        title = TextFormat.join(doc.pageExtra, " ", title);
                        writeLabelIfEnabled(html, doc, title, "cl");
                        title = "";
                    } else if (viewState.styleSheet.ordinal() != 1){
                        if (!isChapterNumberShown(doc)){
                            title = "";
                        }
                    } else {
                        writeLabelIfEnabled(html, doc, title, "c");
                        title = "";
                    }
                    viewState.dropCap = title;
                    viewState.pendingBreak = false;
                }
                viewState.bookName = null;

            } else if (tag.equals("cl") && !StringUtils.isNotBlank(doc.pageExtra)) {
                String label = renderMarkup(viewState.book, viewState.chapter, viewState.bookName, stylesheet, viewState);
                writeLabelIfEnabled(html, chapter, label, "cl");
                viewState.styleSheet = ChapterNumberStyle.TOP_OF_PAGE;
                viewState.pendingBreak = false;
                viewState.bookName = null;

            } else if (markers.contains(MarkerType.HORIZONTAL_LINE)) {
                closeNoteDiv(html, viewState);
                html.append("<hr/>");
                viewState.lineOpen = false;
                viewState.bookName = null;

            } else if (markers.contains(MarkerType.INVISIBLE)) {
                closeNoteDiv(html, viewState);
                viewState.bookName = null;
            } else if (markers.contains(MarkerType.SIDEBAR)) {
                closeFootnoteDiv(html, viewState);
                closeNoteDiv(html, viewState);
                if (contentEntry instanceof SidebarBlock) {
                    SidebarBlock sidebarBlock = (SidebarBlock)contentEntry;
                    // The sidebar title is shown only when sidebars are collapsible. A blank title
                    // becomes "...". The nested render has no section, so it is never locked.
                    boolean collapsibleSidebar = viewState.book.features.isEnabled("study-bible-sidebars-collapsible");
                    String title = StringUtils.isNotBlank(sidebarBlock.content2) ? sidebarBlock.content2 : "...";
                    openResourceBlock(html, viewState, !collapsibleSidebar ? "" : title, collapsibleSidebar, "study-bible");
                    renderItems(sidebarBlock.sidebar, viewState.book, viewState.chapter, null, html, stylesheet);
                    closeHeadingDiv(html, viewState, collapsibleSidebar);
                }

                viewState.pendingBreak = true;
                viewState.bookName = null;

            } else if (markers.contains(MarkerType.TABLE)) {
                closeFootnoteDiv(html, viewState);
                closeNoteDiv(html, viewState);
                // In this branch, showVerseNumbers marks an open <table>. The first "tr" row opens
                // the table, and the table is closed after any row not followed by another "tr",
                // including the last entry.
                if (!showVerseNumbers) {
                    androidx.concurrent.futures.a_2.w(html, newline, newline, "<table cellpadding=\"5\">", newline);
                    showVerseNumbers = true;
                }

                html.append("<tr>");
                // Example row: "\th1 Name\tc2-3 Value". Group 2 is the first column digit and
                // group 3 is the optional end column after '-'. Group 4 is the cell text up to the
                // next "\t" or the end of the row. Column numbers are one digit each.
                Pattern pattern = compilePattern("\\\\((?:t[c|h]r?(\\d))(?:-(\\d))?)(.*?)(?=$|\\\\t)");
                Matcher m = pattern.matcher(viewState.bookName);
                StringBuffer out = new StringBuffer(viewState.bookName.length());

                int fromCol;
                int toCol;
                while(m.find()) {
                    String css = m.group(1);
                    if(StringUtils.isNotBlank(m.group(2))) {
                        fromCol = StringUtils.parseDigitsInt(m.group(2));
                    } else {
                        fromCol = 1;
                    }

                    if(StringUtils.isNotBlank(m.group(3))) {
                        toCol = StringUtils.parseDigitsInt(m.group(3));
                    } else {
                        toCol = fromCol;
                    }

                    String text = m.group(4).trim();
                    String html1 = renderMarkup(viewState.book, viewState.chapter, text, stylesheet, viewState);
                    // Verse markers inside a cell, such as "\v 12" or "\v 12-13", are replaced
                    // with the verse number HTML from renderVerse.
                    if (html1.contains("\\v")) {
                        Pattern pattern1 = compilePattern("\\\\v (\\d+(-\\d+)?)");
                        Matcher m1 = pattern1.matcher(html1);
                        StringBuffer out1 = new StringBuffer(html1.length());

                        while(m1.find()) {
                            String number = m1.group(1);
                            StringBuilder v = new StringBuilder();
                            renderVerse(number, v, viewState);
                            m1.appendReplacement(out1, Matcher.quoteReplacement(v.toString()));
                        }

                        m1.appendTail(out1);
                        html1 = out1.toString();
                    }

                    if (needsReferenceParsing(viewState)) {
                        html1 = processScriptureRefs(html1, stylesheet, viewState.book, viewState.chapter, null);
                    }

                    String colspan = "";
                    if(toCol > fromCol) {
                        colspan = TextFormat.wrapNumber(toCol - fromCol + 1, " colspan=\"", "\"");
                        // Character 45 is '-'. A spanning cell "tc2-3" gets class "tc2" and
                        // colspan="2". Single cells keep the whole marker as their class.
                        css = css.substring(0, css.indexOf(45));
                    }

                    m.appendReplacement(out, Matcher.quoteReplacement(androidx.concurrent.futures.a_2.p("<td class=\"", css,
                            "\"", colspan, ">").append(html1).append("</td>").toString()));
                }

                m.appendTail(out);
                html.append(out);
                html.append("</tr>");
                html.append(newline);
                ContentEntry nextEntry = index < items.size() - 1 ? (ContentEntry)items.get(index + 1) : null;
                if(nextEntry == null || !nextEntry.type.equals("tr")) {
                    html.append("</table>");
                    html.append(newline);
                    showVerseNumbers = false;
                }

                viewState.pendingBreak = true;
                viewState.bookName = null;

            } else if (markers.contains(MarkerType.VIDEO)) {
                closeNoteDiv(html, viewState);
                // A filename known to the media list is rendered by writeVideo. Any other name
                // becomes an iframe in a 16:9 container, with its URL built from the project media
                // location.
                String filename = viewState.bookName.trim();

                MediaItem2 media = settingsProvider.mediaItems.findByFilename(filename);
                if (media != null) {
                    writeVideo(html, media, stylesheet);
                } else {
                    String url = MediaItem2.getUrl(filename, false, ((ReaderSession) settingsProvider).project.getMediaLocation());
                    html.append(newline);
                    html.append(newline);
                    html.append(openTag("video-block", null));
                    html.append(openTag("video-container video-16-9", null));
                    html.append(newline);
                    androidx.concurrent.futures.a_2.w(html, "  <iframe width=\"420\" src=\"", url, "\" ", "frameborder=\"0\" webkitallowfullscreen mozallowfullscreen allowfullscreen>");
                    androidx.concurrent.futures.a_2.w(html, "</iframe>", newline, "</div>", "</div>");
                    html.append(newline);
                }

                viewState.pendingBreak = true;
                viewState.bookName = null;

            } else if (markers.contains(MarkerType.BLANK_LINE)) {
                closeFootnoteDiv(html, viewState);
                closeNoteDiv(html, viewState);
                html.append(renderBlock(tag, null, spaceEntity));
                viewState.lineOpen = false;
            } else if (markers.contains(MarkerType.LIST_ITEM_SETTINGS) && StringUtils.isNotBlank(viewState.bookName)) {
                int level = StringUtils.parseDigitsInt(tag);
                int initialIterationCounter = StringUtils.parseDigitsInt(viewState.bookName);
                // A start number only applies to a depth that already has a counter. Deeper
                // settings are ignored.
                if(listCounters.size() >= level) {
                    listCounters.set(level - 1, initialIterationCounter);
                }

                viewState.bookName = null;

            } else if (listItem) {
                closeFootnoteDiv(html, viewState);
                closeNoteDiv(html, viewState);
                int level = StringUtils.parseDigitsInt(tag);
                if(level == 0) {
                    level = 1;
                }

                boolean is_ordered_list = tag.contains("o");

                // Order matters: deeper lists are closed first and counters trimmed to the new
                // depth. Counters are padded with 1 before opening lists, because an opened <ol>
                // reads its start value from the counter at its own depth.
                while(listOpenTags.size() > level) {
                    int listLastOpenTagIndex = listOpenTags.size() - 1;
                    androidx.concurrent.futures.a_2.v(html, "</", listOpenTags.get(listLastOpenTagIndex), ">");
                    listOpenTags.remove(listLastOpenTagIndex);
                }

                while(listCounters.size() > level) {
                    listCounters.remove(listCounters.size() - 1);
                }

                while(listCounters.size() < level) {
                    listCounters.add(1);
                }

                // Only newly opened depths take their type from this tag. A list already open at
                // this depth keeps its ol or ul type.
                while(listOpenTags.size() < level) {
                    if(is_ordered_list) {
                        listOpenTags.add("ol");
                        String list_class = androidx.concurrent.futures.a_2.k(" class=\"", TextFormat.numbered(listOpenTags.size(), "ol"), "\"");
                        int initialIterationCounter = listCounters.get(listOpenTags.size() - 1);
                        html.append(newline);
                        html.append("<ol start=\"");
                        html.append(initialIterationCounter);
                        html.append("\"");
                        html.append(list_class);
                        html.append(">");
                    } else {
                        listOpenTags.add("ul");
                        String list_class = " class=\"" + TextFormat.numbered(listOpenTags.size(), "ul") + "\"";
                        html.append(newline);
                        androidx.concurrent.futures.a_2.v(html, "<ul", list_class, ">");
                    }
                }

                String list_class = (is_ordered_list ? "oli" : "uli") + level;
                list_class = " class=\"" + list_class + "\"";
                html.append(newline);
                androidx.concurrent.futures.a_2.v(html, "  <li", list_class, ">");
                if (viewState.displayLevel == DisplayLevel.PHRASE_LEVEL) {
                    openTextBlock(html, VerseLabel.makeId(viewState.verseNumber, viewState.nextId()), null, viewState);
                }

                // The counter moves past the item just written. A deeper list that is closed loses
                // its counter and restarts at 1 when reopened.
                listCounters.set(level - 1, listCounters.get(level - 1) + 1);
                lastBlockClass = tag;
                viewState.lineOpen = false;

            } else if (markers.contains(MarkerType.BLOCK)) {
                closeFootnoteDiv(html, viewState);
                closeNoteDiv(html, viewState);
                if (viewState.blockDivOpen) {
                    viewState.blockDivOpen = false;
                    html.append("</div>");
                }

                // Only one block div is open at a time. "zblocke" just closes it. Other block tags
                // open "block" plus their digit, and no digit means "block1".
                if (!tag.equals("zblocke")) {
                    int level = StringUtils.parseDigitsInt(tag);
                    if (level == 0) {
                        level = 1;
                    }
                    openDiv(html, "block" + level);
                    viewState.blockDivOpen = true;
                }
            }


            if (StringUtils.isNotBlank(viewState.bookName)) {
                String html2 = viewState.bookName;
                html2 = renderMarkup(viewState.book, viewState.chapter, html2, stylesheet, viewState);
                if (viewState.displayLevel == DisplayLevel.PHRASE_LEVEL || viewState.expanded) {
                    Annotation style2 = annotationList.getHighlight(viewState.verseNumber);
                    html2 = breakLines(html2, TextFormat.joinIds(viewState.verseId, viewState.verseNumber), style2, viewState);
                }

                if (needsReferenceParsing(viewState)) {
                    html2 = processScriptureRefs(html2, stylesheet, model, doc, null);
                }

                // Text inside a "d" block is wrapped in a span of class "d". lastBlockClass holds
                // the tag of the last heading or list item.
                boolean red = lastBlockClass.equals("d");
                if (red) {
                    html.append("<span class=\"");
                    html.append(lastBlockClass);
                    html.append("\">");
                }

                html.append(html2);
                viewState.pendingBreak = true;
                if (red) {
                    html.append("</span>");
                }

                // An explanatory heading stays open while the next entry is "ip" or "im", so the
                // following intro paragraphs go inside it. Sidebars never close it here.
                if (!items.isNamed("Sidebar")) {
                    String nextTag = this.getItemText(items, index + 1);
                    if (viewState.pendingHeading && !nextTag.equals("ip") && !nextTag.equals("im")) {
                        closeHeadingDiv(html, viewState, explanatoryTextCollapsible);
                    }
                }
            }

            if (markers.contains(MarkerType.LIST_ITEM)) {
                closeFootnoteDiv(html, viewState);
                html.append("</li>");
                String nextTag = this.getItemText(items, index + 1);
                if(StringUtils.isNotBlank(nextTag)) {
                    // Lists stay open across consecutive list items. The first entry that is not a
                    // list item closes every open list and resets all counters.
                    if (!MarkupEntry.elementsOf(getTextStyleCatalog().findStyle(nextTag)).contains(MarkerType.LIST_ITEM)) {
                        while(!listOpenTags.isEmpty()) {
                            html.append(newline);
                            html.append("</");
                            html.append(listOpenTags.get(listOpenTags.size() - 1));
                            html.append(">");
                            listOpenTags.remove(listOpenTags.size() - 1);
                        }

                        listCounters.clear();
                    }
                }

            }

            ++index;
        }

        // Same closing order as before a verse or heading: footnote div, verse-by-verse block,
        // then note div.
        closeFootnoteDiv(html, viewState);
        writeVerseByVerse(html, stylesheet, viewState);
        closeNoteDiv(html, viewState);

        if (items.isNamed("Chapter")) {
            appendSectionContent(InsertPosition.BOTTOM, html, stylesheet, viewState);
        }

    }

}
