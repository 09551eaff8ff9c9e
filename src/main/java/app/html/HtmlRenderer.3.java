package app.html;

import app.markup.AttributeList;
import app.network2.ApiRequestBuilder;
import app.reader2.BookDocument;
import app.reader2.BookModel;
import app.reader2.DisplaySettings;
import app.reader2.LayoutSettings;
import app.reader2.ReaderSession;
import app.reader2.ReaderSettingsBase;
import app.reader2.ScriptureReference;
import app.settings2.CallerType;
import app.util3.StringUtils;
import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HtmlRenderer extends BaseReaderFragment {

    public static final Pattern CHORD_PATTERN = Pattern.compile("\\[((?:N\\.?C\\.?)|(?:[A-G](?:[#b])?(?:(?:maj|min|dim|aug|sus|add|m)?[0-9]*(?:[#b][0-9]*)?)*(?:/[A-G](?:[#b])?)?))\\]");
    public static final Map ALIASES;
    public boolean isPlaintextOutput;
    public boolean showChapterNumbers;
    public boolean showFootnotes;
    public boolean crossrefsInline;
    public boolean highlightWords;
    public CallerType bibleSettings;
    public CallerType crossrefCallerType;
    public String anchorSuffix;
    public String footnoteCallerSymbol;
    public String crossrefCallerSymbol;
    public final ReaderSession book;
    public String footerText;
    public ArrayList notes;
    public ArrayList bookmarks;
    public String anchorPrefix;
    public int audioStop;
    public boolean visible;
    public BookModel currentBook = null;
    public String openTag;

    public final String renderMarkup(BookModel ar, BookDocument pages, String verse, ApiRequestBuilder links, PageContext page) {
        String _verse = verse;
        String _escapeXml = "<";
        String _textEscaped = _verse.replace(_escapeXml, "&lt;");
        boolean hasMarkup = _textEscaped.contains("\\");
        if (hasMarkup) {
            String fCode = "\\f ";
            if (_textEscaped.contains(fCode) || _textEscaped.contains("\\ef ")) {
                if (!showFootnotes) {
                    _textEscaped = extractKeywords(_textEscaped);
                } else {
                    if (footnotePattern == null) {
                        String _kPattern2 = "\\\\k\\s+";
                        String _kClose = "\\\\k\\*";
                        String fPattern1 = "\\\\(f|ef)[ \\xA0]";
                        String fPattern2 = "(\\S+[ \\xA0])";
                        String fPattern3 = "([\\s\\S\\xA0]*?)";
                        String _stringStopColon = "\\\\";
                        String fPattern4 = _stringStopColon + "\\4" + "\\*";
                        footnotePattern = compilePattern("(" + _kPattern2 + "([\\S\\s\\xA0)]*?)" + _kClose + ")?(" + fPattern1 + ")" + fPattern2 + fPattern3 + "(" + fPattern4 + ")");
                    }

                    Matcher m = footnotePattern.matcher(_textEscaped);
                    StringBuffer out = new StringBuffer(_textEscaped.length());
                    while (m.find()) {
                        String keywordsPart = m.group(1);
                        boolean hasKeywords = StringUtils.isNotBlank(keywordsPart != null ? keywordsPart : "");
                        String keywords = m.group(2);
                        if (keywords == null) keywords = "";
                        String variant = m.group(3);
                        boolean isCrossRef = variant.contains("ef");
                        String captured = (m.group(5) != null) ? m.group(5).trim() : "";
                        if (captured.equals("-")) {
                            boolean autoForNoCaller = this.currentBook != null && this.currentBook.features.getBoolean("footnote-caller-no-caller-to-auto");
                            if (autoForNoCaller) {
                                captured = "+";
                            }
                        }
                        if (captured.equals("-") && bibleSettings == CallerType.DEFAULT && !hasKeywords) {
                            m.appendReplacement(out, Matcher.quoteReplacement(""));
                        } else {
                            String body = m.group(6);
                            String label = nextLabel(captured, bibleSettings, footnoteCallerSymbol, bookmarks);
                            Matcher catMatcher = Pattern.compile("\\\\cat (.*?)\\\\cat\\*").matcher(body);
                            if (catMatcher.find()) {
                                catMatcher.group(1); // category is read but not used
                                body = body.replace(catMatcher.group(0), "");
                            }
                            boolean userKeywordInline = isCrossRef;
                            String anchorId;
                            String footNumber;
                            String linkLabel;
                            if (userKeywordInline) {
                                String processedBody = hasKeywords ? body.substring(body.indexOf("\\fk")) : body;
                                ReaderSettingsBase note = new DisplaySettings();
                                note.name = label;
                                note.text = processedBody;
                                note.document = pages;
                                if (links.endnotes == null) {
                                    links.endnotes = new ArrayList<>();
                                }
                                links.endnotes.add(note);
                                int idx = links.endnotes.size() - 1;
                                anchorId = "E-";
                                footNumber = String.valueOf(idx);
                                linkLabel = "#e";
                            } else {
                                ReaderSettingsBase note = new DisplaySettings();
                                note.name = label;
                                note.text = body;
                                note.document = pages;
                                if (links.footnotes == null) {
                                    links.footnotes = new ArrayList<>();
                                }
                                links.footnotes.add(note);
                                int idxFn = links.footnotes.size() - 1;
                                anchorId = "F-";
                                footNumber = String.valueOf(idxFn);
                                linkLabel = "#f";
                            }
                            String replacement = "";
                            switch (com.bumptech.glide.g_2.a(footnoteStyle)) {
                                case 2:
                                    replacement = hasKeywords ? "<span class=\"" + "k footnote" + " selectable\" id=\"" + anchorId + footNumber + "\">" + keywords + "</span>"
                                            : "<span class=\"" + "footnote" + " selectable\" id=\"" + anchorId + footNumber + "\"><sup>" + label + "</sup></span>";
                                    break;
                                case 1:
                                    replacement = hasKeywords
                                            ? wrapWithClass("k footnote", "<a epub:type=\"noteref\" href=\"" + linkLabel + footNumber + "\">" + keywords + "</a>")
                                            : wrapWithClass("footnote", "<sup><a epub:type=\"noteref\" href=\"" + linkLabel + footNumber + "\">" + label + "</a></sup>");
                                    break;
                                case 0:
                                    boolean messageDest = false;
                                    if ((currentBook != null ? currentBook.features : null) != null && currentBook.features.getBoolean("study-bible-footnote-keyword-links")) {
                                        messageDest = true;
                                    }
                                    String labelShown = label;
                                    if (hasKeywords && messageDest) {
                                        replacement = wrapWithClass("k footnote", "<a href=\"" + anchorId + footNumber + "\">" + keywords + "</a>");
                                    } else {
                                        replacement = wrapWithClass("footnote", "<a href=\"" + anchorId + footNumber + "\"><sup>" + labelShown + "</sup></a>");
                                    }
                                    break;
                                default:
                                    break;
                            }
                            m.appendReplacement(out, Matcher.quoteReplacement(replacement));
                        }
                    }
                    m.appendTail(out);
                    _textEscaped = out.toString();
                }
            }

            if (_textEscaped.contains("\\x ") || _textEscaped.contains("\\ex ")) {
                if (!crossrefsInline) {
                    _textEscaped = removeCrossRefs(_textEscaped);
                } else {
                    if (crossRefPattern == null) {
                        String xPattern1 = "\\\\(x|ex)[ \\xA0]";
                        String outerPattern1 = "(\\S+[ \\xA0])";
                        String outerPattern2 = "([\\s\\S\\xA0]*?)";
                        String stopColon = "\\\\";
                        String outerPattern3 = stopColon + "\\2" + "\\*";
                        crossRefPattern = compilePattern("(" + xPattern1 + ")" + outerPattern1 + outerPattern2 + "(" + outerPattern3 + ")");
                    }
                    Matcher m = crossRefPattern.matcher(_textEscaped);
                    StringBuffer out = new StringBuffer(_textEscaped.length());
                    while (m.find()) {
                        boolean isInfo = m.group(3) != null;
                        String captured = isInfo ? m.group(3).trim() : "";
                        if (captured.equals("-")) {
                            boolean autoForNoCaller = this.currentBook != null && this.currentBook.features.getBoolean("crossref-caller-no-caller-to-auto");
                            if (autoForNoCaller) {
                                captured = "+";
                            }
                        }
                        if (captured.equals("-") && crossrefCallerType == CallerType.DEFAULT) {
                            m.appendReplacement(out, Matcher.quoteReplacement(""));
                        } else {
                            String body = m.group(4);
                            ReaderSettingsBase note = new LayoutSettings();
                            note.text = body;
                            note.document = pages;
                            if (links.crossReferences == null) {
                                links.crossReferences = new ArrayList<>();
                            }
                            links.crossReferences.add(note);
                            int idx = links.crossReferences.size() - 1;
                            String label = nextLabel(captured, crossrefCallerType, this.crossrefCallerSymbol, this.notes);
                            String anchorId = "X-";
                            String footNumber = String.valueOf(idx);
                            String replacement = "";
                            switch (com.bumptech.glide.g_2.a(footnoteStyle)) {
                                case 2:
                                    replacement = "<span class=\"footnote selectable\" id=\"" + anchorId + footNumber + "\"><sup>" + label + "</sup></span>";
                                    break;
                                case 1:
                                    break;
                                case 0:
                                    replacement = wrapWithClass("footnote", "<a href=\"" + anchorId + footNumber + "\"><sup>" + label + "</sup></a>");
                                    break;
                                default:
                                    break;
                            }
                            m.appendReplacement(out, Matcher.quoteReplacement(replacement));
                        }
                    }
                    m.appendTail(out);
                    _textEscaped = out.toString();
                }
            }

            if (_textEscaped.contains("\\xt") || _textEscaped.contains("\\+xt")) {
                if (!highlightWords) {
                    if (_textEscaped.contains("\\xt") || _textEscaped.contains("\\+xt")) {
                        if (stripPattern == null) {
                            String p1 = "\\\\(\\+?)xt[ \\xA0]";
                            String p2 = "([\\s\\S\\xA0]*?)";
                            String p3 = "(?:\\|([\\s\\S]*?))?";
                            String _slash = "\\\\";
                            String p4 = _slash + "\\1" + "xt" + "\\*";
                            stripPattern = compilePattern(p1 + p2 + p3 + p4);
                        }
                        Matcher m = stripPattern.matcher(_textEscaped);
                        StringBuffer out = new StringBuffer(_textEscaped.length());
                        while (m.find()) {
                            m.appendReplacement(out, Matcher.quoteReplacement(""));
                        }
                        m.appendTail(out);
                        _textEscaped = out.toString();
                    }
                } else {
                    String savedChapVerse = anchorPrefix;
                    setChapterVerseSeparator(pickDecimalSeparator(_textEscaped, savedChapVerse));
                    if (stripPattern == null) {
                        String p1 = "\\\\(\\+?)xt[ \\xA0]";
                        String p2 = "([\\s\\S\\xA0]*?)";
                        String p3 = "(?:\\|([\\s\\S]*?))?";
                        String _slash2 = "\\\\";
                        String p4 = _slash2 + "\\1" + "xt" + "\\*";
                        stripPattern = compilePattern(p1 + p2 + p3 + p4);
                    }
                    Matcher m = stripPattern.matcher(_textEscaped);
                    StringBuffer out = new StringBuffer(_textEscaped.length());
                    while (m.find()) {
                        String linkPartCandidate = m.group(2);
                        String attrs = m.group(3);
                        AttributeList al = new AttributeList(attrs, "link-href");
                        String parsed = al.getValueOrNull("link-href");
                        // with an explicit link-href the original text is shown and the href is resolved
                        String displayPartCandidate = StringUtils.isNotBlank(parsed) ? linkPartCandidate : null;
                        linkPartCandidate = StringUtils.isNotBlank(parsed) ? parsed : linkPartCandidate;
                        String sourceCv = anchorPrefix;
                        String sourceVr = anchorSuffix;
                        if (StringUtils.isNotBlank(parsed)) {
                            setChapterVerseSeparator(":");
                            setVerseRangeSeparator("-");
                        } else {
                            setChapterVerseSeparator(pickDecimalSeparator(linkPartCandidate, sourceCv));
                        }
                        String replacement = processScriptureRefs(linkPartCandidate, links, ar, pages, displayPartCandidate);
                        m.appendReplacement(out, Matcher.quoteReplacement(replacement));
                        setChapterVerseSeparator(sourceCv);
                        setVerseRangeSeparator(sourceVr);
                    }
                    m.appendTail(out);
                    _textEscaped = out.toString();
                    setChapterVerseSeparator(savedChapVerse);
                }
            }

            if (_textEscaped.contains("\\w") || _textEscaped.contains("\\+w")) {
                _textEscaped = linkGlossaryTerms(links, _textEscaped, ar);
            }

            if ((_textEscaped.contains("\\jmp") || _textEscaped.contains("\\+jmp"))
                    && (_textEscaped.contains("\\jmp") || _textEscaped.contains("\\+jmp"))) {
                if (tagPattern == null) {
                    String p1 = "(\\\\(\\+?)" + "jmp" + " )";
                    String p2 = "([\\s\\S]*?)";
                    String p3 = "(\\|([\\s\\S]*?))?";
                    String _slash3 = "\\\\";
                    String p4 = "(" + _slash3 + "\\2" + "jmp" + "\\*" + ")";
                    tagPattern = compilePattern(p1 + p2 + p3 + p4);
                }
                Matcher m = tagPattern.matcher(_textEscaped);
                StringBuffer out = new StringBuffer(_textEscaped.length());
                while (m.find()) {
                    String display = m.group(3) != null ? m.group(3) : "";
                    String attrs = m.group(5);
                    AttributeList al = new AttributeList(attrs, "link-href");
                    if (!al.isEmpty()) {
                        String target = al.getValueOrNull("link-href");
                        al.getValueOrNull("link-id");
                        al.getValueOrNull("link-title");
                        if (StringUtils.isNotBlank(target) && !target.startsWith("#")) {
                            String filename = StringUtils.getExtension(target);
                            boolean isImage = filename.equalsIgnoreCase("png") || filename.equalsIgnoreCase("jpg") || filename.equalsIgnoreCase("jpeg");
                            if (!isImage) {
                                if (target.startsWith("prj:")) {
                                    // "prj:<project> <reference>"
                                    int indexSpace = target.indexOf(' ');
                                    String left = target.substring(0, indexSpace);
                                    BookModel targetBook = book.findBookByName(left);
                                    String right = target.substring(indexSpace + 1);
                                    ScriptureReference ref = new ScriptureReference(right);
                                    if (targetBook != null) {
                                        ref.prefix = targetBook.getBookId();
                                    }
                                    String urlOrEmpty = buildVerseLink(ar, ref, links);
                                    display = buildLink(urlOrEmpty, display, null);
                                } else {
                                    String urlOrEmpty = buildVerseLink(ar, new ScriptureReference(target), links);
                                    display = buildLink(urlOrEmpty, display, null);
                                }
                            }
                        }
                    }
                    m.appendReplacement(out, Matcher.quoteReplacement(display));
                }
                m.appendTail(out);
                _textEscaped = out.toString();
            }

            if ((_textEscaped.contains("\\rb") || _textEscaped.contains("\\+rb"))
                    && (_textEscaped.contains("\\rb") || _textEscaped.contains("\\+rb"))) {
                if (glossPattern == null) {
                    String p1 = "(\\\\(\\+?)" + "rb" + " )";
                    String p2 = "([\\s\\S]*?)";
                    String p3 = "(\\|([\\s\\S]*?))?";
                    String _slash4 = "\\\\";
                    String p4 = "(" + _slash4 + "\\2" + "rb" + "\\*" + ")";
                    glossPattern = compilePattern(p1 + p2 + p3 + p4);
                }
                Matcher m = glossPattern.matcher(_textEscaped);
                StringBuffer out = new StringBuffer(_textEscaped.length());
                while (m.find()) {
                    String anchorText = m.group(3) != null ? m.group(3) : "";
                    String attrs = m.group(5);
                    AttributeList al = new AttributeList(attrs, "gloss");
                    if (al.hasAttribute("gloss")) {
                        String gloss = al.getValueOrNull("gloss");
                        String replacement;
                        StringBuilder ruby = new StringBuilder();
                        ruby.append("<ruby>");
                        if (gloss.contains(":")) {
                            ArrayList parts = StringUtils.splitOn(gloss, ':', false);
                            for (int i = 0; i < anchorText.length(); ++i) {
                                char c = anchorText.charAt(i);
                                ruby.append(c);
                                if (i < parts.size()) {
                                    ruby.append("<rp>(").append("</rp>")
                                            .append("<rt>")
                                            .append((String) parts.get(i))
                                            .append("</rt>")
                                            .append("<rp>)").append("</rp>");
                                }
                            }
                        } else {
                            ruby.append(anchorText)
                                    .append("<rp>(").append("</rp>")
                                    .append("<rt>")
                                    .append(gloss).append("</rt>")
                                    .append("<rp>)").append("</rp>");
                        }
                        ruby.append("</ruby>");
                        replacement = ruby.toString();
                        m.appendReplacement(out, Matcher.quoteReplacement(replacement));
                    } else {
                        m.appendReplacement(out, Matcher.quoteReplacement(anchorText));
                    }
                }
                m.appendTail(out);
                _textEscaped = out.toString();
            }

            String rqOpen = "\\rq";
            String _slash5 = "\\\\";
            if ((_textEscaped.contains(rqOpen) || _textEscaped.contains("\\+rq"))
                    && (_textEscaped.contains(rqOpen) || _textEscaped.contains("\\+rq"))) {
                if (tokenPattern == null) {
                    String p1 = "(" + _slash5 + "(\\+?)" + "rq" + " )";
                    String p2 = "([\\s\\S]*)";
                    String _slash5b = _slash5;
                    String p3 = "(" + _slash5b + "\\2" + "rq" + "\\*" + ")";
                    tokenPattern = compilePattern(p1 + p2 + p3);
                }
                Matcher m = tokenPattern.matcher(_textEscaped);
                StringBuffer out = new StringBuffer(_textEscaped.length());
                while (m.find()) {
                    String inner = m.group(3) != null ? m.group(3) : "";
                    String replacement = "<span class=\"" + "rq" + "\">"
                            + processScriptureRefs(inner, links, ar, pages, null)
                            + "</span>";
                    m.appendReplacement(out, Matcher.quoteReplacement(replacement));
                }
                m.appendTail(out);
                _textEscaped = out.toString();
            }
        }

        String result = formatText(_textEscaped, links, page);

        int sentinel = BookDocument.DEFAULT_INDEX;
        boolean hasMarkers = result.contains("[") && result.contains("]");
        if (((pages != null && pages.isSongBook()) || (pages != null && pages.getKind() == 8)) && hasMarkers) {
            Pattern legacy = CHORD_PATTERN;
            Matcher m = legacy.matcher(result);
            StringBuilder sb = new StringBuilder();
            int appended = 0;
            while (m.find(appended)) {
                String chord = m.group(1);
                int end = m.end();
                sb.append(result, appended, m.start());
                // preserve whitespace
                while (end < result.length() && Character.isWhitespace(result.charAt(end))) {
                    sb.append(result.charAt(end));
                    end++;
                }
                // the next chord bounds the word under this one
                int anchorStart = -1;
                Matcher nextLegacy = legacy.matcher(result);
                if (nextLegacy.find(end)) anchorStart = nextLegacy.start();
                if (anchorStart < 0) anchorStart = result.length();
                int wordEnd = end;
                while (wordEnd < anchorStart && !Character.isWhitespace(result.charAt(wordEnd))) wordEnd++;
                if (wordEnd > end) {
                    String word = result.substring(end, wordEnd);
                    sb.append("<ruby class=\"" + "chord" + "\">")
                            .append(word)
                            .append("<rt>").append(chord).append("</rt>")
                            .append("</ruby>");
                    appended = wordEnd;
                } else {
                    // chord with no word: use placeholder
                    sb.append("<ruby class=\"" + "chord" + "\">")
                            .append(chordText)
                            .append("<rt>").append(chord).append("</rt>")
                            .append("</ruby>");
                    appended = end;
                }
            }
            sb.append(result.substring(appended));
            result = sb.toString();
        }

        return result;
    }
}
