package app.reader;

import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.media3.ui.PlayerNotificationManager;
import com.bririvan.zh.tov.bible.AppApplication;
import java.util.AbstractCollection;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import app.feed.ChapterShareManager;
import app.ui5.PlaybackListener;
import app.ui5.PlaybackButton;
import app.ui5.DurationScroller;
import app.ui3.RepeatButton;
import app.ui2.BookPagerAdapter;
import app.media.AudioEngine;
import app.media.AudioState;
import app.media.PlaybackHolder;
import app.media2.PlayerPool;
import app.media2.PlayerSlot;
import app.media2.AudioDownloadManager;
import app.media2.AudioSettingsMenuListener;
import app.reader2.ReaderSession;
import app.reader2.PlaybackState;
import app.reader2.BookDocument;
import app.reader2.BookModel;
import app.reader2.Section;
import app.reader2.ScriptureReference;
import app.reader2.VerseLabel;
import app.reader2.ContentEntry;
import app.plan.ItemList;
import app.assistant.ContentsRegistry;
import app.settings2.ContentTab;
import app.util3.StringUtils;
import app.markup.MarkupStyleMap;
import app.markup.MarkerType;
import app.html.PaneMode;
import app.main.BaseReaderActivity2;
import app.style.ColorParser;

import org.renvaren.app.android.common.components.CustomViewPager;

public class AudioPlayerFragment extends BaseReaderFragment implements PlaybackListener, AudioManager.OnAudioFocusChangeListener {

    public View controlsView;
    public LinearLayout bottomBar2;

    public AppCompatImageButton menuButton, speedButton, menuButton2, fastForwardButton, rewindButton2;

    public CustomViewPager pager, secondaryPager;
    public PlaybackButton audioButtonController;

    public ChapterShareManager backgroundStyle;
    public View overlayView;

    public boolean autoAdvance = false;
    public View paneSeparator;

    public RepeatButton highlighter;

    public BookPagerAdapter pagerAdapter, pagerAdapterCopy;

    public DurationScroller pageRecord;
    public TextView titleView, subtitleView;

    public Timer sleepTimer;

    public boolean audioEnabled = true;
    public ScriptureReference bookData;

    public final HashMap buttonsByKey = new HashMap<>();

    public VerseLabel currentSegment = null;

    public AudioSettingsMenuListener audioEventListener = null;

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public int pendingCount = 0;
    public boolean pendingRestore = false;

    /**
     * Builds horizontal-only margins for an icon button; the top and bottom margins are always
     * zero. A weight of zero or less leaves the button at its fixed width and height, and a
     * positive weight shares the bar's spare space.
     */
    public static void setupIconButton(AppCompatImageButton button, int marginStart, int marginEnd, int width, int height, int weight) {
        ViewGroup.MarginLayoutParams params;
        if (weight > 0) {
            params = new LinearLayout.LayoutParams(width, height, weight);
        } else {
            params = new LinearLayout.LayoutParams(width, height);
        }
        params.setMargins(marginStart, 0, marginEnd, 0);
        button.setLayoutParams(params);
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    /**
     * Returns the pager index one step back or forward from the current page, or -1 when there is
     * no pager or adapter, or the step would leave the adapter's range.
     */
    public final int getAdjacentPageIndex(boolean next) {
        if (pager == null || pagerAdapter == null) {
            return -1;
        }
        int step = next ? 1 : -1;

        // Right-to-left books page the other way
        BookModel book = getQueue();
        boolean rtl = book != null && book.defaultStyle.isRightToLeft();
        if (rtl) {
            step = -step;
        }
        // For example, on page 5 of a right-to-left book, next = true gives step -1 and index 4.
        // On page 0, previous in a left-to-right book gives -1.
        int index = pager.getCurrentItem() + step;
        return (index >= 0 && index < pagerAdapter.getCount()) ? index : -1;
    }

    /**
     * Refreshes only the two neighbours of the current page, not the current page itself. A null
     * pager or adapter does nothing, and an edge page has just one neighbour.
     */
    public static void resumeAdjacentPages(CustomViewPager customViewPager) {
        if (customViewPager != null) {
            BookPagerAdapter adapter = ((BookPagerAdapter) customViewPager.getAdapter());
            if (adapter == null) {
                return;
            }

            int key = customViewPager.getCurrentItem();
            if (key < (adapter.getCount() - 1)) {
                // instantiateItem returns the fragment the state adapter already holds for that
                // position, or creates it. Only a fragment that is already resumed is refreshed.
                ChapterFragment fragment = (ChapterFragment) adapter.instantiateItem(customViewPager, key + 1);
                if (fragment.isResumed()) {
                    fragment.refreshPage();
                }
            }

            if (key > 0) {
                ChapterFragment fragment = (ChapterFragment) adapter.instantiateItem(customViewPager, key-1);
                if (fragment.isResumed()) {
                    fragment.refreshPage();
                }
            }
        }
    }

    /**
     * Pushes a font-size setting to the resumed neighbours of the current page, following the same
     * rules as resumeAdjacentPages.
     */
    public static void applyAdjacentPageSetting(CustomViewPager customViewPager, int setting) {

        if (customViewPager != null) {
            BookPagerAdapter adapter = ((BookPagerAdapter) customViewPager.getAdapter());
            int key = customViewPager.getCurrentItem();
            if (key > 0) {
                FragmentStatePagerAdapter chapterAdapter = ((BookPagerAdapter) customViewPager.getAdapter());
                if (chapterAdapter != null) {
                    ChapterFragment fragment = (ChapterFragment) chapterAdapter.instantiateItem(customViewPager, key - 1);
                    if (fragment.isResumed()) {
                        fragment.applyFontSize(setting);
                    }
                }
            }

            if (adapter != null && (key < (adapter.getCount() - 1))) {
                FragmentStatePagerAdapter chapterAdapter = ((BookPagerAdapter) customViewPager.getAdapter());
                if (chapterAdapter != null) {
                    ChapterFragment fragment = (ChapterFragment) chapterAdapter.instantiateItem(customViewPager, key + 1);
                    if (fragment.isResumed()) {
                        fragment.applyFontSize(setting);
                    }
                }
            }
        }
    }

    /**
     * Moves the main pager, and the secondary one if present, to the page of the current section,
     * then syncs the activity's selectors.
     */
    public final void showCurrentPage(boolean immediate) {
        if (pager == null) {
            return;
        }

        if (immediate && pageRecord != null) {
            pageRecord.duration = 1000;
        }

        // autoAdvance is true only while this method moves the pagers, and it is cleared before
        // the selectors are updated.
        autoAdvance = true;

        BookDocument bookData = getCurrentFile();
        // With no current document the target is -1.
        int targetPosition = bookData != null ? computeVerseIndex(bookData, getCurrentSection()) : -1;
        pager.setCurrentItem(targetPosition, immediate);
        if (pagerAdapter.currentFragment != null) {
            pagerAdapter.currentFragment.updateCurrentPage();
        }

        if (secondaryPager != null) {
            seekToCurrentPage(immediate);
        }

        autoAdvance = false;

        // This assumes audioEventListener is a BaseReaderActivity2. It must be non-null whenever a
        // current document exists, or the selector update fails.
        BaseReaderActivity2 activity = (BaseReaderActivity2) audioEventListener;

        if (bookData != null) {
            activity.updateSelectors(bookData, activity.getState() != null ? activity.getState().section : null);
        }
    }

    @Override
    public final boolean isSearchEnabled() {
        // Search is offered only in two-pane mode, and then only when the session shows the
        // two-pane border.
        if (getConfig().paneMode == PaneMode.TWO_PANE) {
            return getBookContext().showTwoPaneBorder();
        }

        return false;
    }

    public final int findSectionTabIndex() {
        ContentsRegistry contents = getBookContext().pages;
        if (contents != null) {
            // The scan starts at 1, so tab 0 is never returned. The result is -1 when no tab
            // matches or there is no registry.
            for (int index = 1; index < contents.size(); index++) {
                ContentTab tab = (ContentTab)contents.get(index);
                if (tab.position == 3) {
                    return index;
                }
            }
        }
        return -1;
    }

    /**
     * Keeps the media notification's buttons in line with the current document. Quiz documents
     * turn off play/pause, next, fast-forward and rewind.
     */
    public final void updateNotificationControls() {
        AppApplication app = getAppApplication();
        if (app.sessionStore == null) {
            // The holder is created lazily and stored on the application, so every later call
            // shares it.
            app.sessionStore = new PlaybackHolder();
        }

        PlaybackHolder notificationController = app.sessionStore;
        boolean res = !BookDocument.isQuiz(getCurrentFile());

        PlayerNotificationManager playerNotificationManager = notificationController.notificationManager;
        if (playerNotificationManager != null) {
            playerNotificationManager.setUsePlayPauseActions(res);
            notificationController.notificationManager.setUseNextAction(res);
            // Previous and stop stay hidden whatever the document.
            notificationController.notificationManager.setUsePreviousAction(false);
            notificationController.notificationManager.setUseFastForwardAction(res);
            notificationController.notificationManager.setUseRewindAction(res);
            notificationController.notificationManager.setUseStopAction(false);
        }
    }

    public final int resolveColor(String styleName) {
        // -1 tells the caller to use system colours rather than a style colour.
        if (useSystemColors()) {
            return -1;
        }
        // Falls back to grey when the style has no colour
        return ColorParser.parse(-7829368, getConfig().getStyleProperty(styleName, "color"));
    }

    /**
     * Reacts to a tab switch. It does nothing without a session.
     */
    public static void onTabChanged(AudioPlayerFragment fragment, int index) {
        ReaderSession session = fragment.getBookContext();
        if (session != null) {
            AbstractMap props = session.settings2.panels;
            String newSection = Integer.toString(index);

            // The tab index is stored as a decimal string, for example tab 2 stores "2".
            props.put("tab-index0", newSection);
            ContentTab tab = fragment.getBookContext().getPage(index);
            // bookData is kept only when the new tab's position is 3, and cleared otherwise.
            if (tab == null || tab.position != 3){
                fragment.bookData = null;
            }
            Log.d("AB-BookFragment", "updateAfterTabChange " + index);
            // Playback stops and the buttons show PAUSED before downloads are queued for the new
            // tab's document and section.
            fragment.pausePlayback2();
            fragment.hidePanels();
            BookPosition bookData = fragment.buildPlayerState();
            AudioDownloadManager downloadManager = fragment.getCacheStore();
            downloadManager.queueFiles(bookData.document, bookData.section);
            fragment.updateAudioButtons(AudioState.PAUSED);
            session.clearChapterLinks();
            // Swipeability depends on the new document, so each pager is updated before its
            // neighbour pages are refreshed.
            if (fragment.pager != null) {
                setPagerSwipeable(fragment.pager, bookData.document);
                refreshAdjacentPages(fragment.pager);
            }
            if (fragment.secondaryPager != null) {
                setPagerSwipeable(fragment.secondaryPager, bookData.document);
                refreshAdjacentPages(fragment.secondaryPager);
            }
        }
    }

    // 0: previous verse, 1: previous segment, 2: next segment, 3: next verse, 4: back 10 s, 5: forward 10 s
    public static void handleTransportAction(AudioPlayerFragment fragment, int buttonIndex) {
        // buttonIndex follows the mapping above. Any other value changes nothing but may still
        // pause playback and schedule a follow-up.
        Handler handler = fragment.mainHandler;
        AudioEngine audioEngine = fragment.getAudioEngine();

        // Any transport button turns audio back on, even if it was off.
        fragment.audioEnabled = true;

        // Single-file stories navigate by seeking inside one audio file. Other documents go
        // through the segment logic further down.
        if (BookDocument.isSingleFileStory(fragment.buildPlayerState().document)) {
            boolean shouldScroll = false;
            BookPosition readerState = fragment.buildPlayerState();
            BookDocument currentBook = readerState.document;
            Section currentSection = readerState.section;
            PlaybackState currentItem = BaseReaderFragment.findItem(currentBook, currentSection);
            // -1 means no current segment or segment list, so "next segment" then lands on index
            // 0.
            int currentSegmentIndex = fragment.currentSegment != null && currentItem != null
                    ? currentItem.getExtras().indexOf(fragment.currentSegment) : -1;
            int currentVerseIndex = currentSection.level;
            // Playback is paused during the move and resumed at the end only if it was playing
            // before.
            boolean previousPlayState = PlayerPool.isEnginePlaying(audioEngine);
            if (previousPlayState) {
                fragment.pausePlayback();
            }

            fragment.clearPendingSegment();
            switch (buttonIndex) {
                case 4:
                    if (audioEngine != null) {
                        // For example, a position of 4,200 ms gives -5,800, which is clamped to 0
                        // so the seek never goes before the start.
                        long targetPosition = audioEngine.getPosition() - (10 * 1000L);
                        if (targetPosition < 0) {
                            targetPosition = 0;
                        }
                        // The page is changed before the seek so the pager shows the page that
                        // holds the target time.
                        int newPageIndex = currentBook.pageForTime(targetPosition);
                        Section previousSection = readerState.section;
                        Section newSection = currentBook.findPage(newPageIndex);
                        if (newSection != previousSection) {
                            fragment.selectVerse(newSection);
                            fragment.showCurrentPage(false);
                        }
                        audioEngine.seekTo(targetPosition);
                        fragment.updateProgress(readerState);
                    }
                    break;
                case 5:
                    if (audioEngine != null) {
                        long targetPosition = audioEngine.getPosition() + (10 * 1000L);
                        // The forward skip is capped at the file's duration.
                        if (targetPosition > audioEngine.getDuration()) {
                            targetPosition = audioEngine.getDuration();
                        }
                        int newPageIndex = currentBook.pageForTime(targetPosition);
                        Section previousSection = readerState.section;
                        Section newSection = currentBook.findPage(newPageIndex);
                        if (newSection != previousSection) {
                            fragment.selectVerse(newSection);
                            fragment.showCurrentPage(false);
                        }
                        audioEngine.seekTo(targetPosition);
                        fragment.updateProgress(readerState);
                    }
                    break;
                case 0://Start playback at previous verse
                    readerState = fragment.getPreviousVerse();
                    if (BookPosition.isValid(readerState)) {
                        int newVerseIndex = readerState.section.level;
                        BookDocument newBook = readerState.document;
                        // A verse in another book switches the session's current book before
                        // playback restarts there.
                        boolean isNew = currentBook != newBook;
                        if (isNew) {
                            fragment.getBookContext().setCurrentBook(newBook);
                            currentBook = newBook;
                        }
                        fragment.startPlayback(audioEngine, currentBook, newVerseIndex);
                        // A new book, or one that is not a single file, needs the player prepared
                        // again. Otherwise the seek goes to the verse's segment in the current
                        // file.
                        if (isNew || !currentBook.isSingleFile()) {
                            fragment.showAndInitialisePlayer(previousPlayState);
                            shouldScroll = true;
                        } else {
                            currentItem = BaseReaderFragment.findItem(readerState.document, readerState.section);
                            if (currentItem != null && currentItem.hasExtras()) {
                                ItemList segments = currentItem.getExtras();
                                VerseLabel firstSegment = segments.findByKind(newVerseIndex);
                                if (firstSegment != null) {
                                    seekPlayer(audioEngine, firstSegment.start);
                                    fragment.currentSegment = firstSegment;
                                    shouldScroll = true;
                                }
                            }
                        }
                    }
                    break;
                case 3://Start playback at next verse
                    readerState = fragment.moveToNextVerse();
                    if (BookPosition.isValid(readerState)) {
                        int newVerseIndex = readerState.section.level;
                        BookDocument newBook = readerState.document;
                        boolean isNew = currentBook != newBook;
                        if (isNew) {
                            fragment.getBookContext().setCurrentBook(newBook);
                            currentBook = newBook;
                        }
                        fragment.startPlayback(audioEngine, currentBook, newVerseIndex);
                        if (isNew || !currentBook.isSingleFile()) {
                            fragment.showAndInitialisePlayer(false);
                            shouldScroll = true;
                        } else {
                            currentItem = BaseReaderFragment.findItem(readerState.document, readerState.section);
                            if (currentItem != null && currentItem.hasExtras()) {
                                ItemList segments = currentItem.getExtras();
                                VerseLabel firstSegment = segments.findByKind(newVerseIndex);
                                if (firstSegment != null) {
                                    seekPlayer(audioEngine, firstSegment.start);
                                    fragment.currentSegment = firstSegment;
                                    shouldScroll = true;
                                }
                            }
                        }
                    }
                    break;
                case 2:
                    if (currentItem != null && currentItem.hasExtras()) {
                        // From -1 (no current segment) this gives 0, the first segment.
                        int newSegmentIndex = currentSegmentIndex + 1;
                        ItemList segments = currentItem.getExtras();
                        if (newSegmentIndex < segments.size()) {
                            VerseLabel thisSegment = (VerseLabel) segments.get(newSegmentIndex);
                            int newVerseIndex = StringUtils.parseFirstInt(thisSegment.getLabel());
                            // A segment whose label starts a different verse restarts playback at
                            // that verse before seeking. Within the same verse the segment is only
                            // shown.
                            boolean isNew = newVerseIndex != currentVerseIndex;
                            if (isNew) {
                                fragment.startPlayback(audioEngine, currentBook, newVerseIndex);
                                seekPlayer(audioEngine, thisSegment.start);
                                fragment.currentSegment = thisSegment;
                                shouldScroll = true;
                            } else {
                                fragment.showSegment(audioEngine, thisSegment);
                            }
                        }
                    }
                    break;
                case 1:
                    // A positive segment index was only computed when currentItem was non-null, so
                    // the dereference here relies on that.
                    if (currentSegmentIndex > 0 && currentItem.hasExtras()) {
                        int newSegmentIndex = currentSegmentIndex - 1;
                        ItemList segments = currentItem.getExtras();
                        VerseLabel thisSegment = (VerseLabel) segments.get(newSegmentIndex);
                        int newVerseIndex = StringUtils.parseFirstInt(thisSegment.getLabel());
                        boolean isNew = newVerseIndex != currentVerseIndex;
                        if (isNew) {
                            fragment.startPlayback(audioEngine, currentBook, newVerseIndex);
                            seekPlayer(audioEngine, thisSegment.start);
                            fragment.currentSegment = thisSegment;
                            shouldScroll = true;
                        } else {
                            fragment.showSegment(audioEngine, thisSegment);
                        }
                    }
                    break;
            }

            // When the view scrolled, the follow-up is delayed: 2,000 ms if audio was playing,
            // 1,500 ms if not. Without a scroll, a playing player is resumed at once.
            if (previousPlayState) {
                if (shouldScroll) {
                    handler.postDelayed(new FragmentAction(fragment, 7), 2000);
                } else {
                    fragment.refreshPlayerState();
                }
            } else if (shouldScroll) {
                handler.postDelayed(new FragmentAction(fragment, 8), 1500);
            }

            return;
        }

        // recordedVerseKey is filled by both the next-section and the previous-section branches
        // below.
        String recordedVerseKey = "";
        if (buttonIndex != 0) {
            if (buttonIndex != 3) {
                VerseLabel firstSegment;

                BookPosition readerState = fragment.buildPlayerState();
                Section currentSection = readerState.section;
                PlaybackState currentContent = BaseReaderFragment.findItem(readerState.document, currentSection);
                if (currentContent != null) {
                    ItemList extras = currentContent.getExtras();
                    // -1 when there is no current segment. Previous then finds nothing, and next
                    // picks index 0.
                    int currentSegment = -1;

                    if (fragment.currentSegment != null) {
                        currentSegment = extras.indexOf(fragment.currentSegment);
                    }

                    boolean currentlyPlaying = fragment.isPlaying();
                    if (currentlyPlaying) {
                        fragment.pausePlayback();
                    }

                    AudioEngine engine = fragment.getAudioEngine();
                    switch (buttonIndex) {
                        case 4:
                            if (engine != null) {
                                long targetPosition = engine.getPosition() - (10 * 1000L);
                                if (targetPosition < 0) {
                                    targetPosition = 0;
                                }
                                engine.seekTo(targetPosition);
                                fragment.refreshProgress();
                            }
                            break;
                        case 5:
                            if (engine != null) {
                                long targetPosition = engine.getPosition() + (10 * 1000L);
                                if (targetPosition > engine.getDuration()) {
                                    targetPosition = engine.getDuration();
                                }
                                engine.seekTo(targetPosition);
                                fragment.refreshProgress();
                            }
                            break;
                        case 1: {
                            firstSegment = null;
                            // At the first segment, or with none, navigateSegment receives null.
                            if (currentSegment > 0) {
                                int newPosition = currentSegment - 1;
                                firstSegment = (VerseLabel) extras.get(newPosition);
                            }
                            fragment.navigateSegment(buttonIndex, firstSegment);
                            break;
                        }
                        case 2: {
                            firstSegment = null;
                            int newPosition = currentSegment + 1;
                            if (newPosition < extras.size()) {
                                firstSegment = (VerseLabel) extras.get(newPosition);
                            }
                            fragment.navigateSegment(buttonIndex, firstSegment);
                            break;
                        }
                    }

                    if (currentlyPlaying) {
                        fragment.refreshPlayerState();
                    }
                }
            } else {
                VerseLabel firstSegment;
                BookPosition readerState = fragment.buildPlayerState();
                Section currentSection = readerState.section;
                PlaybackState currentContent = BaseReaderFragment.findItem(readerState.document, currentSection);

                if (currentContent != null) {

                    ItemList extras = currentContent.getExtras();

                    boolean currentlyPlaying = fragment.isPlaying();
                    if (currentlyPlaying) {
                        fragment.pausePlayback();
                    }

                    String currentVerseKey = fragment.resolveVerseText(currentSection, currentContent);
                    firstSegment = null;
                    if (currentContent.hasExtras()) {
                        // With no current segment, "next" goes to the first segment of this
                        // section.
                        if (fragment.currentSegment == null) {
                            firstSegment = extras.first();
                        } else {
                            MarkupStyleMap styles = fragment.getConfig().markupStyles;
                            if (StringUtils.isNotBlank(currentVerseKey)) {
                                boolean foundCurrentVerse = false;

                                // Find the last verse before the next section heading
                                ArrayList entries = currentSection.entries;
                                for (Object entry : entries) {
                                    ContentEntry item = (ContentEntry) entry;
                                    String itemKey = item.type;
                                    String itemValue = item.value;
                                    if (StringUtils.isNotBlank(itemKey)) {
                                        if (item.type.equals("v") && StringUtils.isNotBlank(itemValue)) {
                                            if (itemValue.equals(currentVerseKey)) {
                                                foundCurrentVerse = true;
                                            }
                                            // Every verse from the current one onward overwrites
                                            // the key, so it ends as the last verse reached before
                                            // the break.
                                            if (foundCurrentVerse) {
                                                recordedVerseKey = itemValue;
                                            }
                                        }

                                        // Headings are checked only once a verse has been
                                        // recorded, so headings before the current verse do not
                                        // stop the scan. For entries v1, v2, heading, v3 with
                                        // current v1, the key ends at v2.
                                        if (StringUtils.isNotBlank(recordedVerseKey)) {
                                            AbstractCollection markers = styles.getElements(item.type);
                                            if (markers != null && markers.contains(MarkerType.SECTION_HEADING)) {
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            // The segment after the recorded verse is where the next section
                            // starts.
                            firstSegment = extras.findAfterName(recordedVerseKey);
                        }
                    }

                    fragment.clearPendingSegment();

                    if (firstSegment != null) {
                        fragment.showSegment(fragment.getAudioEngine(), firstSegment);
                    } else {
                        // With no later segment in this section, playback moves to the first
                        // segment of the next section. If that section is invalid or has no
                        // segments, nothing is shown.
                        fragment.currentSegment = null;
                        readerState = fragment.getNextSection(false, false);
                        if (BookPosition.isValid(readerState)) {
                            currentContent = BaseReaderFragment.findItem(readerState.document, readerState.section);
                            if (currentContent != null && currentContent.hasExtras()) {
                                extras = currentContent.getExtras();
                                firstSegment = extras.first();
                                fragment.showSegment(fragment.getAudioEngine(), firstSegment);
                            }
                        }
                    }

                    // Playback resumes only if it was playing and playable audio remains.
                    // Otherwise just the button state is refreshed.
                    if (currentlyPlaying && fragment.hasPlayableAudio()) {
                        fragment.refreshPlayerState();
                    } else {
                        fragment.updateAudioState();
                    }
                }
            }
        } else {
            BookPosition readerState = fragment.buildPlayerState();
            Section currentSection = readerState.section;
            PlaybackState currentContent = BaseReaderFragment.findItem(readerState.document, currentSection);

            if (currentContent != null) {
                ItemList extras = currentContent.getExtras();
                boolean hasSegments = currentContent.hasExtras();
                MarkupStyleMap styles = fragment.getConfig().markupStyles;

                boolean currentlyPlaying = fragment.isPlaying();
                if (currentlyPlaying) {
                    fragment.pausePlayback();
                }

                PlayerPool pool = fragment.getPlayerPool();
                AudioEngine slotPlayer;
                long position;
                // The position comes from the pool's current slot and is 0 when there is no pool,
                // slot or player, which always counts as "early".
                if (pool != null && pool.getSlot(pool.currentIndex) != null && (slotPlayer = pool.getSlot(pool.currentIndex).player) != null) {
                    position = slotPlayer.getPosition();
                } else {
                    position = 0L;
                }

                // Past the first three seconds, go back to the start of the current section;
                // otherwise move to the previous one
                VerseLabel targetSegment;
                boolean moveBack;
                // At 3,000 ms or more, the current section restarts. Below that, playback goes to
                // the previous section.
                if (position >= 3000L) {
                    // Without segments, "restart" means seeking the file to 0.
                    if (!hasSegments) {
                        AudioEngine engine = fragment.getAudioEngine();
                        if (engine != null) {
                            boolean wasPlaying = PlayerPool.isEnginePlaying(engine);
                            fragment.pausePlayback();
                            engine.seekTo(0L);
                            if (wasPlaying) {
                                fragment.refreshPlayerState();
                            }
                        }
                        targetSegment = null;
                        moveBack = false;
                    } else if (StringUtils.isNotBlank(currentSection.getFirstVerse())) {
                        String currentVerseKey = fragment.resolveVerseText(currentSection, currentContent);
                        String sectionStart = currentSection.findSectionStart(currentVerseKey, styles);
                        // If the verse already starts a section, the section before it is targeted
                        // instead, so repeated presses keep moving back. If there is no earlier
                        // verse, the key becomes blank.
                        if (StringUtils.isNotBlank(sectionStart) && sectionStart.equals(currentVerseKey)) {
                            String previousKey = currentSection.previousVerse(currentVerseKey);
                            if (StringUtils.isNotBlank(previousKey)) {
                                sectionStart = currentSection.findSectionStart(previousKey, styles);
                            } else {
                                sectionStart = "";
                            }
                        }
                        if (StringUtils.isNotBlank(sectionStart)) {
                            // A section starting at the first verse maps to the first segment.
                            // Otherwise the target is the segment after the verse just before the
                            // section start.
                            if (sectionStart.equals(currentSection.getFirstVerse())) {
                                targetSegment = extras.first();
                            } else {
                                targetSegment = extras.findAfterName(currentSection.previousVerse(sectionStart));
                            }
                        } else {
                            targetSegment = null;
                        }
                        // When no segment is found here, playback falls back to the previous
                        // section.
                        moveBack = targetSegment == null;
                    } else {
                        // With no verse keys, playback jumps to the first segment unless it is
                        // already there. In that case nothing moves.
                        VerseLabel segment = fragment.currentSegment;
                        if ((segment != null ? extras.indexOf(segment) : -1) > 0) {
                            targetSegment = extras.first();
                        } else {
                            targetSegment = null;
                        }
                        moveBack = false;
                    }
                } else {
                    targetSegment = null;
                    moveBack = true;
                }

                fragment.clearPendingSegment();

                if (targetSegment != null) {
                    fragment.showSegment(fragment.getAudioEngine(), targetSegment);
                } else if (moveBack) {
                    fragment.currentSegment = null;
                    readerState = fragment.getPreviousSection();
                    if (BookPosition.isValid(readerState)) {
                        PlaybackState previousContent = BaseReaderFragment.findItem(readerState.document, readerState.section);
                        if (previousContent != null && previousContent.hasExtras()) {
                            ItemList previousExtras = previousContent.getExtras();
                            Section previousSection = readerState.section;
                            String lastVerse = previousSection.getLastVerse();
                            if (StringUtils.isNotBlank(lastVerse)) {
                                // In the previous section the target is the start of its last
                                // heading block. With no usable key, the first segment is used.
                                recordedVerseKey = previousSection.findSectionStart(lastVerse, styles);
                            }
                            VerseLabel segment = StringUtils.isNotBlank(recordedVerseKey)
                                    ? recordedVerseKey.equals(previousSection.getFirstVerse())
                                            ? previousExtras.first()
                                            : previousExtras.findAfterName(previousSection.previousVerse(recordedVerseKey))
                                    : previousExtras.first();
                            fragment.showSegment(fragment.getAudioEngine(), segment);
                        }
                    }
                }

                if (currentlyPlaying && fragment.hasPlayableAudio()) {
                    fragment.refreshPlayerState();
                } else {
                    fragment.updateAudioState();
                }
            }
        }
    }

    /**
     * Toggles by the controller's current state. Ordinals other than 1 and 2 do nothing, as does 2
     * with no pool.
     */
    public static void handlePlayPauseClick(AudioPlayerFragment audioPlayerFragment) {
        AudioPlayerFragment fragment = audioPlayerFragment;
        AudioState queueState = fragment.audioButtonController.getAudioState();
        fragment.audioEnabled = true;
        switch (queueState.ordinal()) {
            case 1:
                Log.i("AB-Audio", "Pause button pressed");
                fragment.pausePlayback();
                break;
            case 2:
                PlayerPool pool = fragment.getPlayerPool();
                if (pool != null) {
                    PlayerSlot slot = pool.getSlot(pool.currentIndex);
                    // Readiness is sampled before recordSelection, and the slot is looked up again
                    // afterward. The audio resumes directly only if both checks hold; otherwise
                    // the player is prepared again and started.
                    boolean slotPrepared = slot != null && slot.isReady();
                    fragment.recordSelection();
                    slot = pool.getSlot(pool.currentIndex);
                    boolean prepared = (slot != null ? slot.player : null) != null || pool.currentPlayer != null;
                    if (prepared && slotPrepared) {
                        Log.i("AB-Audio", "Play button pressed: audio already prepared");
                        fragment.refreshPlayerState();
                    } else {
                        Log.i("AB-Audio", "Play button pressed: need to prepare audio");
                        fragment.showAndInitialisePlayer(true);
                    }
                    break;
                }
                break;
        }
    }

    /**
     * Pauses both chapter views, gives up audio focus, and pauses the engine and the pool's
     * current player if either is playing.
     */
    public final void pausePlayback() {
        ChapterFragment primary = getPrimaryPlayer();
        if (primary != null) {
            primary.onAudioPaused();
        }
        ChapterFragment secondary = getSecondaryPlayer();
        if (secondary != null) {
            secondary.onAudioPaused();
        }
        abandonAudioFocus();
        AudioEngine engine = getAudioEngine();
        if (PlayerPool.isEnginePlaying(engine)) {
            engine.pause();
        }
        PlayerPool pool = getPlayerPool();
        AudioEngine currentPlayer;
        if (pool != null) {
            currentPlayer = pool.currentPlayer;
        } else {
            currentPlayer = null;
        }
        AudioState paused = AudioState.PAUSED;
        if (currentPlayer != null) {
            PlayerPool currentPool = getPlayerPool();
            AudioState state = AudioState.OFF;
            if (currentPool != null && currentPool.currentPlayer != null) {
                state = PlayerPool.isEnginePlaying(currentPool.currentPlayer) ? AudioState.PLAYING : paused;
            }
            if (state == AudioState.PLAYING) {
                currentPlayer.pause();
            }
        }
        // Any pending repeat-selection wait is dropped on pause.
        getSettings().putBoolean("repeat-selection-waiting", false);
        // The follow-up action runs 100 ms later on the main thread, after the buttons below
        // already show PAUSED.
        new Handler(Looper.getMainLooper()).postDelayed(new FragmentAction(this, 3), 100L);
        updateAudioButtons(paused);
        updateTransition(paused);
    }
}
