package app.reader;

import app.audio.RepeatMode;
import app.reader2.BookDocument;
import app.reader2.BookModel;
import app.reader2.PlaybackMode;
import app.reader2.PlaybackState;
import app.reader2.ReaderSession;
import app.reader2.Section;
import app.captions.ResourceEntry;
import app.captions.TimingSegment;
import app.ui3.RepeatButton;
import app.feed.BackgroundStyle;
import app.feed.TextFormat;
import app.html.PaneMode;
import app.main.DataManager;
import app.main.ReaderActivity;
import app.media.AudioEngine;
import app.media.AudioState;
import app.menu.MenuItemType;
import app.ui2.BookPagerAdapter;
import app.player.AudioRequest;
import app.media2.AudioSettingsMenuListener;
import app.media2.PlayerPool;
import app.media2.PlayerSlot;
import app.settings2.ContentTab;
import app.settings2.TimingInfoMode;
import app.style.ColorParser;
import app.toolbar.AudioToolbarListener;
import app.ui5.PlaybackButton;
import app.ui.DualDispatchRunnable;
import app.util.StringHelper;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Timer;

import org.renvaren.app.android.common.components.CustomViewPager;

// Reader fragment that hosts the book tabs and pages and drives the audio toolbar.
public class AudioPlayerFragment extends BaseReaderFragment implements AudioToolbarListener, AudioManager.OnAudioFocusChangeListener {
    public TextView sleepTimerText;
    public View rootView;
    public BackgroundStyle backgroundStyle;
    public BackgroundStyle bottomBarB;
    public CustomViewPager pager;
    public BookPagerAdapter pagerAdapter;
    public LinearLayout leftPanel;
    public LinearLayout controlBar;
    public LinearLayout audioBar;
    public PlaybackButton audioButtonController;
    public AppCompatImageButton loopButton;
    public RepeatButton highlighter;
    public FrameLayout container;
    public AppCompatImageButton menuButton;
    public View headerView;
    public AppCompatImageButton bookmarkButton;
    public View footerView;
    public AppCompatImageButton rewindButton;
    public Timer sleepTimer;
    public AppCompatImageButton forwardButton;
    public AppCompatImageButton speedButton;
    public AppCompatImageButton closeButton;
    public TextView titleView;
    public LinearLayout bottomBar2;
    public TabLayout tabLayout;
    public BookDocument currentBook;
    public String bookId;
    public TextView captionView;
    public int currentPageIndex = -1;
    public boolean audioEnabled = true;
    public final ArrayList pageViews = new ArrayList<>();
    public String pendingText = null;
    public ViewPager.OnPageChangeListener pageChangeListener = null;
    public AudioSettingsMenuListener audioEventListener = null;
    public SelectedTextListener playbackListener = null;
    public boolean initialized = false;
    public final Handler mainHandler2 = new Handler(Looper.getMainLooper());
    public boolean audioAvailable = false;
    public boolean controlsHidden = false;
    public boolean configChanging = false;

    public final LinearLayout createSpacerLayout(int bottomMargin) {
        LinearLayout spacer = new LinearLayout(getActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, bottomMargin);
        spacer.setLayoutParams(params);
        // 17 is Gravity.CENTER and 0 is LinearLayout.HORIZONTAL.
        spacer.setGravity(17);
        spacer.setOrientation(0);
        return spacer;
    }

    /**
     * Starts the aux-timing audio for a page, or for the earlier page it continues from. When
     * nothing is started, the service is told it is complete.
     */
    public final void playSection(Section chapter, AudioService audioService) {
        if (chapter != null) {
            PlaybackState item = chapter.metadata;
            BookDocument book = getCurrentFile();
            boolean playing = false;
            boolean moved = false;
            // Walk back to the page whose audio this page continues
            while (item != null && item.mode == PlaybackMode.CONTINUE_FROM_PREVIOUS) {
                int index;
                if (book != null && (index = book.pages.indexOf(chapter)) > 0) {
                    chapter = (Section) book.pages.get(index - 1);
                } else {
                    chapter = null;
                }
                if (chapter != null) {
                    item = chapter.metadata;
                } else {
                    item = null;
                }
                moved = true;
            }
            if (item != null) {
                PlayerPool appSettings = getAppSettings();
                AudioEngine currentPlayer;
                if (appSettings != null) {
                    currentPlayer = appSettings.currentPlayer;
                } else {
                    currentPlayer = null;
                }
                if (currentPlayer != null && PlayerPool.isPlaying(currentPlayer)) {
                    playing = true;
                }
                // When audio is already playing and the walk moved back to an earlier page, that
                // page's audio is left running. Otherwise any current source is released before a
                // new request is made.
                if (!playing || !moved) {
                    if (playing) {
                        releaseAudioSource();
                    }
                    if (item.hasAuxLabel()) {
                        AudioCallback callback = new AudioCallback(this, 0);
                        ResourceEntry resource = findResource(item.getAuxTiming());
                        AudioRequest request = new AudioRequest(getBook(), resource, item.getAuxTiming(), null);
                        request.source = audioService;
                        findAudioFile(request, callback);
                        // Returning here skips onComplete below once a request is issued. Every
                        // other path reaches it, including a null chapter and an item without an
                        // aux label.
                        return;
                    }
                }
            }
        }
        if (audioService != null) {
            audioService.onComplete();
        }
    }

    public final void updateSubtitleVisibility() {
        if (this.loopButton != null && this.sleepTimerText != null && this.audioEventListener != null) {
            // The listener is cast to ReaderActivity, so the host must be one. While a sleep timer
            // has time left, its countdown takes the loop button's place.
            if (((ReaderActivity) this.audioEventListener).getAudioTimerRemaining() > 0L) {
                this.sleepTimerText.setText(((ReaderActivity) this.audioEventListener).formatAudioTimer());
                this.sleepTimerText.setVisibility(View.VISIBLE);
                this.loopButton.setVisibility(View.GONE);
                return;
            }
            this.sleepTimerText.setVisibility(View.GONE);
            this.loopButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        // The activity must implement all three listeners, or attach fails with a
        // ClassCastException naming it. A context that is not an Activity skips these checks and
        // leaves the listeners null.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                this.pageChangeListener = (ViewPager.OnPageChangeListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(TextFormat.buildMessage(activity, " must implement OnPageChangeListener"));
            }
            try {
                this.audioEventListener = (AudioSettingsMenuListener) activity;
            } catch (ClassCastException e2) {
                throw new ClassCastException(TextFormat.buildMessage(activity, " must implement OnAudioEventListener"));
            }
            try {
                this.playbackListener = (SelectedTextListener) activity;
            } catch (ClassCastException e3) {
                throw new ClassCastException(TextFormat.buildMessage(activity, " must implement OnSelectedTextListener"));
            }
        }
    }

    @Override // android.media.AudioManager.OnAudioFocusChangeListener
    public final void onAudioFocusChange(int focusChange) {
        // Gaining focus does not resume playback. Permanent and transient loss both pause, and any
        // other change, such as a duck request, is ignored.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            return;
        }
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            pausePlayback();
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            pausePlayback();
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Marks a rebuild in progress so updateAudioButtons skips the hide animation; it is
        // cleared at the end.
        this.configChanging = true;
        if (BookDocument.isPictureStory((BookDocument) buildPlayerState().book)) {
            ((LinearLayout) ((LinearLayout) this.rootView).findViewById(R.id.root_container)).removeAllViews();
            if (this.audioBar != null) {
                this.container.removeView(this.audioBar);
                this.audioBar = null;
            }
            if (this.titleView != null) {
                this.container.removeView(this.titleView);
                this.titleView = null;
            }
            if (this.topDivider != null) {
                getContentHolder().removeView(this.topDivider);
                this.topDivider = null;
            }
            if (this.controlBar != null) {
                this.container.removeView(this.controlBar);
                this.controlBar = null;
                // Reset together with the bar so the hidden flag does not carry over to the
                // rebuilt one.
                this.controlsHidden = false;
                this.bottomBar2 = null;
            }
            loadBook();
            buildPlaybackControls();
            scheduleDelayedUpdate();
        } else if (getConfig().paneMode == PaneMode.TWO_PANE) {
            loadBook();
        }
        requestInsets();
        this.configChanging = false;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        boolean enabled = true;
        // Set for the whole build and cleared in finally, even when inflating or loading throws.
        this.configChanging = true;
        Bundle args = getArguments();
        if (args != null) {
            // A missing argument leaves the id at 0.
            this.instanceId = args.getInt("fragment-id", 0);
        }
        logDebug("onCreateView");
        try {
            this.rootView = inflater.inflate(R.layout.fragment_reader_audio_headless_2, container, false);
            LinearLayout v = (LinearLayout) this.rootView;
            this.tabLayout = (TabLayout) v.findViewById(R.id.audio_tab_layout);
            this.tabLayout.addOnTabSelectedListener(new TabSelectionListener(this));
            if (this.topDivider != null) {
                getContentHolder().removeView(this.topDivider);
                this.topDivider = null;
            }
            this.controlBar = null;
            this.backgroundStyle = null;
            this.bottomBarB = null;
            if (this.rootView != null) {
                this.rootView.setBackgroundColor(getPlayerTextColor());
                ViewCompat.setOnApplyWindowInsetsListener(this.rootView, new ReaderInsetsListener(this));
            }
            if (hasReaderState()) {
                // Audio is available only with the "book-swipe-between-books" feature and when the
                // current file is not a quiz.
                if (!hasFeature("book-swipe-between-books") || BookDocument.isQuiz(getCurrentFile())) {
                    this.audioAvailable = false;
                } else {
                    this.audioAvailable = enabled;
                }
                applyOrientationLock();
                loadBook();
                scheduleDelayedUpdate();
                if (!BookDocument.isQuiz(getCurrentFile())) {
                    populateBottomBar(MenuItemType.BOOK, "");
                }
                updateBookOptions();
            }
            return this.rootView;
        } finally {
            this.configChanging = false;
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        PlayerPool appSettings = getAppSettings();
        if (appSettings != null) {
            // Every pooled player gets a kind-2 callback and the current player gets a kind-3 one.
            // Playback then restarts if isPlaying reports true.
            Iterator<PlayerSlot> it = appSettings.players.iterator();
            while (it.hasNext()) {
                AudioEngine p = it.next().player;
                if (p != null) {
                    p.addCallback(new AudioCallback(this, 2));
                }
            }
            PlayerPool appSettings2 = getAppSettings();
            AudioEngine current = null;
            if (appSettings2 != null) {
                current = appSettings2.currentPlayer;
            }
            if (current != null) {
                current.addCallback(new AudioCallback(this, 3));
            }
        }
        if (isPlaying()) {
            startPlayback();
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        abandonAudioFocus();
        // A cancelled Timer cannot schedule again, so it is dropped and a later start must create
        // a new one. purge clears the cancelled tasks from its queue.
        if (this.sleepTimer != null) {
            this.sleepTimer.cancel();
            this.sleepTimer.purge();
            this.sleepTimer = null;
        }
    }

    @Override
    public final LinearLayout getContentHolder() {
        return (LinearLayout) ((LinearLayout) this.rootView).findViewById(R.id.reader_content_holder);
    }

    public final AppCompatImageButton createFloatingButton(int iconRes) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return null;
        }
        AppCompatImageButton button = new AppCompatImageButton(activity);
        int iconSize = dpToPx(24);
        int padding = dpToPx(12);
        // For example, a tab height of 144 px and a 72 px icon give 36 px. Returns null when the
        // fragment has no activity.
        int topMargin = (getTabHeight() - iconSize) / 2;
        setupIconButton(button, 0, 1, -2, iconSize + topMargin, 0);
        // -7829368 is Color.GRAY.
        setButtonIcon(button, iconRes, -7829368);
        setSelectableBackground(button);
        button.setPadding(padding, 0, padding, 0);
        return button;
    }

    public final void loadBook() {
        BookDocument book = getBook();
        String bookId;
        // The id comes from the current book's pageLabel, then the remembered id, then the
        // "book-id" argument. A blank result skips loading entirely.
        if (book != null) {
            bookId = book.pageLabel;
        } else if (StringHelper.isNotBlank(this.bookId)) {
            bookId = this.bookId;
        } else {
            Bundle args = getArguments();
            if (args != null) {
                bookId = args.getString("book-id");
            } else {
                bookId = "";
            }
        }
        if (StringHelper.isNotBlank(bookId)) {
            this.bookId = bookId;
            BookModel model = getQueue();
            BookDocument loadedBook;
            if (model != null) {
                loadedBook = model.sections.findBook(bookId);
                // The current book is set even when the id is not found, which makes it null.
                getBookContext().setCurrentBook(loadedBook);
                if (loadedBook != null) {
                    // A book with no content is loaded along with its siblings. Picture stories
                    // also load every page up front.
                    if (!loadedBook.hasAnyContent()) {
                        getPageCache().loadBookAndSiblings(model, loadedBook);
                    }
                    if (loadedBook.isPictureStoryType()) {
                        DataManager manager = getPageCache();
                        for (Object page : (ArrayList) loadedBook.getPages()) {
                            manager.loadChapter(model, loadedBook, (Section) page, true);
                        }
                    }
                    getBookContext().finishLoading(loadedBook);
                }
            } else {
                loadedBook = null;
            }
            this.container = (FrameLayout) ((LinearLayout) this.rootView).findViewById(R.id.content_container);
            this.leftPanel = (LinearLayout) ((LinearLayout) this.rootView).findViewById(R.id.left_panel);
            ReaderSession context = getBookContext();
            PaneMode mode = context.settings.paneMode;
            BookModel firstPanelModel = context.getFirstPanelBook();
            // Fall back through the layouts until one is allowed
            if (!firstPanelModel.allowsLayout(mode)) {
                mode = PaneMode.SINGLE_PANE;
                if (!firstPanelModel.allowsLayout(mode)) {
                    mode = PaneMode.TWO_PANE;
                    if (!firstPanelModel.allowsLayout(mode)) {
                        mode = PaneMode.VERSE_BY_VERSE;
                    }
                }
            }
            getConfig().paneMode = mode;
            setupPanes(loadedBook);
        }
    }

    public final void updateAudioState() {
        AudioState stateToSet = getAudioMode();
        PlayerPool appSettings = getAppSettings();
        AudioState playing = AudioState.PLAYING;
        AudioState off = AudioState.OFF;
        AudioEngine playerState;
        AudioState currentState;
        if (appSettings != null && (playerState = appSettings.currentPlayer) != null) {
            currentState = PlayerPool.isPlaying(playerState) ? playing : AudioState.PAUSED;
        } else {
            currentState = off;
        }
        AudioState newState = playing;
        // PLAYING is shown if either the requested mode or the current player is playing.
        // Otherwise the pool's stored state is used, or OFF when there is no pool.
        if (stateToSet != playing && currentState != playing) {
            PlayerPool appSettings2 = getAppSettings();
            if (appSettings2 != null) {
                newState = appSettings2.state;
            } else {
                newState = off;
            }
        }
        updateAudioButtons(newState);
    }

    public final AppCompatImageButton createButton(int iconRes, int weight, int marginValue) {
        return createAudioButton(iconRes, weight, marginValue, -2, -2, 0, -7829368);
    }

    public final boolean hasPlayableAudio() {
        BookPosition position = buildPlayerState();
        if (position.isSet()) {
            // False when the position is not set; otherwise true if the item has a main or an aux
            // label.
            PlaybackState metadata = BaseReaderFragment.findItem((BookDocument) position.book, (Section) position.section);
            if (metadata != null && (metadata.hasLabel() || metadata.hasAuxLabel())) {
                return true;
            }
        }
        return false;
    }

    public final void updateAudioButtons(AudioState state) {
        // Off the main thread, the same update is reposted to the main looper, because views may
        // only be changed there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            this.mainHandler2.post(new DualDispatchRunnable(this, state, 1));
            return;
        }
        if (this.audioEnabled) {
            PlayerPool appSettings = getAppSettings();
            boolean isCurrent = appSettings != null && appSettings.paused;
            Log.i("AB-Audio", "Updating audio toolbar buttons for state: " + state.name());
            updateNotificationControls();
            if (!BookDocument.isQuiz(getCurrentFile())) {
                int tabIndex = getBookContext().getTabIndex(0);
                ContentTab page;
                // A tab at position 3 hides the audio controls
                if (tabIndex <= 0 || (page = getBookContext().getPage(tabIndex)) == null || page.position != 3) {
                    // With a single track the pool's paused flag is forced on, so the states below
                    // apply instead of OFF.
                    if (!isCurrent && isSingleTrack()) {
                        PlayerPool currentSettings = getAppSettings();
                        if (currentSettings != null) {
                            currentSettings.paused = true;
                        }
                        isCurrent = true;
                    }
                    AudioState paused = AudioState.PAUSED;
                    AudioState preparing = AudioState.PREPARING;
                    AudioState playing = AudioState.PLAYING;
                    // With the flag set, PLAYING and PREPARING pass through, any other state
                    // becomes PAUSED, and a position without playable audio becomes NO_AUDIO.
                    // Without the flag the state is OFF.
                    if (isCurrent) {
                        if (hasPlayableAudio()) {
                            if (state != playing && state != preparing) {
                                state = paused;
                            }
                        } else {
                            state = AudioState.NO_AUDIO;
                        }
                    } else {
                        state = AudioState.OFF;
                    }
                    // The resolved state is stored before the control-bar check, so it is recorded
                    // even when there is no bar.
                    if (appSettings != null) {
                        appSettings.state = state;
                    }
                    if (!hasControlBar()) {
                        return;
                    }
                    // These cases follow the declaration order of AudioState, so reordering that
                    // enum changes which branch runs. Cases 1, 2 and 3 show the button as PLAYING,
                    // PAUSED and PREPARING; cases 0 and 4 hide both bars.
                    switch (state.ordinal()) {
                        case 0:
                        case 4:
                            this.controlBar.setVisibility(View.GONE);
                            hideTopDividerIfEmpty();
                            if (this.audioBar != null) {
                                this.audioBar.setVisibility(View.GONE);
                            }
                            break;
                        case 1:
                            if (this.audioButtonController != null) {
                                this.audioButtonController.updateState(playing, resolveColor("ui.bar.audio.play.icon"));
                            }
                            if (!isSinglePaneBook()) {
                                this.controlBar.setVisibility(View.VISIBLE);
                                if (isSingleTrack()) {
                                    if (this.topDivider != null) {
                                        this.topDivider.setVisibility(View.GONE);
                                    }
                                } else {
                                    showTopDivider();
                                }
                                updateButtonVisibility();
                                this.controlsHidden = false;
                            } else {
                                if (this.audioBar != null) {
                                    updateTitle();
                                    if (isActivityActive()) {
                                        this.audioBar.clearAnimation();
                                        this.audioBar.setVisibility(View.INVISIBLE);
                                    }
                                }
                                // During a configuration rebuild, or with a single track, the bar
                                // stays visible instead of animating out after 2500 ms.
                                if (!this.configChanging && !isSingleTrack()) {
                                    animateControlsOut(2500);
                                } else {
                                    this.controlBar.setVisibility(View.VISIBLE);
                                    this.controlsHidden = false;
                                }
                            }
                            break;
                        case 2:
                            this.controlBar.setVisibility(View.VISIBLE);
                            this.controlBar.clearAnimation();
                            this.controlsHidden = false;
                            if (isSingleTrack()) {
                                if (this.topDivider != null) {
                                    this.topDivider.setVisibility(View.GONE);
                                }
                            } else if (!isSinglePaneBook()) {
                                showTopDivider();
                            }
                            if (this.audioBar != null) {
                                this.audioBar.clearAnimation();
                                updateTitle();
                                if (isActivityActive()) {
                                    this.audioBar.setVisibility(View.INVISIBLE);
                                } else {
                                    this.audioBar.setVisibility(View.VISIBLE);
                                }
                            }
                            if (this.audioButtonController != null) {
                                this.audioButtonController.updateState(paused, resolveColor("ui.bar.audio.play.icon"));
                            }
                            updateButtonVisibility();
                            break;
                        case 3:
                            if (this.audioButtonController != null) {
                                this.audioButtonController.updateState(preparing, resolveColor("ui.bar.audio.play.icon"));
                            }
                            break;
                        default:
                            break;
                    }
                    if (isSinglePaneBook()) {
                        boolean active = isActivityActive();
                        setButtonVisible(this.menuButton, active);
                        setButtonVisible(this.bookmarkButton, !active);
                        this.controlBar.requestLayout();
                    }
                    updateProgress();
                    boolean repeatEnabled = true;
                    if (isRepeatModeAvailable()) {
                        // The resolved mode, stop-at-end-of-page and page repeat are always
                        // offered; the set drops a duplicate when the resolved mode is one of
                        // them. Selection repeat also needs a first verse and a playable page.
                        EnumSet<RepeatMode> supported = EnumSet.noneOf(RepeatMode.class);
                        BookPosition position = buildPlayerState();
                        BookDocument currentFile = (BookDocument) position.book;
                        Section currentChapter = (Section) position.section;
                        supported.add(getBookContext().resolveRepeatMode(currentFile, currentChapter));
                        supported.add(RepeatMode.REPEAT_OFF_STOP_AT_END_OF_PAGE);
                        supported.add(RepeatMode.REPEAT_PAGE);
                        if (currentChapter != null && StringHelper.isNotBlank(currentChapter.firstVerse()) && currentChapter.isPlayable()) {
                            supported.add(RepeatMode.REPEAT_SELECTION);
                        }
                        RepeatButton repeatButton = this.highlighter;
                        if (repeatButton != null) {
                            repeatButton.setRepeatMode(loadRepeatMode());
                            this.highlighter.setAvailableRepeatModes(supported);
                        }
                    } else {
                        repeatEnabled = false;
                    }
                    if (this.highlighter != null) {
                        // INVISIBLE keeps the button's space when there are notes; GONE lets the
                        // row close up.
                        int hiddenVisibility = hasNotes() ? View.INVISIBLE : View.GONE;
                        this.highlighter.setVisibility(!repeatEnabled ? hiddenVisibility : View.VISIBLE);
                    }
                    updateSubtitleVisibility();
                    requestInsets();
                    return;
                }
            }
            if (hasControlBar()) {
                this.controlBar.setVisibility(View.GONE);
                this.controlsHidden = false;
                hideTopDividerIfEmpty();
                if (this.audioBar != null) {
                    this.audioBar.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public final LinearLayout getRootLayout() {
        return (LinearLayout) this.rootView;
    }

    public final AppCompatImageButton createAudioButton(int iconRes, int marginDips, int topMarginDips, int height, int bottomMarginDips, int colorRes, int color) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return null;
        }
        AppCompatImageButton button = new AppCompatImageButton(activity);
        setupIconButton(button, marginDips, topMarginDips, height, bottomMarginDips, colorRes);
        setButtonIcon(button, iconRes, color);
        setSelectableBackground(button);
        // 5 dp of padding on the sides and 8 dp on top and bottom.
        int padding = dpToPx(5);
        int vPadding = dpToPx(8);
        button.setPadding(padding, vPadding, padding, vPadding);
        return button;
    }

    public final boolean shouldShowSeekBar(BookPosition position) {
        Section page = (Section) position.section;
        if (page != null) {
            String seekbarValue = getAppConfig().getString("audio-seekbar-style", "");
            TimingInfoMode mode;
            if (seekbarValue != null) {
                mode = (TimingInfoMode) TimingInfoMode.byValue.get(seekbarValue);
            } else {
                mode = null;
            }
            // A missing or unknown "audio-seekbar-style" falls back to SHOW_IF_NO_TIMING_INFO. The
            // checks below compare ordinals, so they depend on the declaration order of
            // TimingInfoMode.
            int ordinal = (mode == null ? TimingInfoMode.SHOW_IF_NO_TIMING_INFO : mode).ordinal();
            // Ordinal 1 shows the bar on every page that has notes.
            if (ordinal == 1) {
                return page.hasNotes();
            }
            // Ordinal 2 needs a page with notes that is either in an audio book or lacks usable
            // timing: no extras, and no segments or one segment of at least 3,600,000 ms (one
            // hour). A lone 3,600,000 ms segment qualifies, but 3,599,999 does not.
            if (ordinal == 2 && page.hasNotes()) {
                PlaybackState item = BaseReaderFragment.findItem((BookDocument) position.book, (Section) position.section);
                if (((BookDocument) position.book).isAudio() || !item.hasExtras() && (!item.hasSegments()
                        || ((ArrayList) item.getSegments()).size() == 1 && ((TimingSegment) ((ArrayList) item.getSegments()).get(0)).duration >= 3600000L)) {
                    return true;
                }
            }
        }
        return false;
    }

    public final void applyTabColors() {
        int i = 0;
        int background = getStyleColor(0, "ui.book.tabs", "background-color");
        this.tabLayout.setBackgroundColor(background);
        if (getBookContext().settings.isDarkTheme()) {
            // -3355444 is Color.LTGRAY, used in the dark theme instead of the style's color.
            this.tabLayout.setSelectedTabIndicatorColor(-3355444);
        } else {
            int indicatorColor = getStyleColor(0, "ui.book.tabs", "color");
            this.tabLayout.setSelectedTabIndicatorColor(indicatorColor);
        }
        int[] defaultState = new int[0];
        // The negated attribute matches the unchecked state, and the empty set matches any state.
        // All three entries get the same color, so selected and unselected tabs look alike.
        int[][] states = {{-android.R.attr.state_checked}, {android.R.attr.state_checked}, defaultState};
        int[] iconColors = new int[3];
        // Falls back to black (-16777216) when the style gives no color.
        int iconColor = ColorParser.parseColor(-16777216, getStyles().getPropertyValue("ui.book.tabs.icon", "color"));
        iconColors[0] = iconColor;
        iconColors[1] = iconColor;
        iconColors[2] = iconColor;
        ColorStateList iconTint = new ColorStateList(states, iconColors);
        this.tabLayout.setTabIconTint(iconTint);
        int[] textColors = new int[3];
        int textColor = ColorParser.parseColor(-16777216, getStyles().getPropertyValue("ui.book.tabs.text", "color"));
        textColors[0] = textColor;
        textColors[1] = textColor;
        textColors[2] = textColor;
        ColorStateList textTint = new ColorStateList(states, textColors);
        this.tabLayout.setTabTextColors(textTint);
        for (; i < this.tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = this.tabLayout.getTabAt(i);
            if (tab != null) {
                View customView = tab.getCustomView();
                if (customView != null) {
                    // Custom tab views hold their icon under id 10 and their label under id 20.
                    ImageView icon = (ImageView) customView.findViewById(10);
                    if (icon != null) {
                        icon.setImageTintList(ColorStateList.valueOf(iconColor));
                    }
                    TextView label = (TextView) customView.findViewById(20);
                    if (label != null) {
                        label.setTextColor(textColor);
                    }
                }
            }
        }
    }

    @Override
    public final int getDefaultPercentage() {
        return 50;
    }

    public final ImageView createScrollArrow(HorizontalScrollView scrollView, int drawableRes, int tintColor, int direction) {
        ImageView arrow = new ImageView(getActivity());
        arrow.setImageResource(drawableRes);
        arrow.setColorFilter(tintColor);
        arrow.setAlpha(0.6f);
        // 2 is IMPORTANT_FOR_ACCESSIBILITY_NO, so accessibility services skip the arrow even
        // though it stays clickable.
        arrow.setImportantForAccessibility(2);
        arrow.setClickable(true);
        arrow.setFocusable(true);
        setSelectableBackground(arrow);
        arrow.setOnClickListener(new ScrollClickListener(this, scrollView, direction));

        int sizePx = dpToPx(24);
        int marginPx = dpToPx(8);
        // A negative direction puts the arrow on the start edge; zero or a positive value puts it
        // on the end edge.
        boolean isStart = direction < 0;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(sizePx, sizePx);
        params.gravity = (isStart ? Gravity.START : Gravity.END) | Gravity.CENTER_VERTICAL;
        if (isStart) {
            params.setMarginStart(marginPx);
        } else {
            params.setMarginEnd(marginPx);
        }
        arrow.setLayoutParams(params);
        return arrow;
    }

    public final boolean isSinglePaneBook() {
        BookPosition position = buildPlayerState();
        // True only when overlay controls are in use and the current book is a picture story.
        return usesOverlayControls() && BookDocument.isPictureStory((BookDocument) position.book);
    }
}
