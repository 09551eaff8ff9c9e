/*
 * Keeps an ordered list of BookDocument sections together with content groups, font options, view
 * settings and feature flags, all created in the constructor. Section lookups scan the sections
 * list in order. offsetOf and sectionAtOffset share one running total of each section's page and
 * intro counts, so together they convert between a section and a position across the whole
 * collection. Font and style queries use a document's own options or settings, or fall back to the
 * model-wide ones held here. The notes member is created on its first get.
 */
package app.reader2;

import app.annotations.AnnotationList;
import app.assistant.ContentsRegistry;
import app.captions.ReadingState;
import app.captions.ResourceList;
import app.captions.SettingsList;
import app.captions.TranslationList;
import app.feed.ResourceTask;
import app.fonts.FontFaceList;
import app.html.PaneMode;
import app.media2.LazyError;
import app.plan.Schedule;
import app.render.ContentRenderer;
import app.selection.CurrentSelection;
import app.settings.ViewMode;
import app.settings2.DefaultSettings;
import app.settings2.FontScope;
import app.settings2.ViewerSettings;
import app.util3.ScriptType;
import app.util3.StringUtils;

import java.util.ArrayList;

public final class BookModel {
    /**
     * Ordered sections; every lookup below casts the items to BookDocument and walks them by
     * index.
     */
    public final ResourceList sections;
    /**
     * Content groups, searched by groupOf (by page label) and by getGroupSection (by membership).
     */
    public final ContentsRegistry groups;
    public final TranslationList fontMap;
    public final TranslationList imageMap;
    public final TranslationList styleMap;
    public final ReadingState textSpans;
    public final LazyError resources;
    public final PageMap mediaMap;
    public final AnnotationList metadata;
    /**
     * Settings that getStyle returns for a null document, or for one whose own flags are enabled.
     */
    public final ViewerSettings defaultStyle;
    /**
     * Model-wide font options, set to ALL_FONTS by the constructor. They replace a document's
     * options when the document is null or its options name BOOK_COLLECTION_FONTS.
     */
    public final ResourceTask fontSelection;
    public final Schedule contentRefs;
    public final Schedule pageRefs;
    /**
     * Seeded from the view mode in the constructor and read by allowsLayout.
     */
    public final SettingsList features;
    public String title;
    public String language;
    public String author;
    public String version;
    /**
     * May be null or blank; getBookId turns either into an empty string.
     */
    public String bookId;
    /**
     * Null until the first getNotes call; read the field directly only where null is acceptable.
     */
    public CurrentSelection notes;
    public int pageCount;
    /**
     * Zero after construction; isPaginated is true only while this is above zero.
     */
    public int activeSection;
    public ContentRenderer pageLayout;
    public AnnotationList annotations;

    // Replaces ASCII digits with the digits of the script set in the style.
    public final String localizeDigits(BookDocument document, String text) {
        // The script comes from whichever settings getStyle picks; DEFAULT returns the text
        // unchanged.
        ScriptType scriptType = this.getStyle(document).fontFamily;
        if(scriptType == ScriptType.DEFAULT) {
            return text;
        }

        // Each table holds ten chars, indexed by the value of the ASCII digit it replaces.
        char[] digits;
        char[] arabicIndic = new char[]{1632, 1633, 1634, 1635, 1636, 1637, 1638, 1639, 1640, 1641};
        char[] persian = new char[]{1776, 1777, 1778, 1779, 1780, 1781, 1782, 1783, 1784, 1785};
        char[] nko = new char[]{1984, 1985, 1986, 1987, 1988, 1989, 1990, 1991, 1992, 1993};
        char[] thai = new char[]{3664, 3665, 3666, 3667, 3668, 3669, 3670, 3671, 3672, 3673};
        char[] gujarati = new char[]{2790, 2791, 2792, 2793, 2794, 2795, 2796, 2797, 2798, 2799};
        char[] devanagari = new char[]{2406, 2407, 2408, 2409, 2410, 2411, 2412, 2413, 2414, 2415};
        char[] bengali = new char[]{2534, 2535, 2536, 2537, 2538, 2539, 2540, 2541, 2542, 2543};
        char[] gurmukhi = new char[]{2662, 2663, 2664, 2665, 2666, 2667, 2668, 2669, 2670, 2671};
        char[] oriya = new char[]{2918, 2919, 2920, 2921, 2922, 2923, 2924, 2925, 2926, 2927};
        char[] tamil = new char[]{3046, 3047, 3048, 3049, 3050, 3051, 3052, 3053, 3054, 3055};
        char[] telugu = new char[]{3174, 3175, 3176, 3177, 3178, 3179, 3180, 3181, 3182, 3183};
        char[] kannada = new char[]{3302, 3303, 3304, 3305, 3306, 3307, 3308, 3309, 3310, 3311};
        char[] malayalam = new char[]{3430, 3431, 3432, 3433, 3434, 3435, 3436, 3437, 3438, 3439};
        char[] lao = new char[]{3792, 3793, 3794, 3795, 3796, 3797, 3798, 3799, 3800, 3801};
        char[] tibetan = new char[]{3872, 3873, 3874, 3875, 3876, 3877, 3878, 3879, 3880, 3881};
        char[] khmer = new char[]{6112, 6113, 6114, 6115, 6116, 6117, 6118, 6119, 6120, 6121};
        char[] myanmar = new char[]{4160, 4161, 4162, 4163, 4164, 4165, 4166, 4167, 4168, 4169};
        char[] mongolian = new char[]{6160, 6161, 6162, 6163, 6164, 6165, 6166, 6167, 6168, 6169};
        char[] limbu = new char[]{6470, 6471, 6472, 6473, 6474, 6475, 6476, 6477, 6478, 6479};
        // Ordinals 1 to 19 each pick one table; any other ordinal leaves digits null.
        switch(scriptType.ordinal()) {
            case 1: {
                digits = bengali;
                break;
            }
            case 2: {
                digits = devanagari;
                break;
            }
            case 3: {
                digits = arabicIndic;
                break;
            }
            case 4: {
                digits = gujarati;
                break;
            }
            case 5: {
                digits = gurmukhi;
                break;
            }
            case 6: {
                digits = kannada;
                break;
            }
            case 7: {
                digits = khmer;
                break;
            }
            case 8: {
                digits = lao;
                break;
            }
            case 9: {
                digits = limbu;
                break;
            }
            case 10: {
                digits = malayalam;
                break;
            }
            case 11: {
                digits = mongolian;
                break;
            }
            case 12: {
                digits = myanmar;
                break;
            }
            case 13: {
                digits = nko;
                break;
            }
            case 14: {
                digits = oriya;
                break;
            }
            case 15: {
                digits = persian;
                break;
            }
            case 16: {
                digits = tamil;
                break;
            }
            case 17: {
                digits = telugu;
                break;
            }
            case 18: {
                digits = thai;
                break;
            }
            case 19: {
                digits = tibetan;
                break;
            }
            default: {
                digits = null;
                break;
            }
        }

        // Each char minus '0' (48) gives its digit value. Only values 0 to 9 are swapped, so "a12"
        // becomes "a" followed by digits[1] and digits[2]. Every other char is copied unchanged.
        StringBuilder builder = new StringBuilder();
        for(char character : text.toCharArray()) {
            int digit = ((int)character) - 48;
            if((digit >= 0) && (digit < digits.length)) {
                builder.append(digits[digit]);
            }
            else {
                builder.append(character);
            }
        }

        return builder.toString();
    }

    /**
     * Sums countSubtitles over all sections; an empty list gives 0.
     */
    public final int totalLength() {
        int count = this.sections.size();
        int total = 0;
        for(int i = 0; i < count; ++i) {
            total += ((BookDocument)this.sections.get(i)).countSubtitles();
        }

        return total;
    }

    /**
     * Same walk as totalLength, but sums countAudioTracks.
     */
    public final int totalHeight() {
        int count = this.sections.size();
        int total = 0;
        for(int i = 0; i < count; ++i) {
            total += ((BookDocument)this.sections.get(i)).countAudioTracks();
        }

        return total;
    }

    /**
     * Finds the section that holds a collection-wide position. end is the inclusive last position
     * so far: it starts at -1 and grows by each section's page and intro counts, skipping negative
     * counts. With counts 3 and 2 the ends are 2 and 4, so offset 3 gives the second section and
     * offset 5 gives null. A section that adds zero is never chosen for an offset of zero or more.
     * offsetOf(d) maps back to d whenever d adds at least one.
     */
    public final BookDocument sectionAtOffset(int offset) {
        ResourceList sections = this.sections;
        int count = sections.size();
        int end = -1;
        for(int i = 0; i < count; ++i) {
            BookDocument document = (BookDocument)sections.get(i);
            if(document.pageCountCache >= 0) {
                end += document.pageCountCache;
            }

            if(document.introCount >= 0) {
                end += document.introCount;
            }

            if(offset <= end) {
                return document;
            }
        }

        return null;
    }

    /**
     * Looks the group up by the document's page label, not by membership as getGroupSection does;
     * a null document gives null.
     */
    public final ContentGroup groupOf(BookDocument document) {
        ContentGroup group;
        if(document == null) {
            group = null;
        }
        else {
            group = this.groups.findGroup(document.pageLabel);
        }

        return group;
    }

    /**
     * Returns every family in fontFaces when the chosen options say ALL_FONTS, which is the
     * constructor's setting for the model-wide options. Otherwise it returns a new list copied
     * from the options' items.
     */
    public final ArrayList collectFonts(BookDocument document, FontFaceList fontFaces) {
        ResourceTask fontOptions;
        // The model-wide options are used for a null document or for one whose options defer to
        // the collection; getFontName applies the same rule.
        if(document == null || (document.options.payload == FontScope.BOOK_COLLECTION_FONTS)) {
            fontOptions = this.fontSelection;
        }
        else {
            fontOptions = document.options;
        }

        if(((FontScope)fontOptions.payload) == FontScope.ALL_FONTS) {
            return fontFaces.listFamilies();
        }

        ArrayList fonts = new ArrayList();
        ArrayList items = (ArrayList)fontOptions.getItems();
        int count = items.size();
        int i = 0;
        while(i < count) {
            Object item = items.get(i);
            ++i;
            // A non-String item throws ClassCastException here; null items pass through into the
            // result.
            String font = (String)item;
            // Fonts named "font-kb-..." are left out.
            if(font == null || !font.startsWith("font-kb-")) {
                fonts.add(font);
            }
        }

        return fonts;
    }

    /**
     * Builds an unattached section for a book code. The code must be non-null, because equals is
     * called on it. Only "GLO" sets the GLOSSARY type. The heading is entry 6 of the code's
     * BibleBooks record, or empty for an unknown code.
     */
    public static BookDocument createSection(String bookCode) {
        BookDocument document = new BookDocument();
        document.pageLabel = bookCode;
        if(bookCode.equals("GLO")) {
            document.type = BookType.GLOSSARY;
        }

        document.group = BibleBooks.getTestament(bookCode);
        String[] bookInfo = (String[])BibleBooks.BY_ID.get(bookCode);
        document.heading = bookInfo != null ? bookInfo[6] : "";
        return document;
    }

    /**
     * Takes the first group that contains the document, then the section named by that group's id.
     * Returns null when the document is null, is in no group, or no section has that name.
     */
    public final BookDocument getGroupSection(BookDocument document) {
        ContentGroup group = null;
        ContentsRegistry groups = this.groups;
        if(document != null) {
            int count = groups.size();
            int i = 0;
            while(i < count) {
                ContentGroup candidate = (ContentGroup)groups.get(i);
                ++i;
                if(candidate.contains(document)) {
                    group = candidate;
                    break;
                }
            }
        }

        if(group != null) {
            return this.sections.findNamed(group.groupId);
        }

        return null;
    }

    /**
     * Returns null, not an exception, for an empty list.
     */
    public final BookDocument firstSection() {
        BookDocument document;
        ResourceList sections = this.sections;
        if(sections.isEmpty()) {
            document = null;
        }
        else {
            document = (BookDocument)sections.get(0);
        }

        return document;
    }

    /**
     * Returns the first section of type GLOSSARY, which createSection sets for "GLO", or null if
     * there is none.
     */
    public final BookDocument glossarySection() {
        BookType glossary = BookType.GLOSSARY;
        ArrayList sections = this.sections;
        int count = sections.size();
        int i = 0;
        while(i < count) {
            Object item = sections.get(i);
            ++i;
            BookDocument document = (BookDocument)item;
            if(document.type == glossary) {
                return document;
            }
        }

        return null;
    }

    /**
     * Never returns null: a null or blank id becomes an empty string.
     */
    public final String getBookId() {
        String id = StringUtils.isNotBlank(this.bookId) ? this.bookId : "";
        return id;
    }

    /**
     * Every list starts empty with the given initial sizes; only features is filled, from the
     * view-mode defaults. title, notes, annotations, pageLayout and the other unset reference
     * fields stay null until callers set them.
     */
    public BookModel(String bookId, ViewMode viewMode) {
        super();
        this.bookId = bookId;
        this.sections = new ResourceList(2);
        this.groups = new ContentsRegistry(7);
        this.fontMap = new TranslationList();
        this.imageMap = new TranslationList();
        this.styleMap = new TranslationList();
        this.textSpans = new ReadingState();
        this.contentRefs = new Schedule(4);
        this.features = new SettingsList();
        DefaultSettings.applyReferenceDefaults(viewMode, this.features);
        this.resources = new LazyError(4);
        this.mediaMap = new PageMap();
        this.metadata = new AnnotationList();
        this.defaultStyle = new ViewerSettings();
        this.fontSelection = new ResourceTask(15);
        // While the payload is ALL_FONTS, collectFonts lists every family for documents that defer
        // to these options.
        this.fontSelection.payload = FontScope.ALL_FONTS;
        this.pageRefs = new Schedule(1);
        this.pageCount = 0;
        this.activeSection = 0;
    }

    /**
     * Returns the next section in list order, or null for the last section or one not in the list.
     */
    public final BookDocument nextSection(BookDocument document) {
        ResourceList sections = this.sections;
        int index = sections.indexOf(document);
        if(index >= 0 && index < sections.size() - 1) {
            return (BookDocument)sections.get(index + 1);
        }

        return null;
    }

    /**
     * Adds the page and intro counts of the sections before the document, matched by identity.
     * Sections with 3 and 2 pages give offsets 0 and 3. A null document gives 0; a document not in
     * the list gives the total of all sections.
     */
    public final int offsetOf(BookDocument document) {
        int offset = 0;
        if(document != null) {
            ArrayList sections = this.sections;
            int count = sections.size();
            int i = 0;
            while(i < count) {
                BookDocument current = (BookDocument)sections.get(i);
                ++i;
                if(current == document) {
                    return offset;
                }

                if(current.pageCountCache >= 0) {
                    offset += current.pageCountCache;
                }

                if(current.introCount >= 0) {
                    offset += current.introCount;
                }
            }
        }

        return offset;
    }

    /**
     * Returns the chosen options' owner when it is not blank, otherwise the title of the settings
     * getStyle picks. The options are chosen as in collectFonts.
     */
    public final String getFontName(BookDocument document) {
        String fontName = this.getStyle(document).title;
        ResourceTask fontOptions;
        if(document == null || (document.options.payload == FontScope.BOOK_COLLECTION_FONTS)) {
            fontOptions = this.fontSelection;
        }
        else {
            fontOptions = document.options;
        }

        if(StringUtils.isNotBlank(((String)fontOptions.owner))) {
            return (String)fontOptions.owner;
        }

        return fontName;
    }

    /**
     * Uses the document's own flags only when their enabled field is false; a null document or
     * enabled flags give defaultStyle.
     */
    public final ViewerSettings getStyle(BookDocument document) {
        if((document != null) && (!document.flags.enabled)) {
            return document.flags;
        }

        return this.defaultStyle;
    }

    /**
     * Creates the notes with an empty string on the first call and returns that same instance
     * afterwards.
     */
    public final CurrentSelection getNotes() {
        if(this.notes == null) {
            this.notes = new CurrentSelection("");
        }

        return this.notes;
    }

    public final boolean hasSection(String name) {
        boolean found = this.sections.findNamed(name) != null ? true : false;
        return found;
    }

    /** True once the collection holds its books. */
    public final boolean isReady() {
        return !this.sections.isEmpty();
    }

    public final boolean isPaginated() {
        boolean paginated = this.activeSection > 0 ? true : false;
        return paginated;
    }

    /**
     * Pane mode ordinals 0, 1 and 2 each read their own feature key; any other ordinal is refused.
     */
    public final boolean allowsLayout(PaneMode paneMode) {
        int ordinal = paneMode.ordinal();
        SettingsList features = this.features;
        switch(ordinal) {
            case 0: {
                return features.getBoolean("bc-layout-allow-single-pane");
            }
            case 1: {
                return features.getBoolean("bc-layout-allow-two-pane");
            }
            case 2: {
                return features.getBoolean("bc-layout-allow-verse-by-verse");
            }
            default: {
                return false;
            }
        }
    }

    /** The collection's short name (its default abbreviation), as a books request gives it. */
    public String abbreviation;

    /** The model's books (its sections list), typed for iteration. */
    public final ArrayList<BookDocument> getSections() {
        // Returns the list itself, so changes made through it change this model.
        return this.sections;
    }

    /**
     * The other documents shown as tabs beside this one: the group of tab documents that share its
     * page label (BooksExportCallback writes them as the book's book-tabs), or null.
     */
    public final ContentGroup getLinkedBooks(BookDocument document) {
        // Same lookup as groupOf, by page label.
        return groupOf(document);
    }
}
