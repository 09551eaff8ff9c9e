package app.reader;

import app.media.AudioEngine;
import app.media.AudioState;
import app.media2.PlayerPool;
import app.media2.PlayerSlot;
import app.media2.AudioDownloadManager;
import app.media2.AudioSettingsMenuListener;
import app.media2.DownloadRequest;
import app.captions.MediaItem2;
import app.captions.MediaType2;
import app.captions.ResourceEntry;
import app.feed.ChapterShareManager;
import app.ui5.PlaybackListener;
import app.ui5.PlaybackButton;
import app.ui5.SeekBar;
import app.ui5.BackgroundTrackingTextView;
import app.ui3.RepeatButton;
import app.main.DataManager;
import app.main.LocalDataStore;
import app.main.BaseReaderActivity2;
import app.ui2.BookPagerAdapter;
import app.network2.ApiRequestBuilder;
import app.util3.StringUtils;
import app.util3.Translator;
import app.util3.Clock;
import app.annotations.AnnotationList;
import app.annotation.Annotation;
import app.annotation.AnnotationType;
import app.annotation.AnnotationHtmlBuilder;
import app.render.ContentRenderer;
import app.css.Stylesheet;
import app.css.CssRule;
import app.ui4.FileManager;
import app.download.DownloadTask;
import app.selection.TextSelection;
import app.state.ViewState;
import app.reader2.BookDocument;
import app.reader2.BookModel;
import app.reader2.PlaybackState;
import app.reader2.ReaderRange;
import app.reader2.ReaderSession;
import app.reader2.Section;
import app.reader2.VerseLabel;

import android.animation.LayoutTransition;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import java.util.AbstractCollection;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;

import com.google.common.util.concurrent.z_2;

import org.renvaren.app.android.common.components.CustomViewPager;
import org.renvaren.app.lib.common.analytics.AnalyticsEventAudioDuration;
import org.renvaren.app.lib.common.analytics.AnalyticsEventAudioPlay;
import org.renvaren.app.lib.common.analytics.AnalyticsEventBase;

/**
 * Audio bar fragment that receives playback callbacks and audio focus changes.
 */
public class AudioPlayerFragment extends BaseReaderFragment implements PlaybackListener, AudioManager.OnAudioFocusChangeListener {

    // Root container
    public View rootView;

    // --- Bar References ---
    public LinearLayout audioBar;
    public LinearLayout controlBar;
    public LinearLayout bottomBar2;
    /**
     * Bound to the main looper so posted work runs on the UI thread.
     */
    public final UiHandler uiHandler = new UiHandler(this, Looper.getMainLooper());

    // --- Control Elements & Buttons ---
    public PlaybackButton playbackButton;
    public AppCompatImageButton leadingButton;
    public AppCompatImageButton nextButton;
    public AppCompatImageButton rewindButton;
    public AppCompatImageButton forwardButton;
    public AppCompatImageButton nextButton2;
    public AppCompatImageButton pauseButton;
    public AppCompatImageButton repeatButton;
    public AppCompatImageButton shuffleButton;
    public AppCompatImageButton loopButton;
    public AppCompatImageButton menuButton;
    public AppCompatImageButton bookmarkButton;
    public AppCompatImageButton menuButton2;
    public AppCompatImageButton speedButton;
    public RepeatButton highlighter;

    public TextView titleView;
    public TextView subtitleView;
    public TextView counterLabel;
    public TextView durationText;
    public TextView sleepTimerText;
    public SeekBar seekBar;
    public long lastUpdateTime2;

    public boolean audioEnabled = true;

    public final HashMap buttonsByKey = new HashMap<>();

    public Timer sleepTimer;
    public z_2 scriptTask = null;
    public VerseLabel currentSegment = null;
    public String highlightReference = null;
    public AudioSettingsMenuListener audioEventListener = null;

    public ChapterShareManager backgroundStyle;
    public ChapterShareManager bottomBarB;
    public CustomViewPager pager;
    public View overlayView;
    public View controlsView;
    public View centerControlsView;
    public boolean autoAdvance = false;
    public int pendingTime = 0;
    public boolean configChanging = false;
    public boolean autoPlay2 = false;

    public BookDocument book;
    public ReaderRange currentRange;
    public ViewState viewState;

    /**
     * Starts playback for the given player slot and updates the UI and playback state.
     */
    public final void playFromRequest(PlayerSlot slot) {
        if (slot != null) {
            AudioEngine player = slot.player;
            PlayerPool pool = getPlayerPool();
            AudioEngine activePlayer = (pool != null) ? pool.currentPlayer : null;

            // Counts as present if either the requested slot's player or the pool's current player
            // exists, while the primary check needs the slot's own player.
            boolean isActivePlayerPresent = (player != null) || (activePlayer != null);
            boolean isPlayerPrimary = (player != null) && player.primary;

            // Playback starts only when some player exists, the "audio-download-needed" preference
            // is false (a missing key counts as false) and the slot is ready; otherwise this
            // method changes nothing, not even the buttons.
            if (isActivePlayerPresent && !getPreferences().getBoolean("audio-download-needed", false) && slot.isReady()) {
                // Case 1. The requested file is ready to play.
                AudioEngine requestedPlayer = slot.player;
                if ((requestedPlayer != null) && !requestedPlayer.silent && getAppConfig().analytics.enabled
                        && (requestedPlayer.tracker != null)) {
                    ReaderSession session = getSession();
                    BookDocument doc = session.currentBook;
                    BookModel model = session.getBookModel(doc);
                    MediaItem2 item = slot.info;
                    Section section = getCurrentChapter();

                    // If any of these is missing, no duration event is attached, but playback
                    // below still proceeds.
                    if ((model != null) && (item != null) && (section != null)) {
                        int chapter = section.number;
                        String bookCol = model.getCollectionId();
                        ResourceEntry entry = getResource(item);
                        String damId = ((entry != null) ? entry.damId : "");
                        // Falls back to the item's own resource id when there is no entry or its
                        // damId is empty.
                        if (StringUtils.isEmpty(damId)) {
                            damId = item.getResourceId();
                        }

                        boolean online = getResourceLocator().isRemote(entry, MediaType2.AUDIO);
                        String access = online ? "server" : "local";

                        // Uses the book name when it has no abbreviation.
                        String bookAbbrev = (StringUtils.isNotEmpty(doc.abbreviation)) ? doc.abbreviation : doc.name;
                        new AnalyticsEventAudioPlay().withAttribute("damId", damId).withAttribute("access", access)
                            .withAttribute("bookCol", bookCol).withAttribute("bookId", doc.id)
                            .withAttribute("bookAbbrev", bookAbbrev).withAttribute("chapter", Integer.toString(chapter));
                        AnalyticsEventBase duration = new AnalyticsEventAudioDuration();
                        duration.withAttribute("damId", damId).withAttribute("bookCol", bookCol)
                            .withAttribute("bookId", doc.id).withAttribute("bookAbbrev", bookAbbrev)
                            .withAttribute("chapter", Integer.toString(chapter));
                        PlaybackTracker tracker = requestedPlayer.tracker;
                        // Replaces any duration event the tracker already held.
                        tracker.durationEvent = duration;
                    }
                }

                // The players are started before the buttons and state switch to PLAYING.
                playAudioFiles(player, activePlayer);
                getSession().activeBookId = "";
                audioEnabled = true;
                updateAudioButtons(AudioState.PLAYING);
                updateTransition(AudioState.PLAYING);
                startPlayback();

                // Primary and non-primary players post different tasks, both 100 ms after playback
                // starts.
                if (isPlayerPrimary) {
                    new Handler(Looper.getMainLooper()).postDelayed(new MyTimeTask(this, 4), 100L);
                } else {
                    new Handler(Looper.getMainLooper()).postDelayed(new MyTimeTask(this, 5), 100L);
                }

                // Prefetch runs only when it is enabled, nothing else is pending and the fragment
                // is still attached; the getContext() check keeps requireContext() from throwing
                // after detach.
                if (isAudioPrefetchEnabled() && getApp().pendingDownloads.isEmpty()
                        && (getContext() != null) && FileManager.canDownload(requireContext())) {
                    BookPosition pos = moveToNextVerse();
                    if (pos != null) {
                        PlaybackState pbi = BaseReaderFragment.findItem((BookDocument) pos.book, (Section) pos.section);
                        if (pbi != null) {
                            // With several media items only the first one decides where the audio
                            // comes from.
                            MediaItem2 item = pbi.hasMediaItems()
                                ? (MediaItem2) ((ArrayList) pbi.getMediaItems()).get(0) : pbi.getMediaItem();
                            ResourceEntry entry3 = getResource(item);
                            boolean onlineFirstAudio = getResourceLocator().isRemote(entry3, MediaType2.AUDIO);
                            // Only audio that is not served remotely is prefetched. Streamed audio
                            // is skipped.
                            if (!onlineFirstAudio) {
                                String filename = pbi.getMediaItem().fileName;
                                AudioDownloadManager downloadManager = getDownloadManager();
                                BookDocument nextDoc = (BookDocument) pos.book;
                                MediaItem2 mediaItem = new MediaItem2();
                                mediaItem.resourceId = entry3.id;
                                mediaItem.fileName = filename;
                                DownloadRequest request = new DownloadRequest(nextDoc, entry3, mediaItem);
                                // Queue the next chapter only when its audio is not stored yet.
                                if (StringUtils.isEmpty(downloadManager.fileStore.getAudioFilePath(request, null))) {
                                    enqueueAudio(new DownloadTask(pos, pbi), false);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public final void stopHighlights() {
        int idx;
        BookPosition pos = getCurrentPosition();
        PlaybackState pbi = BaseReaderFragment.findItem((BookDocument) pos.book, (Section) pos.section);

        if (pbi != null) {
            // Segment references win. Media item references are cleared only when the item has no
            // segments.
            if (pbi.hasSegments()) {
                ArrayList segments = pbi.getSegments();
                for (idx = 0; idx < segments.size(); idx++) {
                    VerseLabel segment = (VerseLabel) segments.get(idx);
                    if (segment != null) {
                        String label = segment.getReference();
                        clearHighlight(label);
                    }
                }
            } else if (pbi.hasMediaItems()) {
                ArrayList items = (ArrayList) pbi.getMediaItems();
                for (idx = 0; idx < items.size(); idx++) {
                    MediaItem2 item = (MediaItem2) items.get(idx);
                    clearHighlight(item.reference);
                }
            }
        }

        currentSegment = null;
        highlightReference = null;
        clearStatusText();
    }

    public final void hidePanels() {
        hidePanel(bottomBarB);
        hidePanel(backgroundStyle);
        // Audio state is refreshed only while the audio bar is showing.
        if (isAudioBarVisible()) {
            updateAudioState();
        }
    }

    public final void releaseAudioSource() {
        PlayerPool pool = getPlayerPool();
        if (pool != null) {
            pool.reset();
        }
    }

    public final void clearPendingSegment() {
        if (currentSegment != null) {
            String cfi = currentSegment.getReference();
            clearHighlight(cfi);
        }
        // Clears both tracked references but does not null them; stopHighlights does that.
        clearHighlight(highlightReference);
    }

    public final void hidePanel(ChapterShareManager panel) {
        if (panel != null) {
            ((LinearLayout) panel.source).setVisibility(View.GONE);
            refreshLayout();
        }
    }

    public final void abandonAudioFocus() {
        if (rootView != null) {
            // Lets the screen turn off again once playback stops.
            rootView.setKeepScreenOn(false);
        }
        Context ctx = getActivity();
        if (ctx != null) {
            AudioManager audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                audioManager.abandonAudioFocus(this);
            }
        }
        if (scriptTask != null) {
            // Sets the AtomicBoolean held by scriptTask to true; scriptTask itself is kept.
            AtomicBoolean flag = (AtomicBoolean) scriptTask.c;
            flag.set(true);
        }
    }

    public final void clearHighlight(String ref) {
        // Empty or null references are ignored, but the status text is cleared in every case.
        if (StringUtils.isNotEmpty(ref)) {
            ChapterFragment pane = getPrimaryPlayer();
            if (pane != null) {
                pane.highlightText(ref, "", true, 0);
            }
        }
        clearStatusText();
    }

    public final void highlightPhrase(int pos, String ref) {
        ChapterFragment pane = getPrimaryPlayer();
        if (pane != null) {
            boolean isScrollingEnabled = isFeatureEnabled("audio-highlight-phrase");
            String style = getAppConfig().getStyleProperty("highlighting", "background-color");
            // Measured height is 0 until the bar's first layout pass; the offset applies only
            // while the bar is overlaid on the text.
            int headerHeight = (isAudioBarOverlaid() ? controlBar.getMeasuredHeight() : 0);
            pane.headerOffset = headerHeight;
            pane.highlightText(ref, style, isScrollingEnabled, pos);
        }
    }

    public final void pausePlayback2() {
        ChapterFragment pane = getPrimaryPlayer();
        if (pane != null) {
            pane.pauseMedia();
        }
        ChapterFragment pane2 = getSecondaryPlayer();
        if (pane2 != null) {
            pane2.pauseMedia();
        }
        abandonAudioFocus();

        // Order matters: both panes and the pool are paused before releaseAudioSource resets the
        // pool.
        PlayerPool pool = getPlayerPool();
        if (pool != null) {
            pool.pause();
        }
        releaseAudioSource();

        // Posted 100 ms later on the main thread, after the pause has taken effect.
        new Handler(Looper.getMainLooper()).postDelayed(new MyTimeTask(this, 3), 100L);
        clearPendingSegment();
        updateAudioButtons(AudioState.PAUSED);
        updateTransition(AudioState.PAUSED);
    }

    public final void clearStatusText() {
        if (titleView != null) {
            titleView.setText("");
            titleView.setVisibility(View.INVISIBLE);
        }
    }

    public final void highlightSegment(int pos, VerseLabel segment) {
        if (segment != null) {
            String label = segment.getReference();
            highlightPhrase(pos, label);
        }
    }

    public final void playAudioFiles(AudioEngine player, AudioEngine player2) {
        boolean isPlayer1 = (player != null);
        boolean isPlayer2 = (player2 != null);

        if (isPlayer1) {
            PlayerPool pool = getPlayerPool();
            // Only the pool's current slot is prepared, whichever player was passed in.
            PlayerSlot slot = (pool != null) ? pool.getSlot(pool.currentIndex) : null;
            if (slot != null) {
                slot.prepare();
            }
        }

        if (isPlayer1 && isPlayer2) {
            PlayerPool pool = getPlayerPool();
            AudioState playerState = AudioState.OFF;
            if (pool != null) {
                AudioEngine player3 = pool.currentPlayer;
                if (player3 != null) {
                    playerState = PlayerPool.isPlaying(player3) ?
                        AudioState.PLAYING : AudioState.PAUSED;
                }
            }

            // The choice depends on the ordinal of playerState rather than on a named constant, so
            // reordering AudioState changes which player is started here.
            if (playerState.ordinal() != 1) {
                player2.play();
                // The follow-up task runs one second after the second player starts.
                new Handler(Looper.getMainLooper())
                    .postDelayed(new MyTimeTask(this, 2), 1000);
            } else {
                player.play();
            }
        } else if (isPlayer1) {
            player.play();
        } else if (isPlayer2) {
            player2.play();
        }
    }

    public final void copyText() {
        ChapterFragment pane = getActivePane();

        if (pane != null) {
            String text = pane.getSelectedText();
            Context context = pane.getActivity();

            try {
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Copied Text", text);

                if (clipboard != null) {
                    clipboard.setPrimaryClip(clip);
                }
            } catch (Exception ignored) {
            }

            pane.clearSelection();
            BaseReaderActivity2 parent = (BaseReaderActivity2) pane.host;
            AudioPlayerFragment player = parent.getAudioPlayer();
            if (player != null) {
                player.hidePanels();
            }
            pane.showMessage(Translator.INSTANCE.translate("Text_Copied"));
        }
    }

    public final void navigateSegment(int operation, VerseLabel segment) {

        // Any previous highlight is cleared before moving, whichever branch follows.
        clearPendingSegment();

        if (segment != null) {
            showSegment(getActivePlayer(), segment);
        } else {
            currentSegment = null;
            BookPosition pos;
            PlaybackState pbi;

            // Operation 1 moves forward and shows the first segment, operation 2 moves back and
            // shows the last. Any other value only resets currentSegment.
            switch (operation) {
                case 1:
                    pos = moveNext();
                    if (BookPosition.isValid(pos)) {
                        pbi = BaseReaderFragment.findItem((BookDocument) pos.book, (Section) pos.section);
                        if ((pbi != null) && pbi.hasSegments()) {
                            VerseLabel first = pbi.getSegments().firstSegment();
                            showSegment(getActivePlayer(), first);
                        }
                    }
                    break;

                case 2:
                    pos = movePrevious(false, false);
                    if (BookPosition.isValid(pos)) {
                        pbi = BaseReaderFragment.findItem((BookDocument) pos.book, (Section) pos.section);
                        if ((pbi != null) && pbi.hasSegments()) {
                            VerseLabel last = pbi.getSegments().lastSegment();
                            showSegment(getActivePlayer(), last);
                        }
                    }
                    break;
            }
        }
    }

    public final void toggleBookmark() {
        int annotationIndex;
        ChapterFragment pane = getActivePane();
        if (pane != null) {
            ApiRequestBuilder service = pane.getAnnotationService();
            if (!pane.selections.isEmpty() && (pane.section != null) && (service != null)) {
                // Only the first selection decides the reference that is toggled.
                TextSelection sr = (TextSelection) pane.selections.get(0);
                String cfi = sr.reference;
                AnnotationList annotations = pane.section.getAnnotations();
                AnnotationType type = AnnotationType.BOOKMARK;
                AbstractList selectedAnnotations = annotations.findByReference(cfi, type);
                // A null result, not an empty list, means no bookmark exists at this reference, so
                // the call toggles between adding and removing.
                if (selectedAnnotations == null) {
                    DataManager data = pane.getDataManager();

                    // Updated annotations.
                    AnnotationHtmlBuilder builder = new AnnotationHtmlBuilder(data.getDatabase());
                    data.execute(builder);
                    builder.applySelections(pane.section, pane.selections);

                    Section section = pane.section;
                    Date date = Clock.now();
                    AbstractCollection sectionAnnotations = section.getAnnotations();
                    Annotation ca2 = new Annotation(type);
                    ca2.reference = sr.reference;
                    ca2.date = date;
                    ca2.note = null;
                    ca2.excerpt = sr.excerpt;
                    sectionAnnotations.add(ca2);
                    // The cached annotations are dropped here and again below, after either
                    // branch.
                    section.annotationCache = null;
                    pane.runScript("addBookmark('" + cfi + "', " + service.toJson(ca2) + ")");

                    LocalDataStore store = new LocalDataStore(pane.getApp(), pane.getSession());
                    pane.onAnnotationAdded(ca2);
                    pane.refreshAnnotations();
                    pane.refreshMarkers();
                    pane.refreshToolbar();
                    AnnotationList changedAnnotations = new AnnotationList();
                    changedAnnotations.add(ca2);
                    // Only the new bookmark is saved, not the whole section list.
                    store.save(changedAnnotations);
                    pane.getDataManager().notifyDataChanged();
                } else {
                    Annotation annotation = (Annotation) selectedAnnotations.get(0);
                    // The script index comes from the service's list, not from the section's. The
                    // script call is skipped when the bookmark is not found there, but the section
                    // entry is still removed below.
                    annotationIndex = service.getAnnotations().indexOf(annotation);
                    if (annotationIndex >= 0) {
                        pane.runScript("removeBookmark(" + annotationIndex + ")");
                    }
                    pane.onAnnotationsRemoved(pane.section.getAnnotations().removeByReference(cfi, type));
                }

                pane.section.annotationCache = null;
                pane.refreshBookmarkState();
                pane.clearSelection();
                pane.handler.postDelayed(pane.refreshRunnable, 200L);
            }
        }
    }

    public final CustomViewPager createPager(LinearLayout parent, float weight) {
        CustomViewPager pager = new CustomViewPager(getActivity());
        pager.pagingEnabled = true;
        pager.pageListener = null;
        // Ids depend on the parent's child count, so successive pagers in one parent differ, e.g.
        // 453543 for the first and 453544 for the second.
        pager.setId(parent.getChildCount() + 453543);
        // -1 is MATCH_PARENT for both dimensions; weight splits space among siblings.
        pager.setLayoutParams(new LinearLayout.LayoutParams(-1, -1, weight));
        pager.setPadding(0, 0, 0, 0);
        pager.setSwipeable(true);
        parent.addView(pager);
        return pager;
    }

    public final void showHelpPanel() {
        // The bar is built only once; later calls just show it again.
        if (bottomBarB == null) {
            bottomBarB = createSelectionBar(0xFF888888, false);
            addPanelView(bottomBarB, isBarAtTop());

            LinearLayout view = (LinearLayout) bottomBarB.context;
            Stylesheet cssRules = new Stylesheet();
            ArrayList styles = getAppConfig().styles;
            for (int i = 0; i < styles.size(); i++) {
                CssRule rule = (CssRule) styles.get(i);
                // Takes every "div.hlp…" rule but leaves out the plain "div.hlp" selector.
                if (rule.selector.startsWith("div.hlp") && !(rule.selector.equals("div.hlp"))) {
                    cssRules.add(rule);
                }
            }

            int margin = dpToPx(4);
            int padding = dpToPx(4);
            int viewWidth = getScreenWidth() - dpToPx(16);
            // One extra slot is reserved for the trailing button with an empty selector, and
            // integer division drops the remainder; e.g. viewWidth 1032, dp values 30 and 12,
            // three rules: (1032 - 12 - 30) / 4 - 24 = 223.
            int buttonWidth = (viewWidth - 12 - dpToPx(10)) / (cssRules.size() + 1) - (margin * 2);
            int buttonHeight = dpToPx(36);

            for (int i = 0; i < cssRules.size(); i++) {
                CssRule rule = (CssRule) cssRules.get(i);
                BackgroundTrackingTextView button = createTextButton(buttonWidth, buttonHeight, margin, padding);
                addLanguageButton(view, button, rule.selector);
            }

            BackgroundTrackingTextView button = createTextButton(buttonWidth, buttonHeight, margin, padding);
            addLanguageButton(view, button, "");
            updatePanelStyles();
        }

        // The other panel is hidden first, so at most one of the two is visible.
        hidePanel(backgroundStyle);

        if (bottomBarB != null) {
            ((LinearLayout) bottomBarB.source).setVisibility(View.VISIBLE);
            refreshLayout();
        }
    }

    /**
     * Applies theme-specific colors or styles to the AudioPlayerFragment's components by setting
     * the background and text colors of control buttons and labels.
     */
    public final void applyThemeColors() {
        if (hasControlBar()) {
            int bar1Color;
            if (isSinglePaneBook()) {
                // Black at alpha 60 of 255, a translucent bar over the page.
                bar1Color = Color.argb(60, 0, 0, 0);
                controlBar.setBackgroundColor(bar1Color);
                if (titleView != null) {
                    titleView.setTextColor(Color.WHITE);
                    titleView.setBackgroundColor(bar1Color);
                }

                if (audioBar != null) {
                    audioBar.setBackgroundColor(bar1Color);
                }
            } else {
                boolean singleTrack = isSingleTrack();
                String styleName = (singleTrack ? "ui.background" : "ui.bar.audio");
                String bar1 = getAppConfig().getStyleProperty(styleName, "background-color");

                if (StringUtils.isNotEmpty(bar1)) {
                    // Expects a six-digit "#RRGGBB" value; inserting FF makes it fully opaque,
                    // e.g. "#336699" becomes "#FF336699". Color.parseColor throws on a string it
                    // cannot parse.
                    bar1 = bar1.replace("#", "#FF");
                    bar1Color = Color.parseColor(bar1);
                    controlBar.setBackgroundColor(bar1Color);
                }
            }

            int playIconColor = resolveColor("ui.bar.audio.play.icon");
            if (playbackButton != null) {
                playbackButton.updateIcon(playbackButton.getAudioState(), playIconColor);
            }

            int textColor = resolveColor("ui.bar.audio.icon");
            setButtonIcon(leadingButton, 2131231080, textColor);
            setButtonIcon(forwardButton, 2131231002, textColor);
            setButtonIcon(rewindButton, 2131231001, textColor);
            setButtonIcon(nextButton, 2131231079, textColor);
            setButtonIcon(nextButton2, 2131231011, textColor);
            setButtonIcon(pauseButton, 2131231071, textColor);
            setButtonIcon(menuButton, 2131231012, textColor);
            setButtonIcon(bookmarkButton, 2131231013, textColor);

            if (repeatButton != null) {
                setButtonIcon(repeatButton, getPlayIconResource(), textColor);
            }

            if (shuffleButton != null) {
                setButtonIcon(shuffleButton, 2131231082, textColor);
            }

            if (loopButton != null) {
                setButtonIcon(loopButton, 2131231089, textColor);
            }

            if (sleepTimerText != null) {
                sleepTimerText.setTextColor(textColor);
            }

            if (seekBar != null) {
                seekBar.setProgressColor(textColor);
            }

            if (durationText != null) {
                durationText.setTextColor(textColor);
            }

            if (subtitleView != null) {
                subtitleView.setTextColor(textColor);
            }

            if (counterLabel != null) {
                counterLabel.setTextColor(textColor);
            }

            if (highlighter != null) {
                // The repeat mode is read back and stored before refresh so the redraw uses the
                // current mode and new color.
                highlighter.repeatMode = highlighter.getRepeatMode();
                highlighter.iconColor = textColor;
                highlighter.refresh();
            }
        }
    }

    public final void addControlButtons(LinearLayout bar) {
        // The play button is created first because it is placed in the middle of the bar below.
        createPlayButton();

        leadingButton = createButton(2131231080, 0, 1);
        forwardButton = createButton(2131231002, 2, 2);
        rewindButton = createButton(2131231001, 2, 2);
        nextButton = createButton(2131231079, 1, 0);
        nextButton2 = createButton(2131231011, 0, 1);
        pauseButton = createButton(2131231071, 0, 1);

        // Insertion order sets the on-screen order, which differs from the creation order above.
        ArrayList<Object> buttons = new ArrayList<>();
        buttons.add(leadingButton);
        buttons.add(pauseButton);
        buttons.add(forwardButton);
        buttons.add(playbackButton);
        buttons.add(rewindButton);
        buttons.add(nextButton2);
        buttons.add(nextButton);

        for (Object button : buttons) {
            bar.addView((ImageButton) button);
        }

        // Each button gets a distinct task code; the play button gets no listener here.
        leadingButton.setOnClickListener(new BarUpdateTask(this, 5));
        forwardButton.setOnClickListener(new BarUpdateTask(this, 6));
        rewindButton.setOnClickListener(new BarUpdateTask(this, 7));
        nextButton.setOnClickListener(new BarUpdateTask(this, 8));
        pauseButton.setOnClickListener(new BarUpdateTask(this, 9));
        nextButton2.setOnClickListener(new BarUpdateTask(this, 10));
    }

    public final BookPagerAdapter createPagerAdapter(BookModel book, BookDocument doc1, int lastActivePaneId, int paneId) {
        return new BookPagerAdapter(getApp(), this.getChildFragmentManager(), getSession(), book, doc1, lastActivePaneId, paneId);
    }

    public final void attachAnalytics(AudioEngine player) {
        ContentRenderer renderer = getApp().renderer;
        PlaybackTracker tracker = new PlaybackTracker();
        new AnalyticsEventAudioPlay();
        tracker.durationEvent = new AnalyticsEventAudioDuration();
        // The tracker starts with no start time recorded.
        tracker.startTime = 0L;
        tracker.renderer = renderer;
        player.tracker = tracker;
    }

    public final LinearLayout createRowLayout(int height) {
        LinearLayout layout = new LinearLayout(getActivity());
        // Full width with the given height in pixels.
        ViewGroup.MarginLayoutParams layoutParams = new LinearLayout.LayoutParams(-1, height);
        layoutParams.setMargins(0, 0, 0, 0);
        layout.setLayoutParams(layoutParams);
        layout.setGravity(Gravity.CENTER);
        layout.setOrientation(LinearLayout.HORIZONTAL);

        // Animate layout changes.
        layout.setLayoutTransition(new LayoutTransition());

        return layout;
    }
}
