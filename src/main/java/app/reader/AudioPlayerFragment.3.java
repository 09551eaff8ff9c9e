package app.reader;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;

import app.settings2.ContentTab;
import app.settings2.ImageTextMode;
import app.settings2.Pane;
import app.media.AudioEngine;
import audio.AudioEngineFactory;
import app.media.AudioState;
import app.ui4.BaseActivity;
import app.ui4.FontUtils;
import config.AudioSource;
import config.AudioSourceType;
import app.captions.LayoutMode;
import app.captions.TextSize;
import app.captions.TranslationList;
import app.captions.TransitionType;
import app.ui5.CompletionListener;
import controls.PagerListener;
import controls.PlaybackListener;
import app.ui5.SeekBar;
import app.ui5.ViewPagerTransformer;
import app.assistant.ContentsRegistry;
import app.assistant.ReferenceFilter;
import app.reader2.BookDocument;
import app.reader2.BookModel;
import app.reader2.PlaybackState;
import app.reader2.ReaderSession;
import app.reader2.ScriptureReference;
import app.reader2.Section;
import app.ui2.BookPagerAdapter;
import app.html.PaneMode;
import playback.RepeatMode;
import playlist.AudioFileRequest;
import app.media2.PlayerPool;
import app.media2.PlayerSlot;
import playlist.PlaylistEntry;
import styles.StyleSheet;
import support.ActionCallback;
import app.feed.CallbackAdapter;
import app.feed.ChapterShareManager;
import support.PrepareCallback;
import support.Strings;
import app.util3.StringUtils;
import app.network.AppUtils;
import app.ui3.RepeatButton;

import com.google.android.material.tabs.TabLayout;
import com.bririvan.zh.tov.bible.AppApplication;

import java.lang.reflect.Field;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

import org.renvaren.app.android.common.components.CustomViewPager;

public class AudioPlayerFragment extends BaseReaderFragment implements PlaybackListener, AudioManager.OnAudioFocusChangeListener {
    public ChapterShareManager backgroundStyle;
    public View paneSeparator;
    public ChapterShareManager bottomBarB;
    public CustomViewPager pager;
    public CustomViewPager secondaryPager;
    public ScriptureReference currentReference;
    public BookPagerAdapter pagerAdapterCopy;
    public LinearLayout paneContainer;
    public Field reflectionField;
    public PagerListener pagerListener;
    public LinearLayout controlBar;
    public ViewPagerTransformer pageTransformer;
    public AppCompatImageButton menuButton2;
    public RepeatButton innerRepeatButton;
    public FrameLayout container;
    public View overlayView;
    public View centerControlsView;
    public View controlsView;
    public AppCompatImageButton playButton;
    public AppCompatImageButton pauseButton2;
    public AppCompatImageButton stopButton;
    public AppCompatImageButton rewindButton2;
    public ContentsRegistry referenceFilters;
    public AppCompatImageButton fastForwardButton;
    public Timer progressTimer;
    public AppCompatImageButton speedButton;
    public AppCompatImageButton settingsButton;
    public AppCompatImageButton bookmarkButton2;
    public AppCompatImageButton repeatButton;
    public AppCompatImageButton closeButton;
    public TextView subtitleView;
    public TabLayout tabLayout;
    public SeekBar seekBar;
    public TextView counterLabel;
    public BookDocument book;
    public TextView titleView;
    public final HashMap<String, AppCompatImageButton> buttonsByKey = new HashMap<>();
    public final ArrayList<TextView> pendingItems = new ArrayList<>();
    public int activeSectionIndex = 0;
    public String pendingSectionId = null;
    public PlaylistEntry playlistEntry = null;
    public boolean configChanging = false;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public int pendingTime = 0;
    public boolean autoAdvance = false;
    public boolean autoPlay = false;

    public final void updateTransition(AudioState newState) {
        if (pageTransformer != null) {
            TransitionType defaultType = TransitionType.SLIDE;
            // Picture stories in landscape fade between pages while audio plays and slide over
            // otherwise. Every other book, and every portrait layout, uses a plain slide.
            TransitionType paneMode = isLandscape() && BookDocument.isPictureStory(getDisplayedBook()) ?
                    (newState == AudioState.PLAYING ? TransitionType.FADE : TransitionType.SLIDE_OVER) :
                    defaultType;
            pageTransformer.pageMode = paneMode;
        }
    }

    /**
     * Returns the section's length in milliseconds, or 0 when it has no playback metadata.
     */
    public final long computeDuration(Section section) {
        PlaybackState metadata = section.metadata;
        if (metadata != null) {
            long duration = metadata.resolveDuration();
            // A zero duration has two fallbacks. Unlabelled sections use their floor, or 5000 ms
            // if no floor is set. Labelled sections ask the current engine for its length.
            if (duration == 0L) {
                if (!metadata.hasLabel()) {
                    if (metadata.isFloorUnset()) {
                        return 5000L;
                    }
                    return metadata.floor;
                }
                AudioEngine engine = getAudioEngine();
                if (engine != null) {
                    long engineDuration = engine.getDuration();
                    if (metadata.hasPrimaryLabel()) {
                        // The engine's length is stored on the primary timing so that later calls
                        // can reuse it.
                        metadata.getPrimaryTiming().extras = engineDuration;
                    }
                    return engineDuration;
                }
            }
            // Also reached when no engine exists, in which case the zero duration is returned as
            // is.
            return duration;
        }
        return 0L;
    }

    /**
     * A null argument takes a snapshot of the active pane's filters into a new registry. A
     * non-null argument is kept and copied into the pane. refreshPosition() runs even when there
     * is no active pane.
     */
    public final void applyFilters(ContentsRegistry filters) {
        ChapterFragment pane = getActivePane();
        if (pane != null) {
            if (filters == null) {
                ContentsRegistry current = pane.filters;
                ContentsRegistry copy = new ContentsRegistry(11);
                copy.setAll(current);
                this.referenceFilters = copy;
            } else {
                this.referenceFilters = filters;
                pane.filters.setAll(filters);
            }
        }
        refreshPosition();
    }

    public final RepeatMode loadRepeatMode() {
        RepeatButton repeatButton = this.innerRepeatButton;
        RepeatMode defaultMode = repeatButton != null ?
                repeatButton.getRepeatMode() :
                RepeatMode.REPEAT_OFF_CONTINUE_TO_NEXT_PAGE;
        // The button's current mode is the default only when no mode is saved in the session.
        final String sessionRepeatMode = getSessionSettings().getString("repeat-mode", defaultMode.code);
        if (sessionRepeatMode != null) {
            // Returns null when the saved code matches no known RepeatMode.
            return (RepeatMode) RepeatMode.byCode.get(sessionRepeatMode);
        }
        return null;
    }

    public final void refreshPosition() {
        ChapterFragment visibleFragment = getActivePane();
        if (visibleFragment != null) {
            ScriptureReference reference = visibleFragment.getCurrentReference();
            // The chapter is read before reload() so that the page reopened afterwards is the one
            // that was on screen.
            String chapter = reference == null ? null : Integer.toString(reference.getChapter());
            visibleFragment.reload();
            // Re-open the chapter that was shown before reloading
            if (chapter != null) {
                openSection(chapter, true);
            }
        }
        // Panels are hidden whether or not a pane was visible.
        hidePanels();
    }

    /**
     * Moves the secondary pager to the page matching the current section. When no page matches,
     * the pager is locked against swiping and its adapter is marked user-visible.
     */
    public final void seekToCurrentPage(boolean smoothScroll) {
        BookDocument currentBook = getDisplayedBook();
        Section target = null;
        BookModel model;
        BookDocument pageBook;
        if (currentBook != null && (model = getPlaylistModel()) != null) {
            String bookId = currentBook.id;
            pageBook = model.books.findById(bookId);
        } else {
            pageBook = null;
        }
        Section current = getCurrentSection();
        int pageIndex;
        if (pageBook != null && current != null) {
            // A locked section maps to the book's intro page, and to nothing if the book has no
            // front matter.
            if (current.locked) {
                if (pageBook.hasFrontMatter()) {
                    target = pageBook.getIntroPage();
                }
            } else {
                target = getPageOrLast(current.level, pageBook);
            }
            if (target != null) {
                pageIndex = computeVerseIndex(pageBook, target);
            } else {
                pageIndex = -1;
            }
        } else {
            pageIndex = -1;
        }
        if (pageIndex >= 0) {
            setPagerSwipeable(secondaryPager, pageBook);
            pagerAdapterCopy.setUserVisible(false);
            secondaryPager.setCurrentItem(pageIndex, smoothScroll);
            ChapterFragment fragment = pagerAdapterCopy.currentFragment;
            if (fragment != null) {
                fragment.updateAudioBar();
                // This is a one-shot flag. It is cleared before displayPage() so the page is drawn
                // once for each request.
                if (fragment.needsRefresh) {
                    fragment.needsRefresh = false;
                    fragment.displayPage();
                }
            }
            return;
        }
        pagerAdapterCopy.setUserVisible(true);
        secondaryPager.setSwipeable(false);
    }

    /**
     * Returns the current book while audio is shown, otherwise the book remembered on first use.
     */
    public final BookDocument getDisplayedBook() {
        if (shouldShowAudio()) {
            return getCurrentBook();
        }
        // Once remembered, the book is not refreshed while audio is hidden, even if the current
        // book changes.
        if (book == null) {
            book = getCurrentBook();
        }
        return book;
    }

    /**
     * Plays the next section if possible and invokes the listener if there are no more sections to
     * play.
     */
    public final void playNext(PassageLoader completionListener) {
        PlayerPool playlistRef = getPlayerPool();
        // The slot after the current index is the next track. With no pool or no further slot, the
        // listener fires at once.
        PlayerSlot nextRef = playlistRef == null ? null : playlistRef.getSlot(playlistRef.currentIndex + 1);
        if (nextRef != null) {
            prepareTrack(nextRef, new CallbackAdapter(14, completionListener));
            return;
        }
        if (completionListener != null) {
            completionListener.onComplete();
        }
    }

    /**
     * Sets the color of the separator line, drag handle, and drag handle grip according to the
     * configuration.
     *
     * @param isDragEnabled Whether pager panes are draggable or not.
     */
    public final void updateSeparatorColors(boolean isDragEnabled) {
        if (paneSeparator != null) {
            int topColor;
            // With dragging enabled, the line and the handle share one color. That is white in the
            // dark theme, and otherwise the action bar's top color, falling back to dark gray.
            // With dragging disabled, each takes its own style color.
            if (isDragEnabled) {
                if (getConfig().isDarkTheme()) {
                    topColor = Color.WHITE;
                } else {
                    topColor = AppUtils.parseColorOrDefault(Color.DKGRAY,
                            getConfig().getStyleValue("ui.bar.action", "color-top"));
                }
            } else {
                topColor = Color.BLACK;
            }
            int handleLineColor = isDragEnabled ?
                    topColor : AppUtils.parseColorOrDefault(Color.LTGRAY,
                    getConfig().getStyleValue("ui.pane-separator-line", "color"));
            paneSeparator.setBackgroundColor(handleLineColor);
            int handleColor = !isDragEnabled ?
                    AppUtils.parseColorOrDefault(Color.DKGRAY,
                            getConfig().getStyleValue("ui.pane-separator-handle", "color")) : topColor;
            overlayView.setBackgroundColor(handleColor);
            int gripColor = AppUtils.parseColorOrDefault(Color.WHITE,
                    getConfig().getStyleValue("ui.pane-separator-handle-grip", "color"));
            // One grip color is applied to both control views.
            centerControlsView.setBackgroundColor(gripColor);
            controlsView.setBackgroundColor(gripColor);
        }
    }

    public final MediaExportHandler buildPlayerState() {
        ReaderSession session = getSession();
        return session.getLocation(session.getFirstPanelBook(), session.currentChapter);
    }

    /**
     * An engine that is already prepared completes the listener at once and leaves the audio state
     * unchanged.
     */
    public final void prepareTrack(PlayerSlot slot, CompletionListener listener) {
        AudioEngine engine = slot.player;
        if (engine != null && engine.prepared) {
            listener.onComplete();
            return;
        }
        PrepareCallback callback = new PrepareCallback(10, this, slot, false);
        // The state becomes PREPARING before the file lookup starts, so the UI shows preparation
        // while the search runs.
        setAudioState(AudioState.PREPARING);
        AudioSource source = findAudioSource(slot.audioFile);
        // A missing source is only reported as ASSETS in the log. The request still carries the
        // null source.
        AudioSourceType sourceType = source != null ? source.type : AudioSourceType.ASSETS;
        Log.d("AB-Audio", "Preparing playlist audio: filename='" + slot.audioFile.filename + "', source=" + sourceType);
        AudioFileRequest request = new AudioFileRequest(getCurrentBook(), source, slot.audioFile, slot);
        // The listener travels with the request, so onFileFound() can complete it even when the
        // request has no slot.
        request.callback = listener;
        findAudioFile(request, callback);
    }

    public final void updateSliderSize() {
        if (paneSeparator != null) {
            // A vertical stack measures the top pager's height. A side-by-side layout measures the
            // width of the first pane, which is secondaryPager when mirrored.
            layoutSeparator(isStackedVertically() ?
                    pager.getMeasuredHeight() :
                    (isMirrored() ? secondaryPager : pager).getMeasuredWidth());
        }
    }

    public final BookModel getQueue() {
        return getSession().getFirstPanelBook();
    }

    public final void onFileFound(AudioFileRequest request) {
        if (request != null) {
            hideLoadingIndicator();
            Log.d("AB-Audio", "Find file #" + request.index + ": onFileFound");
            PlayerSlot slot = request.slot;
            if (slot != null) {
                AudioEngine engine = slot.player;
                // Each slot creates its engine lazily, once. The factory is created once per
                // application and shared by all slots. The current player is stopped before a new
                // engine replaces it.
                if (engine == null) {
                    AppApplication application = getApp();
                    if (application.audioEngineFactory == null) {
                        application.audioEngineFactory = new AudioEngineFactory();
                    }
                    AudioEngineFactory factory = application.audioEngineFactory;
                    stopCurrentPlayer();
                    engine = factory.create(getContext());
                    configurePlayer(engine);
                    engine.setCompletionListener(new PlayerCallback(this, 2));
                    factory.listener = new PlayerCallback(this, 1);
                    slot.player = engine;
                }
                // The prepared callback is replaced on every lookup, including when the engine is
                // reused.
                engine.onPrepared = new ActionCallback(this, request, request, 4);
                BookDocument currentBook = getCurrentBook();
                Section section = getCurrentSection();
                BookModel model = getSession().getFirstPanelBook();
                String empty = "";
                String bookName;
                if (currentBook != null) {
                    bookName = currentBook.name;
                } else {
                    bookName = "";
                }
                // Title and album shown for the media session
                engine.title = section != null ?
                        androidx.concurrent.futures.a_2.o(bookName, " ").append(Integer.toString(section.level)).toString()
                        : bookName;
                engine.album = model != null ? model.names.getDefault() : empty;
                int result = prepareAudio(slot.audioFile, engine);
                // Only a result of 1 continues. Any other result logs the file name and leaves the
                // state PAUSED without calling the request's listener.
                if (result != 1) {
                    Log.e("AB-Audio",
                            new StringBuilder("Unable to prepare audio file '").append(slot.audioFile.filename).append("': ")
                            .append(result != 1 ? result != 2 ? result != 3 ? "null" : "IO_ERROR" : "FILE_NOT_FOUND" : "NONE")
                            .toString());
                    setAudioState(AudioState.PAUSED);
                    return;
                }
            } else {
                CompletionListener listener = request.callback;
                if (listener != null) {
                    listener.onComplete();
                }
            }
        }
    }

    /**
     * position is the divider's pixel offset along the stacking axis. The handle is centred on it.
     * The two control views are placed on either side of the handle, with a gap twice their own
     * size between them.
     */
    public final void layoutSeparator(int position) {
        Pane audioPane = getConfig().paneLayouts.get(PaneMode.TWO_PANE);
        final FrameLayout.LayoutParams separatorParams =
                (FrameLayout.LayoutParams) overlayView.getLayoutParams();
        final FrameLayout.LayoutParams centerParams =
                (FrameLayout.LayoutParams) centerControlsView.getLayoutParams();
        final FrameLayout.LayoutParams bottomParams =
                (FrameLayout.LayoutParams) controlsView.getLayoutParams();
        int separatorCenterX;
        int separatorCenterY;
        int centerTopX;
        int centerTopY;
        int bottomTopY;
        int bottomTopX;

        // portrait
        if (isStackedVertically()) {
            separatorCenterX = container.getMeasuredWidth() / 2 -
                    overlayView.getMeasuredWidth() / 2;

            // The top border's height is added because the margins are measured from the
            // container, which includes the border.
            separatorCenterY = position - overlayView.getMeasuredHeight() / 2;
            if (isBorderEnabled()) {
                View border = this.topBorder;
                separatorCenterY += border != null ? border.getHeight() : 0;
            }
            centerTopX = overlayView.getMeasuredWidth() / 2 + separatorCenterX -
                    centerControlsView.getMeasuredWidth() / 2;

            // Example with a control height of 20: spacing is 40, the first control's top is 40
            // above the handle centre, and the second control's top is 20 below it. The pair
            // therefore spans 40 either way.
            final int spacing = centerControlsView.getMeasuredHeight() * 2;
            centerTopY = overlayView.getMeasuredHeight() / 2 + separatorCenterY -
                    centerControlsView.getMeasuredHeight() / 2 -
                    (centerControlsView.getMeasuredHeight() + spacing) / 2;

            bottomTopY = centerControlsView.getMeasuredHeight() + centerTopY + spacing;
            // The split is stored as a whole percentage, truncated. A position of 600 in a
            // 1200-pixel container gives 50. The container must already be measured, because a
            // zero height throws ArithmeticException.
            final int ratio = position * 100 / paneContainer.getMeasuredHeight();
            audioPane.properties.setInt(ratio, "size-portrait");
            bottomTopX = centerTopX;
        } else { // landscape
            separatorCenterX = position - overlayView.getMeasuredWidth() / 2;
            if (isBorderEnabled()) {
                View border = this.leftBorder;
                separatorCenterX += border != null ? border.getWidth() : 0;
            }
            separatorCenterY = container.getMeasuredHeight() / 2 -
                    overlayView.getMeasuredHeight() / 2;

            int handleCenterX = overlayView.getMeasuredWidth() / 2 + separatorCenterX -
                    centerControlsView.getMeasuredWidth() / 2;

            final int spacing = centerControlsView.getMeasuredWidth() * 2;
            centerTopX = handleCenterX - (centerControlsView.getMeasuredWidth() + spacing) / 2;
            bottomTopX = spacing + (centerControlsView.getMeasuredWidth() + centerTopX);
            centerTopY = overlayView.getMeasuredHeight() / 2 + separatorCenterY -
                    centerControlsView.getMeasuredHeight() / 2;
            // Same truncated percentage, taken along the width. The left border offset above is
            // not part of the ratio.
            final int ratio = position * 100 / paneContainer.getMeasuredWidth();
            audioPane.properties.setInt(ratio, "size-landscape");
            bottomTopY = centerTopY;
        }
        // Gravity 0 makes the margins act as plain offsets from the top-left corner.
        separatorParams.gravity = 0;
        centerParams.gravity = 0;
        bottomParams.gravity = 0;

        separatorParams.setMargins(separatorCenterX, separatorCenterY, 0, 0);
        centerParams.setMargins(centerTopX, centerTopY, 0, 0);
        bottomParams.setMargins(bottomTopX, bottomTopY, 0, 0);

        overlayView.requestLayout();
        centerControlsView.requestLayout();
        controlsView.requestLayout();
    }

    public final BookModel getPlaylistModel() {
        return getSession().getPageCache();
    }

    public final void resetPagers() {
        if (hasReaderState()) {
            getSession().clearChapterLinks();
            refreshAdjacentPages(pager);
            refreshAdjacentPages(secondaryPager);
        }
    }

    /**
     * Sets the seek bar and counter from the playback offset within the whole book, in
     * milliseconds.
     */
    public final void updateProgress(MediaExportHandler data) {
        BookDocument currentBook = (BookDocument) data.host;
        Section section = (Section) data.source;
        int pageIndex;
        if (section != null) {
            pageIndex = section.level;
        } else {
            pageIndex = 0;
        }
        PlayerPool playlist = getPlayerPool();
        long currentOffset;
        if (playlist != null) {
            PlayerSlot slot = playlist.getSlot(playlist.currentIndex);
            if ((slot != null ? slot.player : null) != null) {
                AudioEngine engine;
                long enginePosition;
                if (playlist.getSlot(playlist.currentIndex) != null &&
                        (engine = playlist.getSlot(playlist.currentIndex).player) != null) {
                    enginePosition = engine.getPosition();
                } else {
                    enginePosition = 0L;
                }
                // With a live engine, the offset is the engine position plus the playlist's start
                // time.
                long trackOffset = enginePosition + playlist.startTime;
                if (currentBook.isSingleFile()) {
                    // For single-file books, each page before this one adds a fixed 1000. At level
                    // 3 with the engine at 12000 and a start time of 0, the offset is 14000.
                    pageIndex--;
                    currentOffset = trackOffset + pageIndex * 1000;
                } else {
                    currentOffset = trackOffset + currentBook.pageStartTime(pageIndex);
                }
            } else {
                currentOffset = currentBook.pageStartTime(pageIndex);
            }
        } else {
            currentOffset = currentBook.pageStartTime(pageIndex);
        }
        final long totalLength = currentBook.getTotalDuration();
        // Progress scales the seek bar's max. With max 1000, an offset of 30000 and a total of
        // 120000, progress is 250. A zero total gives 0.
        double percent = totalLength > 0L ? (double) currentOffset / totalLength : 0.0;
        int progress = (int) (seekBar.getMax() * percent);
        this.seekBar.setProgress(progress);

        if (this.counterLabel != null) {
            String durationString = Strings.concat(formatTime(currentOffset), " / ", formatTime(totalLength));
            this.counterLabel.setText(durationString);
        }
    }

    public final int getTabHeight() {
        // 76 dp for large tab text, 56 dp otherwise.
        return dpToPx(getTabTextSize() ==
                TextSize.LARGE ? 76 : 56);
    }

    public final void applyTextColors() {
        // Nothing is recolored unless the top bar style exists. Both bars get the same background
        // color.
        if (backgroundStyle != null) {
            final int backgroundColor = AppUtils.parseColorOrDefault(Color.WHITE,
                    getConfig().getStyleValue("ui.bar.text-select", "background-color"));
            ChapterShareManager topBar = backgroundStyle;
            if (topBar != null) {
                ((LinearLayout) topBar.source).setBackgroundColor(backgroundColor);
                ((LinearLayout) topBar.context).setBackgroundColor(backgroundColor);
                applyGradientBackground((View) topBar.cache);
            }
            ChapterShareManager bottomBar = bottomBarB;
            if (bottomBar != null) {
                ((LinearLayout) bottomBar.source).setBackgroundColor(backgroundColor);
                ((LinearLayout) bottomBar.context).setBackgroundColor(backgroundColor);
                applyGradientBackground((View) bottomBar.cache);
            }
            final int foregroundColor = AppUtils.parseColorOrDefault(Color.GRAY,
                    getConfig().getStyleValue("ui.bar.text-select.icon", "color"));
            setButtonIcon(repeatButton, 2131230956, foregroundColor);
            setButtonIcon(closeButton, 2131231064, foregroundColor);
            setButtonIcon(stopButton, 2131231017, foregroundColor);
            setButtonIcon(playButton, 2131230972, foregroundColor);
            setButtonIcon(pauseButton2, 2131231034, foregroundColor);
            setButtonIcon(rewindButton2, 2131230990, foregroundColor);
            setButtonIcon(fastForwardButton, 2131231078, foregroundColor);
            setButtonIcon(speedButton, 2131231035, foregroundColor);
            setButtonIcon(settingsButton, 2131230989, foregroundColor);
            setButtonIcon(bookmarkButton2, 2131231095, foregroundColor);
            // Pending text items take the same color as the button icons.
            for (TextView text : pendingItems) {
                text.setTextColor(foregroundColor);
            }
            final ImageView backgroundIcon = (ImageView) backgroundStyle.backgroundIcon;
            if (backgroundIcon != null) {
                backgroundIcon.setColorFilter(foregroundColor);
            }
            final ImageView foregroundIcon = (ImageView) backgroundStyle.foregroundIcon;
            if (foregroundIcon != null) {
                foregroundIcon.setColorFilter(foregroundColor);
            }
        }
    }

    public final int countTracks(BookDocument page) {
        List pages = getSession().getTrackList(page);
        if (pages != null) {
            return pages.size();
        }
        return 0;
    }

    public final void scheduleRepeatReset() {
        Handler repeatResetHandler = new Handler(Looper.getMainLooper());
        // The waiting flag is set immediately and cleared by the delayed runnable, 2000 ms by
        // default. Earlier posts are not cancelled, so each call queues its own reset.
        getSessionSettings().setBoolean("repeat-selection-waiting", true);
        // This runnable will delay resetting repeat selection.
        Runnable restoreSelectionRunnable = new FragmentAction(this, 6);
        repeatResetHandler.postDelayed(
                restoreSelectionRunnable,
                getAppSettings().getInt(2000,
                        "audio-repeat-selection-wait-time"));
    }

    public final void rebuildTabs() {
        if (tabLayout != null) {
            BookDocument currentBook = getDisplayedBook();
            BookModel model = getQueue();
            tabLayout.removeAllTabs();
            ReaderSession session = getSession();
            // Tabs are ordered as follows: the book's own tab (category 1), then linked books
            // (category 2), then at most one filter tab (category 3). The categories are written
            // onto the shared tab definitions.
            ContentsRegistry tabs = new ContentsRegistry(5);
            ContentsRegistry definitions = session.settings.tabDefinitions;
            ContentTab bookTab = definitions.findByKey(currentBook.tabKey);
            if (bookTab == null) {
                // A book without a matching tab definition uses the first definition.
                bookTab = (ContentTab) definitions.get(0);
            }
            bookTab.category = 1;
            tabs.add(bookTab);
            ArrayList linkedBooks = model.getLinkedBooks(currentBook);
            if (linkedBooks != null) {
                int size = linkedBooks.size();
                int index = 0;
                while (index < size) {
                    Object item = linkedBooks.get(index);
                    index++;
                    ContentTab linkedTab = definitions.findByKey(((BookDocument) item).tabKey);
                    linkedTab.category = 2;
                    tabs.add(linkedTab);
                }
            }
            // Add the filter tab when one of the filters matches the first chapter of the book
            filterTab:
            {
                // A filter tab is added only for editable, non-fixed books. It also needs some
                // enabled filter to match chapter 1 of the book. Its type comes from "tab-type",
                // falling back to the last definition.
                if (session.getFilterSettings().enabled && !currentBook.fixed && !currentBook.isReadOnly()) {
                    ArrayList filters = session.getFilterSettings().getFilters();
                    int size = filters.size();
                    int index = 0;
                    Object filter;
                    do {
                        if (index >= size) {
                            break filterTab;
                        }
                        filter = filters.get(index);
                        index++;
                    } while (!((ReferenceFilter) filter).matches(new ScriptureReference(model.getId(), currentBook.id, 1)));
                    ContentTab filterTabDefinition = definitions.findByKey(
                            session.getFilterSettings().properties.getString("tab-type", ""));
                    if (filterTabDefinition == null) {
                        filterTabDefinition = (ContentTab) definitions.get(definitions.size() - 1);
                    }
                    filterTabDefinition.category = 3;
                    tabs.add(filterTabDefinition);
                }
            }
            // A single tab is not shown at all. visibleTabs becomes null and the strip is hidden.
            if (tabs.size() <= 1) {
                tabs = null;
            }
            getSession().visibleTabs = tabs;
            if (tabs == null) {
                tabLayout.setVisibility(View.GONE);
            } else {
                int size = tabs.size();
                int index = 0;
                while (index < size) {
                    Object item = tabs.get(index);
                    index++;
                    ContentTab tab = (ContentTab) item;
                    if (tab != null) {
                        TabLayout.Tab newTab = tabLayout.newTab();
                        String language = getConfig().getLanguageSettings().current.getCode();
                        TranslationList names = tab.history;
                        String name = names.get(language);
                        // Name lookup order: the current language, then the "default" entry, then
                        // the list's default.
                        if (StringUtils.isEmpty(name)) {
                            name = names.get("default");
                        }
                        if (StringUtils.isEmpty(name)) {
                            name = names.getDefault();
                        }
                        int ordinal = tab.imageTextMode.ordinal();
                        // Ordinal 0 gets a plain icon, and only if an image path is set. Ordinals
                        // 1 and 2 get a custom view, with an icon only for BOTH.
                        if (ordinal != 0) {
                            if (ordinal == 1 || ordinal == 2) {
                                LinearLayout layout = new LinearLayout(getActivity());
                                LayoutMode layoutMode = tab.layout;
                                int orientation;
                                if (layoutMode == LayoutMode.STACKED) {
                                    orientation = LinearLayout.VERTICAL;
                                } else {
                                    orientation = LinearLayout.HORIZONTAL;
                                }
                                layout.setOrientation(orientation);
                                layout.setGravity(17);
                                if (tab.imageTextMode == ImageTextMode.BOTH) {
                                    ImageView iconView = new ImageView(getActivity());
                                    iconView.setId(10);
                                    iconView.setImageDrawable(createFlagDrawable(tab));
                                    iconView.setImageTintList(ColorStateList.valueOf(AppUtils.parseColorOrDefault(Color.BLACK,
                                            getAppConfig().getStyleValue("ui.book.tabs.icon", "color"))));
                                    ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(
                                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    int margin = dpToPx(8);
                                    // The icon's 8 dp gap goes below it in a stacked layout and to
                                    // its right in a row.
                                    if (orientation != LinearLayout.HORIZONTAL) {
                                        params.setMargins(0, 0, 0, margin);
                                    } else {
                                        params.setMargins(0, 0, margin, 0);
                                    }
                                    layout.addView(iconView, params);
                                }
                                TextView textView = new TextView(getActivity());
                                textView.setId(20);
                                textView.setText(name);
                                FontUtils fontUtils = FontUtils.INSTANCE;
                                StyleSheet styles = getStyles();
                                FontUtils.applyStyle(styles, textView, "ui.book.tabs.text",
                                        fontUtils.resolveStyle(styles, getContext(), "ui.book.tabs.text"));
                                layout.addView(textView);
                                newTab.setCustomView(layout);
                            }
                        } else if (!tab.imagePath.isEmpty()) {
                            newTab.setIcon(createFlagDrawable(tab));
                        }
                        tabLayout.addTab(newTab);
                    }
                }
                applyTabColors();
                tabLayout.setSelectedTabIndicatorHeight(dpToPx(4));
                tabLayout.setVisibility(View.VISIBLE);
                // Tab positions are matched by index to the entries of tabs. IMAGE tabs get 40 dp
                // of horizontal padding on their view inside the strip, which is child 0 of the
                // layout.
                for (int tabIndex = 0; tabIndex < tabLayout.getTabCount(); tabIndex++) {
                    if (((ContentTab) tabs.get(tabIndex)).imageTextMode == ImageTextMode.IMAGE) {
                        View tabView = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(tabIndex);
                        tabView.setPadding(dpToPx(40), 0, dpToPx(40), 0);
                        tabView.requestLayout();
                    }
                }
                int totalTabs = tabs.size();
                // A saved tab index past the last tab is reset to 0.
                if (getSession().getTabIndex(0) > totalTabs - 1) {
                    AbstractMap properties = getSession().settings.properties;
                    properties.put("tab-index0", Integer.toString(0));
                }
            }
            refreshLayout();
            View toolbar = ((BaseActivity) getActivity()).toolbar;
            if (toolbar != null) {
                toolbar.requestApplyInsets();
            }
        }
    }

    public final ChapterFragment getActivePane() {
        // Any index above 0 selects the secondary pane.
        if (activeSectionIndex > 0) {
            return getSecondaryPlayer();
        }
        return getPrimaryPlayer();
    }

    /**
     * Moves playback to the given page of the book, resuming after a delay if audio was playing.
     */
    public final void startPlayback(AudioEngine engine, BookDocument targetBook, int pageNumber) {
        // Whether audio was playing is read before pausing, so that playback can resume
        // afterwards.
        boolean isPlaying = getAudioState() == AudioState.PLAYING;
        stopProgressTimer();
        if (PlayerPool.isPlaying(engine)) {
            engine.pause();
        }
        Section section = targetBook.findSection(pageNumber);
        if (section != null) {
            PlaybackState metadata = section.metadata;
            if (metadata != null) {
                // Mode ordinal 1 keeps the current audio source. Ordinal 2 releases it and plays
                // this section. Every other mode, and a section without metadata, just releases
                // it.
                int ordinal = metadata.mode.ordinal();
                if (ordinal != 1) {
                    if (ordinal != 2) {
                        releaseAudioSource();
                    } else {
                        releaseAudioSource();
                        playSection(section, null);
                    }
                }
            } else {
                releaseAudioSource();
            }
            selectVerse(section);
            showCurrentPage(true);
            // Resumes 2000 ms later, and only if audio was playing at entry. A missing section
            // leaves playback paused and the timer stopped.
            if (isPlaying) {
                FragmentAction resumeAction = new FragmentAction(this, 7);
                mainHandler.postDelayed(resumeAction, 2000);
            }
        }
    }
}
