/*
 * Holds one book's parsed content and the timing data used to play it. Parsed markers arrive
 * through addElement, which puts each entry into the current page, the introduction, the book
 * header or the major titles. Pages are made by getOrCreatePage, which adds each one to both the
 * pages list and the pageIndex map and attaches playback state from getPageFor. rebuildPages
 * rebuilds the page set from the media references or from pageSpec. clear empties the content but
 * first saves page titles, labels and style sheets in styleIndex, so pages made later pick them up
 * again. Visible pages, song headings, quiz settings and start times are built lazily and cached,
 * and clear resets most of those caches.
 */
package app.reader2;

import app.captions.RecordList;

import app.annotations.AnnotationList;
import app.assistant.ContentsRegistry;
import app.captions.AccountRecord;
import app.captions.ResourceList;
import app.captions.ResourceType;
import app.captions.SettingsList;
import app.feed.CallbackAdapter;
import app.feed.ResourceTask;
import app.feed.TextFormat;
import app.fonts.FontFaceList;
import app.markup.MarkerType;
import app.markup.MarkupStyleMap;
import app.media.MediaRef;
import app.media2.LazyError;
import app.quiz.Quiz;
import app.settings2.FontScope;
import app.settings2.MenuEntry;
import app.settings2.ViewerSettings;
import app.util3.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Data model for a book: its pages, introduction, titles, audio and media references,
 * and cached page timings.
 */
public final class BookDocument {

    public String title;
    public String label;
    public String folder;
    public String keyRef;
    public String group;
    public String heading;
    public String pageSpec;
    public String pageTag;
    public String pageRange;
    public String pageName;
    public String pageId;
    public String languageRef;
    public String pageExtra;
    public String separator;
    public String pageLabel;
    public String pageOverride;
    public String displayTitle;
    public int speed;
    public String bookCode;
    public boolean visibleFlag;
    /** The book's Bloom HTML was split into its own pages (DataManager), unlike a Bloom-player book. */
    public boolean bloomParsed;
    public boolean hiddenFlag;
    public boolean plain;

    /**
     * Entries flagged BOOK_HEADER by addElement, created on the first such entry.
     */
    public FontFaceList bookHeader;
    /**
     * Entries flagged MAJOR_TITLE that arrive before any page or front matter exists; otherwise
     * addElement sends them to a page or to the introduction.
     */
    public FontFaceList majorTitles;
    /**
     * Page number 0; findPage returns it for any index of 0 or below, and getIntroPage creates it
     * on demand.
     */
    public Section introPage;
    /**
     * Section objects in creation order, which is not necessarily page-number order, because
     * rebuildPages appends any missing numbers after the pages it keeps.
     */
    public ArrayList pages;
    /**
     * Cached result of getVisiblePages; null means it must be rebuilt, and clear and rebuildPages
     * set it back to null.
     */
    public ArrayList visiblePages;
    /**
     * PlaybackState objects matched to pages by their flags field, which holds the page number;
     * setPageLabel inserts in ascending order of that number.
     */
    public ArrayList overlays;
    public ResourceList audioFormat;
    /**
     * Each MediaRef becomes one page, numbered by its position starting at 1; rebuildPages and
     * getPageFor rely on that numbering.
     */
    public ContentsRegistry mediaRefs;
    /**
     * Key and value settings that getLayoutCache copies into the quiz settings.
     */
    public SettingsList versionInfo;
    public RecordList textRef;
    public AnnotationList audioRef;
    public BookType type;
    public AnnotationList noteRef;
    public ArrayList sections;
    public CallbackAdapter adapter;
    /**
     * Values 0 and 1 are never returned by getKind.
     */
    public int kind;
    /**
     * Set to null by rebuildPages.
     */
    public List sectionCache;
    /**
     * Page number to Section lookup kept in step with pages; findPage refills it by scanning when
     * a number is missing.
     */
    public final HashMap pageIndex;
    /**
     * Page number to PlaybackState lookup, consulted first by getPageFor and filled by
     * setPageLabel and rebuildPages.
     */
    public final HashMap pageCache;
    /**
     * Page number to saved MenuEntry (title, label, alignment); clear does not empty it, so styles
     * survive a reload of the pages.
     */
    public final HashMap styleIndex;
    public LazyError lookup;
    public AnnotationList hintCache;
    /**
     * Only together with the PICTURE_STORY type does SINGLE_FILE matter: isSingleFile then makes
     * the first overlay time the whole book.
     */
    public ExportMode layoutMode;
    public final ViewerSettings flags;
    public final ResourceTask options;
    /**
     * -1 until setPageSpec or rebuildPages stores a page count.
     */
    public int pageCountCache;
    /**
     * -1 means not counted; only a value above 0 makes hasFrontMatter true on its own.
     */
    public int introCount;
    public Quiz layoutCache;
    public ContentsRegistry textSegments;
    public ContentsRegistry segmentCache;
    /**
     * String-valued timing cache keyed by "total-duration" and by a per-page key; a stored 0 reads
     * as absent, so a zero result is recomputed on every call.
     */
    public final MarkupStyleMap durationCache;
    /** This document's own footer texts by language; null when it has none, so the book's footer is used. */
    public PageMap mediaMap;

    public static final int DEFAULT_INDEX;

    /**
     * Text fields start empty rather than null, so the StringUtils blank checks and the FRT, INT,
     * BAK and OTH comparisons work before anything is parsed.
     */
    public BookDocument() {
        pageLabel = "";
        separator = "";
        bookCode = "";
        title = "";
        folder = "";
        group = "";
        heading = "";
        speed = 1; 
        visibleFlag = false;
        hiddenFlag = false;
        plain = false;
        bookHeader = null;
        majorTitles = null;
        introPage = null;
        pages = null;
        visiblePages = null;
        overlays = null;
        audioFormat = null;
        mediaRefs = null;
        versionInfo = null;
        textRef = null;
        type = BookType.UNDEFINED;
        noteRef = null;
        label = null;
        sections = null;
        adapter = null;
        kind = 0;
        pageIndex = new HashMap();
        pageCache = new HashMap();
        styleIndex = new HashMap();
        lookup = null;
        hintCache = null;
        layoutMode = ExportMode.NONE;
        flags = new ViewerSettings();
        flags.enabled = true;
        // The font task covers the whole collection by default, through its payload.
        options = new ResourceTask(15);
        options.payload = FontScope.BOOK_COLLECTION_FONTS;
        pageCountCache = -1;
        introCount = -1;
        durationCache = new MarkupStyleMap();
        sectionCache = null;
    }

    /**
     * Each of these static helpers answers false for a null document instead of failing.
     */
    public static boolean isAudioDocument(BookDocument aDoc) {
        return (aDoc != null && aDoc.isAudio());
    }

    public static boolean hasLanguage(BookDocument aDoc) {
        // True when pageLabel is a book code that BibleBooks recognises, for example one set from
        // an id line.
        return (aDoc != null && BibleBooks.isCanonical(aDoc.pageLabel));
    }

    public static boolean isQuiz(BookDocument aDoc) {
        return (aDoc != null && aDoc.isQuizMode());
    }

    public static boolean isSingleChapter(BookDocument aDoc) {
        return (aDoc != null && aDoc.isSingleChapter());
    }

    public static boolean isSingleFileStory(BookDocument aDoc) {
        if (aDoc != null) {
            return aDoc.isSingleFile();
        }
        return false;
    }

    public static boolean isPictureStory(BookDocument aDoc) {
        return (aDoc != null && aDoc.isPictureStoryType());
    }

    /**
     * Builds a key from the group name, replacing its spaces; for example "New Testament" gives
     * "Book_Group_New_Testament", and a blank name gives "".
     */
    public static String bookGroupName(String groupName) {
        if (StringUtils.isNotBlank(groupName)) {
            return ("Book_Group_" + groupName).replace(" ", "_");
        }
        return "";
    }

    static {
        String[] extArray = new String[] {
            "usfm", "sfm", "sfc", "ptx", "ptw", "usx",
            "docx", "html", "htm", "cho", "chordpro", "chopro", "crd", "pro"
        };
        new HashSet(Arrays.asList(extArray));
        DEFAULT_INDEX = 0;
    }

    /**
     * Non-blank pageRange: the cache becomes the same list object as pages, not a copy. Otherwise
     * an audio-only book keeps pages with notes or commentary, and other books keep pages whose
     * numbered flag is false, or every page for Bloom player, quiz and HTML5 types. The result
     * stays cached until visiblePages is set back to null. It is null while pages is null.
     */
    public final List getVisiblePages() {
        if (visiblePages == null && pages != null) {
            if (StringUtils.isNotBlank(pageRange)) {
                visiblePages = pages;
            } else {
                visiblePages = new ArrayList();
                for (Object pageObj : pages) {
                    Section sectionRow = (Section) pageObj;
                    if (isAudio()) {
                        if (sectionRow.hasNotes() || sectionRow.hasCommentary()) {
                            visiblePages.add(sectionRow);
                        }
                    } else if (!sectionRow.numbered || isBloomPlayer() || isQuizMode() || isHtml5Module()) {
                        visiblePages.add(sectionRow);
                    }
                }
            }
        }
        return visiblePages;
    }

    /**
     * A new page gets its list position as its order and the requested number as its key. It is
     * registered in both pages and pageIndex before its metadata is looked up. A saved MenuEntry
     * restores the title, label and style sheet that clear stored. A saved label marks the page as
     * unnumbered.
     */
    public final Section getOrCreatePage(int cacheKey) {
        Section sectionRow = findPage(cacheKey);
        if (sectionRow == null) {
            // getPages creates the list if needed, so the add below cannot meet a null list.
            int order = getPages().size();
            sectionRow = new Section(order, cacheKey);
            pages.add(sectionRow);
            pageIndex.put(cacheKey, sectionRow);
            sectionRow.metadata = getPageFor(cacheKey);
            MenuEntry menuRow = findPageStyle(cacheKey);
            if (menuRow != null) {
                sectionRow.title = menuRow.name;
                sectionRow.label = menuRow.label;
                if (StringUtils.isNotBlank(sectionRow.label)) {
                    sectionRow.numbered = false;
                }
                sectionRow.styleSheet = menuRow.alignment;
            }
        }
        return sectionRow;
    }

    public final Section getOrCreatePageByName(String pageName) {
        // A name that parses to 0 is sent to page 1, so page 0 (the introduction) is never created
        // here.
        int pageNum = StringUtils.parseDigitsInt(pageName);
        if (pageNum == 0) {
            pageNum = 1;
        }
        return getOrCreatePage(pageNum);
    }

    /**
     * The parameter hides the styleIndex field, which is why the map is reached through this.
     */
    public final MenuEntry getOrCreatePageStyle(int styleIndex) {
        MenuEntry menuRow = findPageStyle(styleIndex);
        if (menuRow == null) {
            menuRow = new MenuEntry();
            menuRow.order = styleIndex;
            this.styleIndex.put(styleIndex, menuRow);
        }
        return menuRow;
    }

    /**
     * Returns the highest page number from 1 to the page count whose start time is at or before
     * timeMs, or 0 when none is. For example, with pages of 5000 and 3000 ms, page 2 starts at
     * 6000, so 7000 ms gives 2 and 5500 ms gives 1. Because pageStartTime gives 0 for a number it
     * cannot find, such a number always counts as started.
     */
    public final int pageForTime(long timeMs) {
        int resultPage = 0;
        int lastPage = getPages().size();
        for (int i = 1; i <= lastPage; i++) {
            if (timeMs >= (long) pageStartTime(i)) {
                resultPage = i;
            }
        }
        return resultPage;
    }

    /**
     * Built once; later changes to versionInfo do not reach an existing quiz until clear empties
     * its questions and results.
     */
    public final Quiz getLayoutCache() {
        if (layoutCache == null) {
            layoutCache = new Quiz();
            // The book's features in Config.xml (access-type, access-code...) set up its quiz.
            for (Object feature : getVersionInfo()) {
                layoutCache.settings.putValue(((app.captions.SettingEntry) feature).key, ((app.captions.SettingEntry) feature).value);
            }
        }
        return layoutCache;
    }

    public final ContentsRegistry getTextSegments() {
        // An empty registry is rebuilt as well as a null one, and clear empties it, so the next
        // call scans the pages again.
        if (textSegments == null || textSegments.isEmpty()) {
            ContentsRegistry resultList = new ContentsRegistry(9);
            if (pages != null) {
                for (Object pageObj : pages) {
                    Section sectionRow = (Section) pageObj;
                    ArrayList entryRows = sectionRow.getEntries();
                    for (Object rowObj : entryRows) {
                        ContentEntry entryRow = (ContentEntry) rowObj;
                        // Only a page's first s, s1 or zs entry is considered: the break below
                        // ends the scan of that page even when the heading is blank, so a blank
                        // first heading adds no row.
                        if (entryRow.type.equals("s") || entryRow.type.equals("s1") || entryRow.type.equals("zs")) {
                            String headingText = entryRow.content;
                            if (StringUtils.isNotBlank(headingText)) {
                                // The song list reads NamedPositions, as the index files give them.
                                NamedPosition resultRow = new NamedPosition();
                                resultRow.position = sectionRow.level;
                                // The spaced form of the \zbr marker is replaced first, so " \zbr"
                                // becomes one space instead of two.
                                headingText = headingText.replace(" \\zbr", " ");
                                headingText = headingText.replace("\\zbr", " ");
                                resultRow.name = headingText;
                                resultList.add(resultRow);
                            }
                            break;
                        }
                    }
                }
            }
            textSegments = resultList;
        }
        return textSegments;
    }

    public final long getTotalDuration() {
        // Cached as text under "total-duration"; 0 means nothing is cached yet.
        long totalTime = durationCache.getInt(0, "total-duration");
        if (totalTime == 0) {
            if (isSingleFile()) {
                PlaybackState playbackRow = getPageMedia(null);
                if (playbackRow != null) {
                    // For a single-file story the timestamp of the first overlay's primary timing
                    // stands for the whole book.
                    totalTime = playbackRow.getPrimaryTiming().timestamp;
                }
            } else {
                for (Object pageObj : getPages()) {
                    Section sectionRow = (Section) pageObj;
                    if (sectionRow.metadata != null) {
                        totalTime = totalTime + sectionRow.metadata.resolveDuration();
                    }
                }
            }
            if (totalTime > 0) {
                // Adds one second for each gap between pages, matching pageStartTime; for example,
                // three pages of 10000 ms give 30000 + 2000 = 32000.
                totalTime = totalTime + ((getPages().size() - 1) * 1000L);
            }
            // The stored value is cut to int, while this call returns the long.
            durationCache.put("total-duration", Integer.toString((int) totalTime));
        }
        return totalTime;
    }

    public final CallbackAdapter getCache() {
        if (adapter == null) {
            adapter = new CallbackAdapter(4, false);
            new HashMap();
            adapter.target = null;
        }
        return adapter;
    }

    public final boolean hasCustomPages() {
        return (sections != null && !sections.isEmpty());
    }

    /**
     * Checked in order: media references, then any page with notes, then the introduction, but the
     * introduction only counts once hasFrontMatter holds, so getIntroPage does not create an empty
     * one just for this check.
     */
    public final boolean hasAudioContent() {
        boolean audioFound = false;
        if (hasMediaRefs()) {
            audioFound = true;
        }
        if (!audioFound) {
            for (Object pageObj : getPages()) {
                if (((Section) pageObj).hasNotes()) {
                    audioFound = true;
                    break;
                }
            }
        }
        if (!audioFound && hasFrontMatter()) {
            audioFound = getIntroPage().hasNotes();
        }
        return audioFound;
    }

    /**
     * True on the first overlay with a label or the first media reference with a non-blank file
     * name; countSubtitles counts the same cases.
     */
    public final boolean hasSubtitleAudio() {
        boolean subtitleFound = false;
        if (overlays != null) {
            for (Object metaObj : overlays) {
                if (((PlaybackState) metaObj).hasLabel()) {
                    subtitleFound = true;
                    break;
                }
            }
        }
        if (!subtitleFound && mediaRefs != null) {
            for (Object refObj : mediaRefs) {
                if (StringUtils.isNotBlank(((MediaRef) refObj).media.fileName)) {
                    subtitleFound = true;
                    break;
                }
            }
        }
        return subtitleFound;
    }

    public final boolean hasMediaRefs() {
        return (mediaRefs != null && !mediaRefs.isEmpty());
    }

    /**
     * An overlay matches on its primary timing, but only when it has a primary label, or on its
     * aux timing when one is set. Media references are checked only when no overlay matched.
     */
    public final boolean hasStyleOf(ResourceType resourceKind) {
        boolean styleFound = false;
        if (overlays != null) {
            for (Object metaObj : overlays) {
                PlaybackState playbackRow = (PlaybackState) metaObj;
                boolean matches = (playbackRow.hasPrimaryLabel() && playbackRow.getPrimaryTiming().getType() == resourceKind);
                if (!matches && playbackRow.auxTiming != null && playbackRow.getAuxTiming().getType() == resourceKind) {
                    matches = true;
                }
                if (matches) {
                    styleFound = true;
                    break;
                }
            }
        }
        if (!styleFound && mediaRefs != null) {
            for (Object refObj : mediaRefs) {
                if (((MediaRef) refObj).media.getType() == resourceKind) {
                    styleFound = true;
                    break;
                }
            }
        }
        return styleFound;
    }

    public final boolean hasPages() {
        return (pages != null && !pages.isEmpty());
    }

    /**
     * Does not create the introduction; without a positive introCount it needs an existing intro
     * page with entries.
     */
    public final boolean hasFrontMatter() {
        boolean frontMatterExists = false;
        if (introCount > 0 || (introPage != null && !introPage.getEntries().isEmpty())) {
            frontMatterExists = true;
        }
        return frontMatterExists;
    }

    public final boolean isAudio() {
        return type == BookType.AUDIO_ONLY;
    }

    public final boolean isKindNine() {
        return getKind() == 9;
    }

    public final boolean isGlossary() {
        return type == BookType.GLOSSARY;
    }

    public final boolean isHtml5Module() {
        return type == BookType.HTML5_MODULE;
    }

    /**
     * An intro page that exists but is empty still counts as content here.
     */
    public final boolean hasAnyContent() {
        boolean pagesExist = (pages != null && !pages.isEmpty());
        boolean introExists = (introPage != null);
        return (pagesExist || introExists);
    }

    public final boolean isPlanNotes() {
        return type == BookType.PLAN_NOTES;
    }

    public final boolean isQuizMode() {
        return type == BookType.QUIZ;
    }

    /**
     * Keeps overlays sorted by page number, assuming they already are. It reuses the state for
     * pageIndex, or inserts a new one before the first larger number, or appends one. For example,
     * overlays for pages 1 and 3 plus a call for page 2 insert at position 1. The text becomes the
     * primary timing's file name, and the state is linked to the page, if one exists, and to
     * pageCache.
     */
    public final PlaybackState setPageLabel(int pageIndex, String draftText) {
        PlaybackState foundState = null;
        List stateList = getOverlays();
        boolean metaFound = false;
        int loopIndex = 0;
        for (Object metaObj : stateList) {
            PlaybackState playbackRow = (PlaybackState) metaObj;
            if (playbackRow.flags == pageIndex) {
                foundState = playbackRow;
                metaFound = true;
                break;
            } else if (playbackRow.flags > pageIndex) {
                foundState = new PlaybackState();
                stateList.add(loopIndex, foundState);
                metaFound = true;
                break;
            }
            loopIndex = loopIndex + 1;
        }
        if (!metaFound) {
            foundState = new PlaybackState();
            stateList.add(foundState);
        }
        foundState.flags = pageIndex;
        foundState.getPrimaryTiming().fileName = draftText;
        Section targetPage = findPage(pageIndex);
        if (targetPage != null) {
            targetPage.metadata = foundState;
        }
        pageCache.put(pageIndex, foundState);
        return foundState;
    }

    /**
     * The pages are the book's chapters, so a book with exactly one page has a single chapter.
     */
    public final boolean isSingleChapter() {
        return (pages != null && pages.size() == 1);
    }

    public final boolean isSingleFile() {
        return (isPictureStoryType() && layoutMode == ExportMode.SINGLE_FILE);
    }

    /**
     * Reads pageRange, not pageSpec. It splits on spaces and creates every page of each a-b range
     * and each single number; for example, "1-3 5" creates pages 1, 2, 3 and 5. A range whose end
     * is below its start creates nothing.
     */
    public final void parsePageSpec() {
        if (StringUtils.isNotBlank(pageRange)) {
            ArrayList rangeList = StringUtils.splitOn(pageRange, ' ', false);
            for (Object rangeObj : rangeList) {
                String rangeText = (String) rangeObj;
                if (rangeText.contains("-")) {
                    int rangeStart = StringUtils.parseFirstInt(rangeText);
                    int rangeEnd = StringUtils.parseTrailingInt(rangeText);
                    int cursor = rangeStart;
                    while (cursor <= rangeEnd) {
                        getOrCreatePage(cursor);
                        cursor = cursor + 1;
                    }
                } else {
                    int pageNum = StringUtils.parseFirstInt(rangeText);
                    getOrCreatePage(pageNum);
                }
            }
        }
    }

    public final ContentEntry addElement(Section sectionRow, String tagName, EnumSet flagSet, String draftText) {
        ContentEntry entryRow = null;
        // Both strings must be non-null. When both are empty, null is returned and nothing is
        // stored.
        if (!(tagName.isEmpty() && draftText.isEmpty())) {
            entryRow = new ContentEntry(tagName, "", draftText);
            // The first id line sets the book code from its first word with commas and periods
            // removed; for example, "GEN, Genesis" gives "GEN". Later id lines leave it unchanged.
            if (tagName.equals("id")) {
                if (StringUtils.isBlank(pageLabel)) {
                    int spacePos = draftText.indexOf(" ");
                    if (spacePos > 0) {
                        pageLabel = draftText.substring(0, spacePos);
                    } else {
                        pageLabel = draftText;
                    }
                    pageLabel = pageLabel.replace(",", "");
                    pageLabel = pageLabel.replace(".", "");
                }
            } else if (!flagSet.contains(MarkerType.COMMENT)) {
                if (flagSet.contains(MarkerType.INTRODUCTION)) {
                    // Before any page exists, introduction material goes to the intro page, which
                    // is created if needed.
                    if (hasPages() && sectionRow != null) {
                        sectionRow.addEntry(entryRow);
                    } else {
                        getIntroPage().addEntry(entryRow);
                    }
                } else if (flagSet.contains(MarkerType.BOOK_HEADER)) {
                    if (bookHeader == null) {
                        bookHeader = new FontFaceList();
                    }
                    bookHeader.add(entryRow);
                } else if (flagSet.contains(MarkerType.MAJOR_TITLE)) {
                    if (hasPages() && sectionRow != null) {
                        sectionRow.addEntry(entryRow);
                    } else if (hasFrontMatter()) {
                        getIntroPage().addEntry(entryRow);
                    } else {
                        if (majorTitles == null) {
                            majorTitles = new FontFaceList();
                        }
                        majorTitles.add(entryRow);
                    }
                }
            }
        }
        return entryRow;
    }

    public final boolean isSongBook() {
        return type == BookType.SONG_BOOK;
    }

    /**
     * Empties the content so the book can be parsed again. Before the pages are dropped, each
     * page's title, label and style sheet are saved in styleIndex, and getOrCreatePage restores
     * them. Overlays, media references, pageCache and styleIndex are kept.
     */
    public final void clear() {
        if (bookHeader != null) {
            bookHeader.clear();
        }
        if (majorTitles != null) {
            majorTitles.clear();
        }
        if (introPage != null) {
            introPage.reset();
            introPage = null;
        }
        if (pages != null) {
            for (Object sectionObj : pages) {
                Section sectionRow = (Section) sectionObj;
                MenuEntry menuRow = findPageStyle(sectionRow.level);
                // An entry is made only for a page that has something to save, so plain pages
                // leave no empty styles behind.
                if (menuRow == null && (StringUtils.isNotBlank(sectionRow.label)
                    || sectionRow.hasLayout()
                    || StringUtils.isNotBlank(sectionRow.title))) {
                    menuRow = getOrCreatePageStyle(sectionRow.level);
                }
                if (menuRow != null) {
                    menuRow.name = sectionRow.title;
                    menuRow.label = sectionRow.label;
                    menuRow.alignment = sectionRow.styleSheet;
                }
            }
            pages.clear();
        }
        if (hintCache != null) {
            for (Object hintObj : hintCache) {
                ((AccountRecord) hintObj).color = null;
            }
        }
        pageIndex.clear();
        // The intro count is computed from the pages; kept, it would have getIntroPage make an
        // empty intro that passes for content and keeps the book from loading again.
        introCount = -1;
        durationCache.clear();
        visiblePages = null;
        if (textSegments != null) {
            textSegments.clear();
        }
        if (segmentCache != null) {
            segmentCache.clear();
        }
        if (layoutCache != null) {
            layoutCache.questions.clear();
            layoutCache.results.clear();
        }
    }

    public final boolean isPictureStoryType() {
        return type == BookType.PICTURE_STORY;
    }

    public final List getSections() {
        if (sections == null) {
            sections = new ArrayList();
        }
        return sections;
    }

    public final AnnotationList getHintCache() {
        if (hintCache == null) {
            hintCache = new AnnotationList();
        }
        return hintCache;
    }

    public final boolean isBloomPlayer() {
        return type == BookType.BLOOM_PLAYER;
    }

    /**
     * Counts by the same rules as hasSubtitleAudio: each labelled overlay and each media reference
     * with a file name.
     */
    public final int countSubtitles() {
        int labelCount = 0;
        if (overlays != null) {
            for (Object metaObj : overlays) {
                if (((PlaybackState) metaObj).hasLabel()) {
                    labelCount = labelCount + 1;
                }
            }
        }
        if (mediaRefs != null) {
            for (Object refObj : mediaRefs) {
                if (StringUtils.isNotBlank(((MediaRef) refObj).media.fileName)) {
                    labelCount = labelCount + 1;
                }
            }
        }
        return labelCount;
    }

    /**
     * With media references, the pages become exactly 1 to the reference count. Pages outside that
     * range are dropped, the indexes are cleared, and each reference is bound to its page in
     * order. Otherwise the pages become exactly the numbers in pageSpec. Kept pages stay where
     * they are in the list, and missing numbers are appended after them; for example, pages 1 and
     * 3 with a spec of "1-3" end up as 1, 3, 2.
     */
    public final void rebuildPages() {
        sectionCache = null;
        if (hasMediaRefs()) {
            int refCount = getMediaRefs().size();
            pageCountCache = refCount;
            if (pages != null) {
                ArrayList removeList = new ArrayList();
                for (Object pageObj : pages) {
                    Section sectionRow = (Section) pageObj;
                    boolean inRange = (sectionRow.level >= 1 && sectionRow.level <= refCount);
                    if (!inRange) {
                        removeList.add(sectionRow);
                    }
                }
                pages.removeAll(removeList);
            }
            visiblePages = null;
            // Cleared before the pages are recreated, so findPage rebuilds the index by scanning
            // and does not return entries for pages that were removed.
            pageIndex.clear();
            pageCache.clear();
            int labelNumber = 1;
            for (Object refObj : getMediaRefs()) {
                MediaRef mediaRow = (MediaRef) refObj;
                Section sectionRow = getOrCreatePage(labelNumber);
                // Dropped so that setSource rebinds the page from its reference; whatever
                // setSource leaves in metadata is cached for getPageFor.
                sectionRow.metadata = null;
                sectionRow.setSource(mediaRow);
                pageCache.put(labelNumber, sectionRow.metadata);
                labelNumber = labelNumber + 1;
            }
        } else {
            ArrayList pageNumbers = parsePageNumbers();
            if (pages != null) {
                ArrayList removeList = new ArrayList();
                for (Object pageObj : pages) {
                    Section sectionRow = (Section) pageObj;
                    // The int level is boxed, so contains compares it by value against the parsed
                    // Integer page numbers.
                    boolean numberExists = pageNumbers.contains(sectionRow.level);
                    if (!numberExists) {
                        removeList.add(sectionRow);
                    }
                }
                pages.removeAll(removeList);
            }
            visiblePages = null;
            pageIndex.clear();
            for (Object numberObj : pageNumbers) {
                getOrCreatePage(((Integer) numberObj).intValue()).setSource(null);
            }
        }
    }

    /**
     * Counts overlays whose primary timing has audio and media references whose media has audio;
     * the two sums are added.
     */
    public final int countAudioTracks() {
        int audioCount = 0;
        if (overlays != null) {
            for (Object metaObj : overlays) {
                if (((PlaybackState) metaObj).getPrimaryTiming().hasAudio()) {
                    audioCount = audioCount + 1;
                }
            }
        }
        if (mediaRefs != null) {
            for (Object refObj : mediaRefs) {
                if (((MediaRef) refObj).media.hasAudio()) {
                    audioCount = audioCount + 1;
                }
            }
        }
        return audioCount;
    }

    public final void setPageSpec(String spec) {
        pageSpec = spec;
        // Counts every number the spec names, duplicates included; for example, "1-3 5" gives 4.
        pageCountCache = parsePageNumbers().size();
    }

    /**
     * Looks in pageCache, then at the metadata of the page indexed under that number, then at an
     * overlay with the same number. Last, for a number from 1 to the reference count, it wraps the
     * reference at position pageIndex - 1 in a new state that is not cached. For example, page 2
     * uses reference 1.
     */
    public final PlaybackState getPageFor(int pageIndex) {
        PlaybackState playbackRow = (PlaybackState) pageCache.get(pageIndex);
        if (playbackRow == null) {
            Section sectionRow = (Section) this.pageIndex.get(pageIndex);
            if (sectionRow != null) {
                playbackRow = sectionRow.metadata;
            }
        }
        if (playbackRow == null && overlays != null) {
            for (Object metaObj : overlays) {
                PlaybackState candidateRow = (PlaybackState) metaObj;
                if (candidateRow.flags == pageIndex) {
                    playbackRow = candidateRow;
                    break;
                }
            }
        }
        if (playbackRow == null && mediaRefs != null && pageIndex > 0 && pageIndex <= mediaRefs.size()) {
            playbackRow = new PlaybackState();
            playbackRow.flags = pageIndex;
            playbackRow.sourceRef = (MediaRef) mediaRefs.get(pageIndex - 1);
        }
        return playbackRow;
    }

    /**
     * An explicit pageOverride wins. A recognised book code gives "1-" plus its chapter count from
     * BibleBooks. Otherwise a single overlay gives "1", and several give a spec that TextFormat
     * builds from the count with a "1-" prefix. With no overlays, pageSpec is left as it is.
     */
    public final void resolvePageSpec() {
        if (StringUtils.isNotBlank(pageOverride)) {
            setPageSpec(pageOverride);
        } else if (BibleBooks.isCanonical(pageLabel)) {
            int chapterCount = BibleBooks.getChapterCount(pageLabel);
            setPageSpec("1-" + chapterCount);
        } else {
            int overlaySize = getOverlays().size();
            if (overlaySize > 0) {
                if (overlaySize == 1) {
                    setPageSpec("1");
                } else {
                    setPageSpec(TextFormat.format(overlaySize, "1-"));
                }
            }
        }
    }

    /**
     * Page metadata is used only when the page has notes. Otherwise a single-file story falls back
     * to its first overlay.
     */
    public final PlaybackState getPageAudio(Section sectionRow) {
        PlaybackState playbackRow = null;
        if (sectionRow != null && sectionRow.hasNotes()) {
            playbackRow = sectionRow.metadata;
        }
        if (playbackRow == null && isSingleFile()) {
            List stateList = getOverlays();
            if (!stateList.isEmpty()) {
                playbackRow = (PlaybackState) stateList.get(0);
            }
        }
        return playbackRow;
    }

    /**
     * A single-file story always uses its first overlay, whichever page is asked for, and returns
     * null only when there are no overlays. An audio-only book with references is looked up by
     * page number.
     */
    public final PlaybackState getPageMedia(Section sectionRow) {
        if (isSingleFile()) {
            List stateList = getOverlays();
            if (!stateList.isEmpty()) {
                return (PlaybackState) stateList.get(0);
            }
            return null;
        } else if (isAudio() && hasMediaRefs() && sectionRow != null) {
            return getPageFor(sectionRow.level);
        } else {
            return getPageAudio(sectionRow);
        }
    }

    public final List getOverlays() {
        if (overlays == null) {
            overlays = new ArrayList();
        }
        return overlays;
    }

    /**
     * Each match is a number or an a-b range found anywhere in pageSpec, so any non-digit text can
     * separate them. For example, "1-3, 7" gives 1, 2, 3, 7. Duplicates are kept, and a range
     * whose end is below its start adds nothing.
     */
    public final ArrayList parsePageNumbers() {
        ArrayList resultList = new ArrayList();
        if (StringUtils.isNotBlank(pageSpec)) {
            Pattern pattern = Pattern.compile("(\\d+)(?:-(\\d+))?");
            Matcher matcher = pattern.matcher(pageSpec);
            while (matcher.find()) {
                String startText = matcher.group(1);
                String endText = matcher.group(2);
                if (StringUtils.isNotBlank(endText)) {
                    int startValue = StringUtils.parseDigitsInt(startText);
                    int endValue = StringUtils.parseDigitsInt(endText);
                    int pageValue = startValue;
                    while (pageValue <= endValue) {
                        resultList.add(Integer.valueOf(pageValue));
                        pageValue = pageValue + 1;
                    }
                } else {
                    int pageValue = StringUtils.parseDigitsInt(startText);
                    resultList.add(Integer.valueOf(pageValue));
                }
            }
        }
        return resultList;
    }

    // Start time of a page in milliseconds, with one second between pages; cached in durationCache.
    public final int pageStartTime(int pageIndex) {
        String cacheText = TextFormat.format(pageIndex, "page-");
        int cachedValue = durationCache.getInt(0, cacheText);
        // A computed start of 0, such as the first page's, is stored but still reads as uncached,
        // so it is worked out again on each call.
        if (cachedValue == 0) {
            int resolvedValue = 0;
            if (!isSingleFile()) {
                int accumulated = 0;
                boolean hasFoundPage = false;
                // Sums the durations of the pages that come before the target in list order, plus
                // 1000 ms for each of them. For example, if pages 1 and 2 last 5000 and 3000 ms,
                // page 3 starts at 5000 + 1000 + 3000 + 1000 = 10000. A number not in the list
                // gives 0.
                for (Object pageObj : getPages()) {
                    Section sectionRow = (Section) pageObj;
                    hasFoundPage = (sectionRow.level == pageIndex);
                    if (hasFoundPage) {
                        break;
                    }
                    if (sectionRow.metadata != null) {
                        accumulated = (int) ((long) accumulated + sectionRow.metadata.resolveDuration());
                    }
                    accumulated = accumulated + 1000;
                }
                if (hasFoundPage) {
                    resolvedValue = accumulated;
                }
            } else {
                PlaybackState playbackRow = getPageMedia(null);
                if (playbackRow != null) {
                    // A single-file story starts each page at one second per earlier page, plus
                    // the chapter value of the extras entry found for that page number, or 0 when
                    // none is found; the result is never negative.
                    VerseLabel labelRow = playbackRow.getExtras().findBySize(pageIndex);
                    int offsetValue = labelRow != null ? labelRow.chapter : 0;
                    resolvedValue = ((pageIndex - 1) * 1000) + offsetValue;
                }
                resolvedValue = Math.max(0, resolvedValue);
            }
            cachedValue = resolvedValue;
            durationCache.put(cacheText, Integer.toString(cachedValue));
        }
        return cachedValue;
    }

    public final ContentsRegistry getMediaRefs() {
        if (mediaRefs == null) {
            mediaRefs = new ContentsRegistry(2);
        }
        return mediaRefs;
    }

    public final int getKind() {
        // The stored kind is returned only when it is neither 0 nor 1.
        if (kind == 0 || kind == 1) {
            return androidx.concurrent.futures.a_2.b(title);
        }
        return kind;
    }

    public final Section findPage(int pageIndex) {
        Section sectionRow;
        // Numbers of 0 or below give the intro page, which may be null. A miss is then resolved by
        // scanning pages by level, and the match is added to the index for later calls.
        if (pageIndex > 0) {
            sectionRow = (Section) this.pageIndex.get(pageIndex);
        } else {
            sectionRow = introPage;
        }
        if (sectionRow == null && pages != null) {
            for (Object pageObj : pages) {
                Section currentPage = (Section) pageObj;
                if (currentPage.level == pageIndex) {
                    sectionRow = currentPage;
                    this.pageIndex.put(pageIndex, sectionRow);
                    break;
                }
            }
        }
        return sectionRow;
    }

    public final MenuEntry findPageStyle(int pageIndex) {
        return (MenuEntry) styleIndex.get(pageIndex);
    }

    /**
     * Turns the visible page numbers into runs of numbers; for example, 1, 2, 3, 5 gives "1-3 5".
     * A page that continues the current run skips the rangeStart update through continue. A break
     * in the run writes out the finished range and starts a new one. An empty or null list gives
     * "0".
     */
    public final String formatPageRanges() {
        StringBuilder builder = new StringBuilder();
        int rangeStart = 0;
        int rangeEnd = 0;
        List pageRows = getVisiblePages();
        if (pageRows != null) {
            for (Object pageObj : pageRows) {
                Section currentPage = (Section) pageObj;
                if (rangeStart == 0 && rangeEnd == 0) {
                    rangeEnd = currentPage.level;
                } else {
                    int expectedLevel = rangeEnd + 1;
                    if (currentPage.level == expectedLevel) {
                        rangeEnd = currentPage.level;
                        continue;
                    } else {
                        if (builder.length() > 0) {
                            builder.append(" ");
                        }
                        builder.append(rangeStart);
                        if (rangeEnd > rangeStart) {
                            builder.append("-");
                            builder.append(rangeEnd);
                        }
                        rangeStart = currentPage.level;
                        rangeEnd = rangeStart;
                    }
                }
                rangeStart = rangeEnd;
            }
        }
        if (builder.length() > 0) {
            builder.append(" ");
        }
        builder.append(rangeStart);
        if (rangeEnd > rangeStart) {
            builder.append("-");
            builder.append(rangeEnd);
        }
        return builder.toString();
    }

    public final List getPages() {
        if (pages == null) {
            pages = new ArrayList();
        }
        return pages;
    }

    public final SettingsList getVersionInfo() {
        if (versionInfo == null) {
            versionInfo = new SettingsList();
        }
        return versionInfo;
    }

    // Prefixes the title with the zero-padded page number, its digits shifted and reversed.
    public final String decodeTitle(int pageIndex) {
        String titleText = this.title;
        if (StringUtils.isNotBlank(titleText)) {
            if (isQuizMode()) {
                return titleText;
            }
            String indexText = StringUtils.zeroPad(pageIndex, 3);
            StringBuilder decodedText = new StringBuilder();
            int charIndex = 0;
            while (charIndex < indexText.length()) {
                char currentChar = indexText.charAt(charIndex);
                if (charIndex % 2 == 0) {
                    decodedText.append((char) (currentChar + 20));
                } else {
                    decodedText.append((char) (currentChar + 50));
                }
                charIndex = charIndex + 1;
            }
            decodedText.reverse();
            decodedText.append(titleText);
            return decodedText.toString();
        }
        return "";
    }

    public final Section firstPage() {
        if (pages == null || pages.isEmpty()) {
            return null;
        }
        return (Section) pages.get(0);
    }

    /**
     * Returns the last page in list order, the counterpart of firstPage.
     */
    public final Section getLastChapter() {
        if (pages == null || pages.isEmpty()) {
            return null;
        }
        // Last in list order, which need not be the highest page number after rebuildPages appends
        // pages.
        return (Section) pages.get(pages.size() - 1);
    }

    public final Section getIntroPage() {
        if (introPage == null) {
            introPage = new Section(0, 0);
            introPage.intro = true;
            // Page 0 is never in the media reference range of getPageFor, so only a cached or
            // overlay state can attach here.
            introPage.metadata = getPageFor(0);
        }
        return introPage;
    }

    public final Section secondPage() {
        if (hasPages()) {
            return (Section) androidx.concurrent.futures.a_2.e(pages, 1);
        }
        return null;
    }

    /**
     * Documents whose pages are laid out by their own file rather than flowed as text: picture
     * stories, Bloom books and HTML5 modules. Their text size and layout are not adjustable.
     */
    public final boolean hasFixedLayout() {
        // The three types listed; the other types, audio-only included, are not fixed.
        return isPictureStoryType() || isBloomPlayer() || isHtml5Module();
    }

    /** The reader's text size button does not apply to a fixed-layout document. */
    public final boolean isTextSizeFixed() {
        return hasFixedLayout();
    }

    /** Documents with no text to search: audio-only, fixed-layout and quiz documents. */
    public final boolean isNonSearchable() {
        // Reads the type and layout only, not whether any text was actually parsed.
        return isAudio() || hasFixedLayout() || isQuizMode();
    }

    public static boolean isSearchExcluded(BookDocument aDoc) {
        return (aDoc != null && aDoc.isNonSearchable());
    }

    /** No document, or one with neither pages nor an introduction. */
    public static boolean isEmptyDocument(BookDocument aDoc) {
        return (aDoc == null || !aDoc.hasAnyContent());
    }

    /**
     * A glossary is looked up from every other book and a song book's list is built from its
     * pages, so neither is released when the reader moves to another document.
     */
    public final boolean isKeptLoaded() {
        return isGlossary() || isSongBook();
    }

    /** A book of front matter (book code FRT or INT). */
    public final boolean isFrontMatter() {
        // The comparison ignores case and is false for a null or blank book code.
        return "FRT".equalsIgnoreCase(pageLabel) || "INT".equalsIgnoreCase(pageLabel);
    }

    /** A book of back matter (book code BAK or OTH), printed after the canonical books. */
    public final boolean isAppendix() {
        return "BAK".equalsIgnoreCase(pageLabel) || "OTH".equalsIgnoreCase(pageLabel);
    }

    /** A book with no audio in any page (null counts as having none). */
    public static boolean isNonAudioBook(BookDocument aDoc) {
        return aDoc == null || !aDoc.hasAudioContent();
    }

    /** A book shown as a single page: it has exactly one chapter. */
    public final boolean hasSinglePage() {
        // True exactly when the pages list holds one page.
        return isSingleChapter();
    }

    /** A book whose content turns its own pages (a Bloom player book or an HTML5 module). */
    public final boolean hasFixedPages() {
        return isBloomPlayer() || isHtml5Module();
    }

    /**
     * A book laid out as one scrolling page. The model has no such layout setting, so no book
     * has it.
     */
    public final boolean hasScrollLayout() {
        return false;
    }

    /**
     * A book whose pages run top to bottom. The model has no such layout setting, so no book has
     * it.
     */
    public final boolean hasVerticalLayout() {
        return false;
    }

    /**
     * A book that can only be shown in portrait, whatever its lock-orientation property says. No
     * book kind in the model needs it.
     */
    public final boolean requiresPortrait() {
        return false;
    }

    /**
     * Set for a document whose text is fixed, so that no assistant filter tab is offered beside
     * it. Nothing in the configuration sets it yet.
     */
    public boolean fixed;

    /** Whether the document may not be changed; that is the fixed flag. */
    public final boolean isReadOnly() {
        return fixed;
    }
}
