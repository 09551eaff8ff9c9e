package app.reader;

import app.ui2.BookPagerAdapter;
import audio.AudioClip;
import app.media2.AudioDownloadManager;
import audio.AudioSegment;
import audio.MediaItem2;
import app.util3.BookEntry;
import app.util3.Translator;
import config.AudioSource;
import app.captions.ResourceEntry;
import app.captions.ResourceType;
import app.captions.SettingsList;
import device.DisplayProfile;
import app.ui.MessageInfo;
import display.DisplaySettings;
import download.DownloadTask;
import app.network.AppUtils;
import app.html.HtmlRenderer;
import app.html.PaneMode;
import app.reader2.BookDocument;
import app.reader2.BookModel;
import model.Chapter;
import app.reader2.PlaybackState;
import app.reader2.ReaderSession;
import app.reader2.ScriptureReference;
import app.reader2.VerseLabel;
import app.ui4.FileManager;
import app.reader.MediaExportHandler;
import playback.PlaybackListener;
import playback.PlayerPanel;
import app.media.AudioEngine;
import app.media.AudioState;
import app.settings2.ToolbarStyle;
import ui.SelectionPopup;
import app.feed.ChapterShareManager;
import app.feed.DispatchRunnable;
import app.feed.TaggedCallback;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.RawResourceDataSource;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Timer;

import org.renvaren.app.android.common.components.CustomViewPager;

public class AudioPlayerFragment extends BaseReaderFragment
        implements PlaybackListener, AudioManager.OnAudioFocusChangeListener {

    public ChapterShareManager backgroundStyle;
    public CustomViewPager pager;
    public CustomViewPager secondaryPager;
    public BookPagerAdapter pagerAdapter;
    public LinearLayout controlBar;
    public TextView titleView;
    public PlayerPanel playerPanel;
    public AppCompatImageButton rewindButton;
    public AppCompatImageButton forwardButton;
    public AppCompatImageButton pauseButton;
    public AppCompatImageButton repeatButton;
    public AppCompatImageButton nextButton2;
    public AppCompatImageButton shuffleButton;
    public AppCompatImageButton speedButton;
    public float lastX;
    public View dividerView;
    public View shadeView;
    public AppCompatImageButton previousButton;
    public DisplaySettings displaySettings;
    public AppCompatImageButton nextButton;
    public Timer stopTimer;
    // Overflow button of the text-select toolbar
    public AppCompatImageButton menuButton2;
    public AppCompatImageButton menuButton;
    public AppCompatImageButton closeButton;
    public TextView subtitleView;
    public LinearLayout bottomBar;
    public BookDocument currentBook;
    public TextView timeCounterView;
    public boolean initialized = false;
    // Toolbar action registry, in display order
    public final LinkedHashMap<AppCompatImageButton, Object> actions = new LinkedHashMap<>();
    // Whether each toolbar button is currently available
    public final HashMap<AppCompatImageButton, Boolean> buttonStates = new HashMap<>();
    public VerseLabel currentSegment = null;
    public AudioClip currentClip = null;
    public boolean audioAvailable = false;
    public boolean controlsHidden = false;
    public boolean autoPlay2 = false;

    /**
     * Whether border lines are enabled for the current page.
     */
    public final boolean isBorderEnabled() {
        // Borders apply only on wide screens.
        if (getConfig().isWideScreen()) {
            ReaderSession session = getReaderSession();
            BookPosition pageState =
                    session.getPosition(session.getCurrentCollection(), session.currentBook);
            // Returns false when the page has no border. Otherwise the "border-enabled" setting
            // decides, and it defaults to true.
            boolean enabled = getReaderSession()
                    .hasBorderFor(pageState);
            return enabled
                    ? getSettings().getBooleanOr("border-enabled", true)
                    : enabled;
        }
        return false;
    }

    /**
     * Builds the text-select bar. In scrollable mode the bar content is wrapped
     * in a horizontal scroller with scroll arrows floating over its edges.
     */
    public final ChapterShareManager createSelectionBar(int textSize, boolean floatingArrows) {
        int colorRow;
        if (floatingArrows) {
            colorRow = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            colorRow = getTabHeight();
        }

        int pad = dpToPx(8);
        int padV = dpToPx(4);

        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);

        View colorBar = new View(getActivity());
        LinearLayout.LayoutParams barLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(4));
        barLp.setMargins(0, 0, 0, 0);
        colorBar.setLayoutParams(barLp);
        colorBar.setPadding(0, 0, 0, 0);
        applyGradientBackground(colorBar);
        root.addView(colorBar);

        LinearLayout navBar = new LinearLayout(getActivity());
        LinearLayout.LayoutParams navLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, colorRow);
        navLp.setMargins(0, 0, 0, 0);
        navBar.setLayoutParams(navLp);
        navBar.setGravity(Gravity.CENTER);
        navBar.setPadding(pad, padV, pad, padV);

        if (floatingArrows) {
            // Scrollable mode: wrap nav bar content in horizontal scroller
            navLp.width = LinearLayout.LayoutParams.WRAP_CONTENT;
            navBar.setLayoutParams(navLp);
            navBar.setGravity(Gravity.CENTER_VERTICAL);

            HorizontalScrollView barScroll = new HorizontalScrollView(getActivity());
            barScroll.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            barScroll.setHorizontalScrollBarEnabled(false);
            barScroll.setHorizontalFadingEdgeEnabled(true);
            barScroll.setFadingEdgeLength(dpToPx(40));
            barScroll.addView(navBar);

            // Floating scroll arrows overlaid on each edge
            ImageView leftArrow = createScrollArrow(
                    barScroll, 2131230982, textSize, -1);
            ImageView rightArrow = createScrollArrow(
                    barScroll, 2131230983, textSize, 1);

            // Wrap scroller + arrows in a FrameLayout for overlay
            FrameLayout wrapper = new FrameLayout(getActivity());
            // The wrapper takes the row height, while the nav row inside it wraps its content.
            wrapper.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, colorRow));
            wrapper.addView(barScroll);
            wrapper.addView(leftArrow);
            wrapper.addView(rightArrow);

            // Arrow visibility is refreshed whenever
            // scroll state or child layout changes
            final DispatchRunnable updateArrows =
                    new DispatchRunnable(AudioPlayerFragment.this,
                            barScroll, leftArrow, rightArrow);

            // Single-element array so the listener can update the stored width across layout
            // passes. It starts at -1, before any layout.
            final int[] prevChildWidth = {-1};
            barScroll.addOnLayoutChangeListener(
                    new ItemWidthLayoutListener(AudioPlayerFragment.this,
                            prevChildWidth, barScroll, navBar, updateArrows));

            // Scrolling changes which edge has hidden content, so the arrows are refreshed on
            // every scroll.
            barScroll.getViewTreeObserver().addOnScrollChangedListener(() -> updateArrows.run());

            root.addView(wrapper);

            // Selected row background
            int selectedColor = AppUtils.parseColorOrDefault(
                    -1,
                    getConfig().getColorSetting(
                            "ui.bar.text-select", "background-color")
            );
            navBar.setBackgroundColor(selectedColor);

            ChapterShareManager tr = new ChapterShareManager(root, colorBar, navBar);
            // Arrows are set only in scrollable mode. The bar returned below has none.
            tr.leftArrow = leftArrow;
            tr.rightArrow = rightArrow;
            return tr;
        } else {
            root.addView(navBar);

            // Selected row background
            int selectedColor = AppUtils.parseColorOrDefault(
                    -1,
                    getConfig().getColorSetting(
                            "ui.bar.text-select", "background-color")
            );
            navBar.setBackgroundColor(selectedColor);
        }

        return new ChapterShareManager(root, colorBar, navBar);
    }

    public final void setButtonIcon(AppCompatImageButton b, int id, int color) {
        // A missing button is ignored, and a missing drawable leaves the current icon in place.
        if (b == null) {
            return;
        }
        Drawable d = ResourcesCompat.getDrawable(getResources(), id, null);
        if (d != null) {
            b.setImageDrawable(AppUtils.tintDrawable(d, color));
        }
    }

    /**
     * In icons-only mode, shows as many available toolbar buttons as fit
     * and moves the rest behind the overflow button.
     */
    public final void updateToolbarIcons() {
        SettingsList vs = getVerseSettings();
        ToolbarStyle mode = ToolbarStyle.ICONS_WITH_LABELS;
        String styleKey =
                vs.getString("text-select-toolbar-style",
                        "icons-with-labels");
        // An unknown style name keeps the default, which is not icons-only, so the method returns
        // without changes.
        if (styleKey != null) {
            ToolbarStyle parsed =
                    (ToolbarStyle) ToolbarStyle.byName.get(styleKey);
            if (parsed != null) {
                mode = parsed;
            }
        }
        if (mode != ToolbarStyle.ICONS_ONLY) {
            return;
        }
        ChapterShareManager bar = backgroundStyle;
        if (bar == null || menuButton2 == null) {
            return;
        }

        LinearLayout navBar = (LinearLayout) bar.bar;
        int barWidth = navBar.getWidth()
                - navBar.getPaddingLeft()
                - navBar.getPaddingRight();
        // Before the first layout the width is 0, so this returns without touching visibility. A
        // later call after layout does the actual fitting.
        if (barWidth <= 0) {
            return;
        }
        int minBtnWidth = dpToPx(48);
        // Worked example: a 300 px usable bar and 48 dp at 2x density (96 px) give capacity 3.
        // With five available buttons and no extra flags, fitCount drops to 2, two buttons are
        // shown and three go behind the overflow button.
        int capacity = barWidth / minBtnWidth;
        // Keeps at least one slot even when the bar is narrower than one minimum-width button.
        int fitCount = Math.max(1, capacity);

        int activeCount = 0;
        for (AppCompatImageButton btn : actions.keySet()) {
            if (Boolean.TRUE.equals(buttonStates.get(btn))) {
                activeCount++;
            }
        }

        boolean hasVersions = hasFeature("compare-versions")
                && getReaderSession().collections.size() > 1;
        boolean hasMultipleTabsFlag = findSectionTabIndex() > 0;
        if (hasVersions || hasMultipleTabsFlag
                || activeCount > fitCount) {
            // Keep room for the overflow button
            fitCount = Math.max(0, fitCount - 1);
        }

        int shown = 0;
        boolean anyOverflow = false;
        // Iteration follows registration order, so earlier buttons keep their slots and later ones
        // overflow first. A button with no entry in buttonStates counts as unavailable.
        for (AppCompatImageButton btn : actions.keySet()) {
            boolean state = Boolean.TRUE.equals(buttonStates.get(btn));
            boolean show = state && shown < fitCount;
            btn.setVisibility(show ? View.VISIBLE : View.GONE);
            if (show) {
                shown++;
            } else if (state) {
                anyOverflow = true;
            }
        }

        // The overflow button also carries version comparison and section tabs, so it stays
        // visible for those even when every button fits.
        boolean showOverflow = hasVersions || hasMultipleTabsFlag || anyOverflow;
        menuButton2.setVisibility(
                showOverflow ? View.VISIBLE : View.GONE);
    }

    /**
     * Prepares a player for one of the bundled sounds, chosen by the duration.
     * Returns null if the sound could not be loaded.
     */
    public final AudioEngine loadRawAudio(long duration) {
        AudioEngine mp = new AudioEngine(getContext());
        // Durations over 10000 pick one bundled sound and all others pick the second.
        int resId = duration > 10000L
                ? 2131886081
                : 2131886080;
        FragmentActivity activity = getActivity();
        Player player = mp.player;
        if (player != null) {
            RawResourceDataSource dataSource = new RawResourceDataSource(activity);
            try {
                DataSpec dataSpec = new DataSpec(
                        RawResourceDataSource.buildRawResourceUri(resId));
                // Opening the source resolves the resource URI. A failure here falls through to
                // the release below.
                dataSource.open(dataSpec);
                Uri mediaUri = dataSource.getUri();
                if (mediaUri != null) {
                    MediaItem mediaItem = MediaItem.fromUri(mediaUri);
                    player.addMediaItem(mediaItem);
                    return mp;
                }
            } catch (RawResourceDataSource.RawResourceDataSourceException e) {
            }
        }

        // Reached when there is no player, no URI, or the resource fails to open. The engine is
        // released so only a usable player is returned.
        mp.release();
        return null;
    }

    /**
     * When b is true, a download entry for the file is added before it is queued. The manager's
     * callback is replaced, so the latest caller receives the results for the whole queue.
     */
    public final void enqueueAudio(BookEntry file, boolean b) {
        ReaderCallback callback = new ReaderCallback(this, 10);
        if (b) {
            addDownloadItem(getCacheStore().createDownloadItem(file));
        }
        AudioDownloadManager mgr = getCacheStore();
        TaggedCallback queue = mgr.queue;
        queue.add(file);
        mgr.callback = callback;
        mgr.queuedCount = queue.size();
        // Start downloading if this is the only queued item
        if (queue.size() == 1) {
            mgr.start();
        }
    }

    /**
     * Whether control bar is currently visible.
     */
    public final boolean isControlsShowing() {
        boolean showing = false;
        if (hasControlBar()) {
            showing = controlBar.getVisibility() == View.VISIBLE;
            // In a single-pane book a visible bar still counts as hidden while controlsHidden is
            // set.
            if (showing && isSinglePaneBook()) {
                return !controlsHidden;
            }
        }
        return showing;
    }

    /**
     * Apply the configured text size to both panes and both pagers.
     */
    public final void applySpeed() {
        // The same size is applied to both panes and both pagers. Missing panes are skipped.
        int prefSize = getConfig().textSize;

        ChapterFragment pane1 = getPrimaryPlayer();
        if (pane1 != null) {
            pane1.applyFontSize(prefSize);
        }

        ChapterFragment pane2 = getSecondaryPlayer();
        if (pane2 != null) {
            pane2.applyFontSize(prefSize);
        }

        applyAdjacentPageSetting(pager, prefSize);
        applyAdjacentPageSetting(
                secondaryPager, prefSize);
    }

    public final boolean isSingleTrack() {
        return BookDocument.isSingleTrack(getCurrentFile());
    }

    /**
     * Asks to download the audio (or downloads it directly if allowed),
     * provided a network connection is available.
     */
    public final void requestAudioDownload(MediaItem2 item) {
        // Returns while detached, before requireContext below, which would throw.
        if (getContext() == null) {
            return;
        }

        boolean online = FileManager.isNetworkAvailable(requireContext());
        Translator translator = Translator.INSTANCE;
        if (!online) {
            showMessageOnUi(
                    translator.translate("Audio_Download_Connect"));
            // Offline, the message is shown and the buttons are reset to paused so they do not
            // stay in a loading state.
            updateAudioButtons(AudioState.PAUSED);
            return;
        }

        boolean autoDownload =
                shouldDownloadAudio();
        if (autoDownload) {
            queueAudioPlayback(item);
        } else {
            String title = translator.translate("Audio_Download_Title");
            String message =
                    translator.translate("Audio_Download_Confirm");
            TaggedCallback onConfirm =
                    new TaggedCallback(13, this, item, false);

            MessageInfo msg = new MessageInfo(title, message);
            String autoDownloadLabel =
                    translator.translate("Audio_Download_Auto");
            ((ArrayList) msg.options).add(autoDownloadLabel);
            msg.applyOptions();
            msg.listener = onConfirm;
            postBarAction(msg);
        }
    }

    /**
     * Whether audio is currently playing.
     */
    public final boolean isPlaying() {
        return getAudioMode() == AudioState.PLAYING;
    }

    public final void updateButtonVisibility() {
        BookPosition state = buildPlayerState();
        PlaybackState item = BaseReaderFragment.findItem(
                (BookDocument) state.book, (Chapter) state.chapter
        );
        // Single-track books show next and shuffle but hide pause and repeat. Chapters with audio
        // show pause and repeat instead. Otherwise only rewind and forward are certain, and
        // picture stories also hide next and shuffle.
        if (BookDocument.isSingleTrack((BookDocument) state.book)) {
            setButtonVisible(rewindButton, true);
            setButtonVisible(forwardButton, true);
            setButtonVisible(pauseButton, false);
            setButtonVisible(repeatButton, false);
            setButtonVisible(nextButton2, true);
            setButtonVisible(shuffleButton, true);
        } else if (item != null && item.hasAudio()) {
            setButtonVisible(rewindButton, true);
            setButtonVisible(forwardButton, true);
            setButtonVisible(pauseButton, true);
            setButtonVisible(repeatButton, true);
            setButtonVisible(nextButton2, false);
            setButtonVisible(shuffleButton, false);
        } else {
            setButtonVisible(rewindButton, true);
            setButtonVisible(forwardButton, true);
            setButtonVisible(pauseButton, false);
            setButtonVisible(repeatButton, false);
            boolean isPicture =
                    BookDocument.isPictureStory((BookDocument) state.book);
            setButtonVisible(nextButton2, !isPicture);
            setButtonVisible(shuffleButton, !isPicture);
        }
    }

    /**
     * Queues the downloads needed for playback: for a picture story, the files
     * of every chapter; otherwise the audio of the current chapter.
     */
    public final void queueAudioPlayback(MediaItem2 item) {
        boolean isPicture =
                BookDocument.isPictureStory((BookDocument) buildPlayerState().book);

        if (isPicture) {
            BookPosition state = buildPlayerState();
            BookDocument book = (BookDocument) state.book;
            BookModel portion = getQueue();
            TaggedCallback items = new TaggedCallback(26);

            for (Object entry : (ArrayList) book.getChapters()) {
                PlaybackState ch = (PlaybackState) entry;
                if (ch.needsAudioDownload()) {
                    items.add(
                            new DownloadTask(state, ch));
                }
                if (ch.needsTimingDownload()) {
                    items.add(new DownloadTask(
                            portion, book, ch.number,
                            ch.getTimingSource()));
                }
            }
            // Returns without touching the shared queue, its callback or its count when nothing
            // needs downloading.
            if (items.isEmpty()) {
                return;
            }
            BookEntry first;
            synchronized (items) {
                first = items.isEmpty()
                        ? null : items.get(0);
            }

            // Only the first task carries the item to play, and only the first gets a download
            // entry below.
            items.first().audioItem = item;
            ReaderCallback callback = new ReaderCallback(this, 11);
            items.setTotal(items.size());

            addDownloadItem(getCacheStore().createDownloadItem(first));
            AudioDownloadManager mgr = getCacheStore();
            TaggedCallback queue = mgr.queue;
            int prevSize = queue.size();
            queue.addAll(items);
            mgr.callback = callback;
            mgr.queuedCount = queue.size();
            // Starts the manager only if the queue was empty before this batch, matching the
            // single-item rule in enqueueAudio.
            if (prevSize == 0) {
                mgr.start();
            }
        } else {
            BookPosition state = buildPlayerState();
            PlaybackState item2 = BaseReaderFragment.findItem(
                    (BookDocument) state.book, (Chapter) state.chapter
            );
            // A chapter with no playback entry queues nothing.
            if (item2 != null) {
                BookEntry download = new DownloadTask(
                        state,
                        item2);
                download.audioItem = item;
                enqueueAudio(download, true);
            }
        }
    }

    public final boolean shouldShowAudio() {
        // Quizzes never show audio, even when it is available.
        return audioAvailable
                && !BookDocument.isQuiz(getLibraryStore());
    }

    /**
     * Locates the audio file of the item, either in the app assets or on the
     * device, and reports it to the given handler once found.
     */
    public final void findAudioFile(
            MediaItem2 item,
            MediaExportHandler state) {

        ResourceEntry group = item.group;
        int id = item.id;
        ResourceType location = group != null
                ? group.location
                : ResourceType.ASSETS;

        Log.d("AB-Audio", "Find file #" + id);
        int ordinal = location.ordinal();
        // Ordinal 1 reports the item to the handler at once. Ordinals 2 to 4 check the download
        // cache first and then search the device. Any other ordinal returns without calling the
        // handler.
        if (ordinal != 1) {
            if (ordinal == 2 || ordinal == 3 || ordinal == 4) {
                AudioSource audio = item.settings;
                BookModel portion = getQueue();
                BookDocument chapter = item.info;
                // If the collection or book is missing, the handler is never called.
                if (portion != null
                        && chapter != null) {
                    AudioSegment segment = item.exception;
                    ScriptureReference loc = new ScriptureReference(
                            portion.getId(),
                            chapter.id,
                            segment != null
                                    ? segment.chapter.number
                                    : -1);
                    // The result is stored on the item, so later callers can read whether a path
                    // was already found.
                    item.enabled = getCacheStore()
                            .checkExistingDownload(
                                    audio, loc);
                    if (item.enabled) {
                        Log.d("AB-Audio", "Find file #" + id +
                                ": Already have path to file on device");
                        state.onItemPlayed(item);
                        return;
                    }
                    Log.d("AB-Audio", "Find file #" + id +
                            ": Search for file on device");
                    new FindFileTask(this, item, state)
                            .execute(new String[0]);
                }
            }
            return;
        }
        Log.d("AB-Audio", "Find file #" + id +
                ": Look in app assets");
        state.onItemPlayed(item);
    }

    public final void showSegment(
            AudioEngine player,
            VerseLabel segment) {

        // A null segment skips the seek but still clears the current segment and its highlight.
        if (segment != null) {
            seekPlayer(player, segment.chapter);
        }
        currentSegment = segment;
        highlightSegment(2, segment);
    }

    public final void refreshPageAt(int position) {
        // Out-of-range positions are ignored. Only a resumed pane has its top image relaid.
        if (position >= 0 && position < pagerAdapter.getCount()) {
            ChapterFragment pane = (ChapterFragment)
                    pagerAdapter.instantiateItem(
                            pager, position);
            if (pane.isResumed()) {
                pane.updateTopImageLayout();
            }
        }
    }

    /**
     * Hands the text and reference of the current pane's chapter to its
     * selection handler.
     */
    public final void shareCurrentChapter() {
        ChapterFragment pane = getCurrentPane();
        if (pane != null) {
            BookPosition position = pane.getPosition();
            String text = pane.renderer.buildText(pane.getCollection(),
                    (BookDocument) position.book, (Chapter) position.chapter, pane.displaySettings);
            HtmlRenderer renderer = pane.renderer;
            BookModel collection = pane.getCollection();
            BookDocument book = pane.getBook();
            Chapter chapter = pane.chapter;
            DisplaySettings settings = pane.displaySettings;
            ScriptureReference reference = HtmlRenderer.buildReference(collection, book, chapter, settings);
            BookModel referenceCollection = pane.getCollection();
            String referenceText = ReaderSession.formatReference(referenceCollection, reference, true, true);
            ((SelectionPopup) pane.actionHandler).show(reference, text, referenceText);
            // Selection ends once the popup has been given the text and reference.
            pane.endSelection();
        }
    }

    /**
     * Applies the orientation lock of the current book.
     */
    public final void applyOrientationSetting() {
        BookDocument book = getCurrentFile();
        if (book != null) {
            String orientation = book.getProperties().getString("lock-orientation", "");
            // A book that requires portrait overrides its own property, and a compact two-pane
            // layout overrides both.
            if (book.requiresPortrait()) {
                orientation = "portrait";
            }
            if (((DisplayProfile) getConfig().display.profile).compact
                    && getConfig().paneMode == PaneMode.TWO_PANE) {
                orientation = "portrait";
            }
            if (orientation != null) {
                if (orientation.equalsIgnoreCase("portrait")) {
                    lockPortrait();
                    return;
                }
                // Landscape with no activity does nothing, not even an unlock. Any value other
                // than portrait or landscape, including the empty default, unlocks.
                if (orientation.equalsIgnoreCase("landscape")) {
                    Activity activity = getActivity();
                    if (activity != null) {
                        // 6 = sensor landscape
                        activity.setRequestedOrientation(6);
                        Log.i("Orientation", "Screen orientation locked to Landscape");
                        return;
                    }
                } else {
                    unlockOrientation();
                }
            }
        }
    }
}
