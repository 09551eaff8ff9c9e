package app.html;

import app.annotation.Annotation;
import app.feed.TextFormat;
import app.io.BaseHtmlWriter;
import app.main.DataManager;
import app.markup.MarkerType;
import app.markup.MarkupEntry;
import app.media4.InsertPosition;
import app.media4.SourceList;
import app.network2.ApiRequestBuilder;
import app.reader.MediaExportHandler;
import app.reader2.BookDocument;
import app.reader2.BookModel;
import app.reader2.ContentEntry;
import app.reader2.DisplaySettings;
import app.reader2.ScriptureReference;
import app.reader2.Section;
import app.reader2.VerseRange;
import app.settings2.Display;
import app.settings2.ReaderSettings;
import app.util3.StringUtils;

import java.util.AbstractCollection;
import java.util.Map;
import java.util.regex.Pattern;

/**
 Renders book content into HTML markup.
 */
public final class HtmlRenderer extends BaseReaderFragment {
    
    //
    // Constants
    //
    
    public static final Map ALIASES;
    
    //
    // Fields
    //
    
    public BookModel currentBook = null;
    
    public String document;
    
    public SourceList footnotes;
    
    public final Display displayMode;

    public final String prevChapterLink;

    /**
     Holds the pattern for recognizing footnote markers.
     */
    public Pattern footnotePattern2 = null;
    
    public String footerText;

    public String closeTag;
    public String closingBrackets;

    public String footnoteCallerSymbol;

    /**
     Entries rendered side by side in verse-by-verse mode.
     */
    public MediaExportHandler[] footerEntries;

    public boolean allowWordBreaks;

    public boolean exportMode;

    /**
     Set once a collapsible block button has been rendered.
     */
    public boolean collapsibleEnabled;
    
    public final String imageBaseHref;

    public ReaderSettings readerSettings;
    public DataManager pageViewer;

    public final void openResourceBlock(final StringBuilder builder,
                                     final ViewState state,
                                     final String closeQuotes,
                                     final boolean collapsible,
                                     final String bool) {
        // Does nothing while a resource block is open, so repeated calls write one header until
        // resourceOpen is reset.
        if (!state.resourceOpen) {
            builder.append(BaseHtmlWriter.LINE_SEPARATOR);
            builder.append(BaseHtmlWriter.LINE_SEPARATOR);
            // The block, collapsible and content elements opened here are not closed in this
            // method.
            builder.append(openTag("resource-block " + bool + "-block", null));
            if (collapsible) {
                final String cursorLeftAdvanced = "resource-collapsible-button " + bool + "-collapsible-button";
                builder.append("<button class=\"");
                androidx.concurrent.futures.a_2.w(builder, "collapsible-button", " ", cursorLeftAdvanced, "\">");
                builder.append(closeQuotes);
                builder.append("</button>");
                builder.append(openTag("collapsible-element", null));
                collapsibleEnabled = true;
            }
            builder.append(BaseHtmlWriter.LINE_SEPARATOR);
            builder.append(openTag("resource-content " + bool + "-content", null));
            state.resourceOpen = true;
            // A collapsible block shows its title in the button, so the separate title label is
            // written only for non-collapsible blocks with a non-blank title.
            if (!collapsible && StringUtils.isNotBlank(closeQuotes)) {
                builder.append(renderLabel(androidx.concurrent.futures.a_2.k("resource-title ", bool, "-title"), null, closeQuotes));
            }
        }
    }

    public final void openTextBlock(final StringBuilder builder,
                                     final String id,
                                     final Annotation annotation,
                                     final ViewState state) {
        String parseDigitsInt = "txs";
        switch (com.bumptech.glide.g_2.a(renderMode)) {
            case 0:
                // A pending section adds the "seltxt" class; an annotation further prepends its
                // style and appends " hlp".
                if (state.sectionPending) {
                    parseDigitsInt = "txs seltxt";
                }
                androidx.concurrent.futures.a_2.w(builder, "<div id=\"", id, "\" class=\"",
                        annotation != null
                                ? androidx.concurrent.futures.a_2.f(StringUtils.toText(annotation.style), parseDigitsInt, " hlp")
                                : parseDigitsInt);
                builder.append("\">");
                state.spanOpen = true;
                break;

            case 1:
                androidx.concurrent.futures.a_2.w(builder, "<div id=\"", id, "\" class=\"", "txs");
                builder.append("\">");
                state.spanOpen = true;
                break;

            case 2:
                // In this mode a div is written only for ids with a lookup result; otherwise
                // spanOpen reports that no div was opened.
                if ((state.hasResults() ? state.results.lookup(id) : null) != null) {
                    // The id is prefixed and its "=" replaced, so "3=16" becomes "T3-16".
                    final String str = "T" + id.replace("=", "-");
                    builder.append("<div id=\"");
                    builder.append(str);
                    builder.append("\" class=\"");
                    androidx.concurrent.futures.a_2.w(builder, "txs", "", "\"", "");
                    builder.append(">");
                    state.spanOpen = true;
                    break;
                } else {
                    state.spanOpen = false;
                    break;
                }

            default:
                break;
        }
    }

    /**
     Chooses the quote characters by the book's style.
     */
    public final void setQuoteMarks(final BookModel book) {
        // Quote styles use the opening marks, others the closing marks; footerText is the same set
        // plus the ASCII double quote, and closingBrackets does not depend on the style.
        if (book != null && book.defaultStyle.isQuoteStyle()) {
            footerText = "\u2018\u201c\u00bb\u203a" + "\"";
            closeTag = "\u2018\u201c\u00bb\u203a";
            closingBrackets = ")]";
        } else {
            footerText = "\u2019\u201d\u00bb\u203a" + "\"";
            closeTag = "\u2019\u201d\u00bb\u203a";
            closingBrackets = ")]";
        }
    }

    public final void writeVerseByVerse(final StringBuilder builder,
                                      final ApiRequestBuilder pi,
                                      final ViewState state) {
        if (state.sectionPending) {
            // Cleared first so the annotations and the verse-by-verse block are written once per
            // pending section.
            state.sectionPending = false;
            appendAnnotations(builder, pi, state);
            if (state.verseByVerseMode) {
                closeNoteDiv(builder, state);
                if (footerEntries != null && footerEntries.length > 0) {
                    openDiv(builder, "verse-by-verse-block");
                    int i = 1;
                    for (final MediaExportHandler pair : footerEntries) {
                        if (pair != null && pair.hasSource()) {
                            final String verseCaller = TextFormat.format(i, "verse-by-verse-verse verse-by-verse-");
                            final String filter = state.verseFilter;
                            final BookDocument chapter = state.chapter;
                            final Section verse = state.verse;
                            final ScriptureReference vr0 = resolveReference(chapter, verse, pair, filter);
                            ScriptureReference vr1;
                            // The column is skipped only when the filter is "1" and both verse 1
                            // and verse 2 resolve to a reference starting at verse 0; vr1 is
                            // resolved only when the earlier checks have not already decided the
                            // outcome.
                            if (vr0 == null || filter == null || !filter.equals("1") || vr0.startVerse() != 0 ||
                                    (vr1 = resolveReference(chapter, verse, pair, "2")) == null || vr1.startVerse() != 0) {
                                Section section2 = (Section) pair.source;
                                if (vr0 != null) {
                                    // When the reference points to another chapter, that page
                                    // replaces the source section, and the page viewer, if set, is
                                    // asked to load it.
                                    if (vr0.startChapter != section2.level) {
                                        section2 = ((BookDocument) pair.host).findPage(vr0.startChapter);
                                        final BookModel book = (BookModel) pair.controller;
                                        final BookDocument chapter2 = (BookDocument) pair.host;
                                        final DataManager view = pageViewer;
                                        if (view != null) {
                                            view.loadChapter(book, chapter2, section2, false);
                                        }
                                    }
                                }
                                String string = vr0 != null ? vr0.formatVerses() : filter;
                                // Parsed as a range only when it holds a hyphen; single verses are
                                // compared as plain strings first.
                                VerseRange localVerseRange = string != null && string.contains("-") ? new VerseRange(string) : null;
                                openDiv(builder, verseCaller);
                                // Scanning resumes at pair.size, which is written back when a
                                // matched run ends, so later sections continue through the same
                                // source section instead of starting over.
                                int startIndex = pair.size;
                                boolean lineOpen = false;
                                // Only a scan starting at the first entry lets paragraph or "d"
                                // entries before the first verse number count for verse "0" or
                                // "1"; the first verse number turns this off.
                                boolean setVerse = startIndex <= 0;
                                for (; startIndex < section2.getEntries().size(); startIndex++) {
                                    final ContentEntry bd0 = (ContentEntry) section2.getEntries().get(startIndex);
                                    final String markerType = bd0.type;
                                    final String content = bd0.value;
                                    AbstractCollection markers = MarkupEntry.sourceOf(getTextStyleCatalog().findEntry(markerType));
                                    // A blank entry right after matched content keeps the run
                                    // going rather than ending it.
                                    boolean writeVerse = lineOpen && !StringUtils.isNotBlank(content);
                                    final MarkerType PARAGRAPH = MarkerType.PARAGRAPH;
                                    if (!writeVerse && markers.contains(MarkerType.VERSE_NUMBER)) {
                                        if (content.equals(string)) {
                                            writeVerse = true;
                                        } else if (content.contains("-")) {
                                            // When the target is a single verse, the target must
                                            // cover the ranged verse number; the parsed target is
                                            // then kept, so later ranged entries only need to
                                            // overlap it.
                                            final VerseRange contentRange = new VerseRange(content);
                                            if (localVerseRange == null) {
                                                localVerseRange = new VerseRange(string);
                                                writeVerse = localVerseRange.covers(contentRange);
                                            } else {
                                                writeVerse = contentRange.overlaps(localVerseRange);
                                            }
                                        } else if (localVerseRange != null) {
                                            // A single verse number matches a ranged target only
                                            // if its own range covers the whole target.
                                            writeVerse = new VerseRange(content).covers(localVerseRange);
                                        }
                                        setVerse = false;
                                    } else if (string != null && (string.equals("0") || string.equals("1")) && setVerse
                                            && (markers.contains(PARAGRAPH) || markerType.equals("d"))) {
                                        writeVerse = true;
                                    }
                                    if (writeVerse) {
                                        // Section headings are dropped unless the marker is "d",
                                        // and blank lines are always dropped, but both still count
                                        // as matched and keep the run open.
                                        if ((!markers.contains(MarkerType.SECTION_HEADING) || markerType.equals("d"))
                                                && !markers.contains(MarkerType.BLANK_LINE)) {
                                            if (markers.contains(PARAGRAPH)
                                                    || markers.contains(MarkerType.POETRY)
                                                    || markers.contains(MarkerType.LIST)) {
                                                // Paragraph, poetry and list markers close the
                                                // current column div and open another with the same
                                                // class, so each starts its own block.
                                                androidx.concurrent.futures.a_2.v(builder, "</div><div class=\"", verseCaller, "\">");
                                            }
                                            if (StringUtils.isNotBlank(bd0.content)) {
                                                builder.append(renderMarkup((BookModel) pair.controller, (BookDocument) pair.host, bd0.content, pi, state));
                                            }
                                        }
                                        lineOpen = true;
                                    } else if (lineOpen) {
                                        pair.size = startIndex;
                                        break;
                                    }
                                }
                                builder.append("</div>");
                            }
                        }
                        // Counted for every entry, including null or skipped ones, so each column
                        // class number stays tied to the entry's position in footerEntries.
                        i++;
                    }
                    builder.append("</div>");
                }
                builder.append("</div>");
                // Alternates between 1 and 2: 1 becomes 2, 2 becomes 1, and 0 becomes 1.
                state.columns = (state.columns % 2) + 1;
            } else if (state.noteOpen) {
                closeNoteDiv(builder, state);
            }
            // Read before appendSectionContent, which may change paragraphOpen; a paragraph div is
            // reopened only if one was open beforehand.
            final boolean writeParagraphOpen = state.paragraphOpen;
            if (appendSectionContent(InsertPosition.AFTER, builder, pi, state) && writeParagraphOpen) {
                openDiv(builder, "p");
                state.paragraphOpen = true;
            }
        }
    }

    /**
     Appends a label followed by a space when enabled for the given book.
     */
    public final void writeLabelIfEnabled(
            final StringBuilder output,
            final BookDocument book,
            final String crossrefSource,
            final String crossrefTarget) {
        // The label class comes from crossrefTarget and its text from crossrefSource, matching
        // renderLabel's use elsewhere with class first and text third.
        if (isChapterNumberShown(book)) {
            output.append(renderLabel(crossrefTarget, null, crossrefSource));
            output.append(" ");
        }
    }

    /**
     Formats the footnote markers of the given content.
     @param off Content holding the markers.
     @param imbricate Request context passed on to the formatter.
     @param book Actual publication (not only container).
     @param state Snapshot of formatting.
     @return The formatted markup.
     */
    public final String writeFootnotes(final DisplaySettings off,
                                        final ApiRequestBuilder imbricate,
                                        final BookModel book,
                                        final ViewState state) {
        // Compiled on first use and reused. Each match is a backslash marker, f plus letters or xt
        // with an optional "*", and its text up to the next \f, \xt or the end; "\fr 1:2 \ft note"
        // gives matches for "fr" and "ft".
        if (footnotePattern2 == null) {
            footnotePattern2 = compilePattern("\\\\(f[a-z]+\\*?|xt\\*?)(.*?)(?=\\\\f|\\\\xt|$)");
        }
        return renderFootnotes(off, imbricate, book, footnotePattern2, "ft", state);
    }
}
