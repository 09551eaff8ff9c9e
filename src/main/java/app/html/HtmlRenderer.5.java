package app.html;

import app.annotations.AnnotationList;
import app.captions.SettingsList;
import app.feed.TextFormat;
import app.io.BaseHtmlWriter;
import app.network2.ApiRequestBuilder;
import app.reader2.BibleBooks;
import app.reader2.BookDocument;
import app.reader2.BookModel;
import app.reader2.DisplaySettings;
import app.reader2.LayoutSettings;
import app.reader2.ReaderSettingsBase;
import app.reader2.ScriptureReference;
import app.reader2.TextBlock;
import app.settings2.CallerType;
import app.util3.Clock;
import app.util3.StringUtils;
import search.SearchResults;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HtmlRenderer extends BaseReaderFragment {
    public boolean showFootnotes;
    public boolean crossrefsInline;
    public boolean showScriptureRefs;
    public boolean explanatoryTextBox;
    public boolean explanatoryTextCollapsible;
    public CallerType footnoteCallerType;
    public CallerType crossrefCallerType;
    public String footnoteCallerSymbol;
    public String crossrefCallerSymbol;
    public ArrayList bookmarks;
    public ArrayList crossrefChapterNotes;
    public String findFilter;
    public String anchorPrefix;
    public String chapterRangeSeparator;
    public String anchorSuffix;
    public String footer;
    public String cssClass;
    public int pageId;
    public BookModel currentBook = null;
    public Pattern xrefPattern = null;
    public Pattern cachedWordPattern = null;
    public Pattern cachedPattern = null;
    public Pattern chapterRangePattern = null;
    public boolean crossrefsEnabled;
    public int footnoteIndex;
    public boolean isParsing;
    public AnnotationList bookmarkMarkers;

    /**
     * Writes the notes as a JavaScript object `var varName = { "idPrefix-index": "html", ... };`
     * followed by initFootnotes(varName). Nothing is written when notes is empty. Settings items
     * are rendered; an Integer is an index into parent.contentRefs.blocks.
     */
    public final void appendFootnotes(StringBuilder content, BookModel parent, List notes, String varName, String idPrefix) {
        ViewState viewState = new ViewState();

        // build footnotes
        if (!notes.isEmpty()) {
            BaseHtmlWriter.appendLine(content, "var " + varName + " = {");
            footnoteIndex = 0;

            ApiRequestBuilder requestBuilder = new ApiRequestBuilder(1);

            int retIdx = 0;
            for (Object o : notes) {
                int index;
                String text = null;

                if (o instanceof ReaderSettingsBase) {
                    ReaderSettingsBase item = (ReaderSettingsBase) o;
                    String ret;

                    if (item instanceof DisplaySettings) {
                        ret = writeFootnotes((DisplaySettings) item, requestBuilder, parent, viewState);
                    } else if (item instanceof LayoutSettings) {
                        // Compiled once and never cleared, since it holds no configurable
                        // separator; each match runs from one "\x" marker up to the next one or
                        // the end.
                        if (xrefPattern == null) xrefPattern = compilePattern("\\\\(x[a-z]+\\*?)(.*?)(?=\\\\x|$)");
                        ret = renderFootnotes(item, requestBuilder, parent, xrefPattern, "xt", viewState);
                    } else {
                        ret = null;
                    }

                    text = renderContent(parent, null, ret, viewState);
                    // Rendered settings items are keyed by the count of entries written so far,
                    // not by their position in notes.
                    index = retIdx;
                } else if (o instanceof Integer) {
                    index = (Integer) o;
                    TextBlock block = parent != null
                            && index < parent.contentRefs.blocks.size()
                            ? (TextBlock) parent.contentRefs.blocks.get(index)
                            : null;

                    if (block != null) {
                        StringBuilder builder = new StringBuilder();
                        renderItems(block.items, parent, parent != null ? parent.glossarySection() : null, null, builder, requestBuilder);
                        text = builder.toString();
                    } else {
                        // An out-of-range index or a null parent leaves text null, so no entry is
                        // written.
                        index = 0;
                    }
                } else {
                    index = 0;
                }

                // A blank entry writes nothing and does not advance retIdx.
                if (StringUtils.isNotBlank(text)) {
                    // Line breaks are removed and quotes escaped because each note becomes a
                    // one-line JavaScript string literal.
                    String key = text.replaceAll("\\r?\n", "");

                    // 15 is the length of the opening tag `<div class="m">`, which is dropped so
                    // the entry starts with a plain div.
                    if (key.startsWith("<div class=\"m\">")) {
                        key = androidx.concurrent.futures.a_2.j("<div>", key.substring(15));
                    }

                    key = key.replace("\"", "\\\"");
                    key = TextFormat.appendAll(new StringBuilder("    \"").append(idPrefix).append("-").append(index).append("\": \""),
                            key, "\"");
                    retIdx++;
                    // retIdx counts written entries; the comma is left off once it reaches
                    // notes.size().
                    if (retIdx < notes.size()) key = TextFormat.concat(key, ",");
                    content.append(key);
                    content.append(BaseHtmlWriter.LINE_SEPARATOR);
                }
            }

            String lineSeparator = BaseHtmlWriter.LINE_SEPARATOR;
            content.append("};");
            content.append(lineSeparator);
            content.append("");
            content.append(lineSeparator);
            content.append("initFootnotes(" + varName + ");");
            content.append(lineSeparator);
            content.append("");
            content.append(lineSeparator);
        }
    }

    /**
     * Turns scripture references in content into links. Content is returned unchanged when
     * references are turned off, requestBuilder is null, or the text already holds a markdown link
     * or image (the optional "!").
     */
    public final String processScriptureRefs(String content, ApiRequestBuilder requestBuilder, BookModel book, BookDocument section, String html) {
        if (showScriptureRefs && requestBuilder != null) {
            // text that already holds a markdown link is left as it is
            boolean hasLink;
            if (content != null && content.contains("[")) {
                if (linkPattern == null) {
                    linkPattern = compilePattern("(!?)\\[([^\\[]*?)\\]\\((.*?)\\)");
                }
                hasLink = linkPattern.matcher(content).find();
            } else {
                hasLink = false;
            }

            if (!hasLink) {
                String prefix = anchorPrefix;
                // The chapter-verse separator is switched for this call only and restored below;
                // each switch clears the cached patterns, so they are rebuilt.
                setChapterVerseSeparator(pickDecimalSeparator(content, prefix));

                Pattern pattern = buildWordPattern(book);
                SearchResults results = new SearchResults();
                // The first pass may mark book names as unresolved; the loop below retries each
                // one once for every book name that ends with it.
                results.complete = true;
                content = replaceRefMatches(pattern, content, requestBuilder, results, book, section, html);

                ArrayList list = results.matches;
                if (!list.isEmpty()) {
                    // book names that could not be resolved on the first pass, without duplicates
                    Set set = new HashSet<>();
                    set.addAll(list);
                    list.clear();
                    list.addAll(set);

                    // Setting cancelled keeps the later passes from adding to results.matches,
                    // which is the list being iterated below; adding to it would throw
                    // ConcurrentModificationException.
                    results.cancelled = true;
                    ItemComparator comparator = new ItemComparator(1);

                    for (Object o : list) {
                        String key = (String) o;
                        ArrayList words = new ArrayList<>();

                        // get all book names ending with 'key'
                        for (Object item : book.sections) {
                            BookDocument doc = (BookDocument) item;
                            if (doc.fullName.endsWith(key)) words.add(doc.fullName);
                            if (doc.separator.endsWith(key)) words.add(doc.separator);

                            // custom book names
                            if (doc.hasCustomPages()) {
                                ArrayList customPages = (ArrayList) doc.getSections();

                                for (Object page : customPages) {
                                    String pageName = (String) page;
                                    if (pageName.endsWith(key)) words.add(pageName);
                                }
                            }
                        }

                        Set refsSet = new HashSet<>();
                        refsSet.addAll(words);
                        words.clear();
                        words.addAll(refsSet);
                        Collections.sort(words, comparator);

                        int index = 0;

                        for (Object word : words) {
                            String ref = (String) word;
                            // Dots are escaped because the name is embedded in a regular
                            // expression.
                            Pattern ref_pattern = buildVerseNumberPattern(ref.replace(".", "\\.") + "|\\w");
                            // Only the last candidate pass links matches that lack a book name to
                            // the carried-over book; on earlier passes they stay unlinked so a
                            // later pass can still catch them.
                            results.complete = index == (words.size() - 1);
                            content = replaceRefMatches(ref_pattern, content, requestBuilder, results, book, section, html);
                            index++;
                        }
                    }
                }

                // restore the separator
                setChapterVerseSeparator(prefix);
                return content;
            }
        }
        return content;
    }

    /**
     * The pattern must supply groups 1 to 13 as used here: 1 leading text, 2 book name, 3 to 8 the
     * chapter-and-verse form with an optional end chapter and verse, 9 to 12 the chapter with a
     * verse list or chapter range, 13 trailing text. Every reference found is added to
     * results.snippets.
     */
    public final String replaceRefMatches(Pattern pattern, String content, ApiRequestBuilder requestBuilder, SearchResults results, BookModel parent, BookDocument section, String html) {
        ArrayList list = results.snippets;
        Matcher matcher = pattern.matcher(content);
        StringBuffer buf = new StringBuffer(content.length());
        // the book of the previous reference carries over to following matches
        String bookName;
        if (section != null) {
            bookName = section.pageLabel;
        } else {
            bookName = "";
        }

        while (matcher.find()) {
            boolean numberOnly = StringUtils.isAllDigits(matcher.group(0));
            String chapter = matcher.group(2);
            String previousBook;

            if (!numberOnly) {
                if (StringUtils.isNotBlank(chapter)) {
                    // A book matches by full name, abbreviation, abbreviation plus ".", or a
                    // custom name, ignoring case.
                    bookName = null;

                    for (Object o : parent.sections) {
                        BookDocument bookDocument = (BookDocument) o;
                        if (chapter.equalsIgnoreCase(bookDocument.fullName)
                                || chapter.equalsIgnoreCase(bookDocument.separator)
                                || chapter.equalsIgnoreCase(bookDocument.separator + ".")) {
                            bookName = bookDocument.pageLabel;
                            break;
                        }

                        // support custom book names
                        if (bookDocument.hasCustomPages()) {
                            ArrayList customBookNames = (ArrayList) bookDocument.getSections();

                            for (Object name : customBookNames) {
                                String customBookName = (String) name;

                                if (chapter.equalsIgnoreCase(customBookName)) {
                                    bookName = bookDocument.pageLabel;
                                    break;
                                }
                            }
                        }
                    }

                    // As a last resort the text itself is taken as the book when html is set and
                    // parent has a section by that name.
                    if (bookName == null
                            && StringUtils.isNotBlank(html)
                            && parent.hasSection(chapter)) {
                        bookName = chapter;
                    }

                    // On the first pass only, a name that is the ending of more than one book's
                    // full name or abbreviation counts as ambiguous: it is left unlinked and
                    // recorded in results.matches for processScriptureRefs to retry.
                    if (!results.cancelled) {
                        int i = 0;

                        for (Object o : parent.sections) {
                            BookDocument bookDocument = (BookDocument) o;
                            if (bookDocument.fullName.endsWith(chapter) || bookDocument.separator.endsWith(chapter)) {
                                ++i;
                            }
                        }

                        if (i > 1) {
                            bookName = null;
                        }

                        if (bookName == null) {
                            results.matches.add(chapter);
                        }
                    }
                    previousBook = null;
                } else if (results.complete) {
                    previousBook = bookName;
                    chapter = "";
                } else {
                    previousBook = bookName;
                    bookName = null;
                }
            } else {
                previousBook = bookName;
                bookName = null;
            }

            if (bookName != null) {
                // A non-blank book text gets a trailing space before the numbers.
                chapter = StringUtils.isBlank(chapter) ? "" : TextFormat.concat(chapter, " ");
                String str = matcher.group(1);
                if (str == null) str = "";

                String after = matcher.group(13);
                if (after == null) after = "";
                String replacement;

                if (matcher.group(3) != null) {
                    String chapterText = matcher.group(4);
                    String verseText = matcher.group(5);
                    String rangeText = matcher.group(6);
                    String endChapterText = matcher.group(7);
                    String endVerseText = matcher.group(8);
                    int chapterNumber = StringUtils.toInt(chapterText);
                    int endChapter = StringUtils.toInt(endChapterText);

                    ScriptureReference ref = new ScriptureReference(bookName, chapterNumber, verseText);
                    ref.endChapter = endChapter;
                    ref.setEndVerse(endVerseText);
                    list.add(ref);

                    String separator = anchorPrefix;
                    StringBuilder builder = new StringBuilder();
                    builder.append(str);
                    builder.append(chapter);
                    builder.append(chapterText);
                    builder.append(separator);
                    builder.append(verseText);
                    androidx.concurrent.futures.a_2.w(builder, rangeText, endChapterText, separator, endVerseText);
                    String text = builder.append(after).toString();
                    replacement = buildLink(buildVerseLink(parent, ref, requestBuilder), text, html);
                } else if (matcher.group(9) != null) {
                    String last;
                    String verse = matcher.group(10);
                    int beforeVerse;

                    // An unparsable verse is retried after Clock.normalizeDigits; the result is 0
                    // when that is blank or still fails.
                    try {
                        beforeVerse = Integer.parseInt(verse);
                    } catch (NumberFormatException e) {
                        last = Clock.normalizeDigits(verse);

                        if (StringUtils.isNotBlank(last)) {
                            try {
                                beforeVerse = Integer.parseInt(last);
                            } catch (NumberFormatException ex) {
                                beforeVerse = 0;
                            }
                        } else {
                            beforeVerse = 0;
                        }
                    }

                    String rangeVerse = matcher.group(11);
                    if (rangeVerse == null) rangeVerse = "";

                    // a non-breaking hyphen counts as the plain hyphen separator
                    if (rangeVerse.equals("\u2011") && anchorSuffix.equals("-")) rangeVerse = "-";

                    String afterVerse = matcher.group(12);
                    int chapterCount = BibleBooks.getChapterCount(bookName);
                    // A book with one chapter has no chapter number, so the number after the name
                    // becomes the verse part and the chapter is fixed at 1. With "-" as the range
                    // separator, "3-5" becomes chapter 1, verses "3-5".
                    if (chapterCount == 1) {
                        if (afterVerse != null) {
                            if (rangeVerse.equals(anchorSuffix)) {
                                verse = TextFormat.concat(verse, rangeVerse, afterVerse);
                            } else {
                                verse = afterVerse;
                            }
                        }

                        afterVerse = verse;
                        verse = "";
                        beforeVerse = 1;
                    }

                    // Without a verse part the link points to the whole chapter.
                    if (afterVerse == null) {
                        ScriptureReference ref = new ScriptureReference(bookName, beforeVerse, "");
                        list.add(ref);
                        String text = str + chapter + verse + after;
                        replacement = buildLink(buildVerseLink(parent, ref, requestBuilder), text, html);
                    } else if (rangeVerse.equals(chapterRangeSeparator) && chapterCount > 1) {
                        String test = TextFormat.concat(verse, chapterRangeSeparator, afterVerse);

                        if (chapterRangePattern == null) {
                            String sep = chapterRangeSeparator;
                            // With "-" the character class also accepts the non-breaking hyphen;
                            // numbers have one to three digits, and a right-to-left mark may come
                            // before the separator.
                            if (sep.equals("-")) sep = sep.concat("\\u2011");
                            chapterRangePattern = compilePattern("(\\d{1,3})(?:[\\u200f]?[" + sep + "](\\d{1,3}))?");
                        }

                        Matcher matcher2 = chapterRangePattern.matcher(test);
                        // Matches are counted first so the trailing text can be attached to the
                        // last link; reset() then rescans from the start.
                        int i = 0;

                        while (matcher2.find()) {
                            ++i;
                        }

                        matcher2.reset();
                        replacement = "";
                        boolean bool2 = true;
                        int k = 0;

                        while (matcher2.find()) {
                            String range = matcher2.group(1);
                            String until = matcher2.group(2);
                            boolean rtl = content.contains("\u200f");
                            String n;

                            if (until != null) {
                                if (rtl) n = range + "\u200f" + chapterRangeSeparator + until;
                                else n = TextFormat.concat(range, chapterRangeSeparator, until);
                            } else {
                                n = range;
                            }

                            ScriptureReference ref = new ScriptureReference();
                            ref.rangeEnd = -1;
                            ref.assign(null, bookName, range, "");
                            ref.endChapter = StringUtils.parseDigitsInt(until);

                            String url = buildVerseLink(parent, ref, requestBuilder);
                            list.add(ref);

                            // Only the first link carries the leading text and the book name;
                            // later ones show just their numbers.
                            if (bool2) {
                                test = TextFormat.concat(str, TextFormat.concat(chapter, n));
                                if (k == i - 1) test = TextFormat.concat(test, after);
                                replacement = buildLink(url, test, html);
                                bool2 = false;
                            } else {
                                if (k == i - 1) n = TextFormat.concat(n, after);
                                replacement = replacement + footer + " " + buildLink(url, n, html);
                            }

                            ++k;
                        }
                    } else if (rangeVerse.equals(anchorPrefix) || chapterCount == 1) {
                        if (cachedPattern == null) {
                            String sep = anchorSuffix;
                            if (sep.equals("-")) sep = sep.concat("\\u2011");
                            cachedPattern = compilePattern("(\\d{1,3})(?:[\\u200f]?[" + sep + "](\\d{1,3}))?");
                        }

                        Matcher m = cachedPattern.matcher(afterVerse);
                        int mTry = 0;
                        while (m.find()) {
                            mTry++;
                        }

                        m.reset();
                        replacement = "";
                        boolean bool2 = true;
                        int k = 0;

                        while (m.find()) {
                            String range = m.group(1);
                            String until = m.group(2);
                            boolean rtl = content.contains("\u200f");

                            if (until != null) {
                                // In right-to-left text a right-to-left mark goes before the
                                // separator, which keeps the range in reading order.
                                if (rtl) range = range + "\u200f" + anchorSuffix + until;
                                else range = TextFormat.concat(range, anchorSuffix, until);
                            }

                            ScriptureReference ref = new ScriptureReference(bookName, beforeVerse, range);
                            String url = buildVerseLink(parent, ref, requestBuilder);

                            list.add(ref);

                            if (bool2) {
                                // When verse is blank (the one-chapter case) the range follows the
                                // book with a space; otherwise the chapter-verse separator joins
                                // them.
                                String anc = (chapter + verse).trim();

                                if (StringUtils.isNotBlank(range)) {
                                    if (content.contains("\u200f")) anc = TextFormat.concat(anc, "\u200f"); // force RTL ref

                                    if (StringUtils.isBlank(verse)) {
                                        anc = (anc + " " + range).trim();
                                    } else {
                                        anc = TextFormat.concat(anc, anchorPrefix, range);
                                    }
                                }

                                anc = TextFormat.concat(str, anc);
                                if (k == mTry - 1) anc = TextFormat.concat(anc, after);
                                replacement = buildLink(url, anc, html);
                                bool2 = false;
                            } else {
                                if (k == mTry - 1) range = TextFormat.concat(range, after);
                                replacement = replacement + footer + " " + buildLink(url, range, html);
                            }

                            ++k;
                        }
                    } else {
                        // Other separators are not linked.
                        replacement = matcher.group(9); // show the exact reference as plain text
                    }
                } else {
                    // A match that fits neither form is removed.
                    replacement = "";
                }

                // quoteReplacement keeps any "$" or "\" in the link markup from being read as
                // group references.
                matcher.appendReplacement(buf, Matcher.quoteReplacement(replacement));
                previousBook = bookName;
            } else if (numberOnly && StringUtils.isNotBlank(previousBook)) {
                // a bare number is a chapter of the previous book
                int n = StringUtils.parseDigitsInt(matcher.group(0));
                String replacement;

                // A bare number is linked only if it does not exceed the chapter count of the
                // carried-over book; otherwise the match becomes html when that is not blank, or
                // else stays as written.
                if (n <= BibleBooks.getChapterCount(previousBook)) {
                    ScriptureReference ref = new ScriptureReference(previousBook, n, "");
                    list.add(ref);
                    String text = Integer.toString(n);
                    replacement = buildLink(buildVerseLink(parent, ref, requestBuilder), text, html);
                } else {
                    replacement = StringUtils.isNotBlank(html) ? html : matcher.group(0);
                }

                matcher.appendReplacement(buf, Matcher.quoteReplacement(replacement));
            } else {
                matcher.appendReplacement(buf, Matcher.quoteReplacement(StringUtils.isNotBlank(html) ? html : matcher.group(0)));
            }

            // The book carries over to the next match only after a linked match; after an
            // unresolved book name it becomes null.
            bookName = previousBook;
        }

        matcher.appendTail(buf);
        return buf.toString();
    }

    /**
     * The pattern caches are cleared unconditionally, so patterns are rebuilt for this book even
     * when the separators stay the same.
     */
    public final void loadSettings(BookModel parent, BookDocument section) {
        cachedWordPattern = null;
        cachedPattern = null;
        chapterRangePattern = null;

        if (parent != null) {
            SettingsList values = parent.features;
            showScriptureRefs = values.getBoolean("show-scripture-refs");
            setChapterVerseSeparator(values.getString("ref-chapter-verse-separator", ":"));
            setVerseRangeSeparator(values.getString("ref-verse-range-separator", "-"));
            chapterRangeSeparator = values.getString("ref-chapter-range-separator", "\u2014");
            footer = values.getString("ref-verse-list-separator", ",");
            cssClass = values.getString("ref-extra-material", "");
            showFootnotes = values.getBoolean("show-footnotes");
            String type = values.getString("footnote-caller-type", "");
            footnoteCallerType = type != null ? (CallerType) CallerType.byValue.get(type) : null;

            footnoteCallerSymbol = values.getString("footnote-caller-symbol", "default");
            bookmarks = parseSymbolList(footnoteCallerSymbol);

            crossrefsInline = values.getBoolean("show-cross-refs");
            type = values.getString("crossref-caller-type", "");
            crossrefCallerType = type != null ? (CallerType) CallerType.byValue.get(type) : null;
            crossrefCallerSymbol = values.getString("crossref-caller-symbol", "default");
            crossrefChapterNotes = parseSymbolList(crossrefCallerSymbol);
            explanatoryTextBox = values.getBoolean("study-bible-explanatory-text-box");
            explanatoryTextCollapsible = values.getBoolean("study-bible-explanatory-text-collapsible");

            // The "|"-separated list is sorted and regex-escaped so it can be embedded as an
            // alternation.
            if (StringUtils.isNotBlank(cssClass)) {
                // sorted alternatives, escaped for use in a regular expression
                StringBuilder buf = new StringBuilder();
                ArrayList list = StringUtils.splitOn(cssClass, '|', false);
                Collections.sort(list, new ItemComparator(0));

                for (Object o : list) {
                    String s = (String) o;
                    if (buf.length() > 0) buf.append("|");
                    buf.append(s);
                }
                cssClass = buf.toString();
                // Backslashes must be escaped first; done later, this step would double the
                // backslashes the following replacements add.
                cssClass = cssClass.replace("\\", "\\\\");
                cssClass = cssClass.replace("+", "\\+");
                cssClass = cssClass.replace(".", "\\.");
                cssClass = cssClass.replace("?", "\\?");
                cssClass = cssClass.replace("*", "\\*");
                cssClass = cssClass.replace("^", "\\^");
                cssClass = cssClass.replace("$", "\\$");
                cssClass = cssClass.replace("(", "\\(");
                cssClass = cssClass.replace(")", "\\)");
                cssClass = cssClass.replace("[", "\\[");
                cssClass = cssClass.replace("]", "\\]");
            }

            boolean defaultValue = isSettingEnabled("show-verse-numbers");
            // A section's own show-verse-numbers value, when present, takes precedence over the
            // book-wide setting.
            crossrefsEnabled = section != null ? StringUtils.toBooleanOr(section.getVersionInfo().getString("show-verse-numbers", ""), defaultValue) : defaultValue;
        }

        // Runs even when parent is null.
        setQuoteMarks(parent);
    }

    /**
     * Must not be null. A new value clears the three cached patterns because they are built from
     * the separators; an equal value keeps them.
     */
    public final void setChapterVerseSeparator(String sepA) {
        if (!sepA.equals(anchorPrefix)) {
            anchorPrefix = sepA;

            cachedWordPattern = null;
            cachedPattern = null;
            chapterRangePattern = null;
        }
    }

    /**
     * Must not be null; a new value clears the cached patterns, as for the chapter-verse
     * separator.
     */
    public final void setVerseRangeSeparator(String sepB) {
        if (!sepB.equals(anchorSuffix)) {
            anchorSuffix = sepB;

            cachedWordPattern = null;
            cachedPattern = null;
            chapterRangePattern = null;
        }
    }
}
