package app.html;

import app.annotations.AnnotationList;
import app.captions.MediaItem2;
import app.captions.ReadingState;
import app.captions.SettingEntry;
import app.captions.SettingsList;
import app.captions.StringTriple;
import app.captions.Translation;
import app.config.MetadataKey;
import app.css.StyleBuffer;
import app.feed.TextFormat;
import app.feed.ResourceTask;
import app.media2.LazyError;
import app.reader2.BookDocument;
import app.reader2.PageMap;
import app.reader2.PlaybackState;
import app.reader2.ReaderSession;
import app.settings.SettingsProvider;
import app.settings2.FontScope;
import app.settings2.VerseMarkerStyle;
import app.settings2.ViewerSettings;
import app.util3.ScriptType;
import app.util3.StringUtils;
import fields.FieldKey;

import java.util.List;

/**
 * Writes a book collection as XML (book-collection.xml) into buffer, two spaces per indent level
 * and CRLF line ends, in the element names SettingsXmlHandler reads back. BooksExportCallback
 * writes the collection and book elements; the blocks that belong to one object (features,
 * styles, fonts, audio files...) are written here.
 */
public final class XmlBookWriter extends StyleBuffer {
    /** The session the collection belongs to. */
    public final SettingsProvider project;

    /** Extended output: file names only, book-details references instead of book contents. */
    public boolean extended;

    public XmlBookWriter(ReaderSession project) {
        super(1);
        this.project = project;
        this.extended = false;
    }

    public static String openTag(String name) {
        return "<" + name + ">";
    }

    public static String closeTag(String name) {
        return "</" + name + ">";
    }

    /** The element name of a metadata entry: its key, the name SettingsXmlHandler matches. */
    public String tagName(MetadataKey key) {
        return key.key;
    }

    public String tagNameFor(FieldKey key) {
        return key.key;
    }

    /** Text without a line end. */
    public void append(String text) {
        buffer.append(text);
        lineEnded = false;
    }

    /** Ends the line; after a full line this leaves a blank line. */
    public void newLine() {
        endLine();
    }

    private void writeElement(int indent, String name, String value) {
        TextFormat.writeElement(openTag(name), StringUtils.escapeXml(value), closeTag(name), this, indent);
    }

    /**
     * The source folder of a book as an attribute of its book element, or "" when it has none.
     */
    public String sourceTypeAttribute(BookDocument book) {
        return StringUtils.isNotBlank(book.folder) ? " " + tagName(MetadataKey.SOURCE) + "=\"" + StringUtils.escapeXml(book.folder) + "\"" : "";
    }

    /** The collection image: its file name, when it has one. */
    public void writeImage(int indent, ReadingState image) {
        if (image != null && StringUtils.isNotBlank(image.path)) {
            writeElement(indent, tagName(MetadataKey.IMAGE_FILENAME), image.path);
        }
    }

    /**
     * A features block with one feature element per setting. With defaults, only the settings
     * whose value differs from the default are written; nothing is written when no setting is
     * left. The type ("bc", "book", "quiz") names whose features they are.
     */
    public void writeFeatures(int indent, SettingsList features, SettingsList defaults, String type) {
        if (features == null || features.isEmpty()) {
            return;
        }
        StringBuilder lines = new StringBuilder();
        boolean any = false;
        for (Object entryObj : features) {
            SettingEntry entry = (SettingEntry) entryObj;
            if (StringUtils.isBlank(entry.key)) {
                continue;
            }
            String value = entry.value != null ? entry.value : "";
            if (defaults != null) {
                SettingEntry defaultEntry = defaults.find(entry.key);
                if (defaultEntry != null && value.equals(defaultEntry.value != null ? defaultEntry.value : "")) {
                    continue;
                }
            }
            if (!any) {
                newLine();
                appendIndented(indent, "<features" + (StringUtils.isNotBlank(type) ? " type=\"" + type + "\"" : "") + ">");
                any = true;
            }
            appendIndented(indent + 1, "<feature name=\"" + StringUtils.escapeXml(entry.key) + "\" value=\"" + StringUtils.escapeXml(value) + "\"/>");
        }
        if (any) {
            appendIndented(indent, "</features>");
        }
    }

    /** The epub settings, when they hold a value. */
    public void writeEpub(int indent, LazyError epub) {
        if (epub != null && StringUtils.isNotBlank(epub.message)) {
            writeElement(indent, tagName(MetadataKey.EPUB), epub.message);
        }
    }

    /** One footer element per language; the default language gets no lang attribute. */
    public void writeFooters(int indent, PageMap footers) {
        if (footers == null || !footers.hasText()) {
            return;
        }
        String name = tagName(MetadataKey.FOOTER);
        for (Object footerObj : footers) {
            Translation footer = (Translation) footerObj;
            if (StringUtils.isBlank(footer.text)) {
                continue;
            }
            String lang = StringUtils.isBlank(footer.language) || footer.language.equals("default") ? "" : " lang=\"" + footer.language + "\"";
            appendIndented(indent, "<" + name + lang + ">" + StringUtils.escapeXml(footer.text) + closeTag(name));
        }
    }

    /** Name, language (the second string, when set) and value of each entry (StringTriple) of list. */
    private void writeTriples(int indent, AnnotationList list, String block, String item, String type) {
        if (list == null || list.isEmpty()) {
            return;
        }
        newLine();
        appendIndented(indent, "<" + block + (StringUtils.isNotBlank(type) ? " type=\"" + type + "\"" : "") + ">");
        for (Object entryObj : list) {
            if (!(entryObj instanceof StringTriple)) {
                continue;
            }
            StringTriple entry = (StringTriple) entryObj;
            String lang = StringUtils.isNotBlank(entry.second) ? " lang=\"" + StringUtils.escapeXml(entry.second) + "\"" : "";
            appendIndented(indent + 1, "<" + item + " name=\"" + StringUtils.escapeXml(entry.first) + "\"" + lang + ">"
                    + StringUtils.escapeXml(entry.third != null ? entry.third : "") + closeTag(item));
        }
        appendIndented(indent, closeTag(block));
    }

    /** The collection's metadata (name, language and value of each entry), such as copyright-text. */
    public void writeMetadata(int indent, AnnotationList metadata) {
        writeTriples(indent, metadata, "metadata", "item", null);
    }

    /** The collection's changes, one change element per entry. */
    public void writeChanges(int indent, AnnotationList changes, String type) {
        writeTriples(indent, changes, "changes", "change", type);
    }

    /** The text style values that differ from a new ViewerSettings; nothing when none does. */
    public void writeStyles(int indent, ViewerSettings style) {
        if (style == null) {
            return;
        }
        ViewerSettings defaults = new ViewerSettings();
        boolean rtl = style.isRightToLeft() != defaults.isRightToLeft();
        boolean size = style.textSize != defaults.textSize;
        boolean numerals = style.fontFamily != null && style.fontFamily != ScriptType.DEFAULT;
        boolean marker = style.verseMarker != null && style.verseMarker != VerseMarkerStyle.DEFAULT;
        if (!rtl && !size && !numerals && !marker) {
            return;
        }
        newLine();
        String block = tagName(MetadataKey.STYLES_INFO);
        appendIndented(indent, openTag(block));
        if (rtl) {
            writeElement(indent + 1, tagName(MetadataKey.TEXT_DIRECTION), style.direction.label);
        }
        if (size) {
            writeElement(indent + 1, tagName(MetadataKey.TEXT_SIZE), Integer.toString(style.textSize));
        }
        if (numerals) {
            writeElement(indent + 1, tagName(MetadataKey.NUMERAL_SYSTEM), style.fontFamily.displayName);
        }
        if (marker) {
            writeElement(indent + 1, tagName(MetadataKey.VERSE_NUMBER_STYLE), style.verseMarker.value);
        }
        appendIndented(indent, closeTag(block));
    }

    /** The font scope (all, selected, book-collection) and, for a selection, its font families. */
    public void writeFontChoice(int indent, ResourceTask choice) {
        if (choice == null || !(choice.payload instanceof FontScope)) {
            return;
        }
        FontScope scope = (FontScope) choice.payload;
        String name = tagName(MetadataKey.FONT_CHOICE);
        List families = choice.getItems();
        if (families.isEmpty()) {
            appendIndented(indent, "<" + name + " type=\"" + scope.value + "\"/>");
            return;
        }
        appendIndented(indent, "<" + name + " type=\"" + scope.value + "\">");
        for (Object family : families) {
            writeElement(indent + 1, tagName(MetadataKey.FONT_CHOICE_FAMILY), (String) family);
        }
        appendIndented(indent, closeTag(name));
    }

    /** The book's chapter numbers (as ranges, e.g. "1-3,5") and its number of chapters. */
    public void writeChapterCounts(int indent, BookDocument book) {
        if (StringUtils.isNotBlank(book.pageRange)) {
            writeElement(indent + 1, tagName(MetadataKey.CHAPTER_NUMBERS), book.pageRange);
        }
        int count = book.getPages().size();
        if (count > 0) {
            writeElement(indent + 1, tagName(MetadataKey.COUNT), Integer.toString(count));
        }
    }

    /**
     * The contents of a book: its file names, its features and one audio element per chapter
     * (chapter number, audio source, audio file and timing file), as SettingsXmlHandler reads them.
     */
    public void writeBook(int indent, BookDocument book) {
        if (StringUtils.isNotBlank(book.title)) {
            writeElement(indent, tagNameFor(FieldKey.FILENAME), extended ? StringUtils.getFileName(book.title) : book.title);
        }
        if (StringUtils.isNotBlank(book.pageTag)) {
            writeElement(indent, tagName(MetadataKey.SONG_INDEX_BY_NUMBER_FILENAME), book.pageTag);
        }
        if (StringUtils.isNotBlank(book.pageName)) {
            writeElement(indent, tagName(MetadataKey.SONG_INDEX_BY_TITLE_FILENAME), book.pageName);
        }
        writeFeatures(indent, book.versionInfo, null, "book");
        if (book.overlays == null) {
            return;
        }
        for (Object stateObj : book.overlays) {
            PlaybackState state = (PlaybackState) stateObj;
            MediaItem2 audio = state.primaryTiming;
            if (audio == null || StringUtils.isBlank(audio.fileName)) {
                continue;
            }
            String source = StringUtils.isNotBlank(audio.typeCode) ? " src=\"" + StringUtils.escapeXml(audio.typeCode) + "\"" : "";
            appendIndented(indent, "<" + tagName(MetadataKey.AUDIO) + " chapter=\"" + state.flags + "\"" + source + ">");
            writeElement(indent + 1, tagName(MetadataKey.FILE), extended ? StringUtils.getFileName(audio.fileName) : audio.fileName);
            String timing = state.label;
            if (StringUtils.isNotBlank(timing)) {
                writeElement(indent + 1, tagName(MetadataKey.TIMING_FILENAME), extended ? StringUtils.getFileName(timing) : timing);
            }
            appendIndented(indent, closeTag(tagName(MetadataKey.AUDIO)));
        }
    }
}
