package app.html;

import app.captions.ReadingState;
import app.fonts.FontFaceList;
import app.main.DataManager;
import app.media4.InsertPosition;
import app.media4.MediaItem2;
import app.media4.SourceList;
import app.media4.TrackEntry;
import app.media4.TrackList;
import app.network2.ApiRequestBuilder;
import app.notes.BlockDisplay;
import app.notes.EntryList;
import app.notes.Note;
import app.notes.ResourceGroup;
import app.notes.SectionList;
import app.notes.TitleDisplay;
import app.plan.PlanItem;
import app.plan.PlanSetup;
import app.playback.Playlist;
import app.reader2.BibleBooks;
import app.reader2.BookDocument;
import app.reader2.BookModel;
import app.reader2.ReaderSession;
import app.reader2.ScriptureReference;
import app.reader2.Section;
import app.reader2.VerseRange;
import app.settings2.CallerType;
import app.settings2.PlayButtonSize;
import app.util3.StringUtils;
import app.util3.Translator;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

// Members used here and declared elsewhere in this class:
//   public static boolean isReferenceCached(BookModel bookModel, BookDocument doc, Section section, TrackEntry track)
//   public static void closeHeadingDiv(StringBuilder builder, ViewState state, boolean show)
//   public static void closeNoteDiv(StringBuilder builder, ViewState state)
//   public static void closeFootnoteDiv(StringBuilder builder, ViewState state)
//   public final void openResourceBlock(StringBuilder builder, ViewState state, String s, boolean show, String s2)
//   public final void renderItems(FontFaceList fontFaces, BookModel bookModel, BookDocument doc, Section section, StringBuilder builder, ApiRequestBuilder request)
//   public final String renderBody(BookDocument doc, BookModel bookModel, Section section)
//   public final String renderImage(ApiRequestBuilder request, String s, String s2, String s3, String s4, ViewState state)
//   public final String renderSection(BookModel bookModel, BookDocument doc)
public final class HtmlRenderer extends BaseReaderFragment {
    /**
     * Matches a chord in square brackets and captures it without the brackets. Examples: "[C]",
     * "[F#m7]", "[Bbsus4/D]" or "[N.C.]", giving "C", "F#m7", "Bbsus4/D" and "N.C.".
     */
    public static final Pattern CHORD_PATTERN = Pattern.compile("\\[((?:N\\.?C\\.?)|(?:[A-G](?:[#b])?(?:(?:maj|min|dim|aug|sus|add|m)?[0-9]*(?:[#b][0-9]*)?)*(?:/[A-G](?:[#b])?)?))\\]");

    public final ReaderSession book;
    public final boolean audioEnabled;
    public final DecimalFormat numberFormat;

    public boolean showChapterNumbers;
    public boolean collapsibleEnabled;
    public boolean allowWordBreaks;        public boolean explanatoryTextCollapsible;
    public DataManager displayMode;

    public CallerType bibleSettings;

    public String backgroundColor;
    public String allowedChars;

    public SourceList footnotes;
    public final String bookId;
    public List pendingItems;
    public BookModel currentBook = null;
    public Pattern cachedPattern = null;

    /**
     * Writes extra content for one insert position, in a fixed order: note resources, videos,
     * images, then reading-plan progress. Returns true when any of these was written.
     */
    public final boolean appendSectionContent(InsertPosition position, StringBuilder builder, ApiRequestBuilder request, ViewState state) {
        BookDocument bookDoc = state.document;
        BookModel bookModel = state.bookModel;
        Section section = state.section;

        boolean renderedResource = false;

        if (position == InsertPosition.AFTER && section != null && section.segments != null) {

            boolean hasSegments = false;
            for (EntryList list : (ArrayList<EntryList>) section.segments) {
                if (!list.isEmpty()) {
                    hasSegments = true;
                    break;
                }
            }

            if (hasSegments) {
                // Parsed once and compared with every item's end verse below.
                int verseNumber = StringUtils.parseTrailingInt(state.verseText);
                if (section.segments == null)
                    section.segments = new ArrayList<>();
                for (EntryList list : (ArrayList<EntryList>) section.segments)
                    for (ResourceGroup item : list) {
                        ScriptureReference reference = item.source;

                        // The resource goes after the last verse its reference covers. The number
                        // at the end of state.verseText must equal the reference's end verse.
                        if (verseNumber == reference.endVerse()) {

                            SectionList store = book.getAnnotations();
                            Note note = store.findSection(list.title);
                            FontFaceList fontList = item.getResourceList();
                            // Open footnote and note divs are closed first, so the resource block
                            // is not nested inside them.
                            closeFootnoteDiv(builder, state);
                            closeNoteDiv(builder, state);

                            // The note's own block style is read first; an unknown or empty value
                            // leaves DEFAULT in place.
                            BlockDisplay blockStyle = BlockDisplay.DEFAULT;
                            String raw = note.getStyles().getString("block-display", "");
                            if (raw != null) {
                                BlockDisplay match = (BlockDisplay) BlockDisplay.lookup.get(raw);
                                if (match != null)
                                    blockStyle = match;
                            }
                            // The store-wide style is used when the note gives no known value. It
                            // is also used when the note explicitly names the default style.
                            if (blockStyle == BlockDisplay.DEFAULT) {
                                raw = store.getStyles().getString("block-display", "");
                                if (raw != null) {
                                    BlockDisplay match = (BlockDisplay) BlockDisplay.lookup.get(raw);
                                    if (match != null)
                                        blockStyle = match;
                                }
                            }
                            boolean collapsible = blockStyle == BlockDisplay.COLLAPSIBLE;

                            // The title mode is read only from the note, with no store-wide
                            // fallback, and defaults to the formatted reference.
                            TitleDisplay titleMode = TitleDisplay.REFERENCE;
                            raw = note.getStyles().getString("title-display", "");
                            if (raw != null) {
                                TitleDisplay match = (TitleDisplay) TitleDisplay.lookup.get(raw);
                                if (match != null)
                                    titleMode = match;
                            }

                            String title;
                            // This switch follows the declaration order of TitleDisplay, so
                            // reordering that enum changes which title is picked. 0 formats the
                            // reference, 1 uses the note title, and 2 uses the custom template. A
                            // template such as "Notes on %reference%" gets the formatted reference
                            // put in place of the placeholder.
                            switch (titleMode.ordinal()) {
                                case 0:
                                    title = ReaderSession.formatReference(bookModel, reference, false, true);
                                    break;
                                case 1:
                                    title = note.title;
                                    break;
                                case 2:
                                    title = note.getStyles().getString("title-display-custom", "");
                                    if (title.contains("%reference%")) {
                                        String referenceStr = ReaderSession.formatReference(bookModel, reference, false, true);
                                        title = title.replace("%reference%", referenceStr);
                                    }
                                    break;
                                default:
                                    title = "";
                                    break;
                            }

                            String idSuffix = note.id;
                            openResourceBlock(builder, state, title, collapsible, "resource-" + idSuffix);
                            renderItems(fontList, state.bookModel, state.document, state.section, builder, request);
                            closeHeadingDiv(builder, state, collapsible);
                            renderedResource = true;
                            // This break leaves only the loop over this list's items. So each
                            // segment list adds at most one resource block here, while the other
                            // lists are still checked.
                            break;
                        }
                    }
            }
        }

        boolean renderedVideo = false;
        if (state.videos != null && !state.videos.isEmpty()) {
            String raw = ((ReaderSession) session).settings.getProperties().getString("display-videos-in-bible-text", "normal");
            PlayButtonSize videoSetting = raw != null ? (PlayButtonSize) PlayButtonSize.byValue.get(raw) : null;

            // Videos are hidden only when the document has a language and the setting is HIDDEN.
            // An unrecognised setting gives null, and the videos still show.
            if (!BookDocument.hasLanguage(bookDoc) || videoSetting != PlayButtonSize.HIDDEN) {
                VerseRange range = new VerseRange(state.verseText);
                for (MediaItem2 item : ((ArrayList<MediaItem2>) state.videos)) {
                    // An item without tracks gets an empty list, which it keeps, so the loop below
                    // never sees null.
                    if (item.tracks == null)
                        item.tracks = new TrackList();
                    for (TrackEntry track : (ArrayList<TrackEntry>) item.tracks)
                        if (track.position == position) {
                            ScriptureReference reference = track.source;

                            if (isReferenceCached(bookModel, bookDoc, section, track)) {
                                boolean visible;
                                // The cases follow the declaration order of InsertPosition. The
                                // first two positions show a video only when the current verse
                                // range contains the track's start verse. Positions 2 and 3 always
                                // show it, and any other position never does.
                                switch (position.ordinal()) {
                                    case 0:
                                    case 1:
                                        visible = range.containsVerse(reference.startVerse());
                                        break;
                                    case 2:
                                    case 3:
                                        visible = true;
                                        break;
                                    default:
                                        visible = false;
                                        break;
                                }
                                if (visible) {
                                    closeNoteDiv(builder, state);
                                    writeVideo(builder, item, request);
                                    renderedVideo = true;
                                }
                            }
                        }
                }
            }
        }

        boolean renderedImage = false;
        if (state.images != null && !state.images.isEmpty()) {
            String raw = ((ReaderSession) session).settings.getProperties().getString("display-images-in-bible-text", "normal");
            PlayButtonSize imageSetting = raw != null ? (PlayButtonSize) PlayButtonSize.byValue.get(raw) : null;

            boolean imagesEnabled = true;
            // Same rule as for videos: an unknown setting value leaves images enabled.
            if (BookDocument.hasLanguage(bookDoc) && imageSetting == PlayButtonSize.HIDDEN)
                imagesEnabled = false;

            if (imagesEnabled) {
                VerseRange range = new VerseRange(state.verseText);
                for (ReadingState item : ((ArrayList<ReadingState>) state.images)) {
                    for (TrackEntry track : (ArrayList<TrackEntry>) item.getExtras()) {
                        if (track.position == position) {
                            ScriptureReference reference = track.source;

                            if (isReferenceCached(bookModel, bookDoc, section, track)) {
                                boolean visible;
                                // Same ordinal rule as for videos: the first two positions need
                                // the start verse to be in range, and positions 2 and 3 always
                                // show the image.
                                switch (position.ordinal()) {
                                    case 0:
                                    case 1:
                                        visible = range.containsVerse(reference.startVerse());
                                        break;
                                    case 2:
                                    case 3:
                                        visible = true;
                                        break;
                                    default:
                                        visible = false;
                                        break;
                                }
                                if (visible) {
                                    closeNoteDiv(builder, state);
                                    // A non-blank track url becomes the image's alt text;
                                    // otherwise the alt text is empty.
                                    String altText = StringUtils.isNotBlank(track.url) ? track.url : "";
                                    builder.append(renderImage(request, "", item.path, altText, "", state));
                                    renderedImage = true;
                                }
                            }
                        }
                    }
                }
            }
        }

        boolean renderedPlan = false;
        // The plan progress block appears only after a verse or at the bottom. It appears at most
        // once per ViewState, because the flag is set when it is written.
        if (position == InsertPosition.AFTER || position == InsertPosition.BOTTOM) {
            if (book.hasAudioPlayback() && !state.planProgressShown) {
                Playlist audioPlayer = book.getAudioPlayer();
                PlanItem task = (PlanItem) audioPlayer.owner;
                if (!task.isCompleted() && task.hasReference()) {
                    ScriptureReference reference = task.reference;

                    int chapter = section.level;
                    // The plan's book is matched against the page label without regard to case; a
                    // blank book never matches.
                    if (StringUtils.isNotBlank(reference.book) && reference.book.equalsIgnoreCase(bookDoc.pageLabel)) {
                        boolean chapterMatches = false;
                        // For a range, any chapter from start to end inclusive matches; otherwise
                        // only the start chapter does.
                        if (reference.isRange()) {
                            if (chapter >= reference.startChapter && chapter <= reference.endChapter)
                                chapterMatches = true;
                        } else if (chapter == reference.startChapter) {
                            chapterMatches = true;
                        }

                        if (chapterMatches) {
                            boolean isCurrent;
                            boolean stillReading;
                            // On a single-chapter reading, or the last chapter of a range, the
                            // block belongs after the reading's end verse. A reading that ends in
                            // a later chapter falls to the else branch.
                            if (!reference.isRange() || chapter >= reference.endChapter) {
                                // At the bottom, a reading without an end verse is finished with its chapter.
                                boolean endsWithChapter = false;
                                // At the bottom, a reading with no end verse ends with its
                                // chapter, so the block shows there instead of after a matching
                                // verse.
                                if (position == InsertPosition.BOTTOM) {
                                    if (reference.isRange()) {
                                        if (reference.rangeEnd <= 0)
                                            endsWithChapter = true;
                                    } else {
                                        VerseRange first = reference.firstVerse();
                                        if (first == null || first.lastNumber() <= 0)
                                            endsWithChapter = true;
                                    }
                                }
                                isCurrent = endsWithChapter || StringUtils.parseTrailingInt(state.verseText) == reference.endVerse();
                                stillReading = false;
                            } else {
                                // The reading goes on past this chapter; only its bottom shows the progress.
                                isCurrent = position == InsertPosition.BOTTOM;
                                stillReading = isCurrent;
                            }

                            if (isCurrent) {

                                PlanSetup setup = (PlanSetup) audioPlayer.payload;
                                boolean allComplete = true;

                                // The days are scanned from last to first. The break only leaves
                                // the task loop of one day, but once allComplete is false nothing
                                // sets it back. The current task is skipped because it counts as
                                // finished by this reading.
                                for (int i = setup.getDayCount() - 1; i >= 0; --i) {
                                    app.plan.Section section2 = (app.plan.Section) setup.days.get(i);
                                    if (!section2.isComplete())
                                        for (PlanItem taskItem : (ArrayList<PlanItem>) section2.tasks)
                                            if (!taskItem.isCompleted() && taskItem != task) {
                                                allComplete = false;
                                                break;
                                            }
                                }

                                closeNoteDiv(builder, state);
                                // This outer div is closed near the end of the block, and the
                                // close-icon div just below is closed before the reference text.
                                builder.append(openBlockTag("plan-progress-block", "plan-progress"));

                                // A layout direction of 1 is treated as right-to-left, which moves
                                // the close icon to the left side.
                                boolean rtl = book.settings.display.getIntOr(0, "layout-direction") == 1;
                                builder.append(openBlockTag("plan-close-icon " + (rtl ? "icon-left" : "icon-right"), null));

                                {
                                    boolean dark = book.settings.isDarkTheme();
                                    String icon = dark ? "ic_close_white_18.png" : "ic_close_black_18.png";
                                    builder.append("<a href=\"PLAN-close\">");
                                    builder.append("<img src=\"").append(prefixBaseUrl(icon)).append("\" />");
                                    builder.append("</a>");
                                }

                                builder.append("</div>");

                                String refText = ReaderSession.formatReference(book.getFirstPanelBook(), task.reference, true, true);

                                Translator translator = Translator.INSTANCE;

                                // A reading that runs on into later chapters offers to continue. A
                                // finished reading that was the last open task in the plan shows
                                // the completion message. Any other finished reading points to the
                                // next task, or back to the plan when none is left.
                                if (stillReading) {
                                    builder.append(renderBlock("plan-progress-info", null, translator.translate("Plans_Progress_Item_Reading")));
                                    builder.append(renderBlock("plan-progress-reference", null, refText));
                                    builder.append(renderBlock("plan-progress-button", "PLAN-continue", translator.translate("Plans_Button_Continue_Reading")));
                                } else if (allComplete) {
                                    builder.append(renderBlock("plan-progress-title", null, translator.translate("Plans_Progress_Congratulations")));
                                    builder.append(renderBlock("plan-progress-info", null, translator.translate("Plans_Progress_Plan_Completed")));
                                    String localeKey = book.settings.getHintCache().language.getName();
                                    builder.append(renderBlock("plan-progress-info", null, ((PlanSetup) audioPlayer.payload).values.findValue(localeKey)));
                                    builder.append(renderBlock("plan-progress-button", "PLAN-view", translator.translate("Plans_Button_View_Plans")));
                                } else {
                                    builder.append(renderBlock("plan-progress-info", null, translator.translate("Plans_Progress_Item_Completed")));
                                    builder.append(renderBlock("plan-progress-reference", null, refText));

                                    PlanItem nextTask = ((app.plan.Section) audioPlayer.extra).findNextTask(task);
                                    if (nextTask != null) {
                                        String nextRef = ReaderSession.formatReference(book.getFirstPanelBook(), nextTask.reference, true, true);
                                        builder.append("<hr/>");
                                        builder.append(renderBlock("plan-progress-info", null, translator.translate("Plans_Progress_Next_Reading")));
                                        builder.append(renderBlock("plan-progress-reference", null, nextRef));
                                        builder.append(renderBlock("plan-progress-button", "PLAN-next", translator.translate("Plans_Button_Next_Reading")));
                                    } else {
                                        builder.append(renderBlock("plan-progress-button", "PLAN-view", translator.translate("Plans_Button_View_Plan")));
                                    }
                                }

                                builder.append("</div>");
                                // This flag stops later insert positions in the same view from
                                // writing the block again.
                                state.planProgressShown = true;
                                renderedPlan = true;
                            }
                        }
                    }
                }
            }
        }

        return renderedResource || renderedVideo || renderedImage || renderedPlan;
    }

    /**
     * The character may come from allowedChars or from the extra text. When allowedChars is null
     * the answer is false, even if the text holds the character.
     */
    public final boolean containsAllowedChar(char ch, String text) {
        if (allowedChars == null)
            return false;
        if (StringUtils.isNotBlank(text))
            return (allowedChars + text).indexOf(ch) >= 0;
        else
            return allowedChars.indexOf(ch) >= 0;
    }

    /**
     * Plan notes and one-chapter books never show chapter numbers. A book with an unknown chapter
     * count and at most one page doesn't either. Otherwise the document's version info may
     * override the renderer's setting.
     */
    public final boolean isChapterNumberShown(BookDocument doc) {
        boolean value = showChapterNumbers;
        if (doc != null) {
            if (doc.isPlanNotes())
                return false;
            int chapters = BibleBooks.getChapterCount(doc.pageLabel);
            if (chapters == 1 || (chapters == 0 && ((ArrayList<Section>) doc.getPages()).size() <= 1))
                return false;
            String raw = doc.getVersionInfo().getString("show-chapter-numbers", "");
            value = StringUtils.toBooleanOr(raw, value);
        }
        return value;
    }

    /**
     * A non-blank prefix must name a known book, and that book replaces bookModel for the section
     * check. A reference with neither prefix nor book is valid.
     */
    public final boolean isReferenceValid(BookModel bookModel, ScriptureReference reference) {
        boolean valid = true;

        if (StringUtils.isNotBlank(reference.prefix) && book.findBookByName(reference.prefix) == null)
            valid = false;

        if (valid && StringUtils.isNotBlank(reference.book)) {
            BookModel targetBook = bookModel;
            if (StringUtils.isNotBlank(reference.prefix))
                targetBook = book.findBookByName(reference.prefix);
            if (targetBook != null)
                valid = targetBook.hasSection(reference.book);
            else
                valid = false;
        }

        return valid;
    }

    public final void renderChapter(BookModel bookModel, BookDocument doc) {
        // Runs only while the book has no content references. Front matter is rendered before the
        // pages.
        if (doc != null && bookModel.contentRefs.entries.isEmpty()) {
            if (doc.hasFrontMatter())
                renderSection(bookModel, doc);
            for (Section page : ((ArrayList<Section>) doc.getPages())) {
                renderBody(doc, bookModel, page);
            }
        }
    }

}
