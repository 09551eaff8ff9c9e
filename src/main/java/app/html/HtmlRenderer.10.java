package app.html;

import app.markup.AttributeList;
import app.media.ImageFiles;
import app.network2.ApiRequestBuilder;
import app.reader2.BookDocument;
import app.reader2.BookModel;
import app.reader2.DisplaySettings;
import app.reader2.ReaderSession;
import app.reader2.Section;
import app.settings2.PlayButtonSize;
import app.text.TextConstants;
import app.util3.StringUtils;
import java.text.DecimalFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HtmlRenderer extends TextFormatter {

    public boolean showFootnotes;
    public boolean allowWordBreaks;
    public ArrayList chapterNotes;
    public String footnoteCallerSymbol;
    public ArrayList bookmarks;

    public final String bookId;
    public final boolean includeScripts;
    public final DecimalFormat numberFormat;

    public final String stylesheetHref;
    public ApiRequestBuilder context2;
    public String cssClass;
    public boolean blockOpen;
    public BookDocument currentVerse = null;

    /**
     * The value is divided by 1000 before formatting, so 1500 becomes 1.5. Commas become dots, so
     * a locale with a decimal comma still gives "1.5".
     */
    public final String formatSeconds(int seconds) {
        return this.numberFormat.format(seconds / 1000.0).replace(',', '.');
    }

    /**
     * Footnote ids are idPrefix plus a zero-based index, so prefix "fn" gives "fn0", "fn1" and so
     * on. One ViewState is shared by every footnote in the list.
     */
    public final void appendFootnotes(List footnotes, String idPrefix, BookModel book, StringBuilder sb) {
        ViewState session = new ViewState();
        int footnoteIndex = 0;
        for (DisplaySettings note : (List<DisplaySettings>) footnotes) {
            String key = idPrefix + footnoteIndex;
            androidx.concurrent.futures.a_2.w(sb, TextConstants.LINE_BREAK, "<aside epub:type=\"footnote\" id=\"", key, "\">");
            sb.append("<div>");
            sb.append("<sup>");
            sb.append(note.label);
            sb.append("</sup>");
            sb.append(this.wrapInSpan("vsp", space));
            sb.append(this.renderContent(book, null, this.writeFootnotes(note, null, book, session), session));
            sb.append("</div>");
            sb.append("</aside>");
            ++footnoteIndex;
        }
    }

    public final String formatText(String text, ApiRequestBuilder content, ViewState state) {
        String updated = text;
        // context2 must be set before expandBrackets runs. Text without '[' skips bracket
        // expansion.
        if (text.contains("[")) {
            this.context2 = content;
            updated = this.expandBrackets(text, "text");
        }
        if (updated.contains("\\fig")) {
            if (this.blockOpen) {
                BookDocument verse = this.currentVerse;
                PlayButtonSize display = PlayButtonSize.HIDDEN;
                ReaderSession ko = (ReaderSession)this.context;
                String value = ko.settings2.getPreferences().getString("display-images-in-bible-text", "normal");
                PlayButtonSize mode = value == null ? null : (PlayButtonSize)PlayButtonSize.byValue.get(value);
                // Figures are rendered unless the verse has a language and the image setting
                // resolves to HIDDEN. A null setting gives a null mode, and figures are still
                // rendered.
                if (!BookDocument.hasLanguage(verse) || mode != PlayButtonSize.HIDDEN) {
                    Pattern pattern = figurePattern;
                    // The pattern is compiled once and cached. It is non-greedy, so each figure
                    // ends at its own closing marker.
                    if (pattern == null) {
                        figurePattern = this.compilePattern("\\\\fig (.*?)\\\\fig\\*");
                    }
                    Matcher figMatcher = figurePattern.matcher(updated);
                    StringBuffer buffer = new StringBuffer(updated.length());
                    int cursor = 0;
                    while (figMatcher.find()) {
                        String inner = figMatcher.group(1);
                        // This is the text between the end of the previous figure and the start of
                        // this one.
                        String prefix = updated.substring(cursor, figMatcher.start());
                        ArrayList parts = StringUtils.splitOn(inner, '|', false);
                        String caption = "";
                        String source;
                        String ref;
                        // This is the attribute form "caption|src=... ref=...". Any other shape is
                        // read by position.
                        if (parts.size() == 2 && ((String)parts.get(1)).contains("=")) {
                            caption = (String)parts.get(0);
                            AttributeList attrs = new AttributeList((String)parts.get(1), null);
                            source = attrs.hasAttribute("src") ? attrs.getValueOrNull("src") : "";
                            ref = attrs.hasAttribute("ref") ? attrs.getValueOrNull("ref") : "";
                        } else {
                            String candidate = "";
                            if (parts.size() > 1) {
                                candidate = ((String)parts.get(1)).trim();
                                // The second part is kept as the source only if its extension is
                                // an image type.
                                if (!ImageFiles.isImageExtension(ImageFiles.getExtension(candidate))) {
                                    candidate = "";
                                }
                            }
                            source = candidate;
                            // Fall back to the first part that names an image file.
                            if (StringUtils.isBlank(candidate)) {
                                Iterator iterator = parts.iterator();
                                while (iterator.hasNext()) {
                                    String trimmed = ((String)iterator.next()).trim();
                                    if (!ImageFiles.isImageExtension(ImageFiles.getExtension(trimmed))) continue;
                                    source = trimmed;
                                    break;
                                }
                            }
                            // In the positional form, parts 5 and 6 are the caption and ref.
                            // Missing parts give empty strings.
                            String sizhd = parts.size() > 5 ? ((String)parts.get(5)).trim() : "";
                            String siztbl = parts.size() > 6 ? ((String)parts.get(6)).trim() : "";
                            caption = sizhd;
                            ref = siztbl;
                        }
                        String rendered = this.renderImage(content, prefix, source, caption, ref, state);
                        String copy = "";
                        String replaced = copy + rendered;
                        // quoteReplacement keeps '$' and '\' in the rendered HTML from being read
                        // as group references.
                        figMatcher.appendReplacement(buffer, Matcher.quoteReplacement(replaced));
                        cursor = figMatcher.end();
                    }
                    figMatcher.appendTail(buffer);
                    updated = buffer.toString();
                }
            }
            if (updated.contains("\\fig")) {
                // Figures that were not rendered are removed along with their content. [\s\S] lets
                // a figure span line breaks.
                updated = updated.replaceAll("\\\\fig[\\s\\S]*?\\\\fig\\*", "");
            }
        }
        if (updated.contains("\\")) {
            HashSet openedTags = new HashSet();
            int len = updated.length();
            int backslash = 0;
            // This scans for a marker that opens a second time. Only names followed by a space or
            // no-break space count as openers. Closers end in '*' and are skipped.
            while (backslash < len) {
                if (updated.charAt(backslash) != '\\') {
                    ++backslash;
                    continue;
                }
                int nameStart = backslash + 1;
                if (nameStart < len && updated.charAt(nameStart) == '+') {
                    nameStart = backslash + 2;
                }
                backslash = nameStart;
                while (backslash < len && Character.isLetterOrDigit(updated.charAt(backslash))) {
                    ++backslash;
                }
                if (backslash <= nameStart || backslash >= len) continue;
                char nextChar = updated.charAt(backslash);
                // If the name was not seen before, the scan continues. A repeated opener triggers
                // the rewrite below.
                if (nextChar != ' ' && nextChar != '\u00a0' || openedTags.add(updated.substring(nameStart, backslash))) continue;
                // A marker opens again before it is closed: mark nested ones with '+'.
                Matcher balance = TextFormatter.markerPattern.matcher(updated);
                ArrayDeque<String> stack = new ArrayDeque<>();
                StringBuilder out = new StringBuilder(updated.length());
                int lastEnd = 0;
                while (balance.find()) {
                    out.append(updated, lastEnd, balance.start());
                    String plus = balance.group(1);
                    String tag = balance.group(2);
                    String trail = balance.group(3);
                    // A closer removes the most recently pushed matching opener. It is written
                    // with '+' when that opener was nested.
                    if ("*".equals(trail)) {
                        String top = null;
                        for (String string : stack) {
                            if (!string.equals(tag) && !string.equals("+" + tag)) continue;
                            top = string;
                            stack.remove((Object)string);
                            break;
                        }
                        if (top != null && top.startsWith("+")) {
                            androidx.concurrent.futures.a_2.v(out, "\\+", tag, "*");
                        } else {
                            androidx.concurrent.futures.a_2.w(out, "\\", plus, tag, "*");
                        }
                    } else {
                        // If an opener of the same name is already open, this one is written as
                        // "\+tag". For example, "\w a \w b\w* \w*" becomes "\w a \+w b\+w* \w*".
                        Iterator iterator = stack.iterator();
                        while (true) {
                            if (!iterator.hasNext()) {
                                stack.push(tag);
                                out.append("\\").append(plus).append(tag).append(trail);
                                break;
                            }
                            String listOpen = (String)iterator.next();
                            if (!listOpen.equals(tag) && !listOpen.equals("+" + tag)) continue;
                            stack.push("+" + tag);
                            out.append("\\+").append(tag).append(trail);
                            break;
                        }
                    }
                    lastEnd = balance.end();
                }
                out.append(updated, lastEnd, updated.length());
                updated = out.toString();
                // One rewrite pass covers every marker, so scanning stops here.
                break;
            }
            if (closedMarkerMatcher == null) {
                // The backreferences require the closer to carry the same '+' and name as its
                // opener. Because of this, an outer marker never ends at a nested closer. Names
                // must start with a lowercase letter.
                closedMarkerMatcher = Pattern.compile("\\\\(\\+?)([a-z][a-zA-Z0-9_]*)[ \\xA0]([\\s\\S]*?)?(?:\\\\\\1\\2\\*)").matcher("");
            }
            Matcher wm = closedMarkerMatcher;
            boolean found;
            // Repeat until no closed marker is left, so nested markers are replaced too.
            do {
                wm.reset(updated);
                StringBuffer swordBuff = new StringBuffer(updated.length());
                found = false;
                while (wm.find()) {
                    String tag = wm.group(2);
                    // vp maps to span "v", and va is wrapped in parentheses, so "\va 3\va*"
                    // becomes span "va" holding "(3)". sup becomes a plain <sup>, and any other
                    // tag becomes a span named after itself.
                    wm.appendReplacement(swordBuff, Matcher.quoteReplacement(tag.equals("vp") ? this.wrapInSpan("v", wm.group(3)) : (tag.equals("fv") ? this.wrapInSpan("fv", wm.group(3)) : (tag.equals("va") ? this.wrapInSpan("va", "(" + wm.group(3) + ")") : (tag.equals("sup") ? androidx.concurrent.futures.a_2.k("<sup>", wm.group(3), "</sup>") : this.wrapInSpan(tag, wm.group(3)))))));
                    found = true;
                }
                wm.appendTail(swordBuff);
                updated = swordBuff.toString();
            } while (found);
        }
        // '~' and the no-break space are both replaced by the space string.
        String spaced = updated.replace("~", space).replace("\u00a0", space);
        // Zero-width spaces become <wbr> only when word breaks are allowed.
        if (this.allowWordBreaks && spaced.contains("\u200b")) {
            spaced = spaced.replace("\u200b", "<wbr>");
        }
        // The plain space inside guillemets and before '?' or '!' is swapped for the space string.
        String typo = spaced.replace("\u00ab ", "\u00ab" + space).replace(" \u00bb", space + "\u00bb").replace(" ?", space + "?").replace(" !", space + "!");
        // " // " and a trailing " //" collapse to one space.
        typo = typo.contains("//") ? typo.replace(" // ", " ").replace(" //", " ") : typo;
        return typo.contains("\\zbr") ? typo.replaceAll("\\\\zbr", "<br/>") : typo;
    }

    public final void writeHead(BookDocument page, BookModel book, Section content) {
        this.writeLine("<head>");
        this.writeCharset();
        int viewerType = com.bumptech.glide.g_2.a(this.pageViewer);
        // Type 0 writes only the viewport and type 1 only the title. Type 2 writes both and
        // appends scripts.
        switch (viewerType) {
            case 0: {
                this.writeViewport();
                break;
            }
            case 1: {
                this.appendTitle(page, content);
                break;
            }
            case 2: {
                this.writeLine("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">");
                this.appendTitle(page, content);
                this.writeLine("");
                HtmlRenderer.appendScripts(this.output);
            }
        }
        // Styles are either inlined or linked through stylesheetHref, never both.
        if (this.inlineStyles) {
            this.writeLine("<style type=\"text/css\">");
            this.appendStyles(this.output, book, page);
            this.writeLine("</style>");
        } else {
            this.writeLine("<link rel=\"stylesheet\" type=\"text/css\" href=\"" + this.stylesheetHref + "\" />");
        }
        if (this.includeScripts) {
            this.writePage(this.output, book, page, content);
        }
        this.writeLine("</head>");
        this.writeLine("");
    }
}
