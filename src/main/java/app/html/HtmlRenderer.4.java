package app.html;

import app.annotation.Annotation;
import app.annotations.AnnotationList;
import app.feed.TextFormat;
import app.fonts.FontFaceList;
import app.io.BaseHtmlWriter;
import app.markup.AttributeList;
import app.markup.MarkerType;
import app.markup.MarkerTypes;
import app.media3.MediaComposer;
import app.media4.SourceList;
import app.network2.ApiRequestBuilder;
import app.plan.ItemList;
import app.plan.Schedule;
import app.reader2.BookDocument;
import app.reader2.BookModel;
import app.reader2.ContentEntry;
import app.reader2.DisplayLevel;
import app.reader2.ReaderSession;
import app.reader2.Section;
import app.reader2.TextBlock;
import app.reader2.VerseLabel;
import app.settings2.CallerType;
import app.settings2.ChapterNumberStyle;
import app.text.ScriptureParser;
import app.util3.StringUtils;
import app.util3.Translator;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HtmlRenderer extends TextFormatter {

    public static final Map ALIASES;

    public SourceList footnotes;
    public boolean showFootnotes;
    public boolean explanatoryTextBox;
    public boolean explanatoryTextCollapsible;
    public CallerType bibleSettings;
    public String footerText;
    public String closeTag;
    public String closingBrackets;
    public BookModel currentBook = null;
    public Pattern keywordPattern = null;
    public Pattern htmlTagPattern = null;
    public boolean crossrefsEnabled;
    public boolean allowWordBreaks;
    public boolean blockOpen;
    public final String imageBaseHref;
    public final String chapterPrefix;
    public final String chapterSuffix;
    public AnnotationList bookmarkMarkers;
    public AnnotationList noteMarkers;
    public final boolean audioEnabled;
    public final ReaderSession book;
    public final boolean glossaryEnabled;
    public final String bodyClassName;
    public final String bookId;

    public final String breakLines(String rawText, String b_name, Annotation notes, ViewState c) {
        int letters = rawText.length();
        StringBuilder builder = new StringBuilder(letters);
        ItemList items = c.results;
        String suffixes = c.allowedChars;
        String prevLabel = ItemList.letterName(c.counter - 1);
        int pos = items.indexOf(c.labelIndex, b_name, prevLabel);
        c.labelIndex = pos;
        VerseLabel marker = items.next(pos);
        String prior = "";
        boolean inHTMLTag = false;
        int spans = 0;
        int indices_mask = 0;
        for (int j = 0; j < letters; j++) {
            char d = rawText.charAt(j);
            builder.append(d);
            // Labels are taken only while the next marker belongs to this verse.
            boolean takeLabel = marker != null && marker.verse.equals(b_name);
            if (d == '<' && !inHTMLTag) {
                if (j < letters - 1) {
                    char type = rawText.charAt(j + 1);
                    if (Character.isLetter(type) || type == '/') {
                        String substr = MediaComposer.extractAngleBracketed(j, rawText);
                        if (htmlTagPattern == null) {
                            htmlTagPattern = Pattern.compile("</?[a-zA-Z]+(?:\\s+[a-zA-Z0-9:-]+=\"[^\"]*\")*\\s*/?>");
                        }
                        // A '<' that does not start a well-formed tag is treated as plain text.
                        inHTMLTag = htmlTagPattern.matcher(substr).matches();
                        if (inHTMLTag) {
                            // Remember the open span so it can be reopened in the next block
                            if (substr.startsWith("<span")) {
                                prior = substr;
                            } else if (substr.startsWith("</span>")) {
                                prior = "";
                            }
                        }
                    }
                }
            } else if (d == '>' && inHTMLTag) {
                inHTMLTag = false;
            } else {
                String vStyleName = this.bodyClassName;
                String style = this.bookId;
                // Text that starts with a number counts that number before any break is
                // considered.
                if (!inHTMLTag && j == 0) {
                    if (ScriptureParser.isNumberAt(rawText, 0, vStyleName, style)) {
                        spans++;
                        indices_mask = 1;
                    }
                } else if (!inHTMLTag && j > 0 && j < letters - 4 && takeLabel) {
                    boolean isAlpha = StringUtils.isNotBlank(marker.suffix) && containsAllowedChar(d, suffixes);
                    if (isAlpha) {
                        // A separator between digits belongs to a number
                        if (style.indexOf(d) >= 0 && Character.isDigit(rawText.charAt(j - 1))) {
                            char type = rawText.charAt(j + 1);
                            char type2 = rawText.charAt(j + 2);
                            if (Character.isDigit(type) || type == ' ' && Character.isDigit(type2)) {
                                isAlpha = false;
                            }
                        }
                        if (d == '!' || d == '?') {
                            if (Character.isLetter(rawText.charAt(j + 1))) isAlpha = false;
                        }
                        if (d == ';') {
                            int ampIndex = builder.lastIndexOf("&");
                            if (ampIndex >= 0) {
                                int max = builder.length();
                                // The semicolon is already appended, so "&nbsp;" spans 6
                                // characters here; anything 8 or longer cannot be one of the three
                                // entities checked.
                                if (max - ampIndex < 8) {
                                    String line = builder.subSequence(ampIndex, max).toString();
                                    if (line.equals("&nbsp;") || line.equals("&lt;") || line.equals("&gt;")) {
                                        // The semicolon ends an HTML entity
                                        isAlpha = false;
                                    }
                                }
                            }
                        }
                    }
                    if (isAlpha) {
                        spans = 0;
                    }
                    boolean takeTag = false;
                    // indices_mask is 1 while inside a number; spans counts the numbers seen since
                    // the last alphabetic break.
                    if (!isAlpha && marker.index > 0) {
                        boolean leftNumber = false;
                        if (ScriptureParser.isNumberAt(rawText, j + 1, vStyleName, style)) {
                            if (indices_mask == 0) {
                                spans++;
                                indices_mask = 1;
                            }
                        } else if (indices_mask != 0) {
                            leftNumber = true;
                            indices_mask = 0;
                        }
                        // A numeric break happens only when leaving a number and the count of
                        // numbers passed equals marker.index - 1.
                        if (leftNumber && spans == marker.index - 1) {
                            takeTag = true;
                        }
                    }
                    if (isAlpha || takeTag) {
                        if (!isAlpha || d != ' ') {
                            if (d == '\u0591') {
                                // Keep the letters following a Hebrew accent together
                                for (int k = j; k < letters - 1; k++) {
                                    char r = rawText.charAt(k + 1);
                                    if (Character.isAlphabetic(r)) {
                                        builder.append(rawText.charAt(k + 1));
                                        j++;
                                    } else break;
                                }
                            }
                        } else {
                            // A space at an alphabetic break is taken back out and j steps back
                            // onto it, so the space loop below carries it into the next block
                            // instead of ending this one with it.
                            builder.setLength(builder.length() - 1);
                            j--;
                        }
                        int last = letters - 1;
                        if (j < last) {
                            char nextChar = 0;
                            if (j < last) nextChar = rawText.charAt(j + 1);
                            char farChar = 0;
                            if (j < letters - 2) farChar = rawText.charAt(j + 2);
                            // This appends trailing punctuation, '>', a space followed by closing
                            // marks, and "</span>" either directly after the break or after one
                            // space.
                            while (footerText.indexOf(nextChar) >= 0 || closingBrackets.indexOf(nextChar) >= 0 ||
                                    (nextChar != ' ' && containsAllowedChar(nextChar, suffixes))
                                    || nextChar == '>' || (nextChar == ' ' && (closeTag.indexOf(farChar) >= 0 ||
                                    closingBrackets.indexOf(farChar) >= 0 || farChar == '>')) ||
                                    (nextChar == '<' && farChar == '/' && MediaComposer.extractAngleBracketed(j + 1, rawText).equals("</span>")) ||
                                    (nextChar == ' ' && farChar == '<' && MediaComposer.extractAngleBracketed(j + 2, rawText).equals("</span>"))) {
                                // Keep trailing punctuation and closing span tags in the current block
                                if (nextChar == '<') {
                                    builder.append("</span>");
                                    // "</span>" is 7 characters and j sat on the character before
                                    // '<', so j now rests on the closing '>'.
                                    j += 7;
                                    prior = "";
                                } else if (nextChar == ' ' && farChar == '<') {
                                    builder.append("</span>");
                                    // This is one more than the case above, to also skip the space
                                    // in front of "</span>".
                                    j += 8;
                                    prior = "";
                                } else if (nextChar == ' ') {
                                    builder.append(nextChar);
                                    builder.append(farChar);
                                    j += 2;
                                } else {
                                    builder.append(nextChar);
                                    j++;
                                }
                                if (j >= last) break;
                                if (j < last) {
                                    nextChar = rawText.charAt(j + 1);
                                } else nextChar = 0;
                                if (j < letters - 2) {
                                    farChar = rawText.charAt(j + 2);
                                } else farChar = 0;
                            }
                        }
                        // Footnote and punctuation spans stay with the current block
                        String remainder = rawText.substring(j + 1);
                        // endIndex > 0 requires a closing tag to be present; the +7 takes in
                        // "</span>" itself.
                        while (remainder.startsWith("<span class=\"footnote") || remainder.startsWith("<span class=\"punct")) {
                            int endIndex = remainder.indexOf("</span>");
                            if (endIndex > 0) {
                                String extract = remainder.substring(0, endIndex + 7);
                                builder.append(extract);
                                j += extract.length();
                                remainder = rawText.substring(j + 1);
                            } else break;
                        }
                        // With fewer than 4 characters left (e.g. 10 letters and j at 7), the rest
                        // is appended here so no tiny trailing block is opened.
                        if (letters - j < 4) {
                            j++;
                            builder.append(rawText.substring(j));
                            j = last;
                        }

                        // Carry leading spaces over into the next block
                        StringBuilder append = new StringBuilder();
                        while (j < last) {
                            char weirdMark = rawText.charAt(j + 1);
                            if (weirdMark == ' ') {
                                append.append(' ');
                            } else break;
                            j++;
                        }
                        // A new block is opened only if text remains after the carried spaces;
                        // otherwise the spaces just end the output.
                        if (j < last) {
                            // An open span cannot cross the div boundary, so it is closed here and
                            // reopened from prior once the new block is open.
                            if (StringUtils.isNotBlank(prior)) {
                                builder.append("</span>");
                            }
                            builder.append("</div>");
                            builder.append(append);
                            String z_tag;
                            // Alphabetic breaks get a generated id joined to b_name and look up
                            // the position for it; numeric breaks take the marker's own label and
                            // move to the next marker.
                            if (isAlpha) {
                                String branchId = c.nextId();
                                z_tag = VerseLabel.joinWithSeparator(b_name, branchId);
                                pos = items.indexOf(pos, b_name, branchId);
                            } else {
                                z_tag = marker.label();
                                pos++;
                            }
                            openTextBlock(builder, z_tag, notes, c);
                            if (StringUtils.isNotBlank(prior)) {
                                builder.append(prior);
                            }
                            marker = items.next(pos);
                            // The new block starts outside any number.
                            indices_mask = 0;
                        } else {
                            builder.append(append);
                        }
                    }
                }
            }
        }
        String text = builder.toString();
        return text;
    }

    public final void appendAnnotations(StringBuilder buf, ApiRequestBuilder url, ViewState vars) {
        String notesKey = vars.verse;
        // Markers are written once per verse
        if (!vars.annotatedVerse.equals(notesKey)) {
            if (noteMarkers != null) {
                for (Object note : noteMarkers) {
                    int reqId = url.addVerse((Annotation) note);
                    String icon = "<img src=\"" + assetPath(book.settings2.isDarkTheme()
                            ? "ic_note_24_white.png" : "ic_note_24_black.png")
                            + "\" class=\"annotation-note\"/>";
                    buf.append(wrapInSpan("note", "<a href=\"N-" + reqId + "\">" + icon + "</a>"));
                }
                // Clearing the list keeps these notes from being written again for a later verse.
                noteMarkers = null;
            }

            // The "bookmarks" wrapper span is written only for a non-blank verse; each bookmark
            // still gets its own "bookmark" span keyed by its request id.
            boolean needSpan = StringUtils.isNotBlank(notesKey);
            if (needSpan) {
                buf.append("<span id=\"bookmarks").append(notesKey).append("\">");
            }
            if (bookmarkMarkers != null) {
                for (Object bkmk : bookmarkMarkers) {
                    int bId = url.addVerse((Annotation) bkmk);
                    String link = "<a href=\"B-" + bId + "\">"
                            + "<img src=\"" + assetPath("ic_bookmark_24_red.png") + "\" class=\"annotation-bookmark\"/>"
                            + "</a>";
                    buf.append("<span id=\"bookmark");
                    buf.append(bId);
                    buf.append("\">");
                    buf.append(link);
                    buf.append("</span>");
                }
                bookmarkMarkers = null;
            }
            if (needSpan) {
                buf.append("</span>");
            }
            vars.annotatedVerse = notesKey;
        }
    }

    public final String linkGlossaryTerms(ApiRequestBuilder url, String s, BookModel book_g) {
        // Text without \w or \+w markers is returned unchanged.
        if (!s.contains("\\w") && !s.contains("\\+w")) return s;
        Schedule contentRefs = book_g != null ? book_g.contentRefs : null;
        if (wordTagPattern == null) {
            // Group 2 holds the optional "+", and the backreference \2 makes the closing marker
            // match the same form. Group 3 is the word and group 5 the attributes after '|'.
            wordTagPattern = compilePattern("(\\\\(\\+?)w )([\\s\\S]*?)(\\|([\\s\\S]*?))?(\\\\\\2w\\*)");
        }
        Matcher m = wordTagPattern.matcher(s);
        StringBuffer sb = new StringBuffer(s.length());
        while (m.find()) {
            String tag = m.group(3) != null ? m.group(3) : "";
            int location = -1;
            if (glossaryEnabled && contentRefs != null) {
                AttributeList markup = new AttributeList(m.group(5), "lemma");
                // A lemma attribute takes precedence over the shown word as the lookup key.
                String value = markup.hasAttribute("lemma")
                        ? markup.getValueOrNull("lemma") : tag;
                ArrayList list = contentRefs.entries;
                // The comparison ignores case and the first matching entry wins.
                for (int i = 0; i < list.size(); i++) {
                    if (value.equalsIgnoreCase(((TextBlock) list.get(i)).key)) {
                        location = i;
                        break;
                    }
                }
                // Fall back to a match without trailing punctuation
                if (location == -1) {
                    for (int j = 0; j < list.size(); j++) {
                        String glossaryName = StringUtils.stripTrailingPunctuation(((TextBlock) list.get(j)).key).trim();
                        if (value.equalsIgnoreCase(glossaryName)) {
                            location = j;
                            break;
                        }
                    }
                }
            }
            // Words with no entry, including every word when book_g is null, lose their markers
            // and keep only the word.
            if (location >= 0) {
                switch (com.bumptech.glide.g_2.a(glossaryMode)) {
                    case 0:
                        // The id is "G-", the book index, "-" and the entry index, e.g. "G-2-15".
                        // The book index is -1 when book_g is not in book.books.
                        String gId = "G-" + book.books.indexOf(book_g) + "-" + location;
                        tag = wrapInSpan("glossary", "<a href=\"" + gId + "\">" + tag + "</a>");
                        break;
                    case 2:
                        if (url != null) {
                            if (url.versions == null) {
                                url.versions = new ArrayList<>();
                            }
                            ArrayList versions = (ArrayList) url.versions;
                            // Each entry index is recorded in url.versions only once.
                            if (!versions.contains(location)) {
                                versions.add(Integer.valueOf(location));
                            }
                        }
                        tag = "<span class=\"footnote selectable\" id=\"G-" + location + "\">" + tag + "</span>";
                        break;
                    default:
                        break;
                }
            }
            // quoteReplacement keeps any '$' and '\' in the replacement literal.
            m.appendReplacement(sb, Matcher.quoteReplacement(tag));
        }
        m.appendTail(sb);
        String output = sb.toString();
        return output;
    }

    // Replaces image file names that are not link targets with their resolved references
    public final String linkImages(String s) {
        Pattern imgPattern = Pattern.compile("(\\w[\\w\\s-/:.]*)\\.(jpg|jpeg|JPG|JPEG|png" +
                "|PNG|gif|GIF)");
        StringBuffer sb = new StringBuffer(s.length());
        Matcher m = imgPattern.matcher(s);
        while (m.find()) {
            String src = m.group(0);
            // The check runs over the whole of s, so a name used as an href anywhere stays
            // unchanged at every occurrence. Skipped matches are copied by the next
            // appendReplacement or by appendTail.
            if (!s.contains("href=\"" + src + "\"")) {
                src = findReferenceTarget(StringUtils.getFileName(src));
                // A name with no reference target is removed from the text.
                src = StringUtils.isNotBlank(src) ? src : "";
                m.appendReplacement(sb, Matcher.quoteReplacement(src));
            }
        }
        m.appendTail(sb);
        String output = sb.toString();
        return output;
    }

    public final void appendTitle(BookDocument book_i, Section region) {
        String name = book_i != null ? book_i.name : "";
        String title = null;
        if (region != null) {
            // A locked region is titled "i"; otherwise the title is its own title, or its level
            // number when that title is blank.
            if (region.locked) {
                title = "i";
            } else if (StringUtils.isNotBlank(region.title)) {
                title = region.title;
            } else title = Integer.toString(region.level);
            name = TextFormat.concat3(name, " ", title);
        }
        writeHead("<title>" + name + "</title>");
    }

    public final void appendParagraph(FontFaceList items, StringBuilder builder, ApiRequestBuilder url, ViewState vars, int x, String tagName, EnumSet markup, boolean reuseMarkers, AnnotationList notes) {
        String style = tagName;
        closeFootnoteDiv(builder, vars);
        BookDocument book_i = vars.chapter;
        ContentEntry item = (ContentEntry) items.get(x);
        int i = x;
        // This scans forward from x past items with blank content. The previous verse's
        // annotations are written only if a "v" item or the end of the list comes before any
        // content.
        while (true) {
            if (i >= items.size() || item.type.equals("v")) {
                appendAnnotations(builder, url, vars);
                break;
            }
            if (StringUtils.isNotBlank(item.content)) {
                break;
            }
            i++;
            if (i < items.size()) item = (ContentEntry) items.get(i);
        }
        closeNoteDiv(builder, vars);
        // Aliasing changes tagName only; style keeps the name as passed in, and the "im"/"ip"
        // check below relies on that.
        if (ALIASES.get(tagName) != null) {
            tagName = (String) ALIASES.get(tagName);
        }
        boolean useNoteBox = false;
        if (!markup.contains(MarkerType.POETRY) && !markup.contains(MarkerType.LIST)) {
            // Outside poetry and lists, a "p" becomes "m" while a chapter number is pending.
            // topSpacing is set so the next poetry or list paragraph gets "top-spacing" once.
            if (StringUtils.isNotBlank(vars.chapterNumber) && tagName.equals("p")) {
                tagName = "m";
            }
            vars.topSpacing = true;
        } else {
            if (crossrefsEnabled && StringUtils.isNotBlank(vars.bookName)) {
                int next = x + 1;
                if (getItemText(items, next).equals("v")) {
                    // A verse value longer than one character adds "-vv", e.g. "12"; a single
                    // character such as "7" adds "-v".
                    if (((ContentEntry) items.get(next)).value.length() > 1) {
                        tagName = TextFormat.concat(tagName, "-vv");
                    } else {
                        tagName = TextFormat.concat(tagName, "-v");
                    }
                }
            }
            if (StringUtils.isNotBlank(vars.chapterNumber)) {
                // A pending chapter number replaces the whole tag name, including any "-v" or
                // "-vv" suffix.
                tagName = "m";
            }
            if (vars.topSpacing) {
                tagName = TextFormat.concat(tagName, " top-spacing");
                vars.topSpacing = false;
            }
        }
        // Lines carrying chords in brackets get the chord style
        boolean useChordStyle = (book_i != null && book_i.isSongBook()
                || book_i != null && book_i.getKind() == 8)
                && vars.bookName.contains("[") && vars.bookName.contains("]");
        if (useChordStyle) {
            tagName = TextFormat.concat(tagName, " chord-line");
        }
        ContentEntry indentItem = null;
        String styled = TextFormat.concat(BaseHtmlWriter.LINE_SEPARATOR, openDiv(tagName, null));
        // Close the paragraph still waiting to be written
        if (StringUtils.isNotBlank(vars.pendingHtml)) {
            // The pending paragraph is closed and written in front of this one.
            vars.pendingHtml = TextFormat.concat(vars.pendingHtml, "</div>");
        }
        styled = TextFormat.concat(vars.pendingHtml, styled);
        currentStyle = tagName;
        // With blank text the opening div is not written yet. It stays in pendingHtml and is put
        // in front of the next paragraph.
        if (StringUtils.isNotBlank(vars.bookName)) {
            if (explanatoryTextBox && !reuseMarkers && (style.equals("im") || style.equals("ip"))) {
                useNoteBox = true;
            }
            // A resource block is opened only if none is open yet.
            if (useNoteBox && !vars.studyBlockOpen) {
                closeFootnoteDiv(builder, vars);
                String saveTitle = explanatoryTextCollapsible
                        ? Translator.INSTANCE.translate("Annotation_Notes") : "";
                openResourceBlock(builder, vars, saveTitle, explanatoryTextCollapsible, "study-bible");
            }
            builder.append(styled);
            vars.pendingHtml = "";
            if (vars.styleSheet == ChapterNumberStyle.DROP_CAP && !useNoteBox
                    && StringUtils.isNotBlank(vars.chapterNumber)) {
                // Drop cap number before paragraph;
                if (isChapterNumberShown(book_i)) {
                    builder.append(styledSpan("c-drop", null, vars.chapterNumber));
                    builder.append(" ");
                }

                // The chapter number is consumed even when it is not shown.
                vars.chapterNumber = "";
            }
            // Open a text block only when the paragraph has text besides figures
            String test = vars.bookName;
            if (test.contains("\\fig")) test = test.replaceAll("\\\\fig[\\s\\S]*?\\\\fig\\*", "");
            // Figures alone do not open a text block.
            if (!StringUtils.isBlank(test) && (StringUtils.isNotBlank(vars.verse) || !items.hasVariableFont())) {
                int count = vars.paragraphCount;
                String labelSuffix;
                String name = vars.verse;
                String parentLabel = vars.labelPrefix;
                Annotation annotation = notes.findForVerse(name);
                // At phrase level the label joins prefix and verse with a generated id. Otherwise
                // it is prefix, verse, "+" and the incremented count, e.g. prefix "p", verse "3"
                // and count 1 give "p3+2".
                if (vars.displayLevel == DisplayLevel.PHRASE_LEVEL) {
                    parentLabel = TextFormat.concat(parentLabel, name);
                    String id = vars.nextId();
                    name = VerseLabel.joinWithSeparator(parentLabel, id);
                    openTextBlock(builder, name, annotation, vars);
                } else {
                    count++;
                    labelSuffix = parentLabel + name + "+" + count;
                    vars.paragraphCount = count;
                    openTextBlock(builder, labelSuffix, annotation, vars);
                }
            }
            vars.paragraphOpen = true;
            // Collect keyword entries of glossary books
            if (book_i != null && book_i.isGlossary() && vars.bookName.contains("\\k")) {
                BookModel book_g = vars.book;
                String text = vars.bookName;
                if (keywordPattern == null) {
                    keywordPattern = compilePattern("\\\\k ([\\s\\S]*?)\\\\k\\*([\\s\\S]*)");
                }
                Matcher m = keywordPattern.matcher(text);
                if (m.find()) {
                    String cbLabel = m.group(1);
                    Schedule refs = book_g.contentRefs;
                    // The keyword text between \k and \k* is trimmed and becomes the entry key.
                    TextBlock text_block = new TextBlock(cbLabel.trim());
                    refs.entries.add(text_block);
                    ContentEntry header = new ContentEntry("m", "", ((ContentEntry) items.get(x)).content);
                    FontFaceList blockItems = text_block.items;
                    blockItems.add(header);
                    // Items are copied up to the next item containing \k, which starts the next
                    // entry.
                    for (int k = x + 1; k < items.size() && !((ContentEntry) items.get(k)).content.contains("\\k"); k++) {
                        ContentEntry next = (ContentEntry) items.get(k);
                        ContentEntry copy = new ContentEntry();
                        copy.type = next.type;
                        copy.value = next.value;
                        copy.content = next.content;
                        blockItems.add(copy);
                    }
                    // Discard section headings at end of item list;
                    if (blockItems.size() > 0) {
                        indentItem = (ContentEntry) blockItems.get(blockItems.size() - 1);
                    }
                    // Only the last item is checked, so at most one trailing heading is dropped.
                    if (indentItem != null && MarkerTypes.elementsOf(getTextStyleCatalog().findEntry(indentItem.type)).contains(MarkerType.SECTION_HEADING)) {
                        blockItems.remove(indentItem);
                    }
                }
            }
            // Returning here leaves pendingHtml empty once the paragraph has been written.
            return;
        }
        vars.pendingHtml = styled;
    }
}
