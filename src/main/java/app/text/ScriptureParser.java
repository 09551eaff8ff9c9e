package app.text;

import app.annotations.AnnotationList;
import app.captions.TranslatedLabel;
import app.html.TextFormatter;
import app.markup.MarkerType;
import app.markup.MarkupAttribute;
import app.markup.MarkupEntry;
import app.markup.MarkupStyleMap;
import app.plan.ItemList;
import app.reader2.BookDocument;
import app.reader2.BookModel;
import app.reader2.ContentEntry;
import app.reader2.DisplayLevel;
import app.reader2.PlaybackState;
import app.reader2.ReaderSession;
import app.reader2.Section;
import app.reader2.VerseLabel;
import app.segments.Segment;
import app.segments.SegmentList;
import app.settings2.ReaderSettings;
import app.tags.TagText;
import app.util3.StringUtils;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import kotlin.collections.CollectionsKt;

public final class ScriptureParser extends TextFormatter {
    public String hyphenChars;
    public String openingQuotes;
    public String punctuationChars;
    public String closingQuotesSpaced;
    public String separatorChars;
    public String closingQuotes;
    public String closingBrackets;
    public String openingQuotesSpaced;
    public final MarkupAttribute config;
    public final MarkupStyleMap styles;
    public int paragraphIndex = 0;


    public final void initDelimiters() {
        this.separatorChars = StringUtils.unescapeUnicode(this.config.separatorSpec.replace(" ", "").replace("\\s", " "));
        this.closingQuotes = "’”»›\"";
        this.closingQuotesSpaced = "’”»›";
        this.closingBrackets = ")]";
        this.openingQuotes = "‘“«‹\"";
        this.openingQuotesSpaced = "‘“«‹";
        this.hyphenChars = ".-'’";
        this.punctuationChars = ".,:-;";
    }

    public final void collectSegments(SegmentList segmentList, Section section, String startKey) {
        ArrayList pieces = new ArrayList();
        this.paragraphIndex = 0;
        ArrayList entries = section.getEntries();
        int size = entries.size();
        String verseKey = startKey;
        int headingNumber = 1;
        for (int entryIndex = 0; entryIndex < size; entryIndex++) {
            ContentEntry entry = (ContentEntry) entries.get(entryIndex);
            String type = entry.type;
            String content = entry.content;
            AbstractCollection markerTypes = MarkupEntry.elementsOf((MarkupEntry) this.styles.get(type));
            // Pieces of invisible markers carry "#.#" so that emitSegments keys them with "."
            String marker;
            if (markerTypes.contains(MarkerType.INVISIBLE)) {
                marker = "#.#";
            } else {
                marker = "";
            }
            boolean collect;
            if (markerTypes.contains(MarkerType.VERSE_NUMBER)) {
                emitSegments(segmentList, verseKey, pieces);
                verseKey = entry.value;
                pieces.clear();
                this.paragraphIndex = 0;
                collect = true;
            } else if (markerTypes.contains(MarkerType.SECTION_HEADING)) {
                String baseType = StringUtils.removeDigits(type);
                if (this.config.sectionHeadings && (baseType.equals("s") || baseType.equals("is"))) {
                    emitSegments(segmentList, verseKey, pieces);
                    pieces.clear();
                    segmentList.add(startKey + baseType + headingNumber, content.trim());
                    headingNumber++;
                }
                collect = false;
            } else {
                collect = true;
            }
            if (collect && StringUtils.isNotBlank(content)) {
                String text = toPlainText(content).trim();
                int length = text.length();
                StringBuilder sb = new StringBuilder(text.length());
                boolean isRightToLeft = StringUtils.isRightToLeft(text);
                boolean inTag = false;
                for (int i = 0; i < length; i++) {
                    char charAt = text.charAt(i);
                    sb.append(charAt);
                    if (charAt == '<' && !inTag) {
                        if (i < length - 1 && Character.isLetter(text.charAt(i + 1))) {
                            String tag = TagText.extractTag(i, text);
                            if (StringUtils.isNotBlank(tag)) {
                                inTag = Pattern.compile("</?[a-zA-Z]+(?:\\s+[a-zA-Z0-9:-]+=\"[^\"]*\")*\\s*/?>").matcher(tag).matches();
                            } else {
                                inTag = false;
                            }
                        }
                    } else if (charAt == '>' && inTag) {
                        inTag = false;
                    } else if (!inTag && i > 0 && i < length - 4) {
                        boolean split = this.separatorChars.indexOf(charAt) >= 0;
                        if (split) {
                            // Separators inside numbers such as 3,14 or 1: 2 do not split
                            if ((charAt == ',' || charAt == ':' || charAt == ';' || charAt == '.') && Character.isDigit(text.charAt(i - 1))) {
                                char charAt2 = text.charAt(i + 1);
                                char charAt3 = text.charAt(i + 2);
                                if (Character.isDigit(charAt2) || (charAt2 == ' ' && Character.isDigit(charAt3))) {
                                    split = false;
                                }
                            }
                            if ((charAt == '!' || charAt == '?') && Character.isLetter(text.charAt(i + 1))) {
                                split = false;
                            }
                        }
                        if (split) {
                            if (charAt == ' ') {
                                sb.setLength(sb.length() - 1);
                                i--;
                            } else if (charAt == '\u0591') {
                                while (i < length - 1 && Character.isAlphabetic(text.charAt(i + 1))) {
                                    i++;
                                    sb.append(text.charAt(i));
                                }
                            }
                            int last = length - 1;
                            if (i < last) {
                                int secondLast = length - 2;
                                char next = text.charAt(i + 1);
                                char afterNext = i < secondLast ? text.charAt(i + 2) : '\u0000';
                                String quotes = isRightToLeft ? this.openingQuotes : this.closingQuotes;
                                String spacedQuotes = isRightToLeft ? this.openingQuotesSpaced : this.closingQuotesSpaced;
                                int position = i;
                                // Closing quotes, brackets and further separators stay with the finished piece
                                while (quotes.indexOf(next) >= 0
                                        || this.closingBrackets.indexOf(next) >= 0
                                        || (next != ' ' && this.separatorChars.indexOf(next) >= 0)
                                        || next == '>'
                                        || (next == ' ' && (spacedQuotes.indexOf(afterNext) >= 0
                                        || this.closingBrackets.indexOf(afterNext) >= 0 || afterNext == '>'))) {
                                    if (next == ' ') {
                                        sb.append(next);
                                        sb.append(afterNext);
                                        position += 2;
                                    } else {
                                        sb.append(next);
                                        position++;
                                    }
                                    if (position >= last) {
                                        break;
                                    }
                                    next = text.charAt(position + 1);
                                    afterNext = position < secondLast ? text.charAt(position + 2) : '\u0000';
                                }
                                i = position;
                            }
                            // Spaces after the piece are skipped
                            while (i < last && text.charAt(i + 1) == ' ') {
                                i++;
                            }
                            if (sb.length() > 0) {
                                sb.append(marker);
                                pieces.add(sb.toString());
                                sb.setLength(0);
                            }
                        }
                    }
                }
                if (sb.length() > 0) {
                    pieces.add(sb.append(marker).toString());
                }
            }
        }
        emitSegments(segmentList, verseKey, pieces);
        if (this.config.format == BookFormat.AENEAS) {
            ReaderSession readerSession = this.config.session;
            ArrayList rules;
            if (readerSession != null) {
                ReaderSettings readerSettings = readerSession.readerSettings;
                if (readerSettings.fontOptions == null) {
                    readerSettings.fontOptions = new AnnotationList();
                }
                rules = readerSettings.fontOptions;
            } else {
                rules = null;
            }
            if (rules != null) {
                int segmentCount = segmentList.size();
                for (int i = 0; i < segmentCount; i++) {
                    Segment segment = (Segment) segmentList.get(i);
                    String str8 = segment.text;
                    int ruleCount = rules.size();
                    for (int j = 0; j < ruleCount; j++) {
                        TranslatedLabel translatedLabel = (TranslatedLabel) rules.get(j);
                        if (translatedLabel.enabled) {
                            try {
                                if (translatedLabel.pattern == null) {
                                    translatedLabel.pattern = Pattern.compile(translatedLabel.prefix, 0);
                                }
                                // \1 style references become $1; escaped \n, \r and \t become the characters
                                str8 = translatedLabel.pattern.matcher(str8).replaceAll(StringUtils.unescapeUnicode(translatedLabel.suffix.replaceAll("\\\\(\\d)", "\\$$1").replaceAll("(?<!\\\\)\\\\n", "\n").replaceAll("(?<!\\\\)\\\\r", "\r").replaceAll("(?<!\\\\)\\\\t", "\t")));
                            } catch (PatternSyntaxException | IndexOutOfBoundsException e) {
                                // a rule with an invalid pattern or group reference is skipped
                            }
                        }
                    }
                    String trimmed = str8.trim();
                    while (trimmed.startsWith("\u00a0") || trimmed.startsWith(" ")) {
                        trimmed = trimmed.substring(1);
                    }
                    segment.text = trimmed;
                }
            }
        }
    }

    public static boolean isWordBoundary(String str, int i, String str2, String str3) {
        char charAt = str.charAt(i);
        if (Character.isLetterOrDigit(charAt)) {
            return true;
        }
        int type = Character.getType(charAt);
        if (type == Character.NON_SPACING_MARK || type == Character.COMBINING_SPACING_MARK || type == Character.ENCLOSING_MARK) {
            return true;
        }
        if (str2.indexOf(charAt) >= 0) {
            if (i > 0 && i < str.length() - 1) {
                char charAt2 = str.charAt(i - 1);
                char charAt3 = str.charAt(i + 1);
                if (Character.isLetter(charAt2) && Character.isLetter(charAt3)) {
                    return true;
                }
            }
        } else if (str3.indexOf(charAt) >= 0 && i > 0 && i < str.length() - 1) {
            char charAt2 = str.charAt(i - 1);
            char charAt3 = str.charAt(i + 1);
            if (Character.isDigit(charAt2) && Character.isDigit(charAt3)) {
                return true;
            }
        }
        return false;
    }

    public final void assignTexts(BookDocument bookDocument, Section section) {
        Segment segment;
        PlaybackState pageAudio = bookDocument.getPageAudio(section);
        if (pageAudio == null || !pageAudio.hasExtras()) {
            return;
        }
        SegmentList segmentList = new SegmentList();
        if (bookDocument.isSingleFile()) {
            Iterator it = ((ArrayList) bookDocument.getPages()).iterator();
            while (it.hasNext()) {
                Section section2 = (Section) it.next();
                collectSegments(segmentList, section2, Integer.toString(section2.level));
            }
        } else {
            collectSegments(segmentList, section, "");
        }
        Iterator it2 = pageAudio.getExtras().iterator();
        while (it2.hasNext()) {
            ((VerseLabel) it2.next()).text = null;
        }
        Iterator it3 = pageAudio.getExtras().iterator();
        while (it3.hasNext()) {
            VerseLabel verseLabel = (VerseLabel) it3.next();
            switch (verseLabel.level.ordinal()) {
                case 1:
                    StringBuilder sb = new StringBuilder();
                    Iterator it4 = segmentList.iterator();
                    while (it4.hasNext()) {
                        Segment segment3 = (Segment) it4.next();
                        if (StringUtils.startsWithDigit(segment3.key) && verseLabel.verse.equals(StringUtils.keepDigitsAndMinus(segment3.key))) {
                            if (sb.length() > 0) {
                                sb.append(" ");
                            }
                            sb.append(segment3.text);
                        }
                    }
                    verseLabel.text = sb.toString();
                    break;
                case 2:
                    if (verseLabel.index > 0) {
                        if (StringUtils.isBlank(verseLabel.text) && (segment = segmentList.findSegment(verseLabel.verse + verseLabel.suffix)) != null) {
                            String segmentText = segment.text;
                            ArrayList arrayList = pageAudio.getExtras();
                            String str = verseLabel.verse;
                            String str2 = verseLabel.suffix;
                            ItemList sameVerse = new ItemList();
                            Iterator it5 = arrayList.iterator();
                            while (it5.hasNext()) {
                                VerseLabel verseLabel2 = (VerseLabel) it5.next();
                                if (verseLabel2.verse.equals(str) && verseLabel2.suffix.equals(str2)) {
                                    sameVerse.add(verseLabel2);
                                }
                            }
                            StringBuilder sb2 = new StringBuilder();
                            VerseLabel current = (VerseLabel) sameVerse.get(0);
                            VerseLabel following = (VerseLabel) CollectionsKt.getOrNull(sameVerse, 1);
                            int wordCount = 1;
                            int labelIndex = 1;
                            boolean inWord = false;
                            for (int i4 = 0; i4 < segmentText.length(); i4++) {
                                sb2.append(segmentText.charAt(i4));
                                if (following != null) {
                                    boolean wordEnded;
                                    if (i4 + 1 < segmentText.length() && isWordBoundary(segmentText, i4 + 1, this.hyphenChars, this.punctuationChars)) {
                                        if (!inWord) {
                                            wordCount++;
                                            inWord = true;
                                        }
                                        wordEnded = false;
                                    } else if (inWord) {
                                        wordEnded = true;
                                        inWord = false;
                                    } else {
                                        wordEnded = false;
                                    }
                                    // The text up to the word where the next label starts goes to the current label
                                    if (wordEnded && wordCount == following.index - 1) {
                                        current.text = sb2.toString().trim();
                                        sb2.setLength(0);
                                        labelIndex++;
                                        VerseLabel afterFollowing = (VerseLabel) CollectionsKt.getOrNull(sameVerse, labelIndex);
                                        current = following;
                                        following = afterFollowing;
                                    }
                                }
                            }
                            if (current != null) {
                                current.text = sb2.toString().trim();
                            }
                        }
                    } else {
                        segment = segmentList.findSegment(verseLabel.label());
                        if (segment != null) {
                            verseLabel.text = segment.text;
                        } else {
                            verseLabel.text = "";
                        }
                    }
                    break;
                case 3:
                    segment = segmentList.findSegment(verseLabel.label());
                    if (segment != null) {
                        verseLabel.text = segment.text;
                    } else {
                        verseLabel.text = "";
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public final void emitSegments(SegmentList segmentList, String str, ArrayList arrayList) {
        String str2;
        if (arrayList.isEmpty()) {
            return;
        }
        String str3 = "#.#";
        if (arrayList.size() == 1) {
            String str4 = (String) arrayList.get(0);
            if (str4.endsWith(str3)) {
                str4 = StringUtils.truncate(str4.length() - 3, str4);
                str = ".";
            }
            segmentList.add(str, str4.trim());
            return;
        }
        if (this.config.level == DisplayLevel.VERSE_LEVEL) {
            StringBuilder sb = new StringBuilder();
            Iterator it = arrayList.iterator();
            while (it.hasNext()) {
                String trim = ((String) it.next()).trim();
                if (trim.endsWith(str3)) {
                    trim = StringUtils.truncate(trim.length() - 3, trim);
                }
                if (sb.length() > 0) {
                    sb.append(" ");
                }
                sb.append(trim);
            }
            segmentList.add(str, sb.toString());
            return;
        }
        Iterator it2 = arrayList.iterator();
        while (it2.hasNext()) {
            String str5 = (String) it2.next();
            if (str5.endsWith(str3)) {
                str5 = StringUtils.truncate(str5.length() - 3, str5);
                str2 = ".";
            } else if (this.config.inline) {
                str2 = VerseLabel.joinWithSeparator(str, ItemList.letterName(this.paragraphIndex));
                this.paragraphIndex++;
            } else {
                BookFormat bookFormat = this.config.format;
                if (bookFormat != BookFormat.TAB && bookFormat != BookFormat.AENEAS && !StringUtils.isBlank(str)) {
                    str2 = this.paragraphIndex == 0 ? str : "";
                    this.paragraphIndex++;
                } else {
                    str2 = VerseLabel.joinWithSeparator(str, ItemList.letterName(this.paragraphIndex));
                    this.paragraphIndex++;
                }
            }
            segmentList.add(str2, str5.trim());
        }
    }

    public ScriptureParser(MarkupAttribute markupAttribute, MarkupStyleMap markupStyleMap) {
        this.config = markupAttribute;
        this.styles = markupStyleMap;
        initDelimiters();
    }

    public ScriptureParser(ReaderSession readerSession, BookModel bookModel, BookDocument bookDocument, Section section) {
        PlaybackState pageAudio;
        if (bookDocument != null) {
            pageAudio = bookDocument.getPageAudio(section);
        } else {
            pageAudio = null;
        }
        MarkupAttribute markupAttribute = new MarkupAttribute();
        markupAttribute.separatorSpec = readerSession.getPhraseEndChars(bookModel, bookDocument);
        markupAttribute.session = readerSession;
        markupAttribute.inline = true;
        if (pageAudio != null && pageAudio.hasExtras()) {
            markupAttribute.sectionHeadings = pageAudio.getExtras().hasHeading();
        }
        this.config = markupAttribute;
        this.styles = readerSession.readerSettings.tagRules;
        initDelimiters();
    }
}
