package app.reader2;

import app.settings.SettingsProvider;
import app.settings2.ReaderSettings;
import app.settings2.ThemeColors;
import app.settings2.Pane;
import app.settings2.ContentTab;
import app.settings2.PanelEntry;
import app.feed.ResourceTask;
import app.feed.ChapterShareManager;
import app.feed.TextFormat;
import app.plan.PlanList;
import app.quiz.Quiz;
import app.notes.SectionList;
import app.html.PaneMode;
import app.assistant.ContentsRegistry;
import app.assistant.AssistantManager;
import app.render.ContentRenderer;
import app.captions.SettingsList;
import app.captions.MediaItem2;
import app.captions.ResourceList;
import app.captions.LanguageList;
import app.captions.TranslationList;
import app.captions.ViewConfig;
import app.theme.KeyValueList;
import app.theme.NamedFlag;
import app.theme.PropertyEntry;
import app.linking.ShareState;
import app.linking.LinkDescriptor;
import app.linking.LinkType;
import app.fonts.FontFaceList;
import app.css.Stylesheet;
import app.css.Declarations;
import app.css.CssRule;
import app.history.HistoryList;
import app.util3.StringUtils;
import app.util3.Translator;
import app.contents.ContentsItemList;
import app.contents.ContentsPreference;
import app.contents.ContentsScreen;
import app.contents.NavigationMode;
import app.annotations.AnnotationList;
import app.reader.BookPosition;
import app.audio.RepeatMode;
import app.media.MediaRef;
import app.util.BooleanHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Session state that the constructor and reset rebuild; the lazily created stores stay null until
 * their getter runs, and the has* checks read the fields directly so they never create them.
 */
public final class ReaderSession extends SettingsProvider {

    /**
     * Matches exactly one character that is a Unicode letter (\p{L}) or a combining mark (\p{M}).
     */
    public static final Pattern LETTER_PATTERN = Pattern.compile("[\\p{L}\\p{M}]");
    public PlanList highlights;
    public ContentsRegistry notes;
    public SectionList annotations;
    public ContentsRegistry pages;
    /**
     * Created on first use by getTtsSettings with a limit of 100; reset does not clear it.
     */
    public HistoryList ttsSettings = null;

    public final ReaderSettings readerSettings;
    public final ArrayList<BookModel> books;
    /**
     * Keys are getBookId() upper-cased, filled by addBook and rebuildBookIndex; collections with a
     * blank bookId are left out, so findBookByName falls back to a linear scan.
     */
    public final HashMap<String, BookModel> booksByName;
    public final ChapterShareManager readerConfig;

    public ResourceTask audioPlayer;
    /**
     * Set through setCurrentChapter, which replaces a hidden section with its group section.
     */
    public BookDocument currentChapter;
    /**
     * May be null, in which case resolveCurrentPosition falls back to the current chapter's intro
     * page.
     */
    public Section currentPosition;
    public ContentRenderer cache;
    public String activeBookId;
    /**
     * Ordered collections shown in the panels, index 0 first; nulled by reset and recreated empty
     * by getPanels.
     */
    public ArrayList panels;
    public ViewConfig pendingSelection;
    public ArrayList bookmarks;
    public AssistantManager tabState;
    /** True while DataManager.loadLibrary runs; other callers wait for it. */
    public boolean loading;
    /** The SQLite asset holding the resource texts (DataManager.openReadableDatabase). */
    public String databaseName;

    /**
     * Builds the reader settings and the contents configuration, sets the default contents options
     * (titles, subtitles, text-size button, image resizing to 400, launch action "contents",
     * navigation "up"), then calls reset, so readerSettings.initialize runs once here and again
     * inside reset.
     */
    public ReaderSession() {
        pendingSelection = null;
        ReaderSettings settings = new ReaderSettings();
        settings.notRabMode = true;
        settings.defaultsLoading = false;
        settings.setReadingMode(null);
        settings.initialize();
        readerSettings = settings;

        books = new ArrayList<>();
        booksByName = new HashMap<>();
        ChapterShareManager config = new ChapterShareManager();
        config.cache = new ContentsItemList();
        config.context = new ContentsRegistry(6);
        config.holder = new TranslationList();
        config.source = "";
        SettingsList settingsList = new SettingsList();
        config.listeners = settingsList;
        settingsList.setBoolean("show-titles", true);
        settingsList.setBoolean("show-subtitles", true);
        settingsList.setBoolean("show-text-size-button", true);
        settingsList.setBoolean("contents-images-resize", true);
        settingsList.setInt(400, "contents-images-resize-width");
        ContentsPreference contentsPreference = ContentsPreference.GO_TO_PREVIOUS_REFERENCE;
        settingsList.putValue("launch-action", "contents");
        NavigationMode navigationMode = NavigationMode.UP_NAVIGATION;
        settingsList.putValue("navigation-type", "up");
        readerConfig = config;
        // reset also clears the inherited lists and the book index, so it must run after books and
        // booksByName are assigned above.
        reset();
    }

    /** The language code of a collection's text; "" when the collection names none. */
    public static String getLanguage(BookModel book, BookDocument page) {
        return book != null && StringUtils.isNotBlank(book.language) ? book.language : "";
    }

    /**
     * Builds the prefix bookId-pageLabel- and, for a hidden section, appends its label and a dash;
     * with only a collection it returns bookId-, and with no collection "". Example: collection
     * "C01", section pageLabel "GEN", not hidden, gives "C01-GEN-".
     */
    public static String buildChapterPrefix(BookModel book, BookDocument section) {
        if (book == null || section == null) {
            if (book != null) {
                return TextFormat.concat(book.getBookId(), "-");
            }
            return "";
        }
        String result = book.getBookId() + "-" + section.pageLabel + "-";
        if (section.hiddenFlag) {
            result = TextFormat.concat(result, section.label, "-");
        }
        return result;
    }

    /**
     * Formats a reference as book name, chapter, separator and verses, localizing digits through
     * the collection. Example, with digits left as they are, no custom separators, not
     * right-to-left: section abbreviation "Gen", startChapter 3, verses "1-5", endChapter 3 and
     * addBookName true give "Gen" then "Gen 3" then "Gen 3:1-5"; no chapter range is added because
     * endChapter is not above startChapter.
     */
    public static String formatReference(BookModel book, ScriptureReference ref, boolean addBookName, boolean makeUnicode) {
        String abbr = null;
        String str1 = "";
        if (book == null) return str1;

        SettingsList cfg = book.features;
        // When the collection has a section for ref.book its separator text serves as the
        // abbreviation; otherwise the raw book code is shown.
        BookDocument refSection = book.sections.findNamed(ref.book);
        if (refSection != null) {
            abbr = refSection.separator;
        } else {
            abbr = ref.book;
        }

        String result = addBookName ? abbr : str1;
        // Right-to-left marks are used only when the collection's default style is right-to-left
        // and the abbreviation holds no ASCII Latin letter; an abbreviation such as "Gen" keeps
        // left-to-right layout even in a right-to-left collection.
        boolean rtl = book.defaultStyle.isRightToLeft() && !Pattern.matches(".*[a-zA-Z].*", abbr);
        String sep = cfg.getString("ref-chapter-verse-separator", str1);
        // A blank or missing configured chapter-verse separator falls back to ":".
        if (StringUtils.isBlank(sep)) sep = ":";

        // Sections for which isPlanNotes holds get no chapter, verse or range text, so the result
        // is only the abbreviation or "".
        boolean isNotes = refSection != null && refSection.isPlanNotes();
        if (!isNotes && ref.startChapter > 0) {
            String startNum = book.localizeDigits(refSection, Integer.toString(ref.startChapter));
            // In right-to-left mode the name is padded on both sides, giving " Gen " before the
            // number; otherwise only a trailing space is added, and only when there is a name.
            result = StringUtils.isNotBlank(result) ? (rtl ? " " + result + " " : TextFormat.concat(result, " ")) : result;
            result = TextFormat.concat(result, startNum);
        } else if (!isNotes && ref.startChapter == 0) {
            result = StringUtils.isNotBlank(result) ? TextFormat.concat(result, " ") : result;
            result = TextFormat.concat(result, Translator.INSTANCE.translate("Chapter_Introduction_Title"));
        }

        if (!isNotes && ref.hasVerses()) {
            String verseStr = book.localizeDigits(refSection, ref.formatVerses());
            if (StringUtils.isNotBlank(verseStr)) {
                String vsSep = cfg.getString("ref-verse-list-separator", str1);
                if (StringUtils.isBlank(vsSep)) vsSep = ",";
                if (rtl) {
                    // In right-to-left mode each dash and comma in the verse list gets a
                    // right-to-left mark (U+200F) before it so the digits keep their order, and a
                    // comma becomes the verse-list separator.
                    verseStr = verseStr.replace("-", "\u200f-").replace(",", "\u200f" + vsSep);
                    result = result + "\u200f" + sep + verseStr;
                } else {
                    result = TextFormat.concat(result, sep, verseStr.replace(",", vsSep));
                }
            }
        }

        if (!isNotes && ref.endChapter > ref.startChapter) {
            // The range separator has no fallback, so when "ref-chapter-range-separator" is blank
            // the end chapter is appended directly after the start part.
            String chSep = cfg.getString("ref-chapter-range-separator", str1);
            if (makeUnicode) {
                // Em dash and en dash become the HTML numeric references &#8212; and &#8211; only
                // when makeUnicode is set. Other separator text is left as it is.
                chSep = chSep.replace("—", "&#8212;").replace("–", "&#8211;");
            }
            String endNum = book.localizeDigits(refSection, Integer.toString(ref.endChapter));
            result = TextFormat.concat(result, chSep, endNum);
            // An end verse is added only inside a chapter range, as separator plus number; a range
            // within one chapter relies on the verse list above.
            if (ref.endVerse() > 0) {
                String withSuffix = rtl ? TextFormat.concat(result, "\u200f") : result;
                String endVerseNum = book.localizeDigits(refSection, Integer.toString(ref.endVerse()));
                result = TextFormat.concat(withSuffix, sep, endVerseNum);
            }
        }

        return result;
    }

    /**
     * Reads the section's access rule by the ordinal of getAccessType: ordinal 1 requires the
     * section named by "access-after" to exist in the same collection and to report isPassed;
     * ordinal 2 returns the quiz's shuffled flag; any other ordinal is open.
     */
    public static boolean isUnlocked(BookModel book, BookDocument section) {
        Quiz play = section.getLayoutCache();
        switch (play.getAccessType().ordinal()) {
            case 1: {
                String afterBook = play.settings.getString("access-after", "");
                BookDocument prereqSection = book.sections.findNamed(afterBook);
                return prereqSection != null && prereqSection.getLayoutCache().isPassed();
            }
            case 2:
                return play.shuffled;
            default:
                return true;
        }
    }

    /**
     * True only for a non-null collection whose first section, when the collection is ready, does
     * not satisfy isKindNine, and which holds at least one section that is not audio. A collection
     * that is not ready skips the first-section test and only the audio scan decides.
     */
    public static boolean hasUnlockedChapter(BookModel book) {
        boolean isAudioBook = false;
        if (book != null && book.isReady()) {
            BookDocument first = !book.sections.isEmpty() ? book.firstSection() : null;
            isAudioBook = first != null && first.isKindNine();
        }
        if (book != null && !isAudioBook) {
            for (Object entry : book.sections) {
                BookDocument chapter = (BookDocument) entry;
                if (!chapter.isAudio()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Null entries are skipped; the result is true when every remaining collection has
     * "bc-layout-restricted" set, and also for an empty array or one with only nulls.
     */
    public static boolean hasConflicts(BookModel[] books) {
        boolean allRestricted = true;
        for (BookModel book : books) {
            if (book != null) {
                allRestricted = allRestricted && book.features.getBoolean("bc-layout-restricted");
            }
        }
        return allRestricted;
    }

    /**
     * Adds each UTF-16 code unit as a one-character string, so the set ends with the distinct
     * units of the text; a character outside the Basic Multilingual Plane contributes its two
     * surrogate halves separately.
     */
    public static void addCharacters(String text, HashSet result) {
        int i = 0;
        while (i < text.length()) {
            result.add(text.substring(i, i + 1));
            i++;
        }
    }

    public static void appendCopyright(StringBuilder sb, BookModel book, String type) {
        boolean isAll;
        boolean isImages;
        String textCopy;
        String audioCopy;
        String imageCopy;
        boolean isNotBlank;
        AnnotationList info = book.metadata;
        textCopy = info.getValue("copyright-text");
        audioCopy = info.getValue("copyright-audio");
        imageCopy = info.getValue("copyright-images");
        isAll = type.equals("all");
        if (!isAll) {
            boolean isText = type.equals("text");
            if (isText) {
                isNotBlank = StringUtils.isNotBlank(textCopy);
                if (isNotBlank) {
                    sb.append(textCopy);
                }
            }
            boolean isAudio = type.equals("audio");
            if (isAudio) {
                isNotBlank = StringUtils.isNotBlank(audioCopy);
                if (isNotBlank) {
                    sb.append(audioCopy);
                }
            }
            isImages = type.equals("images");
            if (isImages) {
                isNotBlank = StringUtils.isNotBlank(imageCopy);
                if (isNotBlank) {
                    sb.append(imageCopy);
                }
            }
        } else {
            isNotBlank = StringUtils.isNotBlank(textCopy);
            if (isNotBlank) {
                if (sb.length() > 0) {
                    sb.append("\n\n");
                }
                sb.append(textCopy);
            }
            isNotBlank = StringUtils.isNotBlank(audioCopy);
            if (isNotBlank) {
                if (sb.length() > 0) {
                    sb.append("\n\n");
                }
                sb.append(audioCopy);
            }
            isNotBlank = StringUtils.isNotBlank(imageCopy);
            if (isNotBlank) {
                if (sb.length() > 0) {
                    sb.append("\n\n");
                }
                sb.append(imageCopy);
            }
        }
    }

    public static void addFontFamily(FontFaceList fontsList, String familyName, LinkedHashSet fonts) {
        // Blank names and "system", in any case, are dropped before the generic-family test.
        if (!StringUtils.isNotBlank(familyName) || familyName.equalsIgnoreCase("system")) {
            return;
        }
        // Generic CSS families and keywords are never added
        String lower = familyName.trim().toLowerCase();
        // The first three are prefix tests, so a name such as "Serif Display", lowercased to
        // "serif display", is dropped as well; the rest must match exactly.
        if (lower.startsWith("sans-serif") || lower.startsWith("serif") || lower.startsWith("monospace")
                || lower.equals("cursive") || lower.equals("fantasy") || lower.equals("system-ui")
                || lower.equals("inherit") || lower.equals("initial") || lower.equals("unset") || lower.equals("revert")
                || lower.equals("default")) {
            return;
        }
        // Only families that the font list does not already know are added; the LinkedHashSet
        // keeps first-insertion order and ignores repeats.
        boolean exists = fontsList.containsFamily(familyName);
        if (!exists) {
            fonts.add(familyName);
        }
    }

    /**
     * Scans every rule of the stylesheet and takes only single-family font-family values; a value
     * such as "A, serif" holds a comma and is skipped entirely.
     */
    public static void collectFontFamilies(FontFaceList fontsList, Stylesheet cssFile, LinkedHashSet fonts) {
        String value = null;
        ArrayList families = new ArrayList<>();
        Iterator iterator = cssFile.iterator();
        while (iterator.hasNext()) {
            Declarations block = (Declarations) ((CssRule) iterator.next()).declarations;
            value = block.getValue("font-family");
            boolean isNotBlank = StringUtils.isNotBlank(value);
            if (isNotBlank && !value.contains(",")) {
                value = value.trim();
                // One pair of matching outer quotes is removed, so "'My Font'" becomes "My Font";
                // a mismatched pair such as "'My Font\"" is kept as written.
                boolean hasQuotes = value.length() >= 2
                        && (value.startsWith("'") && value.endsWith("'") || value.startsWith("\"") && value.endsWith("\""));
                if (hasQuotes) {
                    value = value.substring(1, value.length() - 1).trim();
                }
                // The intermediate list removes repeated families while keeping the order they
                // were first seen, before each goes through addFontFamily's filters.
                if (StringUtils.isNotBlank(value) && !families.contains(value)) {
                    families.add(value);
                }
            }
        }
        Iterator familyIterator = families.iterator();
        while (familyIterator.hasNext()) {
            addFontFamily(fontsList, (String) familyIterator.next(), fonts);
        }
    }

    /**
     * offset is 1-based within the section's group: offset 2 picks the group's second section,
     * get(1). Offset 0, no group, or an offset larger than the group keeps the given section and
     * page. positionFor calls this only with offset > 0.
     */
    public static BookPosition resolvePosition(BookModel book, BookDocument section, Section page, int offset) {
        BookDocument next;
        ContentGroup sections;
        int index;
        BookDocument finalSection = section;
        Section finalPage = page;
        // The group lookup runs only for a non-zero offset; the size check keeps index = offset -
        // 1 within the group.
        if (offset != 0 && (sections = book.groupOf(section)) != null && sections.size() >= offset) {
            index = offset - 1;
            next = (BookDocument) sections.get(index);
            finalSection = next;
            // An unlocked page is matched by its level in the chosen section; a null or locked
            // page is treated as the intro, taking the new section's intro page when it has front
            // matter.
            if (finalPage != null && !finalPage.locked) {
                finalPage = finalSection.findPage(finalPage.level);
            } else {
                finalPage = finalSection.hasFrontMatter() ? finalSection.getIntroPage() : null;
            }
            // When no page matched and the chosen section has exactly one page, that page is used
            // instead of leaving the position empty.
            if (finalPage == null && finalSection.getPages().size() == 1) {
                finalPage = finalSection.firstPage();
            }
        }
        return new BookPosition(finalSection, book, finalPage);
    }

    /**
     * Returns the stored position, or the current chapter's intro page when no position is stored
     * and that chapter has front matter; otherwise null.
     */
    public final Section resolveCurrentPosition() {
        Section pos = this.currentPosition;
        if (pos == null && this.currentChapter != null && this.currentChapter.hasFrontMatter()) {
            pos = this.currentChapter.getIntroPage();
        }
        return pos;
    }

    /**
     * Created once with argument 2 and reused; reset clears its owner, extra and payload but keeps
     * the instance.
     */
    public final ResourceTask getAudioPlayer() {
        if (this.audioPlayer == null) {
            this.audioPlayer = new ResourceTask(2);
        }
        return this.audioPlayer;
    }

    /**
     * Returns null when there are no pages or the index is outside 0 to size - 1, so callers need
     * no bounds check.
     */
    public final ContentTab getPage(int index) {
        return this.pages != null && index >= 0 && index < this.pages.size() ? (ContentTab) this.pages.get(index) : null;
    }

    /**
     * The last page is found by identity against getChapters(book). On that page, with swiping
     * between books enabled, "audio-goto-next-book" alone decides and the per-chapter setting is
     * not consulted.
     */
    public final RepeatMode resolveRepeatMode(BookDocument book, Section page) {
        boolean isLastPage;
        boolean shouldRepeat;
        RepeatMode mode;

        RepeatMode result = RepeatMode.REPEAT_OFF_STOP_AT_END_OF_PAGE;
        List pages = getChapters(book);
        if (pages != null && !pages.isEmpty()) {
            // Compared by reference, so an equal but different page object does not count as the
            // last page.
            Object lastPage = TextFormat.fromEnd(1, pages);
            isLastPage = page == lastPage;
            if (isLastPage && this.readerSettings.settingsMap.getBoolean("book-swipe-between-books")) {
                shouldRepeat = this.readerSettings.settingsMap.getBoolean("audio-goto-next-book");
                result = shouldRepeat ? RepeatMode.REPEAT_OFF_CONTINUE_TO_NEXT_PAGE : result;
                return result;
            }
        }
        // Outside the last-page swiping case the section's "audio-goto-next-chapter" choice
        // decides between continuing and stopping at the end of the page.
        isLastPage = this.shouldGoToNextChapter(book);
        if (isLastPage) {
            mode = RepeatMode.REPEAT_OFF_CONTINUE_TO_NEXT_PAGE;
        } else {
            mode = result;
        }
        return mode;
    }

    /**
     * Returns "" unless the navigation state is dirty, the reference names a book, it formats to
     * non-blank text and a branch link with a non-blank key exists. Example: key K and formatted
     * reference "GEN|3|16" give "K?ref=GEN/3/16".
     */
    public final String getShareText(ScriptureReference refToShare) {
        String ref = "";
        ShareState navState = this.readerSettings.navigationState;
        if (!navState.dirty || refToShare == null || !StringUtils.isNotBlank(refToShare.book)) {
            return ref;
        }
        String formattedRef = refToShare.format();
        boolean hasRef = StringUtils.isNotBlank(formattedRef);
        if (!hasRef) {
            return ref;
        }
        ArrayList applinks = navState.lock;
        LinkType branchType = LinkType.BRANCH_LINK_DOMAIN;
        LinkDescriptor link = null;
        // Only the first descriptor of type BRANCH_LINK_DOMAIN is used; later ones of that type
        // are ignored.
        for (Object entry : applinks) {
            LinkDescriptor applink = (LinkDescriptor) entry;
            if (applink.type == branchType) {
                link = applink;
                break;
            }
        }
        boolean hasLink = false;
        if (link != null) {
            ref = link.key;
        }
        hasLink = StringUtils.isNotBlank(ref);
        if (hasLink) {
            String path = formattedRef.replace("|", "/");
            ref = TextFormat.concat(ref, "?ref=", path);
        }
        return ref;
    }

    /**
     * Precedence is section, then collection, then global settings. hasKey is tested rather than
     * the value, so a section or collection that sets the key to an empty value still overrides
     * the wider level.
     */
    public final String getPhraseEndChars(BookModel book, BookDocument section) {
        String value = "";
        boolean sectionHasValue = section != null && section.getVersionInfo().hasKey("audio-phrase-end-chars");
        if (sectionHasValue) {
            return section.getVersionInfo().getString("audio-phrase-end-chars", value);
        }
        boolean bookHasValue = book != null && book.features.hasKey("audio-phrase-end-chars");
        if (bookHasValue) {
            return book.features.getString("audio-phrase-end-chars", value);
        }
        SettingsList settings = this.readerSettings.getSettings();
        return settings.getString("audio-phrase-end-chars", value);
    }

    public final BookModel getFirstBook() {
        BookModel book = null;
        if (!this.books.isEmpty()) {
            book = (BookModel) this.books.get(0);
        }
        return book;
    }

    public final HistoryList getTtsSettings() {
        if (this.ttsSettings == null) {
            HistoryList list = new HistoryList();
            list.limit = 100;
            list.pendingChange = false;
            this.ttsSettings = list;
        }
        return this.ttsSettings;
    }

    /**
     * Builds translated reasons in a fixed order: verse of the day (only when notRabMode is set),
     * daily reminders, then push notifications, whose flag is read from the page-sizing entries
     * rather than the main settings map.
     */
    public final ArrayList getNotificationReasons() {
        ArrayList reasons = new ArrayList<>();
        ReaderSettings settings = this.readerSettings;
        SettingsList map = settings.getSettings();
        boolean shouldVerseOfDay = map.getBoolean("verse-of-the-day");
        Translator translator = Translator.INSTANCE;
        if (shouldVerseOfDay) {
            boolean notRab = settings.notRabMode;
            if (notRab) {
                String text = translator.translate("Notification_Reason_Verse_Of_The_Day");
                reasons.add(text);
            }
        }
        boolean dailyReminder = map.getBoolean("daily-reminder");
        if (dailyReminder) {
            String reminderText = translator.translate("Notification_Reason_Daily_Reminders");
            reasons.add(reminderText);
        }
        SettingsList settingsMap = settings.pageSizing.entries;
        boolean fcm = settingsMap.getBoolean("firebase-messaging");
        if (fcm) {
            String text = translator.translate("Notification_Reason_Push_Notifications");
            reasons.add(text);
        }
        return reasons;
    }

    public final PlanList getHighlights() {
        if (this.highlights == null) {
            this.highlights = new PlanList();
        }
        return this.highlights;
    }

    public final ContentsRegistry getNotes() {
        if (this.notes == null) {
            this.notes = new ContentsRegistry(3);
        }
        return this.notes;
    }

    public final SectionList getAnnotations() {
        if (this.annotations == null) {
            this.annotations = new SectionList();
        }
        return this.annotations;
    }

    public final ContentRenderer getCache() {
        if (this.cache == null) {
            this.cache = new ContentRenderer(1);
        }
        return this.cache;
    }

    /**
     * True as soon as any contents screen in the configuration holds at least one item; an empty
     * registry, or screens that are all empty, give false.
     */
    public final boolean hasChapterContent() {
        ChapterShareManager config = this.readerConfig;
        boolean empty = ((ContentsRegistry) config.context).isEmpty();
        if (!empty) {
            Iterator iterator = ((ContentsRegistry) config.context).iterator();
            while (iterator.hasNext()) {
                ContentsScreen data = (ContentsScreen) iterator.next();
                empty = data.items.isEmpty();
                if (!empty) {
                    return true;
                }
            }
        }
        return false;
    }

    public final boolean hasHighlights() {
        return this.highlights != null && !this.highlights.isEmpty();
    }

    public final boolean hasNotes() {
        return this.notes != null && !this.notes.isEmpty();
    }

    public final boolean hasBookmarks() {
        return this.bookmarks != null && !this.bookmarks.isEmpty();
    }

    /**
     * Returns true as soon as any loaded collection passes hasUnlockedChapter; with no collections
     * it returns false.
     */
    public final boolean hasLockedBooks() {
        Iterator iterator = this.books.iterator();
        while (iterator.hasNext()) {
            BookModel book = (BookModel) iterator.next();
            boolean unlocked = hasUnlockedChapter(book);
            if (unlocked) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only in two-pane mode with extras: both panels' positions must show a border,
     * "show-single-border-two-panes" must be set, and "border-enabled" must not be false (it
     * defaults to true). In every other mode the result is false.
     */
    public final boolean showTwoPaneBorder() {
        boolean noPanes = false;
        boolean enabled = false;
        ReaderSettings settings = this.readerSettings;
        if (settings.hasExtras() && settings.paneMode == PaneMode.TWO_PANE) {
            BookModel leftPane = this.getFirstPanelBook();
            boolean left = shouldShowBorder(positionFor(leftPane, this.currentChapter));
            BookModel rightPane = this.getSecondPanelBook();
            boolean right = shouldShowBorder(positionFor(rightPane, this.currentChapter));
            enabled = left && right && settings.getSettings().getBoolean("show-single-border-two-panes");
            return enabled && settings.featureFlags.getBoolean("border-enabled", true);
        }
        return noPanes;
    }

    /**
     * The lists for pane indexes 1 and 2 use the same selector key, so they hold the same
     * collections, and the list for index 2 starts with a null that is skipped. Collections are
     * counted once by identity, and the result is true when more than two distinct ones qualify.
     */
    public final boolean hasManyBookLayouts() {
        ArrayList[] allLists = {
                getLayoutBooks(PaneMode.VERSE_BY_VERSE, 0),
                getLayoutBooks(PaneMode.VERSE_BY_VERSE, 1),
                getLayoutBooks(PaneMode.VERSE_BY_VERSE, 2)
        };
        IdentityHashMap seen = new IdentityHashMap<>();
        List bookList = new ArrayList();
        for (ArrayList layoutBooks : allLists) {
            for (Object entry : layoutBooks) {
                BookModel book = (BookModel) entry;
                if (book != null && !seen.containsKey(book)) {
                    seen.put(book, Boolean.TRUE);
                    bookList.add(book);
                }
            }
        }
        return bookList.size() > 2;
    }

    /**
     * Every pending item is passed to markWebm, then, for each chapter, overlay segments (or the
     * primary timing when an overlay has no segments) and media references whose file name is not
     * blank. The return value is whatever those calls leave in the array given to BooleanHolder;
     * it starts false.
     */
    public final boolean resolveAllLinks() {
        boolean[] found = new boolean[1];
        found[0] = false;
        BooleanHolder result = new BooleanHolder(found);
        Iterator outerIterator = this.pending.iterator();
        while (outerIterator.hasNext()) {
            MediaItem2 item = (MediaItem2) outerIterator.next();
            item.markWebm(result);
        }
        Iterator bookIterator = this.books.iterator();
        while (bookIterator.hasNext()) {
            BookModel book = (BookModel) bookIterator.next();
            Iterator chapterIterator = book.sections.iterator();
            while (chapterIterator.hasNext()) {
                BookDocument chapter = (BookDocument) chapterIterator.next();
                Iterator element = null;
                if (chapter.overlays != null) {
                    element = chapter.overlays.iterator();
                }
                while (element != null && element.hasNext()) {
                    PlaybackState overlay = (PlaybackState) element.next();
                    if (overlay.hasSegments()) {
                        Iterator segmentIterator = overlay.getSegments().iterator();
                        while (segmentIterator.hasNext()) {
                            MediaItem2 segment = (MediaItem2) segmentIterator.next();
                            if (StringUtils.isNotBlank(segment.fileName)) {
                                segment.markWebm(result);
                            }
                        }
                        continue;
                    }
                    if (overlay.hasPrimaryLabel()) {
                        MediaItem2 primary = overlay.getPrimaryTiming();
                        if (StringUtils.isNotBlank(primary.fileName)) {
                            primary.markWebm(result);
                        }
                    }
                }
                Iterator mediaIterator = null;
                if (chapter.mediaRefs != null) {
                    mediaIterator = chapter.mediaRefs.iterator();
                }
                while (mediaIterator != null && mediaIterator.hasNext()) {
                    MediaItem2 media = ((MediaRef) mediaIterator.next()).media;
                    if (StringUtils.isNotBlank(media.fileName)) {
                        media.markWebm(result);
                    }
                }
            }
        }
        return found[0];
    }

    /**
     * Rebuilds the panels from the stored pane of the current pane mode, which also clears page
     * subtitles through applyLayout.
     */
    public final void reloadCurrentLayout() {
        PaneMode mode = this.readerSettings.paneMode;
        Pane pane = this.readerSettings.panelModes.getPane(mode);
        this.applyLayout(pane);
    }

    /**
     * A section value of "yes" or "no" overrides the global setting; any other text, including the
     * empty default, falls back to it.
     */
    public final boolean shouldGoToNextChapter(BookDocument book) {
        boolean value = this.readerSettings.settingsMap.getBoolean("audio-goto-next-chapter");
        if (book != null) {
            String feature = book.getVersionInfo().getString("audio-goto-next-chapter", "");
            if (feature != null) {
                if (feature.equals("yes")) {
                    return true;
                }
                if (feature.equals("no")) {
                    return false;
                }
            }
        }
        return value;
    }

    /**
     * Case-insensitive linear scan over the loaded collections; blank codes return false without
     * scanning.
     */
    public final boolean hasCollection(String code) {
        if (StringUtils.isNotBlank(code)) {
            for (BookModel book : this.books) {
                boolean matches = book.getBookId().equalsIgnoreCase(code);
                if (matches) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A locked page reads "show-border-intro" instead of "show-border". The section accepts
     * "yes"/"true" and "no"/"false"; any other value, or no section, uses the global
     * "show-border".
     */
    public final boolean shouldShowBorder(BookPosition navState) {
        BookDocument book = navState.document;
        Section page = navState.section;
        boolean defaultValue = this.readerSettings.getSettings().getBoolean("show-border");
        if (book != null) {
            String key = "show-border";
            if (page != null && page.locked) {
                key = "show-border-intro";
            }
            String result = book.getVersionInfo().getString(key, "");
            if (StringUtils.isNotBlank(result)) {
                if (result.equals("yes") || result.equals("true")) {
                    return true;
                }
                if (result.equals("no") || result.equals("false")) {
                    return false;
                }
            }
        }
        return defaultValue;
    }

    public final boolean hasAudioPlayback() {
        boolean hasPlanningItem = this.audioPlayer != null && this.audioPlayer.payload != null;
        return hasPlanningItem;
    }

    /**
     * True when the first collection has sections, any contents screen has items, or notes exist;
     * hasNotes does not create the notes store.
     */
    public final boolean hasPlayableContent() {
        boolean hasBookContent = this.getFirstBook() != null && !this.getFirstBook().sections.isEmpty();
        boolean hasPlayable = hasBookContent || this.hasChapterContent() || this.hasNotes();
        return hasPlayable;
    }

    /**
     * The collection is always appended to books, even with a blank id; only a non-blank id enters
     * the index, and a repeated id replaces the earlier map entry while both stay in the list.
     */
    public final BookModel addBook(String bookCode) {
        BookModel bookStatus = new BookModel(bookCode, this.readerSettings.readingMode);
        this.books.add(bookStatus);
        if (StringUtils.isNotBlank(bookStatus.bookId)) {
            String key = bookStatus.getBookId().toUpperCase();
            this.booksByName.put(key, bookStatus);
        }
        return bookStatus;
    }

    /**
     * Stops at the first section for which isBloomPlayer holds; the labeled break leaves both
     * loops at once.
     */
    public final boolean hasAnyPlayableChapter() {
        boolean hasExtendedChapter = false;
        bookLoop:
        for (BookModel book : this.books) {
            for (Object entry : book.sections) {
                BookDocument section = (BookDocument) entry;
                hasExtendedChapter = section.isBloomPlayer();
                if (hasExtendedChapter) {
                    break bookLoop;
                }
            }
        }
        return hasExtendedChapter;
    }

    /**
     * Rebuilds the upper-cased index from the list; when two collections share an id, the later
     * one in the list wins.
     */
    public final void rebuildBookIndex() {
        this.booksByName.clear();
        Iterator iterator = this.books.iterator();
        while (iterator.hasNext()) {
            BookModel book = (BookModel) iterator.next();
            if (book != null && StringUtils.isNotBlank(book.bookId)) {
                String key = book.getBookId().toUpperCase();
                this.booksByName.put(key, book);
            }
        }
    }

    /**
     * A hidden section is replaced by the group section that the first matching collection's
     * getGroupSection returns; when no collection returns one, the current chapter becomes null.
     */
    public final void setCurrentChapter(BookDocument section) {
        if (section != null && section.hiddenFlag) {
            BookDocument parentSection = null;
            Iterator booksIterator = this.books.iterator();
            while (booksIterator.hasNext()) {
                BookModel book = (BookModel) booksIterator.next();
                parentSection = book.getGroupSection(section);
                if (parentSection != null) {
                    break;
                }
            }
            section = parentSection;
        }
        this.currentChapter = section;
    }

    /**
     * Setting the same reference again returns at once, leaving the repeat mode untouched.
     */
    public final void setCurrentPosition(Section newPosition) {
        Section parentPage;
        if (newPosition == this.currentPosition) {
            return;
        }
        // The group mapping runs only when either pane has a tab index above 0 and the new page
        // belongs neither to the current chapter's pages nor to its intro page.
        boolean isDoublePane = getTabIndex(0) > 0 || getTabIndex(1) > 0;
        if (isDoublePane && this.currentChapter != null && newPosition != null
                && !this.currentChapter.getPages().contains(newPosition)
                && newPosition != this.currentChapter.getIntroPage()) {
            parentPage = null;
            Iterator bookIterator = this.books.iterator();
            while (bookIterator.hasNext()) {
                BookModel book = (BookModel) bookIterator.next();
                ResourceList mainList = book.sections;
                for (Object groupEntry : book.groups) {
                    ContentGroup group = (ContentGroup) groupEntry;
                    String groupId = group.groupId;
                    Iterator chapterIterator = group.iterator();
                    while (chapterIterator.hasNext()) {
                        BookDocument chapter = (BookDocument) chapterIterator.next();
                        List containedPages = chapter.getPages();
                        // A page inside a grouped chapter maps to the page of the same level in
                        // the section named by the group id; when no section has that name the
                        // search moves on to the next chapter. An intro page maps to that
                        // section's intro page.
                        if (containedPages.contains(newPosition)) {
                            BookDocument groupSection = mainList.findNamed(groupId);
                            if (groupSection != null) {
                                parentPage = groupSection.findPage(newPosition.level);
                                break;
                            }
                            continue;
                        }
                        Section intro = chapter.getIntroPage();
                        if (intro == newPosition) {
                            BookDocument sectionWithIntro = mainList.findNamed(groupId);
                            if (sectionWithIntro != null) {
                                parentPage = sectionWithIntro.getIntroPage();
                                break;
                            }
                        }
                    }
                    if (parentPage != null) {
                        break;
                    }
                }
                if (parentPage != null) {
                    break;
                }
            }
        } else {
            // Without a tab offset, or when the page already belongs to the current chapter, the
            // page is stored as given.
            parentPage = newPosition;
        }

        // A saved key that byKey does not map yields null and leaves the stored mode untouched.
        // resolveRepeatMode never returns REPEAT_SELECTION, so a saved REPEAT_SELECTION is replaced as
        // soon as a new position is set.
        String savedMode = this.readerSettings.featureFlags.getString("repeat-mode", null);
        RepeatMode repeatMode = savedMode != null ? (RepeatMode) RepeatMode.byKey.get(savedMode) : null;
        if (repeatMode == RepeatMode.REPEAT_SELECTION) {
            repeatMode = this.resolveRepeatMode(this.currentChapter, parentPage);
            this.readerSettings.featureFlags.put("repeat-mode", repeatMode.value);
        } else if (repeatMode == RepeatMode.REPEAT_OFF_CONTINUE_TO_NEXT_PAGE) {
            repeatMode = this.resolveRepeatMode(this.currentChapter, parentPage);
            this.readerSettings.featureFlags.put("repeat-mode", repeatMode.value);
        }

        // May store null when the group search found no matching section or page.
        this.currentPosition = parentPage;
    }

    /**
     * Gathers the distinct non-blank section headings of all collections in first-seen order and
     * makes sure each has a colour for every preset theme. A heading that already has an entry
     * only gets colours for presets it lacks or holds blank, computed from its position in the
     * list; a new heading is added at the end and gets all preset colours computed from that last
     * index.
     */
    public final void updateCustomLabels() {
        ReaderSettings settings = this.readerSettings;
        LanguageList langs = settings.themes;
        ArrayList labels = new ArrayList<>();
        Iterator iterator = this.books.iterator();
        while (iterator.hasNext()) {
            BookModel book = (BookModel) iterator.next();
            ArrayList bookLabels = new ArrayList<>();

            Iterator bookIterator = book.sections.iterator();
            while (bookIterator.hasNext()) {
                BookDocument chapter = (BookDocument) bookIterator.next();
                String heading = chapter.heading;
                boolean isNotBlank = StringUtils.isNotBlank(heading);
                if (isNotBlank && !bookLabels.contains(heading)) {
                    bookLabels.add(heading);
                }
            }

            Iterator labelIterator = bookLabels.iterator();
            while (labelIterator.hasNext()) {
                String label = (String) labelIterator.next();
                boolean isLabelAdded = labels.contains(label);
                if (!isLabelAdded) {
                    labels.add(label);
                }
            }
        }

        Iterator found = labels.iterator();
        while (found.hasNext()) {
            String label = (String) found.next();

            boolean isCustomLabel = langs.findLanguage(label) != null;
            if (isCustomLabel) {
                KeyValueList colors = langs.findLanguage(label);
                int i = langs.indexOf(colors);
                Iterator labelIterator1 = settings.presets.iterator();
                while (labelIterator1.hasNext()) {
                    NamedFlag theme = (NamedFlag) labelIterator1.next();
                    String name = theme.name;
                    PropertyEntry color = colors.findEntry(name);
                    boolean isColorEmpty = color == null || StringUtils.isBlank(color.value);
                    if (isColorEmpty) {
                        String item2 = theme.name;
                        String newColor = ThemeColors.getShadeColor(i, settings.searchText, item2);
                        colors.put(item2, newColor);
                    }
                }
                continue;
            }

            KeyValueList colors = langs.addLanguage(label);
            int i = langs.size() - 1;
            Iterator labelIterator1 = settings.presets.iterator();
            while (labelIterator1.hasNext()) {
                NamedFlag theme = (NamedFlag) labelIterator1.next();
                String newColor = ThemeColors.getShadeColor(i, settings.searchText, theme.name);
                colors.entries.add(new PropertyEntry(theme.name, newColor));
            }
        }
    }

    /**
     * Switches to single-pane mode and replaces that pane's stored items with this collection
     * alone, so the choice stays in the panel modes as well as the panels.
     */
    public final void showSinglePane(BookModel book) {
        ReaderSettings settings = this.readerSettings;
        PaneMode mode1 = PaneMode.SINGLE_PANE;
        settings.paneMode = mode1;
        Pane pane = settings.panelModes.getPane(mode1);
        pane.items.clear();
        pane.items.addItem(book.getBookId());
        this.applyLayout(pane);
    }

    /**
     * Panels are rebuilt in template order, skipping names that match no loaded collection. An
     * empty result takes the first collection; a template that is not single-pane gets the second
     * loaded collection appended when fewer than two panels resulted and more than one collection
     * is loaded.
     */
    public final void applyLayout(Pane template) {
        List targetList = this.getPanels();
        int bookCount = this.books.size();
        targetList.clear();

        ArrayList sourceList = template.items;
        Iterator iterator = sourceList.iterator();
        while (iterator.hasNext()) {
            PanelEntry panel = (PanelEntry) iterator.next();
            BookModel book = this.findBookByName(panel.name);
            if (book != null) {
                targetList.add(book);
            }
        }

        boolean isEmpty = targetList.isEmpty();
        if (isEmpty && bookCount > 0) {
            targetList.add(this.books.get(0));
        }

        boolean isSinglePane = template.book == PaneMode.SINGLE_PANE;
        boolean needsSecondPane = !isSinglePane && targetList.size() < 2 && bookCount > 1;
        if (needsSecondPane) {
            targetList.add(this.books.get(1));
        }

        // Subtitles on every page are cleared after each layout change.
        this.clearChapterLinks();
    }

    /**
     * Returns the session to empty, keeping the highlight and annotation stores but emptying them,
     * and keeping the audio player instance with its owner, extra and payload cleared. Notes,
     * text-to-speech history, cache, assistant and section caches are not touched.
     */
    public final void reset() {
        this.pending.items.clear();
        this.videos.clear();
        this.menuItems.clear();
        this.config.clear();
        this.readerSettings.initialize();
        this.books.clear();
        this.booksByName.clear();
        this.currentChapter = null;
        this.currentPosition = null;
        this.activeBookId = "";
        this.panels = null;
        this.pages = null;
        this.pendingSelection = null;

        if (this.highlights != null) {
            this.highlights.clear();
        }

        if (this.audioPlayer != null) {
            this.audioPlayer.owner = null;
            this.audioPlayer.extra = null;
            this.audioPlayer.payload = null;
        }

        if (this.annotations != null) {
            this.annotations.clear();
        }
    }

    /**
     * Always recomputes the list and stores it in sectionCache. getChapters returns that cache when
     * present, so a change to "hide-empty-chapters" applies to a section only after this runs
     * again for it.
     */
    public final List chaptersFor(BookDocument section) {
        if (section == null) return null;

        boolean shouldHideEmpty = this.readerSettings.settingsMap.getBoolean("hide-empty-chapters");
        List result;
        if (shouldHideEmpty) {
            result = section.getVisiblePages();
        } else {
            result = section.getPages();
        }
        section.sectionCache = result;
        return result;
    }

    /**
     * Sets subtitle to null on every page and intro page of every section, and again on the
     * sections of any group that contains the section.
     */
    public final void clearChapterLinks() {
        for (BookModel book : this.books) {
            for (Object entry : book.sections) {
                BookDocument chapter = (BookDocument) entry;
                // Clear subtitle from all pages
                Iterator idx = chapter.pages != null ? chapter.pages.iterator() : null;
                while (idx != null && idx.hasNext()) {
                    Section page = (Section) idx.next();
                    page.subtitle = null;
                }

                // Clear subtitle from intro page
                Section intro = chapter.introPage;
                if (intro != null) {
                    intro.subtitle = null;
                }

                // Check if chapter is part of groups
                ArrayList groups = book.groupOf(chapter);
                if (groups == null) continue;

                // Clear subtitles from grouped chapters
                Iterator groupIterator = groups.iterator();
                while (groupIterator.hasNext()) {
                    BookDocument grouped = (BookDocument) groupIterator.next();
                    idx = grouped.pages != null ? grouped.pages.iterator() : null;
                    while (idx != null && idx.hasNext()) {
                        Section gPage = (Section) idx.next();
                        gPage.subtitle = null;
                    }
                    Section gIntro = grouped.introPage;
                    if (gIntro != null) {
                        gIntro.subtitle = null;
                    }
                }
            }
        }
    }

    public final AssistantManager getAssistant() {
        if (this.tabState == null) {
            this.tabState = new AssistantManager();
        }
        return this.tabState;
    }

    /**
     * The second panel's collection reads "tab-index1" and any other collection reads
     * "tab-index0"; a positive offset selects a section of the group through resolvePosition,
     * otherwise the given section and current position are used. Example: "tab-index1" set to 2
     * for the second panel selects the second section of its group.
     */
    public final BookPosition positionFor(BookModel book, BookDocument section) {
        Section currentPos = this.resolveCurrentPosition();
        int panelIndex = book == this.getSecondPanelBook() ? 1 : 0;
        int offset = this.getTabIndex(panelIndex);
        BookPosition result = offset > 0
                ? resolvePosition(book, section, currentPos, offset)
                : new BookPosition(section, book, currentPos);
        return result;
    }

    public final BookModel getSecondPanelBook() {
        BookModel result = this.getPanels().size() > 1 ? (BookModel) this.getPanels().get(1) : null;
        return result;
    }

    /**
     * Searches each collection's sections first and then its groups, returning the first
     * collection that holds the section; null when none does.
     */
    public final BookModel getBookModel(BookDocument section) {
        if (section == null) {
            return null;
        }
        for (BookModel book : this.books) {
            if (book.sections.contains(section)) {
                return book;
            }

            Iterator iterator = book.groups.iterator();
            while (iterator.hasNext()) {
                ContentGroup group = (ContentGroup) iterator.next();
                if (group.contains(section)) {
                    return book;
                }
            }
        }
        return null;
    }

    /**
     * The index lookup uses the upper-cased name; when it misses, a case-insensitive scan of the
     * list finds collections that are loaded but not indexed.
     */
    public final BookModel findBookByName(String name) {
        if (StringUtils.isNotBlank(name)) {
            BookModel book = this.booksByName.get(name.toUpperCase());
            if (book == null) {
                for (BookModel b : this.books) {
                    if (b.getBookId().equalsIgnoreCase(name)) {
                        return b;
                    }
                }
            }
            return book;
        }
        return null;
    }

    /**
     * Matches a collection whose activeSection equals the id; ids of zero or below return null at
     * once.
     */
    public final BookModel findBookById(int id) {
        if (id <= 0) return null;
        for (BookModel book : this.books) {
            if (book.activeSection == id) return book;
        }
        return null;
    }

    /**
     * Picks collections whose settings allow the layout with the ordinal of mode, each case
     * reading its own keys; paneIndex 0 reads the "-1" selector and any other index the "-2"
     * selector. For paneIndex 2 or more the list starts with a null entry, and an ordinal outside
     * 0 to 2 adds no collection.
     */
    public final ArrayList getLayoutBooks(PaneMode mode, int paneIndex) {
        ArrayList<BookModel> result = new ArrayList<>();

        if (paneIndex >= 2) {
            result.add(null);
        }

        for (BookModel book : this.books) {
            SettingsList settings = book.features;

            switch (mode.ordinal()) {
                case 0: {
                    boolean canSinglePane = settings.getBoolean("bc-layout-allow-single-pane")
                            && settings.getBoolean("bc-layout-selector-single-pane")
                            && !settings.getBoolean("bc-layout-restricted");
                    if (canSinglePane) {
                        result.add(book);
                    }
                    break;
                }
                case 1: {
                    boolean canTwoPane = settings.getBoolean("bc-layout-allow-two-pane")
                            && settings.getBoolean(paneIndex == 0 ? "bc-layout-selector-two-pane-1" : "bc-layout-selector-two-pane-2");
                    if (canTwoPane) {
                        result.add(book);
                    }
                    break;
                }
                case 2: {
                    boolean canVerseByVerse = settings.getBoolean("bc-layout-allow-verse-by-verse")
                            && settings.getBoolean(paneIndex == 0 ? "bc-layout-selector-verse-by-verse-1" : "bc-layout-selector-verse-by-verse-2");
                    if (canVerseByVerse) {
                        result.add(book);
                    }
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Uses the section's cached page list when present, otherwise builds and caches it through
     * chaptersFor.
     */
    public final List getChapters(BookDocument section) {
        if (section == null) return null;
        List cached = section.sectionCache;
        return cached == null ? this.chaptersFor(section) : cached;
    }

    /**
     * Falls back to the first loaded collection when no panels are set, and returns null when
     * neither exists.
     */
    public final BookModel getFirstPanelBook() {
        BookModel result;
        if (!this.getPanels().isEmpty()) {
            result = (BookModel) this.getPanels().get(0);
        } else {
            result = this.getFirstBook();
        }
        return result;
    }

    /**
     * Puts the collection in the first panel of the current layout, keeping the other panels,
     * and rebuilds the panels from it.
     */
    public final void setFirstPanelBook(BookModel book) {
        ReaderSettings settings = this.readerSettings;
        Pane pane = settings.panelModes.getPane(settings.paneMode);
        // Edits the stored pane in place, so the new first collection stays in the panel modes for
        // later layout reloads.
        if (pane.items.isEmpty()) {
            pane.items.addItem(book.getBookId());
        } else {
            ((PanelEntry) pane.items.get(0)).name = book.getBookId();
        }
        this.applyLayout(pane);
    }

    public final List getPanels() {
        if (this.panels == null) {
            this.panels = new ArrayList<>();
        }
        return this.panels;
    }

    /**
     * Reads the integer flag "tab-index" plus the pane index, default 0; pane 1 reads
     * "tab-index1".
     */
    public final int getTabIndex(int paneIndex) {
        return this.readerSettings.featureFlags.getInt(0, "tab-index" + paneIndex);
    }

    /** The app's radio stations, in configuration order. */
    public final app.radio.RadioStationList radioStations = new app.radio.RadioStationList();

    public final app.radio.RadioStationList getRadioStations() {
        return radioStations;
    }

    public final boolean hasRadioStations() {
        return !radioStations.isEmpty();
    }

    /**
     * True when the app has contents screens: the home that the reader's back navigation falls
     * back to.
     */
    public final boolean hasSchedule() {
        // Unlike hasChapterContent, screens count here even when they hold no items.
        ContentsRegistry screens = (ContentsRegistry) readerConfig.context;
        return screens != null && !screens.isEmpty();
    }

    /**
     * After a book has been loaded for the reader: when the current position is not one of the
     * book's pages (nor its intro page), it moves to the book's first page.
     */
    public final void finishLoading(BookDocument book) {
        if (book == null) {
            return;
        }
        Section position = this.currentPosition;
        // Moving goes through setCurrentPosition, so group mapping and the repeat-mode update
        // apply; a book with no first page leaves the position unchanged.
        if (position == null || (!book.getPages().contains(position) && position != book.introPage)) {
            Section first = book.firstPage();
            if (first != null) {
                setCurrentPosition(first);
            }
        }
    }

    /** Position, in the reader's pager, of the page shown for the current chapter. */
    public int pageIndex;
}
