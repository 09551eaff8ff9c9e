/*
 * Keeps one chapter's list of ContentEntry items and answers verse questions by scanning it; "v"
 * entries carry verse values and "c" marks the chapter. addEntry appends an entry and updates the
 * modified and numbered flags. reset empties the content so the section can be refilled, and drops
 * the verse list cached by getVerses. collectSection copies a verse range out, using a markup
 * style map to tell which entries are headings. The metadata field, created by setSource, backs
 * the notes, commentary and playback checks.
 */
package app.reader2;

import app.annotations.AnnotationList;
import app.media.MediaRef;
import app.captions.ElementStyle;
import app.fonts.FontFaceList;
import app.markup.MarkerType;
import app.markup.MarkupEntry;
import app.markup.MarkupStyleMap;
import app.network2.ApiRequestBuilder;
import app.util3.StringUtils;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.List;

public class Section {
    public final int index;
    public final int level;
    public final FontFaceList entries;
    public final ApiRequestBuilder progress;
    public String title;
    public String subtitle;
    public PlaybackState metadata;
    public String label;
    public ElementStyle styleSheet;
    /**
     * True while every added entry's content is blank or only dots; it starts true and reset
     * restores it.
     */
    public boolean numbered;
    /**
     * Set by addEntry and cleared by reset.
     */
    public boolean modified;
    public boolean locked;
    public boolean intro;
    public String source;
    public ArrayList segments;
    /**
     * Cache filled by getVerses. reset nulls it, but addEntry does not, so entries added after a
     * getVerses call are missing from the cached list.
     */
    public ArrayList verses;
    public AnnotationList annotations;
    /**
     * Starts with no title or metadata, numbered true and an empty entry list; index and level
     * never change.
     */
    public Section(int index, int level) {
        super();
        this.index = index;
        this.level = level;
        this.title = null;
        this.subtitle = null;
        this.metadata = null;
        this.label = null;
        this.styleSheet = null;
        this.entries = new FontFaceList();
        this.numbered = true;
        this.modified = false;
        this.progress = new ApiRequestBuilder(1);
        this.locked = false;
        this.source = null;
        this.segments = null;
        this.verses = null;
    }

    /**
     * The entry's content must be non-null. Once numbered turns false it is never rechecked:
     * adding "..." keeps it true, then "In the beginning" makes it false for good.
     */
    public final void addEntry(ContentEntry entry) {
        this.entries.add(entry);
        this.modified = true;
        if(this.numbered) {
            this.numbered = StringUtils.isBlank(entry.content.replaceAll("\\.", ""));
        }
    }

    /**
     * Appends to target the entries for verses fromVerse through toVerse. A toVerse of zero or
     * less means fromVerse alone, and both at zero or less copy every entry. "c" entries are never
     * copied.
     */
    public final void collectSection(FontFaceList target, MarkupStyleMap styles, int fromVerse, int toVerse) {
        int endVerse = toVerse > 0 ? toVerse : fromVerse;
        int verse = 0;
        int takeAll = fromVerse <= 0 && (toVerse <= 0) ? 1 : 0;
        FontFaceList pending = new FontFaceList();
        FontFaceList entries = this.getEntries();
        int count = entries.size();
        int i = 0;
        while(i < count) {
            Object item = entries.get(i);
            ++i;
            ContentEntry entry = (ContentEntry)item;
            if(takeAll != 0) {
                if(!entry.type.equals("c")) {
                    target.add(entry);
                }
            }
            else {
                if(entry.type.equals("v")) {
                    // Entries before the first verse count as verse 0, so they are in range only
                    // when fromVerse is zero or less.
                    verse = StringUtils.parseIntSafe(StringUtils.firstDigitRun(entry.value));
                }

                AbstractCollection elements = MarkupEntry.elementsOf((MarkupEntry)styles.get(entry.type));
                // Headings and empty paragraph markers wait until a verse in range follows them.
                if(!elements.contains(MarkerType.SECTION_HEADING) && (StringUtils.isNotBlank(entry.content) || !elements.contains(MarkerType.PARAGRAPH) && !elements.contains(MarkerType.POETRY) && !elements.contains(MarkerType.LIST))) {
                    // In range, any held headings are added first, so they come before their
                    // verse. For the range 5-6 over heading, v5, text, heading, v7, the result
                    // keeps the first heading, v5 and the text. The second heading is dropped once
                    // v7 falls outside the range.
                    if((verse >= fromVerse) && (verse <= endVerse)) {
                        if(!pending.isEmpty()) {
                            target.addAll(pending);
                            pending.clear();
                        }

                        if(!entry.type.equals("c")) {
                            target.add(entry);
                        }
                    }
                    else {
                        pending.clear();
                    }
                }
                else {
                    pending.add(entry);
                }
            }
        }
    }

    /**
     * Empties the content but keeps title, label, metadata, styleSheet, locked and annotations.
     * segments is cleared in place rather than set to null.
     */
    public final void reset() {
        this.entries.clear();
        this.subtitle = null;
        this.numbered = true;
        this.modified = false;
        this.progress.clearAll();
        this.source = null;
        this.verses = null;
        if(this.segments != null) {
            this.segments.clear();
        }
    }

    public final AnnotationList getAnnotations() {
        if(this.annotations == null) {
            this.annotations = new AnnotationList();
        }

        return this.annotations;
    }

    /**
     * Sets the list's name to "Chapter" on every call before returning it.
     */
    public final FontFaceList getEntries() {
        if(this.entries != null) {
            this.entries.name = "Chapter";
        }

        return this.entries;
    }

    /**
     * Returns the first "v" entry with a non-blank value, or "" when there is none; lastVerse
     * scans the same way from the end.
     */
    public final String firstVerse() {
        FontFaceList entries = this.entries;
        int count = entries.size();
        int i = 0;
        while(i < count) {
            Object item = entries.get(i);
            ++i;
            ContentEntry entry = (ContentEntry)item;
            String type = entry.type;
            if((type.equals("v")) && (StringUtils.isNotBlank(entry.value))) {
                return entry.value;
            }
        }

        return "";
    }

    public final String lastVerse() {
        FontFaceList entries = this.entries;
        for(int i = entries.size() - 1; i >= 0; --i) {
            ContentEntry entry = (ContentEntry)entries.get(i);
            String type = entry.type;
            if((type.equals("v")) && (StringUtils.isNotBlank(entry.value))) {
                return entry.value;
            }
        }

        return "";
    }

    /**
     * Returns the last verse before the matching one. With verses 1, 2, 3: "3" gives "2", "1"
     * gives "", and a verse not present gives "3".
     */
    public final String previousVerse(String verse) {
        FontFaceList entries = this.entries;
        String previous = "";
        int count = entries.size();
        int i = 0;
        while(i < count) {
            Object item = entries.get(i);
            ++i;
            ContentEntry entry = (ContentEntry)item;
            String type = entry.type;
            if((type.equals("v")) && (StringUtils.isNotBlank(entry.value))) {
                if(entry.value.equals(verse)) {
                    break;
                }

                previous = entry.value;
            }
        }

        return previous;
    }

    /**
     * Returns the first verse of the heading-bounded run that holds the given verse. With v1, v2,
     * heading, v3, v4: "4" gives "3" and "2" gives "1". A blank argument gives "". A verse that is
     * not found gives the first verse after the last heading, or "" if none follows it.
     */
    public final String findSectionStart(String verse, MarkupStyleMap styles) {
        if(StringUtils.isNotBlank(verse)) {
            FontFaceList entries = this.entries;
            String firstVerse = "";
            int count = entries.size();
            int i = 0;
            while(i < count) {
                Object item = entries.get(i);
                ++i;
                ContentEntry entry = (ContentEntry)item;
                String type = entry.type;
                if((type.equals("v")) && (StringUtils.isNotBlank(entry.value))) {
                    if(StringUtils.isBlank(firstVerse)) {
                        firstVerse = entry.value;
                    }

                    if(entry.value.equals(verse)) {
                        return firstVerse;
                    }
                }

                // A section heading starts a new run of verses.
                AbstractCollection elements = styles.getElements(entry.type);
                // A null element set counts as not being a heading.
                if((elements != null) && (elements.contains(MarkerType.SECTION_HEADING))) {
                    firstVerse = "";
                }
            }

            return firstVerse;
        }

        return "";
    }

    /**
     * Builds the list once from "v" entries with non-blank values, then returns that same list on
     * later calls.
     */
    public final List getVerses() {
        if(this.verses == null) {
            this.verses = new ArrayList();
            FontFaceList entries = this.entries;
            int count = entries.size();
            int i = 0;
            while(i < count) {
                Object item = entries.get(i);
                ++i;
                ContentEntry entry = (ContentEntry)item;
                String type = entry.type;
                if((type.equals("v")) && (StringUtils.isNotBlank(entry.value))) {
                    this.verses.add(entry.value);
                }
            }
        }

        return this.verses;
    }

    /**
     * True only when metadata exists and has a label or an auxiliary label.
     */
    public final boolean hasNotes() {
        boolean result = true;
        if((this.metadata == null) || (!this.metadata.hasLabel()) && (!this.metadata.hasAuxLabel())) {
            result = false;
        }

        return result;
    }

    public final boolean hasCommentary() {
        boolean result = this.metadata != null && this.metadata.hasSource() ? true : false;
        return result;
    }

    /**
     * True only when hasNotes holds and the metadata also has extras.
     */
    public final boolean isPlayable() {
        boolean result = (!this.hasNotes() ? false : this.metadata.hasExtras()) ? true : false;
        return result;
    }

    public final boolean hasLayout() {
        boolean result = this.styleSheet != null ? true : false;
        return result;
    }

    /**
     * Looks only at the first five entries; the first "c" entry there decides, by whether its
     * value is non-blank.
     */
    public final boolean hasChapterName() {
        int i = 0;
        while(i < Math.min(5, this.entries.size())) {
            if(((ContentEntry)this.entries.get(i)).type.equals("c")) {
                return StringUtils.isNotBlank(((ContentEntry)this.entries.get(i)).value);
            }

            ++i;
        }

        return false;
    }

    /**
     * A non-null source is stored, creating metadata first if needed, with its flags set to this
     * section's level. A null source clears only the stored source and keeps the metadata.
     */
    public final void setSource(MediaRef audioSource) {
        if(audioSource != null) {
            if(this.metadata == null) {
                this.metadata = new PlaybackState();
                this.metadata.flags = this.level;
            }

            this.metadata.sourceRef = audioSource;
            return;
        }

        if(this.metadata != null) {
            this.metadata.sourceRef = null;
        }
    }

    /** The form of this section's text; nothing in the app sets another form than HTML. */
    public SectionFormat format = SectionFormat.HTML;

    public final SectionFormat getFormat() {
        return this.format;
    }

    /**
     * A locked chapter (kept back until it is unlocked) can't be moved to; the reader skips it or
     * stays where it is.
     */
    public final boolean isAvailable() {
        return !this.locked;
    }
}
