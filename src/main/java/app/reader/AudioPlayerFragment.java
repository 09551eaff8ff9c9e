/*
 * Runs the reader's book screen together with its audio bar. It builds one or two ViewPagers of
 * ChapterFragment pages, keeps them on the session's current section, and drives the audio that
 * highlights phrases as they play. loadBook settles the book and pane mode, setupPanes builds the
 * pagers and any draggable separator, and setupPager wires each adapter, building the controls and
 * tabs for the primary pager. Playback runs from showAndInitialisePlayer, which fills the
 * PlayerPool slots, through prepareTrack, findAudioFile and onFileFound to playFromRequest.
 * advancePlayback steps through the slots and applies the repeat mode at the end of a page. Most
 * methods share the pool from getAppSettings, the session from getBookContext and currentSegment,
 * and updateAudioButtons turns each AudioState into what the bar shows.
 */
package app.reader;

import com.bririvan.zh.tov.bible.R;
import app.media2.MediaItem2;
import android.app.Activity;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.WindowCompat;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Random;
import java.util.Timer;

import org.renvaren.app.android.common.components.CustomViewPager;

import app.download.DownloadTask;
import app.media.AudioEngine;
import app.media2.AudioSettingsMenuListener;
import app.reader2.BookDocument;
import app.reader2.ReaderSession;
import app.reader2.ScriptureReference;
import app.reader2.Section;
import app.reader2.VerseLabel;
import app.toolbar.ToolbarBinding;
import app.ui.DualDispatchRunnable;
import app.ui2.BookPagerAdapter;
import app.ui3.RepeatButton;
import app.ui4.BaseActivity;
import app.ui5.DurationScroller;
import app.ui5.PlaybackButton;
import app.ui5.SeekBar;
import app.ui5.ViewPagerTransformer;
import app.util3.StringUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;
import androidx.media3.ui.PlayerNotificationManager;
import com.bririvan.zh.tov.bible.AppApplication;
import java.util.AbstractCollection;
import java.util.AbstractMap;
import app.feed.ChapterShareManager;
import app.media.AudioState;
import app.media.PlaybackHolder;
import app.media2.PlayerPool;
import app.media2.PlayerSlot;
import app.media2.AudioDownloadManager;
import app.reader2.PlaybackState;
import app.reader2.BookModel;
import app.reader2.ContentEntry;
import app.plan.ItemList;
import app.assistant.ContentsRegistry;
import app.settings2.ContentTab;
import app.markup.MarkupStyleMap;
import app.markup.MarkerType;
import app.html.PaneMode;
import app.main.BaseReaderActivity2;
import android.content.res.ColorStateList;
import android.graphics.Color;
import app.settings2.ImageTextMode;
import app.settings2.Pane;
import app.ui4.FontUtils;
import app.captions.LayoutMode;
import app.captions.TextSize;
import app.captions.TranslationList;
import app.captions.TransitionType;
import app.ui5.CompletionListener;
import app.ui5.OnScreenTapListener;
import app.assistant.ReferenceFilter;
import app.audio.RepeatMode;
import app.feed.ResourceTask;
import app.feed.CallbackAdapter;
import app.network.AppUtils;
import java.util.List;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import java.util.AbstractList;
import java.util.EnumSet;
import app.annotations.AnnotationList;
import app.captions.DialogButton;
import app.captions.ProgressMode;
import app.captions.RecordList;
import app.captions.ReadingState;
import app.captions.ResourceEntry;
import app.captions.ResourceType;
import app.captions.SettingsList;
import app.css.Declarations;
import app.css.StyleBuffer;
import app.feed.TaggedCallback;
import app.main.DataManager;
import app.settings2.ReaderSettings;
import app.storage.StorageLocation;
import app.theme.ThemeUtils;
import app.ui.MessageInfo;
import app.ui2.AudioSettingsMenu;
import app.ui5.BackgroundTrackingTextView;
import app.util3.Translator;
import search.VerseRange;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import app.feed.TextFormat;
import app.media3.MediaComposer;
import app.plan.PlanItem;
import search.Label;
import com.google.common.util.concurrent.z_2;
import app.captions.MediaType2;
import app.main.LocalDataStore;
import app.network2.ApiRequestBuilder;
import app.util3.Clock;
import app.annotation.Annotation;
import app.annotation.AnnotationType;
import app.annotation.AnnotationHtmlBuilder;
import app.render.ContentRenderer;
import app.css.Stylesheet;
import app.css.CssRule;
import app.ui4.FileManager;
import app.html.ViewState;
import android.animation.LayoutTransition;
import android.content.ClipData;
import android.content.ClipboardManager;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;
import org.renvaren.app.lib.common.analytics.AnalyticsEventAudioDuration;
import org.renvaren.app.lib.common.analytics.AnalyticsEventAudioPlay;
import org.renvaren.app.lib.common.analytics.AnalyticsEventBase;
import android.graphics.Paint;
import android.view.animation.DecelerateInterpolator;
import androidx.fragment.app.FragmentActivity;
import java.util.Collections;
import app.ui.ClickHandler;
import app.captions.MarkerShape;
import app.reader2.PlaybackMode;
import app.menu.MenuItemType;
import app.settings2.TimingInfoMode;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.widget.HorizontalScrollView;
import androidx.core.view.ViewCompat;
import java.util.Iterator;
import app.util3.BookEntry;
import app.reader2.DisplaySettings;
import app.html.HtmlRenderer;
import app.reader.MediaExportHandler;
import app.settings2.ToolbarStyle;
import app.feed.DispatchRunnable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import androidx.core.content.res.ResourcesCompat;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.RawResourceDataSource;

/**
 * Besides the reader UI, the fragment is the audio-focus listener that startPlayback() registers.
 * onAudioFocusChange pauses on a lasting or transient loss, and abandonAudioFocus unregisters the
 * listener again.
 */
public class AudioPlayerFragment extends BaseReaderFragment implements app.ui5.PlaybackListener, AudioManager.OnAudioFocusChangeListener {
    public TextView bookLabel;
    public View playerView;
    public ToolbarBinding compactSelectBar;
    public View uiLayer;
    public ToolbarBinding textSelectBar;
    public CustomViewPager pager;
    public CustomViewPager secondaryPager;
    public BookPagerAdapter pagerAdapter;
    public LinearLayout leftPanel;
    public LinearLayout rightPanel;
    /**
     * Reflected handle on ViewPager's private mScroller field, which setupPager uses to swap in
     * the DurationScroller; it is replaced for each pager that is set up.
     */
    public Field fieldRef;
    public SeekBar seekBar;
    public LinearLayout audioBar;
    public LinearLayout controlBar;
    public TextView titleView;
    public ViewPagerTransformer pageTransformer;
    public AppCompatImageButton closeButton;
    public AppCompatImageButton previousButton;
    public AppCompatImageButton nextButton;
    public AppCompatImageButton pauseButton;
    public AppCompatImageButton playButton;
    public AppCompatImageButton playPauseButton;
    public float lastTouchX;
    public AppCompatImageButton stopButton;
    public long touchDownTime;
    public AppCompatImageButton rewindButton;
    public float touchDownX;
    public AppCompatImageButton forwardButton;
    public float touchDownY;
    public RepeatButton highlighter;
    public FrameLayout container;
    public AppCompatImageButton nextButton2;
    public View controlsView;
    public AppCompatImageButton shuffleButton;
    public View overlayView;
    public AppCompatImageButton repeatButton;
    public View rootView;
    public AppCompatImageButton speedButton;
    public AppCompatImageButton loopButton;
    public AppCompatImageButton settingsButton;
    public String pendingReference;
    public AppCompatImageButton bookmarkButton;
    public AudioEngine audioEngine;
    public AppCompatImageButton bookmarkButton2;
    public Timer sleepTimer;
    public AppCompatImageButton menuButton;
    public AppCompatImageButton menuButton2;
    public AppCompatImageButton rewindButton2;
    public AppCompatImageButton fastForwardButton;
    public AppCompatImageButton pauseButton2;
    public TextView subtitleView;
    public TextView counterLabel;
    public LinearLayout tabBar;
    public TabLayout tabLayout;
    public TextView durationText;
    public BookDocument book;
    public TextView sleepTimerText;
    public String bookId;
    public TextView statusText;
    /**
     * Track count used to mirror page positions in right-to-left books. It is -1 until
     * computeVerseIndex first fills it, and computeVerseIndex recomputes it on every right-to-left
     * call.
     */
    public int cachedTrackCount = -1;
    public boolean audioFocused = false;
    /**
     * Gate for updateAudioButtons: while it is false that method changes nothing. selectPanel,
     * togglePlayPause and playFromRequest set it back to true.
     */
    public boolean audioEnabled = true;
    /**
     * setButtonVisible looks this up with the button as key to find a wrapping view to hide in
     * place of the button; with no entry, the button itself is hidden.
     */
    public final HashMap<String, AppCompatImageButton> buttonsByKey = new HashMap<>();
    public final ArrayList<TextView> pendingItems = new ArrayList<>();
    /**
     * Buttons registered through registerButton, with their MenuAction. Being in this map makes
     * setButtonVisible record the wanted visibility in buttonStates.
     */
    public final LinkedHashMap buttonActions = new LinkedHashMap<>();
    /**
     * Wanted visibility of each registered toolbar button, TRUE after registerButton.
     * updateToolbarIcons reads it to decide which buttons to show and which to move behind the
     * overflow button.
     */
    public final HashMap<AppCompatImageButton, Boolean> buttonStates = new HashMap<>();
    /**
     * Selects the pane that selection actions work on: above 0 it is the secondary pager's page,
     * otherwise the primary one (see getActivePane).
     */
    public int activeSectionIndex = 0;
    public com.google.common.util.concurrent.z_2 loadFuture = null;
    /**
     * Timing segment whose phrase is highlighted now. selectPanel, followPlaybackPosition and
     * showSegment move it, clearPendingSegment removes its highlight, and stopHighlights resets it
     * to null.
     */
    public VerseLabel currentSegment = null;
    /**
     * A further highlighted reference that clearPendingSegment and stopHighlights clear along with
     * currentSegment.
     */
    public String highlightReference = null;
    public ViewPager.OnPageChangeListener pageChangeListener = null;
    public AudioSettingsMenuListener audioEventListener = null;
    public SelectedTextListener playbackListener = null;
    /**
     * Set only while showCurrentPage moves the primary pager itself, so it is true just around
     * that programmatic page change.
     */
    public boolean autoAdvance = false;
    public boolean autoPlay = false;
    /**
     * Main-thread handler for the delayed FragmentAction posts, and for updateAudioButtons when it
     * is called from another thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set in onCreateView: true only when the book may be swiped between books and is not a quiz.
     * shouldShowAudio depends on it, and so do computeVerseIndex and getDisplayedBook.
     */
    public boolean audioAvailable = false;
    public int pendingTime = 0;
    /**
     * True after animateControlsOut slides the overlay bars away. While it is set,
     * isControlsShowing and isAudioBarVisible treat the bar as hidden, although its visibility is
     * still VISIBLE.
     */
    public boolean controlsHidden = false;
    public PagePosition savedPosition = null;
    public PagePosition secondaryPosition = null;
    public int retryCount = 0;
    public long lastUpdateTime = 0L;
    /**
     * True while onCreateView or onConfigurationChanged rebuilds the views. During that time
     * updateAudioButtons shows the overlay controls directly instead of animating them out.
     */
    public boolean configChanging = false;
    public boolean resumePending = false;
    public final OnScreenTapListener uiHandler = new OnScreenTapListener(this, Looper.getMainLooper());

    /**
     * Each instance gets the book id and a random fragment id in its arguments. nextInt(89999) +
     * 10000 yields 10000 to 99998, so the id always has five digits. onCreateView copies
     * fragment-id into instanceId, and loadBook falls back to book-id.
     */
    public static AudioPlayerFragment newInstance(String bookId) {
        AudioPlayerFragment fragment = new AudioPlayerFragment();
        Bundle bundle = new Bundle();
        bundle.putString("book-id", bookId);
        bundle.putInt("fragment-id", new Random().nextInt(89999) + 10000);
        fragment.setArguments(bundle);
        return fragment;
    }

    public static void setPagerSwipeable(CustomViewPager pager, BookDocument book) {
        // Swiping is allowed only for a loaded book laid out as separate pages. A null book, a
        // scroll layout, fixed pages, a single page or a vertical layout each turn it off.
        pager.setSwipeable(book != null && !book.hasScrollLayout() && !book.hasFixedPages() && !book.hasSinglePage() && !book.hasVerticalLayout());
    }

    // Reloads the current page and its neighbours, keeping each page's position.
    public static void reloadPages(CustomViewPager pager) {
        // Reloads at most three pages: the current one, plus the one on each side when it exists.
        // For each page, instantiateItem returns the fragment the adapter already holds for that
        // position. The scroll position is saved when there is one, then the page is reset and
        // loaded again so it comes back at that position.
        if (pager != null) {
            BookPagerAdapter adapter = (BookPagerAdapter) pager.getAdapter();
            if (adapter != null) {
                int currentItem = pager.getCurrentItem();
                FragmentStatePagerAdapter adapter1 = (BookPagerAdapter) pager.getAdapter();
                if (adapter1 != null) {
                    ChapterFragment page = (ChapterFragment) adapter1.instantiateItem(pager, currentItem);
                    PagePosition position = page.getScrollPosition();
                    // A null position leaves any older savedPosition in place, so a page that was
                    // never scrolled keeps what it had.
                    if (position != null) {
                        page.savedPosition = position;
                    }
                    page.resetView();
                    page.loadPage();
                }
                if (currentItem > 0) {
                    int previousItem = currentItem - 1;
                    FragmentStatePagerAdapter adapter2 = (BookPagerAdapter) pager.getAdapter();
                    if (adapter2 != null) {
                        ChapterFragment page = (ChapterFragment) adapter2.instantiateItem(pager, previousItem);
                        PagePosition position = page.getScrollPosition();
                        if (position != null) {
                            page.savedPosition = position;
                        }
                        page.resetView();
                        page.loadPage();
                    }
                }
                // currentItem is reused as the index of the page after the current one. The test
                // against getCount() - 1 keeps it inside the adapter: with 10 pages and current
                // page 9, no next page is touched.
                if (currentItem < adapter.getCount() - 1) {
                    currentItem++;
                    FragmentStatePagerAdapter adapter2 = (BookPagerAdapter) pager.getAdapter();
                    if (adapter2 != null) {
                        ChapterFragment page = (ChapterFragment) adapter2.instantiateItem(pager, currentItem);
                        PagePosition position = page.getScrollPosition();
                        if (position != null) {
                            page.savedPosition = position;
                        }
                        page.resetView();
                        page.loadPage();
                    }
                }
            }
        }
    }

    // Falls back to the last chapter when the number is past the end of the book.
    public static Section getPageOrLast(int chapterNumber, BookDocument book) {
        Section chapter = book.findPage(chapterNumber);
        // Only a positive number past the end is redirected. Example: last chapter level 50,
        // request 60: findPage(60) is null and 60 > 50, so chapter 50 is returned. A request of 0,
        // or a book with no last chapter (lastNumber 0), returns the null from findPage.
        if (chapter == null && chapterNumber > 0) {
            Section lastChapter = book.getLastChapter();
            int lastNumber;
            if (lastChapter != null) {
                lastNumber = lastChapter.level;
            } else {
                lastNumber = 0;
            }
            if (lastNumber > 0 && chapterNumber > lastNumber) {
                return book.findPage(lastNumber);
            }
        }
        return chapter;
    }

    public static void seekPlayer(AudioEngine player, long position) {
        // Null-safe wrapper: with no engine the seek is dropped silently. Callers pass segment
        // start times taken from VerseLabel.chapter.
        if (player != null) {
            player.seekTo(position);
        }
    }

    public static void setButtonVisible(ImageButton button, boolean visible) {
        // 0 and 8 are View.VISIBLE and View.GONE, so a hidden button takes no space.
        if (button != null) {
            button.setVisibility(visible ? 0 : 8);
        }
    }

    // Pads the bottom bar by the inset and matches the system navigation bar to its colour.
    public static void updateNavigationBarColor(AudioPlayerFragment fragment, int bottomInset) {
        View view = fragment.getBottomBarContainer();
        if (view != null) {
            ToolbarBinding selectBar = fragment.textSelectBar;
            boolean lightBars = false;
            int color;
            // The first match sets the colour. A visible text-select bar or compact select bar
            // uses the text-select bar background. A visible audio bar uses opaque black
            // (-16777216) over an overlay picture story, otherwise the page or audio-bar
            // background. A visible bottom navigation bar uses its theme colour, and anything else
            // uses the action bar background. Style colours that fail to parse become -1, white.
            if (selectBar == null || ((LinearLayout) selectBar.root).getVisibility() != 0) {
                ToolbarBinding compactBar = fragment.compactSelectBar;
                if (compactBar == null || ((LinearLayout) compactBar.root).getVisibility() != 0) {
                    if (fragment.isAudioBarVisible()) {
                        if (fragment.isAudioBarBlack()) {
                            color = -16777216;
                        } else {
                            String selector = fragment.isAudioBarOnPageBackground() ? "ui.background" : "ui.bar.audio";
                            color = AppUtils.parseColorOrDefault(-1, fragment.getConfig().getStyleValue(selector, "background-color"));
                        }
                    } else if (fragment.barVisible && fragment.hasBar()) {
                        color = fragment.getThemeColor(0, "ui.bottom-navigation.bar", "background-color");
                    } else {
                        color = fragment.getBarBackgroundColor();
                    }
                } else {
                    color = AppUtils.parseColorOrDefault(-1, fragment.getConfig().getStyleValue("ui.bar.text-select", "background-color"));
                }
            } else {
                color = AppUtils.parseColorOrDefault(-1, fragment.getConfig().getStyleValue("ui.bar.text-select", "background-color"));
            }
            // The bottom inset becomes bottom padding, so the bar's content sits above the system
            // navigation bar while its background colour fills the area behind it.
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), bottomInset);
            view.setBackgroundColor(color);
            Activity activity = (BaseActivity) fragment.getActivity();
            if (activity != null) {
                Window window = activity.getWindow();
                int sdkInt = Build.VERSION.SDK_INT;
                // The navigation bar colour is set only below API 35; from API 35 on, only the
                // padded view's background colour is applied.
                if (sdkInt < 35) {
                    window.setNavigationBarColor(color);
                }
                if (sdkInt >= 29) {
                    androidx.media3.exoplayer.source.mediaparser.Api29Calls.u(window);
                }
                Window window1 = activity.getWindow();
                if (sdkInt >= 29) {
                    androidx.media3.exoplayer.source.mediaparser.Api29Calls.u(window1);
                }
                // Dark navigation icons are requested when the colour is light, meaning luminance
                // above 0.5. White (luminance 1.0) gets dark icons; black (0.0) falls through to
                // lightBars, which stays false.
                WindowCompat.getInsetsController(window1, window1.getDecorView())
                        .setAppearanceLightNavigationBars(ColorUtils.calculateLuminance(color) > 0.5 ? true : lightBars);
            }
        }
    }

    public static boolean hasClickablePanel(AudioPlayerFragment fragment) {
        // True when the play button exists and accepts clicks.
        PlaybackButton button = fragment.audioButtonController;
        return button != null && button.isClickable();
    }

    // Formats milliseconds as mm:ss.
    public static String formatTime(long millis) {
        char[] chars = StringUtils.HEX_DIGITS;
        // The value is reduced to whole seconds first. Example: 125000 ms gives 125 s, which is 2
        // minutes and 5 seconds, "02:05". Minutes are taken modulo 60, so the text covers less
        // than an hour.
        int seconds = (int) millis / 1000;
        long secondsPart = seconds % 60;
        return String.format("%02d:%02d", Long.valueOf(seconds / 60 % 60), Long.valueOf(secondsPart));
    }

    public static void handleProgress(AudioPlayerFragment fragment, BookEntry update) {
        // Progress in percent is progress / weight + currentWeight, using integer division.
        // Example: currentWeight 40, progress 300, weight 10 gives 30 + 40 = 70, which is passed
        // to setOrientationOnUi. A result of 100 or more calls refreshActivityUi instead. The
        // weight must not be 0.
        int baseProgress = update.currentWeight;
        int progress = update.progress;
        int stepCount = update.weight;
        if (progress / stepCount + baseProgress >= 100) {
            fragment.refreshActivityUi();
        } else {
            fragment.setOrientationOnUi(progress / stepCount + baseProgress);
        }
        // A finished DownloadTask that carries the audio item to play hands it back on the UI
        // thread (DualDispatchRunnable kind 2). This happens only while the item's book is the
        // session's current book and, unless that book has a single chapter, the task's chapter is
        // the one shown.
        if (update.audioItem != null && update instanceof DownloadTask) {
            Activity activity = fragment.getActivity();
            ReaderSession session = fragment.getBookContext();
            MediaItem2 item = update.audioItem;
            if (session != null && activity != null) {
                DownloadTask task = (DownloadTask) update;
                BookDocument currentBook = session.currentChapter;
                boolean equals = (currentBook != null ? currentBook.pageLabel : "").equals(item.info.pageLabel);
                Section currentChapter = session.resolveCurrentPosition();
                // 1 when the task's chapter equals the current position's level. With no current
                // position, the level counts as 1.
                int sameChapter = (currentChapter != null ? currentChapter.level : 1) != task.chapter ? 0 : 1;
                if (equals && (BookDocument.isSingleChapter(item.info) || sameChapter != 0)) {
                    activity.runOnUiThread(new DualDispatchRunnable(fragment, item, 2));
                }
            }
        }
    }

    /**
     * Row that holds the seek bar and the played and total time labels; updateProgress shows it
     * only when shouldShowSeekBar allows.
     */
    public LinearLayout bottomBar2;
    public PlaybackButton audioButtonController;
    /**
     * Text-select bar built by showSelectionBar; hidePanels hides it and applyTextColors recolours
     * it.
     */
    public ChapterShareManager backgroundStyle;
    /**
     * Line between the two panes in two-pane mode. Its measured size limits resizeVertical and
     * resizeHorizontal.
     */
    public View paneSeparator;
    /**
     * Adapter of secondaryPager in two-pane mode; null in single-pane mode.
     */
    public BookPagerAdapter pagerAdapterCopy;
    /**
     * DurationScroller that setupPager installs through reflection; showCurrentPage lengthens its
     * duration to 1000 ms for an immediate move.
     */
    public DurationScroller pageRecord;
    /**
     * Reference chosen for the filter tab. selectTab sets it before selecting that tab, and
     * onTabChanged clears it when any other tab is picked.
     */
    public ScriptureReference bookData;
    public int pendingCount = 0;
    public boolean pendingRestore = false;

    public static void setupIconButton(AppCompatImageButton button, int marginStart, int marginEnd, int width, int height, int weight) {
        // Only horizontal margins are set. A positive weight makes the button share the row's
        // spare width; zero keeps the fixed width and height.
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

    public final int getAdjacentPageIndex(boolean next) {
        // Returns -1 when there is no pager or adapter, or when the step would leave the adapter's
        // range.
        if (pager == null || pagerAdapter == null) {
            return -1;
        }
        int step = next ? 1 : -1;

        // Right-to-left books page the other way
        BookModel book = getQueue();
        boolean rtl = book != null && book.defaultStyle.isRightToLeft();
        // In a right-to-left book the pages are mirrored, so the next page lies at a lower index.
        // Example: current page 4, next requested: the step becomes -1 and 3 is returned. At index
        // 0 the result is -1, meaning there is no such page.
        if (rtl) {
            step = -step;
        }
        int index = pager.getCurrentItem() + step;
        return (index >= 0 && index < pagerAdapter.getCount()) ? index : -1;
    }

    public static void resumeAdjacentPages(CustomViewPager customViewPager) {
        // Reloads only the pages beside the current one, and only those already resumed.
        // instantiateItem returns the fragment the adapter already holds for that position.
        if (customViewPager != null) {
            BookPagerAdapter adapter = ((BookPagerAdapter) customViewPager.getAdapter());
            if (adapter == null) {
                return;
            }

            int key = customViewPager.getCurrentItem();
            if (key < (adapter.getCount() - 1)) {
                ChapterFragment fragment = (ChapterFragment) adapter.instantiateItem(customViewPager, key + 1);
                if (fragment.isResumed()) {
                    fragment.reload();
                }
            }

            if (key > 0) {
                ChapterFragment fragment = (ChapterFragment) adapter.instantiateItem(customViewPager, key-1);
                if (fragment.isResumed()) {
                    fragment.reload();
                }
            }
        }
    }

    // Passes the value (the line height) to the pages on either side of the current one.
    public static void updateAdjacentPagesVolume(CustomViewPager pager, int value) {
        if (pager != null) {
            BookPagerAdapter adapter = (BookPagerAdapter) pager.getAdapter();
            int currentItem = pager.getCurrentItem();
            // Only neighbours that are resumed are changed; the current page itself is left to the
            // caller.
            if (currentItem > 0) {
                int previousItem = currentItem - 1;
                FragmentStatePagerAdapter adapter1 = (BookPagerAdapter) pager.getAdapter();
                if (adapter1 != null) {
                    ChapterFragment page = (ChapterFragment) adapter1.instantiateItem(pager, previousItem);
                    if (page.isResumed()) {
                        page.applyLineHeight(value);
                    }
                }
            }
            if (adapter != null && currentItem < adapter.getCount() - 1) {
                currentItem++;
                FragmentStatePagerAdapter adapter1 = (BookPagerAdapter) pager.getAdapter();
                if (adapter1 != null) {
                    ChapterFragment page = (ChapterFragment) adapter1.instantiateItem(pager, currentItem);
                    if (page.isResumed()) {
                        page.applyLineHeight(value);
                    }
                }
            }
        }
    }

    public static void applyAdjacentPageSetting(CustomViewPager customViewPager, int setting) {

        // Sends the font size to the two neighbouring pages when they are resumed. applySpeed sets
        // the current pages itself and then calls this for each pager.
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

    public final void showCurrentPage(boolean immediate) {
        // Moves the primary pager, and the secondary one in two-pane mode, to the session's
        // current section, then updates the activity's selectors.
        if (pager == null) {
            return;
        }

        // The smooth move uses a 1000 ms scroll instead of the 250 ms set in setupPager. The
        // longer duration stays until setupPager installs a new scroller.
        if (immediate && pageRecord != null) {
            pageRecord.duration = 1000;
        }

        autoAdvance = true;

        BookDocument bookData = getLibraryStore();
        // With no book the target is -1, which ViewPager clamps to the first page.
        int targetPosition = bookData != null ? computeVerseIndex(bookData, getCurrentSection()) : -1;
        pager.setCurrentItem(targetPosition, immediate);
        if (pagerAdapter.currentFragment != null) {
            pagerAdapter.currentFragment.updateCurrentPage();
        }

        if (secondaryPager != null) {
            seekToCurrentPage(immediate);
        }

        autoAdvance = false;

        // audioEventListener is the attached activity, checked in onAttach, and is used here as a
        // BaseReaderActivity2. The selectors get the book and the session's resolved position, or
        // null when the activity has no state.
        BaseReaderActivity2 activity = (BaseReaderActivity2) audioEventListener;

        if (bookData != null) {
            activity.updateSelectors(bookData, activity.getState() != null ? activity.getState().resolveCurrentPosition() : null);
        }
    }

    @Override
    public final boolean isSearchEnabled() {
        // Only the two-pane layout can enable it, and then only when the session shows the
        // two-pane border.
        if (getConfig().paneMode == PaneMode.TWO_PANE) {
            return getBookContext().showTwoPaneBorder();
        }

        return false;
    }

    public final int findSectionTabIndex() {
        // Looks for the filter tab that rebuildTabs adds at position 3. The search starts at index
        // 1 because index 0 holds the book's own tab. Returns -1 when there are no tabs or no
        // filter tab.
        ContentsRegistry contents = getBookContext().pages;
        if (contents != null) {
            for (int index = 1; index < contents.size(); index++) {
                ContentTab tab = (ContentTab)contents.get(index);
                if (tab.position == 3) {
                    return index;
                }
            }
        }
        return -1;
    }

    public final void updateNotificationControls() {
        // The PlaybackHolder is created lazily on the application, so notification settings work
        // before any player exists.
        AppApplication app = getAppApplication();
        if (app.sessionStore == null) {
            app.sessionStore = new PlaybackHolder();
        }

        PlaybackHolder notificationController = app.sessionStore;
        // Quiz books get no play/pause, next, fast-forward or rewind actions. Previous and stop
        // are switched off for every book whenever the manager exists.
        boolean res = !BookDocument.isQuiz(getLibraryStore());

        PlayerNotificationManager playerNotificationManager = notificationController.notificationManager;
        if (playerNotificationManager != null) {
            playerNotificationManager.setUsePlayPauseActions(res);
            notificationController.notificationManager.setUseNextAction(res);
            notificationController.notificationManager.setUsePreviousAction(false);
            notificationController.notificationManager.setUseFastForwardAction(res);
            notificationController.notificationManager.setUseRewindAction(res);
            notificationController.notificationManager.setUseStopAction(false);
        }
    }

    public final int resolveColor(String styleName) {
        // -1 (white) is used for icons on the translucent black overlay bar, whatever the style
        // says.
        if (useSystemColors()) {
            return -1;
        }
        // Falls back to grey when the style has no colour
        return AppUtils.parseColorOrDefault(-7829368, getConfig().getStyleValue(styleName, "color"));
    }

    public static void onTabChanged(AudioPlayerFragment fragment, int index) {
        // Tab switch handler. The new index is stored as text under "tab-index0", which
        // getTabIndex(0) and updateAudioButtons read. The filter-tab reference survives only when
        // the new tab is the filter tab (position 3).
        ReaderSession session = fragment.getBookContext();
        if (session != null) {
            AbstractMap props = session.readerSettings.featureFlags;
            String newSection = Integer.toString(index);

            props.put("tab-index0", newSection);
            ContentTab tab = fragment.getBookContext().getPage(index);
            if (tab == null || tab.position != 3){
                fragment.bookData = null;
            }
            Log.d("AB-BookFragment", "updateAfterTabChange " + index);
            // pausePlayback2 also releases the pool, so the old tab's audio is gone. The downloads
            // for the current position are then queued and the buttons show the paused state.
            fragment.pausePlayback2();
            fragment.hidePanels();
            BookPosition bookData = fragment.buildPlayerState();
            AudioDownloadManager downloadManager = fragment.getCacheStore();
            downloadManager.queueFiles(bookData.document, bookData.section);
            fragment.updateAudioButtons(AudioState.PAUSED);
            session.clearChapterLinks();
            // Swiping and the neighbouring pages of both pagers are updated for the book now
            // shown.
            if (fragment.pager != null) {
                setPagerSwipeable(fragment.pager, bookData.document);
                resumeAdjacentPages(fragment.pager);
            }
            if (fragment.secondaryPager != null) {
                setPagerSwipeable(fragment.secondaryPager, bookData.document);
                resumeAdjacentPages(fragment.secondaryPager);
            }
        }
    }

    // 0: previous verse, 1: previous segment, 2: next segment, 3: next verse, 4: back 10 s, 5: forward 10 s
    public static void selectPanel(AudioPlayerFragment fragment, int buttonIndex) {
        Handler handler = fragment.mainHandler;
        // The engine to move. It may be null, and each case checks for that before seeking.
        AudioEngine audioEngine = fragment.getSearchFilter();

        // Re-enables updateAudioButtons for the rest of the action.
        fragment.audioEnabled = true;

        // In a single-file story the whole book is one recording, so pages correspond to time
        // ranges (pageForTime). Moving to a page means seeking, not loading new audio.
        if (BookDocument.isSingleFileStory(fragment.buildPlayerState().document)) {
            boolean shouldScroll = false;
            BookPosition readerState = fragment.buildPlayerState();
            BookDocument currentBook = readerState.document;
            Section currentSection = readerState.section;
            PlaybackState currentItem = BaseReaderFragment.findItem(currentBook, currentSection);
            // -1 when no segment is highlighted or the page has no timing item.
            int currentSegmentIndex = fragment.currentSegment != null && currentItem != null
                    ? currentItem.getExtras().indexOf(fragment.currentSegment) : -1;
            int currentVerseIndex = currentSection.level;
            // Playback is paused during the move and resumed afterwards, with a delay when the
            // page changed.
            boolean previousPlayState = PlayerPool.isPlaying(audioEngine);
            if (previousPlayState) {
                fragment.pausePlayback();
            }

            fragment.clearPendingSegment();
            switch (buttonIndex) {
                case 4:
                    if (audioEngine != null) {
                        // Back 10 s, clamped at 0. Example: position 7000 ms gives -3000, so 0.
                        // When the target falls on another page, that page is selected and shown
                        // before the seek.
                        long targetPosition = audioEngine.getPosition() - (10 * 1000L);
                        if (targetPosition < 0) {
                            targetPosition = 0;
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
                case 5:
                    if (audioEngine != null) {
                        // Forward 10 s, clamped at the duration. Example: position 95000 in a
                        // 100000 ms track gives 105000, so 100000.
                        long targetPosition = audioEngine.getPosition() + (10 * 1000L);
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
                        // Moving across books needs the session's chapter set before playback
                        // starts on the other book.
                        boolean isNew = currentBook != newBook;
                        if (isNew) {
                            fragment.getBookContext().setCurrentChapter(newBook);
                            currentBook = newBook;
                        }
                        fragment.startPlayback(audioEngine, currentBook, newVerseIndex);
                        // A new book, or a book made of several files, is set up again through
                        // showAndInitialisePlayer. Within the same single file, the engine only
                        // seeks to the segment that findBySize returns for the new page number.
                        if (isNew || !currentBook.isSingleFile()) {
                            fragment.showAndInitialisePlayer(previousPlayState);
                            shouldScroll = true;
                        } else {
                            currentItem = BaseReaderFragment.findItem(readerState.document, readerState.section);
                            if (currentItem != null && currentItem.hasExtras()) {
                                ItemList segments = currentItem.getExtras();
                                VerseLabel firstSegment = segments.findBySize(newVerseIndex);
                                if (firstSegment != null) {
                                    seekPlayer(audioEngine, firstSegment.chapter);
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
                            fragment.getBookContext().setCurrentChapter(newBook);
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
                                VerseLabel firstSegment = segments.findBySize(newVerseIndex);
                                if (firstSegment != null) {
                                    seekPlayer(audioEngine, firstSegment.chapter);
                                    fragment.currentSegment = firstSegment;
                                    shouldScroll = true;
                                }
                            }
                        }
                    }
                    break;
                case 2:
                    if (currentItem != null && currentItem.hasExtras()) {
                        // Next segment; from -1 (nothing highlighted) this is segment 0. The first
                        // number in the segment's label is the page it belongs to. A different
                        // page is selected by startPlayback before the seek; the same page only
                        // seeks and highlights.
                        int newSegmentIndex = currentSegmentIndex + 1;
                        ItemList segments = currentItem.getExtras();
                        if (newSegmentIndex < segments.size()) {
                            VerseLabel thisSegment = (VerseLabel) segments.get(newSegmentIndex);
                            int newVerseIndex = StringUtils.parseFirstInt(thisSegment.label());
                            boolean isNew = newVerseIndex != currentVerseIndex;
                            if (isNew) {
                                fragment.startPlayback(audioEngine, currentBook, newVerseIndex);
                                seekPlayer(audioEngine, thisSegment.chapter);
                                fragment.currentSegment = thisSegment;
                                shouldScroll = true;
                            } else {
                                fragment.showSegment(audioEngine, thisSegment);
                            }
                        }
                    }
                    break;
                case 1:
                    // Previous segment, only when one exists before the current one (index above
                    // 0).
                    if (currentSegmentIndex > 0 && currentItem.hasExtras()) {
                        int newSegmentIndex = currentSegmentIndex - 1;
                        ItemList segments = currentItem.getExtras();
                        VerseLabel thisSegment = (VerseLabel) segments.get(newSegmentIndex);
                        int newVerseIndex = StringUtils.parseFirstInt(thisSegment.label());
                        boolean isNew = newVerseIndex != currentVerseIndex;
                        if (isNew) {
                            fragment.startPlayback(audioEngine, currentBook, newVerseIndex);
                            seekPlayer(audioEngine, thisSegment.chapter);
                            fragment.currentSegment = thisSegment;
                            shouldScroll = true;
                        } else {
                            fragment.showSegment(audioEngine, thisSegment);
                        }
                    }
                    break;
            }

            // After a page change, audio resumes only after 2000 ms (action kind 7) so the page
            // move can finish; without a page change it resumes at once. If it was not playing but
            // the page moved, action kind 8 runs after 1500 ms.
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

        String recordedVerseKey = "";
        // For books made of separate files, buttons 1, 2, 4 and 5 are handled here, 3 (next verse)
        // in the next branch and 0 (previous verse) in the last one.
        if (buttonIndex != 0) {
            if (buttonIndex != 3) {
                VerseLabel firstSegment;

                BookPosition readerState = fragment.buildPlayerState();
                Section currentSection = readerState.section;
                PlaybackState currentContent = BaseReaderFragment.findItem(readerState.document, currentSection);
                if (currentContent != null) {
                    ItemList extras = currentContent.getExtras();
                    int currentSegment = -1;

                    // -1 when nothing is highlighted, so the next segment becomes index 0.
                    if (fragment.currentSegment != null) {
                        currentSegment = extras.indexOf(fragment.currentSegment);
                    }

                    boolean currentlyPlaying = fragment.isPlaying();
                    if (currentlyPlaying) {
                        fragment.pausePlayback();
                    }

                    AudioEngine engine = fragment.getSearchFilter();
                    switch (buttonIndex) {
                        case 4:
                            if (engine != null) {
                                long targetPosition = engine.getPosition() - (10 * 1000L);
                                if (targetPosition < 0) {
                                    targetPosition = 0;
                                }
                                // Only the engine seeks here; updateProgress() then redraws the
                                // seek bar for the section.
                                engine.seekTo(targetPosition);
                                fragment.updateProgress();
                            }
                            break;
                        case 5:
                            if (engine != null) {
                                long targetPosition = engine.getPosition() + (10 * 1000L);
                                if (targetPosition > engine.getDuration()) {
                                    targetPosition = engine.getDuration();
                                }
                                engine.seekTo(targetPosition);
                                fragment.updateProgress();
                            }
                            break;
                        case 1: {
                            firstSegment = null;
                            // At the first segment, firstSegment stays null and navigateSegment
                            // moves to the previous page and shows its last segment.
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
                            // Past the last segment, firstSegment stays null and navigateSegment
                            // moves to the next page and shows its first segment.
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

                    // Verse number of the current position, taken from the highlighted segment
                    // when there is one.
                    String currentVerseKey = fragment.resolveVerseText(currentSection, currentContent);
                    firstSegment = null;
                    if (currentContent.hasExtras()) {
                        // With nothing highlighted yet, the next stop is simply the page's first
                        // segment.
                        if (fragment.currentSegment == null) {
                            firstSegment = extras.first();
                        } else {
                            MarkupStyleMap styles = fragment.getConfig().tagRules;
                            if (StringUtils.isNotBlank(currentVerseKey)) {
                                boolean foundCurrentVerse = false;

                                // Find the last verse before the next section heading
                                ArrayList entries = currentSection.entries;
                                // recordedVerseKey follows every verse from the current one on and
                                // stops at the first entry whose markup is a section heading.
                                // Example: verses 1 to 10 with a heading before 6, current verse
                                // 3. It records 3, 4 and 5, stops at the heading holding "5", and
                                // findAfterName("5") gives the first segment of verse 6.
                                for (Object entry : entries) {
                                    ContentEntry item = (ContentEntry) entry;
                                    String itemKey = item.type;
                                    String itemValue = item.value;
                                    if (StringUtils.isNotBlank(itemKey)) {
                                        if (item.type.equals("v") && StringUtils.isNotBlank(itemValue)) {
                                            if (itemValue.equals(currentVerseKey)) {
                                                foundCurrentVerse = true;
                                            }
                                            if (foundCurrentVerse) {
                                                recordedVerseKey = itemValue;
                                            }
                                        }

                                        if (StringUtils.isNotBlank(recordedVerseKey)) {
                                            AbstractCollection markers = styles.getElements(item.type);
                                            if (markers != null && markers.contains(MarkerType.SECTION_HEADING)) {
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            firstSegment = extras.findAfterName(recordedVerseKey);
                        }
                    }

                    fragment.clearPendingSegment();

                    // A segment found on this page is sought and highlighted. Otherwise the
                    // highlight is dropped and playback moves to the next page and its first
                    // segment.
                    if (firstSegment != null) {
                        fragment.showSegment(fragment.getSearchFilter(), firstSegment);
                    } else {
                        fragment.currentSegment = null;
                        readerState = fragment.moveToNextVerse();
                        if (BookPosition.isValid(readerState)) {
                            currentContent = BaseReaderFragment.findItem(readerState.document, readerState.section);
                            if (currentContent != null && currentContent.hasExtras()) {
                                extras = currentContent.getExtras();
                                firstSegment = extras.first();
                                fragment.showSegment(fragment.getSearchFilter(), firstSegment);
                            }
                        }
                    }

                    // Playback resumes only if it was playing and the new position has audio;
                    // otherwise the buttons are brought in line with the state.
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

            // Previous-verse button: within the first 3 s it takes the previous page, later the
            // start of the current section.
            if (currentContent != null) {
                ItemList extras = currentContent.getExtras();
                boolean hasSegments = currentContent.hasExtras();
                MarkupStyleMap styles = fragment.getConfig().tagRules;

                boolean currentlyPlaying = fragment.isPlaying();
                if (currentlyPlaying) {
                    fragment.pausePlayback();
                }

                PlayerPool pool = fragment.getAppSettings();
                AudioEngine slotPlayer;
                long position;
                // Position of the current slot's player. It is 0 without a pool, slot or player,
                // which counts as the start and so moves back a page.
                if (pool != null && pool.getSlot(pool.currentIndex) != null && (slotPlayer = pool.getSlot(pool.currentIndex).player) != null) {
                    position = slotPlayer.getPosition();
                } else {
                    position = 0L;
                }

                // Past the first three seconds, go back to the start of the current section;
                // otherwise move to the previous one
                VerseLabel targetSegment;
                boolean moveBack;
                if (position >= 3000L) {
                    // No timing segments: the track restarts at 0 and playback resumes if it was
                    // playing; nothing else moves.
                    if (!hasSegments) {
                        AudioEngine engine = fragment.getSearchFilter();
                        if (engine != null) {
                            boolean wasPlaying = PlayerPool.isPlaying(engine);
                            fragment.pausePlayback();
                            engine.seekTo(0L);
                            if (wasPlaying) {
                                fragment.refreshPlayerState();
                            }
                        }
                        targetSegment = null;
                        moveBack = false;
                    } else if (StringUtils.isNotBlank(currentSection.firstVerse())) {
                        String currentVerseKey = fragment.resolveVerseText(currentSection, currentContent);
                        String sectionStart = currentSection.findSectionStart(currentVerseKey, styles);
                        if (StringUtils.isNotBlank(sectionStart) && sectionStart.equals(currentVerseKey)) {
                            String previousKey = currentSection.previousVerse(currentVerseKey);
                            if (StringUtils.isNotBlank(previousKey)) {
                                sectionStart = currentSection.findSectionStart(previousKey, styles);
                            } else {
                                sectionStart = "";
                            }
                        }
                        if (StringUtils.isNotBlank(sectionStart)) {
                            // The page's first verse has no verse before it to search after, so
                            // the first segment is used.
                            if (sectionStart.equals(currentSection.firstVerse())) {
                                targetSegment = extras.first();
                            } else {
                                targetSegment = extras.findAfterName(currentSection.previousVerse(sectionStart));
                            }
                        } else {
                            targetSegment = null;
                        }
                        // No target on this page means going back to the previous page.
                        moveBack = targetSegment == null;
                    } else {
                        // Without verse numbers, go to the first segment unless already there
                        // (index 0 or none); in that case nothing moves.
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
                    fragment.showSegment(fragment.getSearchFilter(), targetSegment);
                } else if (moveBack) {
                    fragment.currentSegment = null;
                    // The previous page starts at its last section, which begins where the section
                    // holding its last verse begins. Example: last verse 20 in a section starting
                    // at 15 gives the segment after verse 14. If the section starts at the page's
                    // first verse, or no verse key is found, the first segment is used.
                    readerState = fragment.getPreviousVerse();
                    if (BookPosition.isValid(readerState)) {
                        PlaybackState previousContent = BaseReaderFragment.findItem(readerState.document, readerState.section);
                        if (previousContent != null && previousContent.hasExtras()) {
                            ItemList previousExtras = previousContent.getExtras();
                            Section previousSection = readerState.section;
                            String lastVerse = previousSection.lastVerse();
                            if (StringUtils.isNotBlank(lastVerse)) {
                                recordedVerseKey = previousSection.findSectionStart(lastVerse, styles);
                            }
                            VerseLabel segment = StringUtils.isNotBlank(recordedVerseKey)
                                    ? recordedVerseKey.equals(previousSection.firstVerse())
                                            ? previousExtras.first()
                                            : previousExtras.findAfterName(previousSection.previousVerse(recordedVerseKey))
                                    : previousExtras.first();
                            fragment.showSegment(fragment.getSearchFilter(), segment);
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

    public static void togglePlayPause(AudioPlayerFragment audioPlayerFragment) {
        AudioPlayerFragment fragment = audioPlayerFragment;
        // The ordinal of the button's AudioState picks the action. Ordinal 1 is the playing state,
        // drawn with the playing icon in updateAudioButtons, and pauses. Ordinal 2, the paused
        // state, plays. Other states do nothing.
        AudioState queueState = fragment.audioButtonController.getAudioState();
        fragment.audioEnabled = true;
        switch (queueState.ordinal()) {
            case 1:
                Log.i("AB-Audio", "Pause button pressed");
                fragment.pausePlayback();
                break;
            case 2:
                PlayerPool pool = fragment.getAppSettings();
                if (pool != null) {
                    PlayerSlot slot = pool.getSlot(pool.currentIndex);
                    // Readiness is read before recordSelection. If the slot was ready and a player
                    // exists, on the slot or the pool, playback simply resumes. Otherwise the
                    // player is built again and starts once prepared.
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

    public final void pausePlayback() {
        // Full pause: both panes are told, and audio focus is dropped, which also stops the tick
        // loop and clears keep-screen-on. The slot's engine and the pool's current player are
        // paused, a pending repeat-selection wait is cancelled, and the buttons show paused.
        // Unlike pausePlayback2 the pool is kept, so play resumes where it stopped.
        ChapterFragment primary = getPrimaryPlayer();
        if (primary != null) {
            primary.onAudioPaused();
        }
        ChapterFragment secondary = getSecondaryPlayer();
        if (secondary != null) {
            secondary.onAudioPaused();
        }
        abandonAudioFocus();
        AudioEngine engine = getSearchFilter();
        if (PlayerPool.isPlaying(engine)) {
            engine.pause();
        }
        PlayerPool pool = getAppSettings();
        AudioEngine currentPlayer;
        if (pool != null) {
            currentPlayer = pool.currentPlayer;
        } else {
            currentPlayer = null;
        }
        AudioState paused = AudioState.PAUSED;
        if (currentPlayer != null) {
            PlayerPool currentPool = getAppSettings();
            // The pool's current player is paused only when it reports playing.
            AudioState state = AudioState.OFF;
            if (currentPool != null && currentPool.currentPlayer != null) {
                state = PlayerPool.isPlaying(currentPool.currentPlayer) ? AudioState.PLAYING : paused;
            }
            if (state == AudioState.PLAYING) {
                currentPlayer.pause();
            }
        }
        // Clearing the flag cancels a repeat wait that scheduleRepeatReset started.
        getAudioStore().putBoolean("repeat-selection-waiting", false);
        // Action kind 3 runs 100 ms later on the main thread.
        new Handler(Looper.getMainLooper()).postDelayed(new FragmentAction(this, 3), 100L);
        updateAudioButtons(paused);
        updateTransition(paused);
    }

    /**
     * Help panel built by showHelpPanel; hidePanels hides it together with the text-select bar.
     */
    public ChapterShareManager bottomBarB;
    /**
     * Layout that holds the pagers and separator. It is leftPanel itself, or, with borders, an
     * inner layout between the border images. layoutSeparator divides positions by its measured
     * size.
     */
    public LinearLayout paneContainer;
    public Field reflectionField;
    public View centerControlsView;
    /**
     * Filter set last applied through applyFilters.
     */
    public ContentsRegistry referenceFilters;
    public String pendingSectionId = null;

    public final void updateTransition(AudioState newState) {
        // Only the last transformer created by setupPager is changed. A landscape picture story
        // fades pages while playing and slides them over otherwise; every other book keeps the
        // plain slide.
        if (pageTransformer != null) {
            TransitionType defaultType = TransitionType.SLIDE;
            TransitionType paneMode = isLandscape() && BookDocument.isPictureStory(getDisplayedBook()) ?
                    (newState == AudioState.PLAYING ? TransitionType.FADE : TransitionType.SLIDE_OVER) :
                    defaultType;
            pageTransformer.pageMode = paneMode;
        }
    }

    public final long computeDuration(Section section) {
        // Section length in milliseconds. A non-zero resolved duration is used as it is. Without a
        // label the section has no audio file: the length is 5000 ms when its floor is unset,
        // otherwise its order value. With a label but zero duration, the engine's duration is used
        // and written into the primary timing's timestamp. No engine or no metadata gives 0.
        PlaybackState metadata = section.metadata;
        if (metadata != null) {
            long duration = metadata.resolveDuration();
            if (duration == 0L) {
                if (!metadata.hasLabel()) {
                    if (metadata.isFloorUnset()) {
                        return 5000L;
                    }
                    return metadata.order;
                }
                AudioEngine engine = getSearchFilter();
                if (engine != null) {
                    long engineDuration = engine.getDuration();
                    if (metadata.hasPrimaryLabel()) {
                        metadata.getPrimaryTiming().timestamp = engineDuration;
                    }
                    return engineDuration;
                }
            }
            return duration;
        }
        return 0L;
    }

    public final void applyFilters(ContentsRegistry filters) {
        // With no filters given, a copy of the active pane's filters becomes the current set.
        // Given filters are kept and copied into the pane. Either way, refreshPosition then
        // reloads the pane at its chapter.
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
        // The stored "repeat-mode" wins. The repeat button's mode, or continue-to-next-page when
        // there is no button, is only the default. A stored key that is not a RepeatMode gives
        // null from the map.
        RepeatButton repeatButton = this.highlighter;
        RepeatMode defaultMode = repeatButton != null ?
                repeatButton.getRepeatMode() :
                RepeatMode.REPEAT_OFF_CONTINUE_TO_NEXT_PAGE;
        final String sessionRepeatMode = getAudioStore().getString("repeat-mode", defaultMode.value);
        if (sessionRepeatMode != null) {
            return (RepeatMode) RepeatMode.byKey.get(sessionRepeatMode);
        }
        return null;
    }

    public final void refreshPosition() {
        // The chapter number is read before the reload. openSection(chapter, true) then marks the
        // pool and restarts the audio through showAndInitialisePlayer, with pendingReference set
        // to that chapter.
        ChapterFragment visibleFragment = getActivePane();
        if (visibleFragment != null) {
            ScriptureReference reference = visibleFragment.getCurrentReference();
            String chapter = reference == null ? null : Integer.toString(reference.startChapter);
            visibleFragment.reload();
            // Re-open the chapter that was shown before reloading
            if (chapter != null) {
                openSection(chapter, true);
            }
        }
        hidePanels();
    }

    public final void seekToCurrentPage(boolean smoothScroll) {
        // Moves the secondary pager to the page that matches the primary one: the same book, found
        // by page label, in the second panel's model. The target is the same chapter number or
        // that book's last chapter, or the intro page when the current section is locked and the
        // book has front matter.
        BookDocument currentBook = getDisplayedBook();
        Section target = null;
        BookModel model;
        BookDocument pageBook;
        if (currentBook != null && (model = getPlaylistModel()) != null) {
            String bookId = currentBook.pageLabel;
            pageBook = model.sections.findNamed(bookId);
        } else {
            pageBook = null;
        }
        Section current = getCurrentSection();
        int pageIndex;
        if (pageBook != null && current != null) {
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
        // When a page is found, swiping is turned on or off for that book and the adapter is
        // marked not user-visible. The pager then moves, and its current page refreshes its audio
        // bar and shows any pending content.
        if (pageIndex >= 0) {
            setPagerSwipeable(secondaryPager, pageBook);
            pagerAdapterCopy.setUserVisible(false);
            secondaryPager.setCurrentItem(pageIndex, smoothScroll);
            ChapterFragment fragment = pagerAdapterCopy.currentFragment;
            if (fragment != null) {
                fragment.updateAudioBar();
                if (fragment.pendingRefresh) {
                    fragment.pendingRefresh = false;
                    fragment.displayPage();
                }
            }
            return;
        }
        // With no matching page, the adapter is marked user-visible and swiping is switched off.
        pagerAdapterCopy.setUserVisible(true);
        secondaryPager.setSwipeable(false);
    }

    /**
     * Returns the current book while audio is shown, otherwise the book remembered on first use.
     */
    public final BookDocument getDisplayedBook() {
        if (shouldShowAudio()) {
            return getLibraryStore();
        }
        if (book == null) {
            book = getLibraryStore();
        }
        return book;
    }

    /**
     * Plays the next section if possible and invokes the listener if there are no more sections to
     * play.
     */
    public final void playNext(PassageLoader completionListener) {
        PlayerPool playlistRef = getAppSettings();
        // The slot after the current one. When it exists it is prepared, and the listener runs
        // once it is ready, wrapped in a CallbackAdapter of kind 14.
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
            if (isDragEnabled) {
                if (getConfig().isNightTheme()) {
                    topColor = Color.WHITE;
                } else {
                    topColor = AppUtils.parseColorOrDefault(Color.DKGRAY,
                            getConfig().getStyleValue("ui.bar.action", "color-top"));
                }
            } else {
                topColor = Color.BLACK;
            }
            // While dragging, the line and the handle share the top colour: white at night,
            // otherwise the action bar's "color-top" or dark grey. At rest, the line uses its own
            // style (light grey by default) and the handle its own (dark grey by default). The two
            // grip lines always take the grip style, white by default.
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
            centerControlsView.setBackgroundColor(gripColor);
            controlsView.setBackgroundColor(gripColor);
        }
    }

    public final BookPosition buildPlayerState() {
        // Built fresh on every call from the session's first panel book and current chapter, so
        // callers see the latest section.
        ReaderSession session = getBookContext();
        return session.positionFor(session.getFirstPanelBook(), session.currentChapter);
    }

    public final void prepareTrack(PlayerSlot slot, CompletionListener listener) {
        // An engine that is already prepared completes at once. Otherwise the buttons show
        // PREPARING and a lookup request is built: the slot travels in its exception field and the
        // listener in its source field, and onFileFound reads both back. The source type falls
        // back to ASSETS only for the log line when no resource is found.
        AudioEngine engine = slot.player;
        if (engine != null && engine.prepared) {
            listener.onComplete();
            return;
        }
        TaggedCallback callback = new TaggedCallback(10, this, slot, false);
        updateAudioButtons(AudioState.PREPARING);
        ResourceEntry source = resolveAudioSource(slot.audioFile);
        ResourceType sourceType = source != null ? source.type : ResourceType.ASSETS;
        Log.d("AB-Audio", "Preparing playlist audio: filename='" + slot.audioFile.fileName + "', source=" + sourceType);
        MediaItem2 request = new MediaItem2(getLibraryStore(), source, slot.audioFile);
        request.exception = slot;
        request.source = listener;
        findAudioFile(request, callback);
    }

    public final void updateSliderSize() {
        // Places the separator at the end of the first pane. In portrait that is the primary
        // pager's height; in landscape its width, or the secondary pager's width in a
        // right-to-left layout.
        if (paneSeparator != null) {
            layoutSeparator(isPortrait() ?
                    pager.getMeasuredHeight() :
                    (isRtlLayout() ? secondaryPager : pager).getMeasuredWidth());
        }
    }

    public final BookModel getQueue() {
        return getBookContext().getFirstPanelBook();
    }

    public final void onFileFound(MediaItem2 request) {
        // Called once the file of a request is located. A request with a slot gets an engine,
        // metadata and speed, and is prepared; without a slot, its listener is simply completed.
        if (request != null) {
            dismissLoadingDialog();
            Log.d("AB-Audio", "Find file #" + request.id + ": onFileFound");
            PlayerSlot slot = request.exception;
            if (slot != null) {
                AudioEngine engine = slot.player;
                // A slot without an engine gets a new one. The pool's current audio is stopped
                // first, analytics are attached, completion is handled by kind 2, and the holder's
                // playback listener is set to kind 1.
                if (engine == null) {
                    AppApplication application = getAppApplication();
                    if (application.sessionStore == null) {
                        application.sessionStore = new PlaybackHolder();
                    }
                    PlaybackHolder factory = application.sessionStore;
                    getAppSettings().stopCurrent();
                    engine = factory.createPlayer(getContext());
                    attachAnalytics(engine);
                    engine.setCompletionListener(new PlaybackListener(this, 2));
                    factory.playbackListener = new PlaybackListener(this, 1);
                    slot.player = engine;
                }
                // ResourceTask kind 4 runs with the request when preparation finishes.
                engine.onPrepared = new ResourceTask(this, request, request, 4);
                BookDocument currentBook = getLibraryStore();
                Section section = getCurrentSection();
                BookModel model = getBookContext().getFirstPanelBook();
                String empty = "";
                String bookName;
                if (currentBook != null) {
                    bookName = currentBook.displayTitle;
                } else {
                    bookName = "";
                }
                // Title and album shown for the media session
                engine.title = section != null ?
                        androidx.concurrent.futures.a_2.o(bookName, " ").append(Integer.toString(section.level)).toString()
                        : bookName;
                // The title set above reads "<book title> <section level>", for example "Ruth 2",
                // or just the book title when there is no section. The album is the model's title,
                // or empty without a model.
                engine.album = model != null ? model.title : empty;
                // The speed chosen in the settings ("audio-speed") is applied on every lookup; a
                // missing or unreadable value (0) leaves the normal speed.
                float speed = getConfig().getSettings().getAudioSpeed();
                if (speed > 0) {
                    engine.player.setPlaybackSpeed(speed);
                }
                // prepareAudio returns 1 on success. Any other code is logged (2 as
                // FILE_NOT_FOUND, 3 as IO_ERROR, others as "null") and the buttons fall back to
                // paused, so nothing plays.
                int result = prepareAudio(slot.audioFile, engine);
                if (result != 1) {
                    Log.e("AB-Audio",
                            new StringBuilder("Unable to prepare audio file '").append(slot.audioFile.fileName).append("': ")
                            .append(result != 1 ? result != 2 ? result != 3 ? "null" : "IO_ERROR" : "FILE_NOT_FOUND" : "NONE")
                            .toString());
                    updateAudioButtons(AudioState.PAUSED);
                    return;
                }
            } else {
                CompletionListener listener = request.source;
                if (listener != null) {
                    listener.onComplete();
                }
            }
        }
    }

    public final void layoutSeparator(int position) {
        // Places the drag handle and its two grip lines around the separator at the given offset,
        // in pixels along the split axis. It also saves the split as a whole percentage in the
        // two-pane settings. Measured sizes are used, so it is meant to run after layout.
        Pane audioPane = getConfig().panelModes.getPane(PaneMode.TWO_PANE);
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
        if (isPortrait()) {
            // Portrait: the handle is centred across the width and on the offset, moved down by
            // the top border's height when borders are shown. The two grip lines sit above and
            // below the handle's centre, with spacing of twice a line's thickness.
            separatorCenterX = container.getMeasuredWidth() / 2 -
                    overlayView.getMeasuredWidth() / 2;

            separatorCenterY = position - overlayView.getMeasuredHeight() / 2;
            if (isBorderEnabled()) {
                View border = this.topBorder;
                separatorCenterY += border != null ? border.getHeight() : 0;
            }
            centerTopX = overlayView.getMeasuredWidth() / 2 + separatorCenterX -
                    centerControlsView.getMeasuredWidth() / 2;

            final int spacing = centerControlsView.getMeasuredHeight() * 2;
            centerTopY = overlayView.getMeasuredHeight() / 2 + separatorCenterY -
                    centerControlsView.getMeasuredHeight() / 2 -
                    (centerControlsView.getMeasuredHeight() + spacing) / 2;

            bottomTopY = centerControlsView.getMeasuredHeight() + centerTopY + spacing;
            // Split ratio in percent. For example, an offset of 600 in a 1200 px container stores
            // 50 under "size-portrait". The container must already be measured, or the division is
            // by zero.
            final int ratio = position * 100 / paneContainer.getMeasuredHeight();
            audioPane.settings.setInt(ratio, "size-portrait");
            bottomTopX = centerTopX;
        } else { // landscape
            // Landscape applies the same rules along the other axis, shifted by the left border's
            // width.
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
            final int ratio = position * 100 / paneContainer.getMeasuredWidth();
            audioPane.settings.setInt(ratio, "size-landscape");
            bottomTopY = centerTopY;
        }
        // Gravity 0 makes the margins absolute positions within the container.
        separatorParams.gravity = 0;
        centerParams.gravity = 0;
        bottomParams.gravity = 0;

        // Unchanged margins need no new layout: a layout would call this again, without end.
        if (separatorParams.leftMargin == separatorCenterX && separatorParams.topMargin == separatorCenterY
                && centerParams.leftMargin == centerTopX && centerParams.topMargin == centerTopY
                && bottomParams.leftMargin == bottomTopX && bottomParams.topMargin == bottomTopY) {
            return;
        }
        separatorParams.setMargins(separatorCenterX, separatorCenterY, 0, 0);
        centerParams.setMargins(centerTopX, centerTopY, 0, 0);
        bottomParams.setMargins(bottomTopX, bottomTopY, 0, 0);

        overlayView.requestLayout();
        centerControlsView.requestLayout();
        controlsView.requestLayout();
    }

    public final BookModel getPlaylistModel() {
        return getBookContext().getSecondPanelBook();
    }

    public final void resetPagers() {
        if (hasReaderState()) {
            getBookContext().clearChapterLinks();
            reloadPages(pager);
            reloadPages(secondaryPager);
        }
    }

    public final void updateProgress(BookPosition data) {
        // Book-wide progress. Offset = player position + time of earlier slots + start of the
        // page. In a single-file book each page counts as one second from page 1; otherwise
        // pageStartTime gives the start. Example: single file, page 3, position 5000, elapsed 0
        // gives 5000 + 2 * 1000 = 7000 ms. Without a player only the page start counts.
        BookDocument currentBook = (BookDocument) data.document;
        Section section = (Section) data.section;
        int pageIndex;
        if (section != null) {
            pageIndex = section.level;
        } else {
            pageIndex = 0;
        }
        PlayerPool playlist = getAppSettings();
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
                long trackOffset = enginePosition + playlist.elapsed;
                if (currentBook.isSingleFile()) {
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
        // The fraction of the book's total duration is scaled to the seek bar's max. A total of 0
        // gives 0 instead of dividing by zero.
        double percent = totalLength > 0L ? (double) currentOffset / totalLength : 0.0;
        int progress = (int) (seekBar.getMax() * percent);
        this.seekBar.setProgress(progress);

        if (this.counterLabel != null) {
            // The label reads "played / total", for example "00:07 / 12:30".
            String durationString = formatTime(currentOffset) + " / " + formatTime(totalLength);
            this.counterLabel.setText(durationString);
        }
    }

    public final int getTabHeight() {
        // Tabs are 76 dp high for large tab text, otherwise 56 dp; the controls' button sizes are
        // derived from this height.
        return dpToPx(getTabTextSize() ==
                TextSize.LARGE ? 76 : 56);
    }

    public final void applyTextColors() {
        // Colours the text-select and help bars with the text-select background, white by default.
        // Every icon and registered label, including the two scroll arrows of a scrolling bar,
        // takes the text-select icon colour, grey by default.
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
            for (TextView text : pendingItems) {
                text.setTextColor(foregroundColor);
            }
            final ImageView backgroundIcon = (ImageView) backgroundStyle.listeners;
            if (backgroundIcon != null) {
                backgroundIcon.setColorFilter(foregroundColor);
            }
            final ImageView foregroundIcon = (ImageView) backgroundStyle.holder;
            if (foregroundIcon != null) {
                foregroundIcon.setColorFilter(foregroundColor);
            }
        }
    }

    public final int countTracks(BookDocument page) {
        // Number of chapters the session lists for the document; 0 when it lists none.
        List pages = getBookContext().getChapters(page);
        if (pages != null) {
            return pages.size();
        }
        return 0;
    }

    public final void scheduleRepeatReset() {
        // Sets "repeat-selection-waiting" and posts action kind 6 after
        // "audio-repeat-selection-wait-time" ms, 2000 by default. pausePlayback clears the flag.
        Handler repeatResetHandler = new Handler(Looper.getMainLooper());
        getAudioStore().putBoolean("repeat-selection-waiting", true);
        // This runnable will delay resetting repeat selection.
        Runnable restoreSelectionRunnable = new FragmentAction(this, 6);
        repeatResetHandler.postDelayed(
                restoreSelectionRunnable,
                getConfig().getSettings().getIntOr(2000,
                        "audio-repeat-selection-wait-time"));
    }

    public final void rebuildTabs() {
        // Builds the book tabs from the layout's tab definitions: the book's own tab, one tab per
        // linked book, and a filter tab. A list of only one tab is dropped and the strip hidden.
        if (tabLayout != null) {
            BookDocument currentBook = getDisplayedBook();
            BookModel model = getQueue();
            tabLayout.removeAllTabs();
            ReaderSession session = getBookContext();
            ContentsRegistry tabs = new ContentsRegistry(5);
            ContentsRegistry definitions = session.readerSettings.bookLayout;
            if (definitions == null || definitions.isEmpty()) {
                // Without tab definitions there are no tabs: the strip is hidden, as for a single
                // tab.
                getBookContext().pages = null;
                tabLayout.setVisibility(View.GONE);
                refreshLayout();
                View toolbar = ((BaseActivity) getActivity()).toolbar;
                if (toolbar != null) {
                    toolbar.requestApplyInsets();
                }
                return;
            }
            // The book's own tab is matched by its label, falling back to the first definition,
            // and marked position 1.
            ContentTab bookTab = definitions.findByKey(currentBook.label);
            if (bookTab == null) {
                bookTab = (ContentTab) definitions.get(0);
            }
            bookTab.position = 1;
            tabs.add(bookTab);
            // Each linked book is looked up by its label and marked position 2.
            ArrayList linkedBooks = model.getLinkedBooks(currentBook);
            if (linkedBooks != null) {
                int size = linkedBooks.size();
                int index = 0;
                while (index < size) {
                    Object item = linkedBooks.get(index);
                    index++;
                    ContentTab linkedTab = definitions.findByKey(((BookDocument) item).label);
                    linkedTab.position = 2;
                    tabs.add(linkedTab);
                }
            }
            // Add the filter tab when one of the filters matches the first chapter of the book
            filterTab:
            {
                // Only with the assistant enabled and an editable book: the first filter that
                // matches chapter 1 of the book adds the tab named by the assistant's "tab-type",
                // or the last definition when that name is unknown, at position 3. With no match
                // the block ends without a filter tab.
                if (session.getAssistant().enabled && !currentBook.fixed && !currentBook.isReadOnly()) {
                    ArrayList filters = session.getAssistant().getTaskFilters();
                    int size = filters.size();
                    int index = 0;
                    Object filter;
                    do {
                        if (index >= size) {
                            break filterTab;
                        }
                        filter = filters.get(index);
                        index++;
                    } while (!((ReferenceFilter) filter).matches(new ScriptureReference(model.getBookId(), currentBook.pageLabel, 1)));
                    ContentTab filterTabDefinition = definitions.findByKey(
                            session.getAssistant().features.getString("tab-type", ""));
                    if (filterTabDefinition == null) {
                        filterTabDefinition = (ContentTab) definitions.get(definitions.size() - 1);
                    }
                    filterTabDefinition.position = 3;
                    tabs.add(filterTabDefinition);
                }
            }
            // One tab or none means no strip: pages is set to null and the layout is hidden.
            if (tabs.size() <= 1) {
                tabs = null;
            }
            getBookContext().pages = tabs;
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
                        String language = getConfig().getCurrentFont().language.getCode();
                        TranslationList names = tab.history;
                        // The tab name is taken in the font's language, then from the "default"
                        // text, then from any non-empty text.
                        String name = names.getTextFor(language);
                        if (StringUtils.isBlank(name)) {
                            name = names.getTextFor("default");
                        }
                        if (StringUtils.isBlank(name)) {
                            name = names.getFirstNonEmptyText();
                        }
                        // Ordinal 0 shows only an icon, and only when the tab has flag images.
                        // Ordinals 1 and 2 build a custom view with the tab name, stacked or side
                        // by side, plus an icon for BOTH. The ids 10 and 20 are what
                        // applyTabColors looks up to recolour them.
                        int ordinal = tab.imageTextMode.ordinal();
                        if (ordinal != 0) {
                            if (ordinal == 1 || ordinal == 2) {
                                LinearLayout layout = new LinearLayout(getActivity());
                                LayoutMode layoutMode = tab.placement;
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
                                            getConfig().getStyleValue("ui.book.tabs.icon", "color"))));
                                    ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(
                                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    int margin = dpToPx(8);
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
                                app.settings.SettingsProvider styles = getAppStore();
                                FontUtils.applySelectorStyle(styles, textView, "ui.book.tabs.text",
                                        fontUtils.typefaceForSelector(styles, getContext(), "ui.book.tabs.text"));
                                layout.addView(textView);
                                newTab.setCustomView(layout);
                            }
                        } else if (!tab.tabPage.isEmpty()) {
                            newTab.setIcon(createFlagDrawable(tab));
                        }
                        tabLayout.addTab(newTab);
                    }
                }
                applyTabColors();
                tabLayout.setSelectedTabIndicatorHeight(dpToPx(4));
                tabLayout.setVisibility(View.VISIBLE);
                // Image-only tabs get 40 dp of side padding on their view inside the strip.
                for (int tabIndex = 0; tabIndex < tabLayout.getTabCount(); tabIndex++) {
                    if (((ContentTab) tabs.get(tabIndex)).imageTextMode == ImageTextMode.IMAGE) {
                        View tabView = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(tabIndex);
                        tabView.setPadding(dpToPx(40), 0, dpToPx(40), 0);
                        tabView.requestLayout();
                    }
                }
                int totalTabs = tabs.size();
                // A stored tab index past the last tab falls back to 0.
                if (getBookContext().getTabIndex(0) > totalTabs - 1) {
                    AbstractMap properties = getBookContext().readerSettings.featureFlags;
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
        // The secondary pager's page when activeSectionIndex is above 0, otherwise the primary
        // one. Either can be null before the adapters exist.
        if (activeSectionIndex > 0) {
            return getSecondaryPlayer();
        }
        return getPrimaryPlayer();
    }

    /**
     * Moves playback to the given page of the book, resuming after a delay if audio was playing.
     */
    public final void startPlayback(AudioEngine engine, BookDocument targetBook, int pageNumber) {
        // Whether audio was playing is read first, since the engine is paused next; only then is
        // the resume scheduled (action kind 7 after 2000 ms).
        boolean isPlaying = getAudioMode() == AudioState.PLAYING;
        stopProgressTimer();
        if (PlayerPool.isPlaying(engine)) {
            engine.pause();
        }
        Section section = targetBook.findPage(pageNumber);
        if (section != null) {
            PlaybackState metadata = section.metadata;
            if (metadata != null) {
                // Metadata mode ordinal 1 keeps the pool as it is. Ordinal 2 releases the pool and
                // plays the section's auxiliary audio through playSection. Any other mode, or no
                // metadata, only releases the pool.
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
            // The section is selected and the pager moved using the 1000 ms scroll.
            selectVerse(section);
            showCurrentPage(true);
            if (isPlaying) {
                FragmentAction resumeAction = new FragmentAction(this, 7);
                mainHandler.postDelayed(resumeAction, 2000);
            }
        }
    }

    public long lastUpdateTime2;
    public VerseRange audioRequest = null;
    public boolean autoPlay2 = false;

    public final void updateTitle() {
        // Shows the current book's display title in the overlay audio bar, or empty text when
        // there is no book.
        if (bookLabel != null) {
            String text = (getLibraryStore() != null) ? getLibraryStore().displayTitle : "";
            bookLabel.setText(text);
        }
    }

    public final void seekToProgress(int progress) {
        // Seek bar drag: the progress is mapped onto the section's duration. Example: max 2000,
        // progress 500, duration 80000 ms gives 0.25 * 80000 = 20000 ms, shown as "00:20".
        Section section = (Section) buildPlayerState().section;

        if (section != null) {
            AudioEngine audioPlayer = getSearchFilter();
            long duration = computeDuration(section);

            double total = ((double) progress / seekBar.getMax()) * duration;
            int target = (int) total;
            if (audioPlayer != null) {
                audioPlayer.seekTo(target);
            }
            if (durationText != null) {
                String toTime = formatTime(target);
                durationText.setText(toTime);
            }
        }
    }

    public final void setSelectableBackground(View view) {
        // Gives the view the theme's selectableItemBackground; the TypedArray is recycled after
        // the id is read.
        Context context = getActivity();
        if (context != null) {
            TypedArray ta = context.obtainStyledAttributes(
                    new int[]{android.R.attr.selectableItemBackground});
            view.setBackgroundResource(ta.getResourceId(0, 0));
            ta.recycle();
        }
    }

    public final ChapterFragment getPrimaryPlayer() {
        // Page fragment that the primary adapter reports as current; null before the adapter
        // exists.
        ChapterFragment player = null;

        if (pagerAdapter != null) {
            player = pagerAdapter.currentFragment;
        }

        return player;
    }

    @Override
    public final void showTopDivider() {
        // The divider stays hidden while the single-track controls are showing
        if (isSingleTrack() && isControlsShowing()) {
            View divider = topDivider;
            if (divider != null) {
                divider.setVisibility(View.GONE);
            }
        } else {
            super.showTopDivider();
        }
    }

    public final ChapterFragment getSecondaryPlayer() {
        ChapterFragment player = null;

        if (pagerAdapterCopy != null) {
            player = pagerAdapterCopy.currentFragment;
        }

        return player;
    }

    public final void openSection(String s, boolean play) {
        // With play, the pool's paused flag is set (updateAudioButtons treats it as the audio bar
        // being in use), the reference is stored in pendingReference, and the player is rebuilt to
        // start. Without play, the current engine seeks to the segment named by the reference and
        // highlights it, if both exist.
        if (play) {
            PlayerPool playerPool = getAppSettings();
            if (playerPool == null || !playerPool.paused) {
                playerPool = getAppSettings();
                if (playerPool != null) {
                    playerPool.paused = true;
                }
            }

            pendingReference = s;
            showAndInitialisePlayer(true);
        } else {
            if (getSearchFilter() != null) {
                BookPosition contentSource = buildPlayerState();
                PlaybackState item = BaseReaderFragment.findItem((BookDocument) contentSource.document, (Section) contentSource.section);
                if (item != null) {
                    VerseLabel selectedSegmentTiming = item.getExtras().findItem(s);
                    if (selectedSegmentTiming != null) {
                        clearPendingSegment();
                        showSegment(getSearchFilter(), selectedSegmentTiming);
                    }
                }
            }
        }
    }

    public final String resolveVerseText(Section section, PlaybackState playback) {
        // Returns the verse key of the current position. The highlighted segment's label replaces
        // the section's first verse. A key starting with a digit is cut down to digits and minus
        // signs, so "5-7a" becomes "5-7". Otherwise, if the section has verse keys, labels are
        // followed through the timing map until one starts with a digit or the chain ends in "".
        ItemList map = playback.getExtras();
        String verseRef = section.firstVerse();
        boolean hasDirectVerseRef = StringUtils.isNotBlank(verseRef);
        VerseLabel segment = currentSegment;
        if (segment != null) {
            verseRef = segment.label();
        }
        if (StringUtils.startsWithDigit(verseRef)) {
            return StringUtils.keepDigitsAndMinus(verseRef);
        }
        if (hasDirectVerseRef) {
            // Follow the references until one starts with a verse number
            while (StringUtils.isNotBlank(verseRef) && !StringUtils.startsWithDigit(verseRef)) {
                VerseLabel entry = map.findItem(verseRef);
                verseRef = (entry != null) ? entry.label() : "";
                if (StringUtils.startsWithDigit(verseRef)) {
                    verseRef = StringUtils.keepDigitsAndMinus(verseRef);
                }
            }
        }
        return verseRef;
    }

    public final int getPlayIconResource() {
        // With exactly one audio settings menu enabled, the icon depends on which one it is (id
        // 6001 or another); any other count keeps the general icon.
        if (AudioSettingsMenu.enabledMenuIds(getBookContext()).length == 1) {
            if (AudioSettingsMenu.enabledMenuIds(getBookContext())[0] == 6001) {
                return 2131231089;
            } else {
                return 2131231082;
            }
        }

        return 2131231035;
    }

    public final void selectVerse(Section verse) {
        // Sets the session's current position. The pagers follow only when showCurrentPage is
        // called.
        getBookContext().setCurrentPosition(verse);
    }

    public final int getPlayerTextColor() {
        // Despite the name, onCreateView and onBarStyleApplied use this as the root background. It
        // is black for HTML5 modules and landscape picture stories, otherwise the configured
        // background, white when absent or unreadable.
        BookDocument page = hasReaderState() ? getLibraryStore() : null;
        ReaderSettings config = getConfig();
        if (page != null && (page.isHtml5Module() || (BookDocument.isPictureStory(page) && isLandscape()))) {
            return Color.BLACK;
        }
        return config != null ? AppUtils.parseColorOrDefault(Color.WHITE, config.getBackgroundColor()) : Color.WHITE;
    }

    public final boolean resizeVertical(int newHeightPx) {
        // Drag in portrait. The primary pager's height is clamped to [0, total - separator]: a
        // 1000 px panel with a 4 px separator allows 0 to 996. Returns false without changing
        // anything when the secondary pager has no height and the drag would grow the primary one.
        int minChapterHeight = 0;

        int newheight = Math.max(minChapterHeight, newHeightPx);
        int totalHeight = leftPanel.getMeasuredHeight();
        int maxChapterHeight = totalHeight - paneSeparator.getMeasuredHeight();
        newheight = Math.min(newheight, maxChapterHeight);

        LinearLayout.LayoutParams frontParams = (LinearLayout.LayoutParams) pager.getLayoutParams();
        int currentHeight = frontParams.height == LinearLayout.LayoutParams.MATCH_PARENT
                ? totalHeight
                : frontParams.height;

        int copyHeight = secondaryPager.getMeasuredHeight();
        // Block growing while the secondary pager is hidden
        if (copyHeight < 1 && newheight > currentHeight) {
            return false;
        }

        // The primary pager gets a fixed height and weight 0, and the secondary pager's weight 1
        // takes the rest.
        if (newheight >= minChapterHeight) {
            frontParams.height = newheight;
            frontParams.weight = 0;
        }

        LinearLayout.LayoutParams copyParams = (LinearLayout.LayoutParams) secondaryPager.getLayoutParams();
        copyParams.weight = 1;
        secondaryPager.setLayoutParams(copyParams);

        updateSliderSize();
        pager.setLayoutParams(frontParams);
        // The separator is then placed at the new height.
        layoutSeparator(frontParams.height);
        return true; // resize was applied
    }

    public final boolean resizeHorizontal(int newWidthPx) {
        // Landscape counterpart of resizeVertical, using widths. In a right-to-left layout the
        // separator sits at the mirrored offset: a 1000 px total with a primary width of 300 puts
        // it at 700.
        int newWidthPx2 = Math.max(0, newWidthPx);
        int totalWidth = leftPanel.getMeasuredWidth();
        int maxChapterWidth = totalWidth - paneSeparator.getMeasuredWidth();
        newWidthPx2 = Math.min(newWidthPx2, maxChapterWidth);

        LinearLayout.LayoutParams frontParams = (LinearLayout.LayoutParams) pager.getLayoutParams();
        int currentWidth = frontParams.width == LinearLayout.LayoutParams.MATCH_PARENT
                ? totalWidth
                : frontParams.width;

        int copyWidth = secondaryPager.getMeasuredWidth();
        if (copyWidth < 1 && newWidthPx2 > currentWidth) {
            return false;
        }

        if (newWidthPx2 >= 0) {
            frontParams.width = newWidthPx2;
            frontParams.weight = 0;
        }

        LinearLayout.LayoutParams copyParams = (LinearLayout.LayoutParams) secondaryPager.getLayoutParams();
        copyParams.weight = 1;
        secondaryPager.setLayoutParams(copyParams);

        updateSliderSize();
        pager.setLayoutParams(frontParams);
        int width = frontParams.width;
        if (isRtlLayout()) width = leftPanel.getMeasuredWidth() - frontParams.width;
        layoutSeparator(width);
        return true;
    }

    public final BookPosition moveToNextVerse() {
        // Finds the position after the current section. A locked section goes to the first entry
        // of the page list; otherwise the following entry is used. At the end of the list, the
        // next book becomes the session's chapter and its intro page, or first page, is used. The
        // result is loaded before it is returned; it is null when nothing follows or there is no
        // current section.
        Section current = getCurrentSection();
        ReaderSession state = getBookContext();
        BookModel book = getQueue();
        BookDocument page = getLibraryStore();
        BookPosition result = null;

        if (current != null) {
            List verses = state.getChapters(page);
            if (verses != null) {
                Section next = current.locked
                        ? (!verses.isEmpty() ? (Section) verses.get(0) : null)
                        : (verses.indexOf(current) < verses.size() - 1
                        ? (Section) verses.get(verses.indexOf(current) + 1) : null);
                if (next != null) {
                    result = new BookPosition(page, book, next);
                }
            }
            if (result == null) {
                BookDocument nextFile = book.nextSection(page);
                if (nextFile != null) {
                    state.setCurrentChapter(nextFile);
                    result = new BookPosition(nextFile, book, nextFile.hasFrontMatter() ? nextFile.getIntroPage() : nextFile.firstPage());
                }
            }
        }

        if (result != null) {
            DataManager tabMgr = getPageCache();
            tabMgr.loadChapter((BookModel) result.model, (BookDocument) result.document, (Section) result.section, true);
        }

        return result;
    }

    public final void setButtonVisible(AppCompatImageButton button, boolean isVisible) {
        if (button != null) {
            // Only registered buttons record their wanted visibility, which updateToolbarIcons
            // uses.
            if (buttonActions.containsKey(button)) {
                buttonStates.put(button, isVisible);
            }
            View container = (View) buttonsByKey.get(button);
            if (container == null) {
                container = button;
            }

            container.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Maps a section to its pager position. When the section list has as many entries as the
     * document has pages, the section's own index is used; otherwise its position in the list is
     * used. A null or locked section starts from 0. Front matter shifts every position by one for
     * the intro page, which is in no list (-1) and so comes to 0.
     */
    public final int computeVerseIndex(BookDocument verse, Section secondary) {
        int position = 0;
        // Index within the page list. It is the section's own index when the list covers every
        // page of the document and the section is not an intro, otherwise the section's place in
        // the list.
        if (secondary != null && !secondary.locked) {
            List verseList = getBookContext().getChapters(verse);
            if (verseList != null) {
                position = (!secondary.intro && verseList.size() == ((ArrayList) verse.getPages()).size()) ? secondary.index : verseList.indexOf(secondary);
            }
            if (verse.hasFrontMatter()) ++position;
        }

        BookModel book = getBookContext().getBookModel(verse);

        // With audio shown, the pager covers the whole book model, so the document's offset is
        // added. Right-to-left books are mirrored over pageCount: pageCount 100 and position 5
        // give 94.
        if (shouldShowAudio()) {
            int offset = book.offsetOf(verse);
            position += offset;

            if (book.defaultStyle.isRightToLeft()) {
                int total = book.pageCount;
                return (total - position - 1);
            } else {
                return position;
            }
        }

        if (book.defaultStyle.isRightToLeft()) {
            // The track count is taken from this document on every call, so each book is mirrored
            // by its own count.
            cachedTrackCount = countTracks(verse);
            if (verse.hasFrontMatter()) cachedTrackCount++;
            // Example: 20 chapters plus front matter give a count of 21, so position 0 (the intro)
            // becomes 20, the last pager index.
            int count = cachedTrackCount;
            position = count - position - 1;
            return position;
        }
        return (position);
    }

    public final void startSharing(int mediaType) {
        // Shares audio (1) or video (2) of the selected verses. For video, a cancelable progress
        // dialog is posted first, with listener kind 12. The selection's reference, the current
        // section and the media type go to a MediaExportHandler, which loadContent drives with the
        // section's metadata.
        ChapterFragment primaryPlayer = getActivePane();
        if (primaryPlayer != null) {
            if (mediaType == 2) {
                Translator localizer = Translator.INSTANCE;
                String title;
                switch (mediaType) {
                    case 1:
                        title = localizer.translate("Share_Audio");
                        break;
                    case 2:
                        title = localizer.translate("Share_Video");
                        break;
                    default:
                        title = "";
                }

                String message;
                switch (mediaType) {
                    case 1:
                        message = localizer.translate("Audio_Creating_Audio");
                        break;
                    case 2:
                        message = localizer.translate("Video_Creating_Video");
                        break;
                    default:
                        message = "";
                }

                MessageInfo dialog = new MessageInfo(title, message);
                dialog.progress = ProgressMode.INDETERMINATE;
                dialog.buttons = EnumSet.of(DialogButton.CANCEL);
                dialog.listener = new PlaybackListener(this, 12);
                postBarActionDeferred(dialog);
            }

            ScriptureReference verseRange = primaryPlayer.getSelectedReference();
            primaryPlayer.clearSelection();

            Section audioSection = (Section) buildPlayerState().section;
            MediaExportHandler handler = new MediaExportHandler();
            handler.host = this;
            handler.controller = verseRange;
            handler.source = audioSection;
            handler.mediaType = mediaType;
            loadContent(audioSection.metadata, handler);
        }

        hidePanels();
    }

    @Override
    public final void onBarStyleApplied() {
        // Reapplies every colour after the bar style changes: root and pager backgrounds, bars,
        // separator, tabs and insets. Then each pane, the current highlight (redrawn with position
        // 0) and the neighbouring pages, which are reloaded.
        ReaderSettings t = getConfig();
        int bgColor = AppUtils.parseColorOrDefault(Color.WHITE, t.getBackgroundColor());
        rootView.setBackgroundColor(getPlayerTextColor());
        pager.setBackgroundColor(bgColor);
        View copyView = secondaryPager;
        if (copyView != null) copyView.setBackgroundColor(bgColor);
        applyThemeColors();
        updateSeparatorColors(false);
        applyTextColors();
        applyGradientBackground(topDivider);
        applyTabColors();
        applyBarColors();
        requestInsets();

        ChapterFragment primary = getPrimaryPlayer();
        if (primary != null) primary.onBarStyleApplied();
        ChapterFragment secondary = getSecondaryPlayer();
        if (secondary != null) secondary.onBarStyleApplied();

        VerseLabel segment = currentSegment;
        if (segment != null) {
            highlightSegment(0, segment);
        }
        resumeAdjacentPages(pager);
        resumeAdjacentPages(secondaryPager);
        refreshControls();
    }

    public final TextSize getAudioButtonSize() {
        // Reads "audio-play-button-size", normal by default; single-track books always get the
        // large button.
        SettingsList settings = getVerseSettings();
        String value = settings.getString("audio-play-button-size", "normal");
        TextSize size = value != null ? (TextSize) TextSize.BY_VALUE.get(value) : null;
        return isSingleTrack() ? TextSize.LARGE : size;
    }

    public final void shareVerse() {
        // For a playable section, a popup offers share text (100, with an icon that depends on
        // whether there is a selection), share audio (101) and share video (102). Each appears
        // only when its "bc-allow-share-*" flag is on. For a section that is not playable, the
        // selected text is shared directly when text sharing is allowed.
        BookModel pageList = activeSectionIndex > 0 ? getPlaylistModel() : getQueue();
        SettingsList settings = pageList.features;
        BookModel activemodel = activeSectionIndex > 0 ? getPlaylistModel() : getQueue();
        Section section = (Section) getBookContext().positionFor(activemodel, getLibraryStore()).section;
        if (section != null && section.isPlayable()) {
            AnnotationList annotationList = new AnnotationList();
            boolean allowShareText = settings.getBoolean("bc-allow-share-text");
            Translator localizer = Translator.INSTANCE;
            if (allowShareText) {
                ChapterFragment selectionPane = getActivePane();
                boolean hasSelection = (selectionPane != null) && selectionPane.hasSelection();
                annotationList.addTextNote(100, hasSelection ? 2131231006 : 2131231005, localizer.translate("Share_Text"));
            }

            if (settings.getBoolean("bc-allow-share-audio")) {
                annotationList.addTextNote(101, 2131231094, localizer.translate("Share_Audio"));
            }

            if (settings.getBoolean("bc-allow-share-video")) {
                annotationList.addTextNote(102, 2131231036, localizer.translate("Share_Video"));
            }

            app.reader.popup.ChapterPopup listener = ((BaseReaderActivity2) getActivity()).getTextConfigHelper();
            ((BaseReaderActivity2) getActivity()).getCurrentPage();
            listener.showPopupAtView(annotationList, getBottomBarContainer());
        } else if (settings.getBoolean("bc-allow-share-text")) {
            ChapterFragment primaryPlayer = getActivePane();
            if (primaryPlayer != null) {
                primaryPlayer.shareText(primaryPlayer.getSelectedText());
                primaryPlayer.clearSelection();
                AudioPlayerFragment viewer = ((BaseReaderActivity2) primaryPlayer.activity).getBookViewer();
                if (viewer != null) viewer.hidePanels();
            }
        }
    }

    public final BookPosition getPreviousVerse() {
        // Finds the position before the current section. It is the previous list entry, or the
        // intro page when at the first entry of a book with front matter, or else the last chapter
        // of the previous book, which becomes the session's chapter. A locked section skips
        // straight to the previous book. The result is loaded before it is returned.
        Section current = getCurrentSection();
        ReaderSession state = getBookContext();
        BookModel book = getQueue();
        BookDocument page = getLibraryStore();
        BookDocument prevFile = null;
        BookPosition result = null;

        if (current != null) {
            if (!current.locked) {
                List verses = state.getChapters(page);
                if (verses != null) {
                    int index = verses.indexOf(current);
                    if (index > 0) {
                        result = new BookPosition(page, book, (Section) verses.get(index - 1));
                    } else if (page.hasFrontMatter()) {
                        result = new BookPosition(page, book, page.getIntroPage());
                    }
                }
            }
            if (result == null) {
                AbstractList books = book.sections;
                int index = books.indexOf(page);
                if (index > 0) {
                    prevFile = (BookDocument) books.get(index - 1);
                }
                if (prevFile != null) {
                    state.setCurrentChapter(prevFile);
                    Section lastVerse = prevFile.getLastChapter();
                    result = new BookPosition(prevFile, book, lastVerse);
                }
            }
        }

        if (result != null) {
            DataManager tabMgr = getPageCache();
            tabMgr.loadChapter((BookModel) result.model, (BookDocument) result.document, (Section) result.section, true);
        }

        return result;
    }

    public final void showAndInitialisePlayer(boolean autoPlay) {
        // Sets up audio for the current section. It hides panels and the selection, resolves the
        // audio source and checks availability, fixes a looked-up file name, and queues downloads.
        // It then clears highlights, refills the pool and prepares the first slot. Without a
        // timing item it only clears the status and resets the controls.
        ReaderSession session = this.getBookContext();
        Log.d("AB-Audio", "showAndInitialisePlayer start=" + StringUtils.booleanToString(autoPlay));

        // Clear the selection and hide menus
        ChapterFragment primaryPlayer = getActivePane();
        if (primaryPlayer != null) primaryPlayer.clearSelection();
        hidePanels();
        hideBar();

        // Find the audio for the current section
        BookPosition contentSource = buildPlayerState();
        Section section = (Section) contentSource.section;
        PlaybackState item = BaseReaderFragment.findItem((BookDocument) contentSource.document, section);
        if (item == null) {
            clearStatusText();
            resetAudioControls();
            return;
        }

        // The source comes from the first segment file when the item is split into files,
        // otherwise from its primary timing.
        ResourceEntry audioSource = resolveAudioSource(item.hasSegments() ? (app.captions.MediaItem2) ((ArrayList) item.getSegments()).get(0) : item.getPrimaryTiming());
        ResourceType audioType = (audioSource != null) ? audioSource.type : ResourceType.NONE;
        ReaderSettings config = getConfig();
        SettingsList cache = config.getSettings();
        String storedLocation = cache.getString("audio-storage-location-webm", "");
        StorageLocation location = storedLocation != null ? (StorageLocation) StorageLocation.BY_VALUE.get(storedLocation) : null;
        // The storage location setting and the session's links choose the code passed to
        // ensureAvailable. When that call reports the audio cannot be used yet, setup stops here.
        int timeout = (location == StorageLocation.MEDIA_STORE && session.resolveAllLinks()) ? 502 : 500;
        if (!createProgressDialog().ensureAvailable(session, audioSource, 201, timeout))
            return;

        // Look up the FCBH audio file name
        if (audioType == ResourceType.FCBH) {
            BookModel book = this.getQueue();
            AppApplication application = getAppApplication();
            TaggedCallback lifecycle = (application != null) ? application.lifecycle : null;
            String audioId = audioSource.key;
            String hymnFileName;

            // Commentary sections are looked up by their reference prefix first
            if (section.hasCommentary()) {
                BookDocument page = (BookDocument) contentSource.document;
                PlaybackState sectionAudio = section.metadata;
                ScriptureReference prefix = (sectionAudio != null ? sectionAudio.sourceRef : null).reference;
                lifecycle.loadCache();
                String key = TaggedCallback.buildTaggedKey(book, page, prefix);
                // The cache is loaded first, then the value under the tagged key is parsed for the
                // audio source's key; the result is null when nothing is stored.
                hymnFileName = TaggedCallback.parseTaggedValue((String) ((HashMap) lifecycle.host).get(key), audioId);
            } else {
                hymnFileName = null;
            }

            // Fall back to the lookup by chapter number
            if (hymnFileName == null) {
                BookDocument page = (BookDocument) contentSource.document;
                int chapterNumber = section.level;
                lifecycle.loadCache();
                String key = TaggedCallback.buildKey(book, page, chapterNumber);
                hymnFileName = TaggedCallback.parseTaggedValue((String) ((HashMap) lifecycle.host).get(key), audioId);
            }

            if (hymnFileName != null) {
                // The name found replaces the file name of the item's primary timing.
                item.getPrimaryTiming().fileName = hymnFileName;
            }
        }

        // Items without segment files have their missing downloads queued here.
        if (!item.hasSegments()) {
            AudioDownloadManager manager = getCacheStore();
            manager.queueFiles((BookDocument) contentSource.document, (Section) contentSource.section);
        }

        currentSegment = null;
        // Highlights are cleared when the session has an active book id and the item has no label,
        // or when there is no active book id and the item has segment files.
        if (StringUtils.isNotBlank(session.activeBookId)) {
            if (!StringUtils.isNotBlank(item.label)) stopHighlights();
        } else if (item.hasSegments()) {
            stopHighlights();
        }

        PlayerPool playerPool = getAppSettings();
        if (playerPool != null) {
            // The pool starts empty at index 0 with no elapsed time, so slot positions and
            // progress begin again from this section.
            playerPool.players.clear();
            playerPool.currentIndex = 0;
            playerPool.elapsed = 0L;
            playerPool.lastPosition = 0L;
        }

        if (item.hasLabel()) {
            // The buttons show PREPARING only when asked to play; otherwise the slots are prepared
            // without that state.
            if (autoPlay) updateAudioButtons(AudioState.PREPARING);

            PlayerPool pool = getAppSettings();
            if (pool != null) {
                // Fill the playlist with the section's audio files
                if (item.hasSegments()) {
                    for (Object segment : (ArrayList) item.getSegments()) {
                        PlayerSlot slot = pool.addSlot();
                        slot.audioFile = (app.captions.MediaItem2) segment;
                        slot.item = item;
                    }
                } else if (item.hasPrimaryLabel()) {
                    PlayerSlot slot = pool.addSlot();
                    slot.audioFile = item.getPrimaryTiming();
                    slot.item = item;
                    Log.d("AB-Audio", "Added playlist audio: filename='" + slot.audioFile.fileName + "', audioSection=" + StringUtils.booleanToString(item.hasSource()));
                }
            }

            // PassageLoader kind 0 receives the section and autoPlay, and runs once the first slot
            // is ready.
            PassageLoader onPrepared = new PassageLoader(this, section, autoPlay, 0);
            PlayerSlot activeSlot = (playerPool != null) ? playerPool.getSlot(playerPool.currentIndex) : null;

            // Load the first slot as the active player
            if (activeSlot != null) {
                prepareTrack(activeSlot, onPrepared);
            }
        }
        // Without audio, run the player for a fixed duration
        else {
            // With no audio file, a bundled sound stands in for the section's length: 5000 ms when
            // the floor is unset, otherwise the order value. Its position listener follows that
            // duration and completion goes to kind 2. If play throws, the engine is released.
            long duration = item.isFloorUnset() ? 5000L : item.order;

            AudioEngine audioPlayer = loadRawAudio(duration);
            if (audioPlayer != null) {
                audioPlayer.setCompletionListener(new PlaybackListener(this, 2));
            }

            if (audioPlayer != null) {
                try {
                    audioPlayer.positionListener = new PositionListener(this, duration);
                    audioPlayer.play();

                } catch (Exception e) {
                    audioPlayer.release();
                }
            }
        }
    }

    public final void addLanguageButton(LinearLayout container, BackgroundTrackingTextView button, String key) {
        // Colour button for the help panel. The background comes from the stylesheet rule named by
        // the key, resolved against the current background name; a blank key keeps white. The
        // stroke is white on a dark theme and grey otherwise. The tag is the key's trailing
        // number, read by MenuClickListener 26.
        String bgName = getBackgroundColorName();
        String bgValue = "#FFFFFF";
        if (StringUtils.isNotBlank(key)) {
            ReaderSettings t = getConfig();
            StyleBuffer langStyle = t.styleSheet.findRule(key);
            bgValue = langStyle != null ? t.resolveStyleValue(((Declarations) langStyle.declarations).getValue("background-color"), bgName) : "";
        }

        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.parseColor(bgValue));
        background.setCornerRadius(5.0f);
        background.setStroke(1, ThemeUtils.isDarkTheme(bgName) ? -1 : -7829368);
        button.setBackground(background);
        button.setTag(StringUtils.parseTrailingInt(key));
        container.addView(button);
        button.setOnClickListener(new MenuClickListener(this, 26));
    }

    public final BitmapDrawable createFlagDrawable(ContentTab tab) {
        // Picks the flag image sized 24 dp square, or the latest entry when none matches, and
        // loads it from the assets.
        int flagWidth = dpToPx(24);
        int flagHeight = flagWidth;
        RecordList flags = tab.tabPage;
        ReadingState flag = flags.findByIds(flagWidth, flagHeight);
        flag = flag != null ? flag : flags.findLatest();
        Bitmap bmp = AppUtils.loadAssetBitmap(getAssetManager(), flag.path);
        return new BitmapDrawable(getResources(), bmp);
    }

    public final void selectTab() {
        // Opens the filter tab with the active page's selection. This happens only when the page
        // content is ready, a filter tab exists (index above 0) and a selection is made. The
        // reference is stored in bookData first, so onTabChanged keeps it.
        ChapterFragment primaryPlayer = getActivePane();

        int sectionIndex = findSectionTabIndex();
        if (primaryPlayer != null) {
            boolean isContentRefreshed = primaryPlayer.isWebViewReady();
            if (isContentRefreshed && sectionIndex > 0 && tabLayout != null) {
                ScriptureReference verseSelection = primaryPlayer.getSelectedReference();
                TabLayout.Tab tab = tabLayout.getTabAt(sectionIndex);
                if (verseSelection != null && tab != null) {
                    bookData = verseSelection;
                    tab.select();
                }
            }
        }
    }

    public ChapterShareManager bookmarksPanel;
    public ChapterShareManager settingsPanel;
    public float lastX;
    public float lastY;
    public TextView titleText;
    public TextView timeText;

    // Opens the note editor for the first selected section of the active pane
  public final void openNoteEditor() {
    // Popups are hidden first. A note fragment opens only when there is a selection, carrying the
    // collection id, page label, chapter level and first selected section's key, marked as new.
    // The selection is finished in any case.
    ChapterFragment pageFragment = (ChapterFragment)getActivePane();
    if (pageFragment != null)
    {
      Activity parentHandler = pageFragment.activity;

      BookModel bookModel = pageFragment.getCurrentBook();
      BookDocument bookDoc = pageFragment.getCurrentDocument();
      Section section = pageFragment.chapterInfo;
      ContentsRegistry registry = pageFragment.selectedLabels;

      BaseReaderActivity2 parentHandler2 = (BaseReaderActivity2)parentHandler;
      parentHandler2.hidePopups();
      BaseReaderActivity2 readerActivity = (BaseReaderActivity2)parentHandler2.getNavHelper().activity;

      if (!registry.isEmpty())
      {
        Label firstSection = (Label)registry.get(0);
        NoteEditFragment noteFragment = new NoteEditFragment();
        Bundle args = new Bundle();
        args.putString("bc", bookModel.getBookId());
        args.putString("book", bookDoc.pageLabel);
        args.putInt("chapter", section.level);
        args.putString("section-id", firstSection.key);
        args.putBoolean("is-new-note", true);
        noteFragment.setArguments(args);
        readerActivity.showPage(noteFragment, "Annotation_Note");
        readerActivity.currentPage = 63;
        readerActivity.onPageRefresh();
      }

      pageFragment.finishSelection();
    }
  }

  public final BookPosition movePrevious(boolean swipeRight, boolean fastTransition) {
    // Returns the previous position, with its section set to null when the move is refused. It is
    // refused for another book without "book-swipe-between-books", or for a fast transition to a
    // page that is not available. Otherwise the audio restarts there, and the pager moves only
    // when the page is available.
    BookPosition state = getPreviousVerse();

    if (state != null)
    {
      Section sectionToMove = (Section)state.section;
      BookDocument book = (BookDocument)state.document;

      /* don't allow moving to verse in a different document unless configured */
      if (getLibraryStore() != book && !hasFeature("book-swipe-between-books"))
          sectionToMove = null;

      if (sectionToMove != null)
      {
        if (sectionToMove.isAvailable() || !fastTransition)
        {
          getBookContext().setCurrentChapter(((BookDocument)state.document));
          selectVerse(sectionToMove);

          showAndInitialisePlayer(true);

          if (sectionToMove.isAvailable())
            showCurrentPage(swipeRight);
        }
        else
        {
          sectionToMove = null;
        }
      }

      state.section = sectionToMove;
    }

    return state;
  }

  public final boolean tryHideControls() {
    // Hides the bottom bar only when nothing plays, the controls are showing, and neither the
    // bookmarks panel nor the settings panel is open. Returns whether it hid the bar.
    PlayerPool primaryPlayer = getAppSettings();
    boolean isPlaying = primaryPlayer != null && primaryPlayer.state == AudioState.PLAYING;
    ChapterShareManager bookmarksPanel = this.bookmarksPanel;
    boolean bookmarksShowing = bookmarksPanel != null && ((LinearLayout)bookmarksPanel.source).getVisibility() == View.VISIBLE;
    ChapterShareManager settingsPanel = this.settingsPanel;
    boolean settingsShowing = settingsPanel != null && ((LinearLayout)settingsPanel.source).getVisibility() == View.VISIBLE;

    if (bookmarksShowing || settingsShowing)
      return false;

    if (!isPlaying && isControlsShowing())
    {
      hideBottomBar();
      return true;
    }
    return false;
  }

  public final void registerButton(AppCompatImageButton button, int defaultIcon, int pressedIcon, String label) {
    // Registers a toolbar button with its default icon, pressed icon and label; the button is
    // visible by default.
    buttonActions.put(button, new MenuAction(defaultIcon, pressedIcon, label));
    buttonStates.put(button, Boolean.TRUE);
  }

  public final BookPosition moveNext() {
    // Counterpart of movePrevious for the next position: moving to a different book needs
    // "book-swipe-between-books". The position is loaded again and selected, its audio restarted,
    // and the pager moved when the page is available.
    BookPosition state = moveToNextVerse();
    if (state != null)
    {
      Section sectionToMove = (Section)state.section;

      /* don't allow moving to verse in a different document unless configured */
      if ((BookDocument)state.document != getLibraryStore() && !hasFeature("book-swipe-between-books"))
          sectionToMove = null;

      if (sectionToMove != null)
      {
        DataManager dataManager = getPageCache();
        dataManager.loadChapter((BookModel)state.model, (BookDocument)state.document, (Section)state.section, true);
        sectionToMove.isAvailable();

        getBookContext().setCurrentChapter(((BookDocument)state.document));
        selectVerse(sectionToMove);

        showAndInitialisePlayer(true);

        if (sectionToMove.isAvailable())
          showCurrentPage(false);
      }

      state.section = sectionToMove;
    }

    return state;
  }

    // Passes the selected reference and the ids of the selected sections to the activity
  public final void notifyActivityOfSections() {
    ChapterFragment pageFragment = (ChapterFragment)getActivePane();
    // Only for a selectable page with a selection: the keys of all selected sections go to
    // openCompareVersions, along with the reference's prefix, book and start chapter.
    if (pageFragment != null && pageFragment.isSelectable())
    {
      ScriptureReference sel = pageFragment.getSelectedReference();
      if (sel != null)
      {
        ArrayList sectionIds = new ArrayList();
        ArrayList sections = pageFragment.selectedLabels;
        for (int i = 0; i < sections.size(); i++)
        {
          Label section = (Label)sections.get(i);
          sectionIds.add(section.key);
        }
        BaseReaderActivity2 readerActivity = (BaseReaderActivity2)getActivity();
        if (readerActivity != null)
          readerActivity.openCompareVersions(sel.prefix, sel.book, sel.startChapter, sectionIds);

      }
    }
  }

    public final void addPanelView(ChapterShareManager panel, boolean doNotMove)
  {
    View view = (LinearLayout)panel.source;

    if (doNotMove)
    {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        view.setLayoutParams(params);

        container.addView(view);
        return;
    }

    view.setLayoutParams(new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));

    getBottomBarContainer().addView(view);
  }

    public final boolean isRepeatModeAvailable()
  {
    // Needs the "audio-repeat-mode-button" feature and a book that is not marked as non-audio.
    BookPosition state = buildPlayerState();
    return (hasFeature("audio-repeat-mode-button") && !BookDocument.isNonAudioBook((BookDocument)state.document));
  }

  public final void scheduleDelayedUpdate()
  {
    // Only for the overlay controls of a playing picture story: action kind 1 runs after 1000 ms.
    if (hasControlBar() && isSinglePaneBook() && isPlaying())
    {
      FragmentAction action = new FragmentAction(AudioPlayerFragment.this, 1);
      Handler handler = new Handler(Looper.getMainLooper());
      handler.postDelayed(action, 1000);
    }
  }

    // Moves on to the next track, or decides what happens when the last track has finished
  public final void advancePlayback() {
    // Runs when a track ends. The pool's elapsed time grows by the finished slot's duration and
    // the index moves on. An existing next slot is prepared and played; otherwise the end of the
    // page is handled.
    PlayerPool player = getAppSettings();
    if (player != null)
    {
      PlayerSlot slot = player.getSlot(player.currentIndex);
      if (slot != null) {
        player.elapsed += slot.duration; // track is done
      }

      player.currentIndex++; // step to next track
      PlayerSlot nextSlot = player.getSlot(player.currentIndex);
      if (nextSlot == null) {
        Section section = getCurrentSection();
        List sections = getBookContext().getChapters(getLibraryStore());

        // On the book's last page while the pool's player still plays, a sleepTimer runs
        // SegmentTimerTask every 2000 / volume ms instead of ending. Example: volume 4 gives 500
        // ms. A volume of 0 or less releases the pool and runs this method again.
        boolean lastVerseInBook = sections != null && !sections.isEmpty() && section == TextFormat.fromEnd(1, sections);
        if (lastVerseInBook) {
          PlayerPool playerPool1 = getAppSettings();
          AudioEngine mpl = playerPool1 != null ? playerPool1.currentPlayer : null;
          if (mpl != null && PlayerPool.isPlaying(mpl)) {
            // clear timer
            Timer timer = sleepTimer;
            if (timer != null) {
              timer.cancel();
              sleepTimer.purge();
              sleepTimer = null;
            }
            PlayerPool playerPool = getAppSettings();
            if (playerPool != null) {
              int speed = playerPool.volume;

              if (speed <= 0) {
                releaseAudioSource();
                advancePlayback();
                return;
              }
              Timer animationTimer = new Timer(true);
              sleepTimer = animationTimer;
              long interval = 2000 / speed;

              animationTimer.schedule(new SegmentTimerTask(this, animationTimer), interval, interval);
              return;
            }
            return;
          }
        }

        // At the end of a page the repeat mode decides what happens; audio focus and the status
        // text are cleared first.
        RepeatMode mode = loadRepeatMode();

        abandonAudioFocus();

        clearStatusText();

        // at the end of the reading plan item, do not continue to the next page
        if (getBookContext().hasAudioPlayback()) {
          PlanItem planItem = (PlanItem)getBookContext().getAudioPlayer().owner;
          if (planItem.hasReference()) {
            ScriptureReference readingPlanSection = planItem.reference;
            int currentChapter = getBookContext().currentPosition != null ? getBookContext().currentPosition.level : 0;
            // A reading-plan item with a single reference, or one whose range ends at this
            // chapter, stops at the end of the page instead of continuing.
            if ((!readingPlanSection.isRange() || readingPlanSection.endChapter == currentChapter)
                && mode == RepeatMode.REPEAT_OFF_CONTINUE_TO_NEXT_PAGE) {
              mode = RepeatMode.REPEAT_OFF_STOP_AT_END_OF_PAGE;
            }
          }
        }

        // Ordinal 0 continues. After the book's last page, with audio shown and
        // "audio-goto-next-book", the next book's first page is selected and played; on other
        // pages the next chapter plays when the session allows it. Ordinal 2 plays the page again
        // from the start, and ordinal 3 waits and then repeats the selection. Anything else only
        // shows paused.
        switch (mode.ordinal())
        {
          case 0:
          {
              Section section2 = getCurrentSection();
              List sections2 = getBookContext().getChapters(getLibraryStore());

              boolean lastVerseInBook2 = sections2 != null && !sections2.isEmpty() && section2 == TextFormat.fromEnd(1, sections2);
              if (lastVerseInBook2)
              {
                releaseAudioSource();

                // move to next book
                if (shouldShowAudio() && hasFeature("audio-goto-next-book"))
                {
                  BookDocument nextFile = getBookContext().getBookModel(getLibraryStore()).nextSection(getLibraryStore());
                  if (nextFile != null) {
                    getBookContext().setCurrentChapter(nextFile);
                    List sections3 = getBookContext().getChapters(nextFile);
                    if (sections3 != null && !sections3.isEmpty())
                    {
                      // Playback starts only if the next book's first page is available; either
                      // way the method returns here.
                      Section nextSection = (Section)sections3.get(0);

                      if (nextSection.isAvailable())
                      {
                        getBookContext().setCurrentChapter(nextFile);
                        selectVerse(nextSection);
                        showAndInitialisePlayer(true);
                        showCurrentPage(true);
                      }
                      return;
                    }
                  }
                  return;
                }
              }
              else if (getBookContext().shouldGoToNextChapter(getLibraryStore()))
              {
                // moveNext loads the next chapter, shows it and starts its audio.
                moveNext();
                return;
              }

              break;
          }
          case 2:
          {
              releaseAudioSource();

              // The secondary page scrolls back to the top before the page is shown and played
              // again.
              ChapterFragment pane = getSecondaryPlayer();
              if (pane != null)
                pane.webView.goToPosition(0, false);

              showCurrentPage(true);
              // The page's audio starts again from its beginning.
              showAndInitialisePlayer(true);
              return;
          }
          case 3:
            scheduleRepeatReset();
            break;
        }

        updateAudioButtons(AudioState.PAUSED);
        return;
      }

      // lastPosition records the elapsed time at the start of the new slot.
      player.lastPosition = player.elapsed;

      PlayerSlot current = player.getSlot(player.currentIndex);

      // A slot with no engine, or a non-silent one, is prepared and handed to PlaybackListener
      // kind 8 when a finished slot existed. Otherwise playFromRequest(null) runs, which returns
      // at once for a null slot.
      if (current.player == null || !current.player.silent)
      {
        if (slot != null)
        {
          prepareTrack(current, new PlaybackListener(this, 8));
          return;
        }
        playFromRequest(null);
        return;
      }

      // play silent audio
      AudioEngine engine = current.player;

      // For a silent slot the engine is prepared directly, with kind 2 on prepare and kind 9 on
      // completion; a failure is only logged.
      if (engine != null)
        engine.setPreparedListener(new PlaybackListener(this, 2));

      engine.completionListener = new PlaybackListener(this, 9);

      try
      {
        engine.prepare();
      }
      catch(Exception ex1)
      {
        Log.e("Audio", "Failed to prepare silent audio");
      }
    }
  }

    public final boolean hasNotes() {
    // True when at least one audio settings menu is enabled for the session; this decides whether
    // the settings button is built.
    return AudioSettingsMenu.enabledMenuIds(getBookContext()).length > 0;
  }

    // slide the control bar down and the audio bar up after the given delay
  public final void animateControlsOut(int delay)
  {
    // Both bars slide out of view over 1500 ms, starting after the delay: the control bar down by
    // its height and the audio bar up by its own. Fill-after keeps them off-screen, and
    // controlsHidden records this because their visibility stays VISIBLE.
    if (audioEventListener != null && hasControlBar() && isControlsShowing())
    {
      Animation animation = new TranslateAnimation(0.0F, 0.0F, 0.0F, controlBar.getHeight());
      animation.setDuration(1500L);
      long offset = delay;
      animation.setStartOffset(offset);
      animation.setFillAfter(true);
      animation.setAnimationListener(new EmptyAnimationListener());
      if (audioBar != null)
      {
        Animation audioBarAnimation = new TranslateAnimation(0.0F, 0.0F, 0.0F, -audioBar.getHeight());
        audioBarAnimation.setDuration(1500L);
        audioBarAnimation.setStartOffset(offset);
        audioBarAnimation.setFillAfter(true);
        audioBar.clearAnimation();
        audioBar.startAnimation(audioBarAnimation);
      }
      controlBar.clearAnimation();
      controlBar.startAnimation(animation);
      controlsHidden = true;
    }
  }

    public final BackgroundTrackingTextView createTextButton(int width, int height, int margins, int padding) {
    // Single-line, centred text button with the same margin and the same padding on every side.
    BackgroundTrackingTextView btn = new BackgroundTrackingTextView(getActivity());
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
    params.setMargins(margins, margins, margins, margins);
    btn.setLayoutParams(params);
    btn.setPadding(padding, padding, padding, padding);
    btn.setSingleLine();
    btn.setGravity(Gravity.CENTER);
    return btn;
  }

    public final boolean hasControlBar()
    { return controlBar != null; }

  public final void startPlayback() {
    // keep screen ON
    View mainPanel = (LinearLayout)rootView;
    // The screen stays on until abandonAudioFocus clears the flag.
    if (mainPanel != null)
      mainPanel.setKeepScreenOn(true);

    // acquire audio focus so that playback can pause on phone calls
    ReaderSettings config = getConfig();
    Context context = getActivity();
    // Audio focus is requested only when "audio-pause-on-phone-call" is on. A later loss of focus
    // then pauses through onAudioFocusChange.
    if (config != null && context != null && config.getSettings().getBoolean("audio-pause-on-phone-call"))
    {
      AudioManager audioManager = (AudioManager)context.getSystemService(android.content.Context.AUDIO_SERVICE);
      if (audioManager != null)
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    // The tick loop runs on its own thread so the caller does not block; the reference is kept in
    // scriptTask, whose stop flag abandonAudioFocus sets. A loop already running is stopped first.
    if (scriptTask != null)
      ((AtomicBoolean) scriptTask.payload).set(true);
    // The new loop gets its own stop flag in the payload; the old loop's flag was set just before.
    scriptTask = new z_2(this);
    new Thread(scriptTask).start();
  }

    public final void setupPanes(BookDocument document)
  {
    boolean withBorders = isBorderEnabled();
    BookDocument newBook = null;

    // clear existing panes
    if (leftPanel != null)
    {
      // Each page's web content is detached and its webView reference cleared before the adapter
      // is dropped.
      if (pagerAdapter != null)
      {
        ArrayList fragments = pagerAdapter.fragments;
        for (Object old : fragments)
        {
          final ChapterFragment pg = (ChapterFragment) old;
          if (pg.webView != null)
          {
            pg.detachContent();
            pg.webView = null;
          }
        }
        pagerAdapter = null;
      }

      if (pagerAdapterCopy != null)
      {
        ArrayList fragments = pagerAdapterCopy.fragments;
        for (Object old : fragments)
        {
          final ChapterFragment pg = (ChapterFragment) old;
          if (pg.webView != null)
          {
            pg.detachContent();
            pg.webView = null;
          }
        }
        pagerAdapterCopy = null;
      }

      leftPanel.removeAllViews();
      pager = null;
      secondaryPager = null;
    }

    // clear overlay views
    if (overlayView != null)
    {
      container.removeView(overlayView);
      overlayView = null;
    }
    if (centerControlsView != null)
    {
      container.removeView(centerControlsView);
      centerControlsView = null;
    }
    if (controlsView != null)
    {
      container.removeView(controlsView);
      controlsView = null;
    }

    LinearLayout bottomBorder = null;

    // With borders, the layout is a top border row, then a horizontal row with the left border,
    // the pane container and the right border (added at the end), then a bottom border row.
    if (withBorders)
    {
      addTopBorderRow(leftPanel);
      bottomBorder = new LinearLayout(getActivity());
      bottomBorder.setOrientation(LinearLayout.HORIZONTAL);
      bottomBorder.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0F));
      leftPanel.addView(bottomBorder);
      leftBorder = createBorderImageView(0.0F, ViewGroup.LayoutParams.WRAP_CONTENT);
      bottomBorder.addView(leftBorder);
      paneContainer = new LinearLayout(getActivity());
      paneContainer.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0F));
    }
    else
    {
      paneContainer = leftPanel;
    }

    // Portrait stacks the two panes top to bottom, as layoutSeparator and the separator drag
    // expect; landscape sets them side by side.
    paneContainer.setOrientation(isPortrait() ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);

    // Any mode but ordinal 1 gets a single pager on the first panel's book. Ordinal 1 builds two
    // panes and reads the TWO_PANE settings.
    if (getConfig().paneMode.ordinal() != 1)
    {
      pager = createPager(paneContainer, 1f);
      pagerAdapter = createPagerAdapter((BookModel)((ArrayList)getBookContext().getPanels()).get(0), document, countTracks(document), 0);
      setupPager(pager, pagerAdapter, document);
      pager.addOnPageChangeListener(new PagerChangeListener(this));
    }
    else
    {
      // The secondary pane shows the book named by this fragment's bookId, taken from the second
      // panel model. It is loaded if it has no content and made the session's chapter.
      String openPaneBook = bookId;
      BookModel playlistModel = getPlaylistModel();
      if (playlistModel != null)
      {
        newBook = playlistModel.sections.findNamed(openPaneBook);
        if (newBook != null)
        {
          boolean isLoaded = newBook.hasAnyContent();
          if (!isLoaded)
            getPageCache().loadBookIfNeeded(playlistModel, newBook);

          getBookContext().setCurrentChapter(newBook);
        }
      }

      LinearLayout panePane1 = paneContainer;

      String key = isPortrait() ? "size-portrait" : "size-landscape";
      // Stored split percentage for the orientation, 50 when unset. The primary pager gets weight
      // 1 - ratio/100 and the secondary ratio/100, so a ratio of 30 gives weights 0.7 and 0.3.
      int ratio = getConfig().panelModes.getPane(PaneMode.TWO_PANE).settings.getInt(key);
      if (ratio == 0)
        ratio = 50;

      float weight1 = (float)(ratio / 100.0);
      float weight2 = 1.0F - weight1;

      pager = createPager(panePane1, weight2);

      // separator
      paneSeparator = new View(getActivity());
      // Separator thickness comes from the "ui.pane-separator-line" width in dp, 2 dp when unset.
      // The separator spans the full width in portrait and the full height in landscape.
      int paneSize = getConfig().getStyleInt("ui.pane-separator-line", "width");
      if (paneSize <= 0)
        paneSize = 2;

      int paneWidth = isPortrait() ? ViewGroup.LayoutParams.MATCH_PARENT : dpToPx(paneSize);
      int paneHeight = isPortrait() ? dpToPx(paneSize) : ViewGroup.LayoutParams.MATCH_PARENT;

      LinearLayout.LayoutParams separatorParams = new LinearLayout.LayoutParams(paneWidth, paneHeight);
      paneSeparator.setLayoutParams(separatorParams);
      panePane1.addView(paneSeparator);

      // handle for dragging the separator
      overlayView = new View(getActivity());
      int handleWidth = StringUtils.parseFirstInt(getConfig().getStyleValue("ui.pane-separator-handle", "width"));
      // Handle defaults are 12 dp by 60 dp; in portrait the two sides swap so the handle lies
      // along the horizontal separator.
      if (handleWidth <= 0)
        handleWidth = 12;

      int handleHeight = StringUtils.parseFirstInt(getConfig().getStyleValue("ui.pane-separator-handle", "height"));
      if (handleHeight <= 0)
        handleHeight = 60;

      FrameLayout.LayoutParams overlayParams = new FrameLayout.LayoutParams(
                  isPortrait() ? dpToPx(handleHeight) : dpToPx(handleWidth),
                  isPortrait() ? dpToPx(handleWidth) : dpToPx(handleHeight));
      overlayView.setLayoutParams(overlayParams);
      container.addView(overlayView);

      // Two grip lines, 30 dp by 1 dp in portrait and turned in landscape, sit on the handle;
      // layoutSeparator positions them.
      centerControlsView = new View(getActivity());
      FrameLayout.LayoutParams centerParams = new FrameLayout.LayoutParams(
                  isPortrait() ? dpToPx(30) : dpToPx(1),
                  isPortrait() ? dpToPx(1) : dpToPx(30));
      centerControlsView.setLayoutParams(centerParams);
      container.addView(centerControlsView);

      controlsView = new View(getActivity());
      FrameLayout.LayoutParams controlsParams = new FrameLayout.LayoutParams(
                  isPortrait() ? dpToPx(30) : dpToPx(1),
                  isPortrait() ? dpToPx(1) : dpToPx(30));
      controlsView.setLayoutParams(controlsParams);
      container.addView(controlsView);

      // One drag listener serves the handle and both grip lines.
      MultiTouchListener dragListener = new MultiTouchListener(0, this);
      overlayView.setOnTouchListener(dragListener);
      centerControlsView.setOnTouchListener(dragListener);
      controlsView.setOnTouchListener(dragListener);

      updateSeparatorColors(false);
      // The primary pager reports size changes to this fragment.
      pager.setSizeChangedListener(this);

      secondaryPager = createPager(panePane1, weight1);

      // Layout listener kind 0, registered on every two-pane build.
      container.getViewTreeObserver().addOnGlobalLayoutListener(new PopupLayoutListener(0, this));

      BookModel model = getQueue();
      int paneIndex1 = countTracks(document);
      // The adapters get pane ids 0 and 1; only the secondary pager uses BookPagerListener.
      pagerAdapter = createPagerAdapter(model, document, paneIndex1, 0);
      setupPager(pager, pagerAdapter, document);
      pager.addOnPageChangeListener(new PagerChangeListener(this));

      pagerAdapterCopy = createPagerAdapter(getPlaylistModel(), newBook, countTracks(newBook), 1);
      setupPager(secondaryPager, pagerAdapterCopy, newBook);
      secondaryPager.addOnPageChangeListener(new BookPagerListener(this));
    }

    if (withBorders)
    {
      bottomBorder.addView(paneContainer);
      rightBorder = createBorderImageView(0.0F, ViewGroup.LayoutParams.WRAP_CONTENT);
      bottomBorder.addView(rightBorder);
      addBottomBorderRow(leftPanel);
    }

    // applyBorders runs in every mode, with or without borders.
    applyBorders();
  }

    public final void hideBottomBar() {
    // Single-track bars and overlay picture-story bars are kept and only refreshed from the audio
    // state; any other bar is hidden and the layout refreshed.
    if (controlBar != null)
    {
      if (isSingleTrack())
        updateAudioState();
      else if (isSinglePaneBook())
        updateAudioState();
      else
      {
        controlBar.setVisibility(View.GONE);
        onBottomBarHidden();
      }
    }
  }

    public final void refreshPlayerState()
  {
    PlayerPool tm = getAppSettings();
    PlayerSlot primarySlot = tm != null ? tm.getSlot(tm.currentIndex) : null;
    playFromRequest(primarySlot);
  }

    public final boolean checkFeatureSupported() {
    // True unless the primary file has file type 15 and the device lacks Opus decoding; in that
    // case a not-supported message is shown and false is returned.
    BookPosition state = buildPlayerState();
    PlaybackState item = BaseReaderFragment.findItem((BookDocument)state.document, (Section)state.section);
    if (item != null && item.hasPrimaryLabel() && TextFormat.getFileType(item.getPrimaryTiming().fileName) == 15)
    {
      boolean supported = MediaComposer.isOpusDecodingSupported();
      if (!supported)
      {
        Translator t = Translator.INSTANCE;
        showMessageOnUi(t.translate("Message_Feature_Not_Supported_On_Device"));
      }

      return supported;
    }

    return true;
  }

    public final void updateBookOptions()
    {
      if (hasAudioToolbar())
      {
        BookDocument file = getLibraryStore();
        if (file != null)
        {
          if (file.isSongBook() || file.isAppendix() || file.isGlossary() || file.isFrontMatter())
            hideAudioToolbar();
        }
      }
    }

    public AppCompatImageButton leadingButton;
    /**
     * Tick loop runnable started by startPlayback(). Its payload is the AtomicBoolean stop flag.
     */
    public z_2 scriptTask = null;
    public ViewState viewState;

    /**
     * Starts playback for the given player slot and updates the UI and playback state.
     */
    public final void playFromRequest(PlayerSlot slot) {
        // Nothing happens for a null slot, when the slot is not ready, when a download is pending
        // ("audio-download-needed"), or when there is no player at all.
        if (slot != null) {
            AudioEngine player = slot.player;
            PlayerPool pool = getAppSettings();
            AudioEngine activePlayer = (pool != null) ? pool.currentPlayer : null;

            boolean isActivePlayerPresent = (player != null) || (activePlayer != null);
            boolean isPlayerPrimary = (player != null) && player.primary;

            if (isActivePlayerPresent && !getAudioStore().getBoolean("audio-download-needed", false) && slot.isReady()) {
                // Case 1. The requested file is ready to play.
                AudioEngine requestedPlayer = slot.player;
                // Analytics run only for a non-silent engine with a tracker while analytics are
                // enabled. The audio id comes from the resource's thumbnail, or else from the
                // item's file name. Access is "server" when streamed, otherwise "local". The
                // duration event is stored on the tracker.
                if ((requestedPlayer != null) && !requestedPlayer.silent && getConfig().analytics.enabled
                        && (requestedPlayer.tracker != null)) {
                    ReaderSession session = getBookContext();
                    BookDocument doc = session.currentChapter;
                    BookModel model = session.getBookModel(doc);
                    app.captions.MediaItem2 item = slot.audioFile;
                    Section section = getCurrentSection();

                    if ((model != null) && (item != null) && (section != null)) {
                        int chapter = section.level;
                        String bookCol = model.getBookId();
                        ResourceEntry entry = resolveAudioSource(item);
                        String damId = ((entry != null) ? entry.thumbnail : "");
                        if (StringUtils.isBlank(damId)) {
                            damId = item.extractCode();
                        }

                        boolean online = getAppStore().usesStreamAccess(entry, MediaType2.AUDIO);
                        String access = online ? "server" : "local";

                        String bookAbbrev = (StringUtils.isNotBlank(doc.separator)) ? doc.separator : doc.displayTitle;
                        new AnalyticsEventAudioPlay().withAttribute("damId", damId).withAttribute("access", access)
                            .withAttribute("bookCol", bookCol).withAttribute("bookId", doc.pageLabel)
                            .withAttribute("bookAbbrev", bookAbbrev).withAttribute("chapter", Integer.toString(chapter));
                        AnalyticsEventBase duration = new AnalyticsEventAudioDuration();
                        duration.withAttribute("damId", damId).withAttribute("bookCol", bookCol)
                            .withAttribute("bookId", doc.pageLabel).withAttribute("bookAbbrev", bookAbbrev)
                            .withAttribute("chapter", Integer.toString(chapter));
                        PlaybackTracker tracker = requestedPlayer.tracker;
                        tracker.analyticsEvent = duration;
                    }
                }

                // Start: playAudioFiles plays, the session's active book id is cleared, the
                // buttons show playing and the tick loop starts. 100 ms later, action kind 4 runs
                // for a primary engine and kind 5 otherwise.
                playAudioFiles(player, activePlayer);
                getBookContext().activeBookId = "";
                audioEnabled = true;
                updateAudioButtons(AudioState.PLAYING);
                updateTransition(AudioState.PLAYING);
                startPlayback();

                if (isPlayerPrimary) {
                    new Handler(Looper.getMainLooper()).postDelayed(new FragmentAction(this, 4), 100L);
                } else {
                    new Handler(Looper.getMainLooper()).postDelayed(new FragmentAction(this, 5), 100L);
                }

                // Prefetch: with automatic downloads, no pending downloads and a network, the next
                // position's audio is queued without a notification when it is not streamed and
                // not yet on the device.
                if (isAudioPrefetchEnabled() && getAppApplication().pendingSet.isEmpty()
                        && (getContext() != null) && FileManager.isNetworkAvailable(requireContext())) {
                    BookPosition pos = peekNextVerse();
                    if (pos != null) {
                        PlaybackState pbi = BaseReaderFragment.findItem((BookDocument) pos.document, (Section) pos.section);
                        if (pbi != null) {
                            app.captions.MediaItem2 item = pbi.hasSegments()
                                ? (app.captions.MediaItem2) ((ArrayList) pbi.getSegments()).get(0) : pbi.getPrimaryTiming();
                            ResourceEntry entry3 = resolveAudioSource(item);
                            boolean onlineFirstAudio = getAppStore().usesStreamAccess(entry3, MediaType2.AUDIO);
                            if (!onlineFirstAudio) {
                                String filename = pbi.getPrimaryTiming().fileName;
                                AudioDownloadManager downloadManager = getCacheStore();
                                BookDocument nextDoc = (BookDocument) pos.document;
                                app.captions.MediaItem2 mediaItem = new app.captions.MediaItem2();
                                mediaItem.fileName = filename;
                                MediaItem2 request = new MediaItem2(nextDoc, entry3, mediaItem);
                                // Queue the next chapter only when its audio is not stored yet.
                                if (StringUtils.isBlank(downloadManager.resolver.findMediaFile(request, null))) {
                                    enqueueAudio(new DownloadTask(pos.model, pos.document, pbi.flags, pbi), false);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Finds the position after the current one without changing the session or loading chapters.
    private BookPosition peekNextVerse() {
        Section current = getCurrentSection();
        if (current == null) {
            return null;
        }
        BookModel book = getQueue();
        BookDocument page = getLibraryStore();
        List verses = getBookContext().getChapters(page);
        if (verses != null) {
            Section next = current.locked
                    ? (!verses.isEmpty() ? (Section) verses.get(0) : null)
                    : (verses.indexOf(current) < verses.size() - 1
                    ? (Section) verses.get(verses.indexOf(current) + 1) : null);
            if (next != null) {
                return new BookPosition(page, book, next);
            }
        }
        BookDocument nextFile = book.nextSection(page);
        // The next book is loaded, as moveToNextVerse does, so that its first page is known.
        getPageCache().loadBookIfNeeded(book, nextFile);
        return nextFile != null
                ? new BookPosition(nextFile, book, nextFile.hasFrontMatter() ? nextFile.getIntroPage() : nextFile.firstPage())
                : null;
    }

    public final void stopHighlights() {
        // Removes the highlight of every timing segment, or of every segment file's title when the
        // item has no timing segments. It then resets the highlight state and the status text.
        int idx;
        BookPosition pos = buildPlayerState();
        PlaybackState pbi = BaseReaderFragment.findItem((BookDocument) pos.document, (Section) pos.section);

        if (pbi != null) {
            if (pbi.hasExtras()) {
                ArrayList segments = pbi.getExtras();
                for (idx = 0; idx < segments.size(); idx++) {
                    VerseLabel segment = (VerseLabel) segments.get(idx);
                    if (segment != null) {
                        String label = segment.label();
                        clearHighlight(label);
                    }
                }
            } else if (pbi.hasSegments()) {
                ArrayList items = (ArrayList) pbi.getSegments();
                for (idx = 0; idx < items.size(); idx++) {
                    app.captions.MediaItem2 item = (app.captions.MediaItem2) items.get(idx);
                    clearHighlight(item.title);
                }
            }
        }

        currentSegment = null;
        highlightReference = null;
        clearStatusText();
    }

    public final void hidePanels() {
        // Hides the help and text-select panels; when the audio bar is shown, the buttons are
        // refreshed too.
        hidePanel(bottomBarB);
        hidePanel(backgroundStyle);
        if (isAudioBarVisible()) {
            updateAudioState();
        }
    }

    public final void releaseAudioSource() {
        // Resets the pool through PlayerPool.reset; a missing pool is ignored.
        PlayerPool pool = getAppSettings();
        if (pool != null) {
            pool.reset();
        }
    }

    public final void clearPendingSegment() {
        // Removes the highlight of the current segment and of highlightReference but keeps
        // currentSegment, which the callers set next.
        if (currentSegment != null) {
            String cfi = currentSegment.label();
            clearHighlight(cfi);
        }
        clearHighlight(highlightReference);
    }

    public final void hidePanel(ChapterShareManager panel) {
        // Hides the panel's root and lays the screen out again.
        if (panel != null) {
            ((LinearLayout) panel.source).setVisibility(View.GONE);
            refreshLayout();
        }
    }

    public final void abandonAudioFocus() {
        // Counterpart of startPlayback(): clears keep-screen-on, gives up audio focus and sets the
        // tick loop's stop flag.
        if (rootView != null) {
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
            AtomicBoolean flag = (AtomicBoolean) scriptTask.payload;
            flag.set(true);
        }
    }

    public final void clearHighlight(String ref) {
        // A blank reference is ignored; otherwise the highlight is removed by highlighting the
        // text again with an empty style. The status text is cleared in either case.
        if (StringUtils.isNotBlank(ref)) {
            ChapterFragment pane = getPrimaryPlayer();
            if (pane != null) {
                pane.highlightText(ref, "", true, 0);
            }
        }
        clearStatusText();
    }

    public final void highlightPhrase(int pos, String ref) {
        // Scrolling to the phrase follows the "audio-highlight-phrase" feature. Over an overlaid
        // bar, the page gets the control bar's height as its header offset.
        ChapterFragment pane = getPrimaryPlayer();
        if (pane != null) {
            boolean isScrollingEnabled = hasFeature("audio-highlight-phrase");
            String style = getConfig().getStyleValue("highlighting", "background-color");
            int headerHeight = (isAudioBarOverlaid() ? controlBar.getMeasuredHeight() : 0);
            pane.headerOffset = headerHeight;
            pane.highlightText(ref, style, isScrollingEnabled, pos);
        }
    }

    public final void pausePlayback2() {
        // Stronger than pausePlayback: the pool is paused and released, so play must prepare the
        // audio again, and the current highlight is removed.
        ChapterFragment pane = getPrimaryPlayer();
        if (pane != null) {
            pane.pauseAudio();
        }
        ChapterFragment pane2 = getSecondaryPlayer();
        if (pane2 != null) {
            pane2.pauseAudio();
        }
        abandonAudioFocus();

        PlayerPool pool = getAppSettings();
        if (pool != null) {
            pool.pause();
        }
        releaseAudioSource();

        new Handler(Looper.getMainLooper()).postDelayed(new FragmentAction(this, 3), 100L);
        clearPendingSegment();
        updateAudioButtons(AudioState.PAUSED);
        updateTransition(AudioState.PAUSED);
    }

    public final void clearStatusText() {
        // Empties the caption and makes it INVISIBLE, so it keeps its space.
        if (titleView != null) {
            titleView.setText("");
            titleView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * A tick of the audio loop (message 0 to uiHandler): the timing segment the playing position
     * has reached becomes the highlighted one, and the previous one loses its highlight.
     */
    public final void followPlaybackPosition() {
        AudioEngine player = getSearchFilter();
        BookPosition state = buildPlayerState();
        PlaybackState timing = findItem((BookDocument) state.document, (Section) state.section);
        if (player == null || !player.isPlaying() || timing == null || !timing.hasExtras()) {
            return;
        }
        // The segment reached is the last one whose start time is at or before the position.
        // Example: with starts at 0, 4000 and 9000 ms and position 5000, it is the second.
        long position = player.getPosition();
        VerseLabel reached = null;
        for (Object o : timing.getExtras()) {
            VerseLabel segment = (VerseLabel) o;
            if (segment.chapter <= position) {
                reached = segment;
            }
        }
        // Repeating a selection: once the audio has passed the selected verse it pauses, and the
        // verse plays again after the wait (scheduleRepeatReset, then repeatSelection).
        if (reached != null && loadRepeatMode() == RepeatMode.REPEAT_SELECTION && registry != null
                && !registry.isEmpty() && !timing.getExtras().filterItems(((Label) registry.get(0)).key).contains(reached)) {
            pausePlayback();
            scheduleRepeatReset();
            return;
        }
        // The highlight moves only when the segment changes, so repeated ticks within one phrase
        // leave it alone.
        if (reached != null && reached != currentSegment) {
            if (currentSegment != null) {
                clearHighlight(currentSegment.label());
            }
            currentSegment = reached;
            highlightSegment(0, reached);
        }
    }

    public final void highlightSegment(int pos, VerseLabel segment) {
        // Null segments are ignored.
        if (segment != null) {
            String label = segment.label();
            highlightPhrase(pos, label);
        }
    }

    public final void playAudioFiles(AudioEngine player, AudioEngine player2) {
        // With both a slot engine and a pool player: if the pool player is not playing, it starts
        // and action kind 2 follows after 1000 ms; if it already plays, the slot engine starts.
        // With only one of them, that one plays. The current slot is prepared first whenever there
        // is a slot engine.
        boolean isPlayer1 = (player != null);
        boolean isPlayer2 = (player2 != null);

        if (isPlayer1) {
            PlayerPool pool = getAppSettings();
            PlayerSlot slot = (pool != null) ? pool.getSlot(pool.currentIndex) : null;
            if (slot != null) {
                slot.prepare();
            }
        }

        if (isPlayer1 && isPlayer2) {
            PlayerPool pool = getAppSettings();
            AudioState playerState = AudioState.OFF;
            if (pool != null) {
                AudioEngine player3 = pool.currentPlayer;
                if (player3 != null) {
                    playerState = PlayerPool.isPlaying(player3) ?
                        AudioState.PLAYING : AudioState.PAUSED;
                }
            }

            if (playerState.ordinal() != 1) {
                player2.play();
                new Handler(Looper.getMainLooper())
                    .postDelayed(new FragmentAction(this, 2), 1000);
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
        // Copies the active page's selection to the clipboard. Any failure is swallowed, and the
        // confirmation appears only after a successful copy. The selection and the panels are
        // cleared either way.
        ChapterFragment pane = getActivePane();

        if (pane != null) {
            String text = pane.getSelectedText();
            Context context = pane.getActivity();
            boolean copied = false;

            try {
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Copied Text", text);

                if (clipboard != null) {
                    clipboard.setPrimaryClip(clip);
                    copied = true;
                }
            } catch (Exception ignored) {
            }

            pane.clearSelection();
            BaseReaderActivity2 parent = (BaseReaderActivity2) pane.host;
            AudioPlayerFragment player = parent.getBookViewer();
            if (player != null) {
                player.hidePanels();
            }
            if (copied) {
                pane.showMessageOnUi(Translator.INSTANCE.translate("Text_Copied"));
            }
        }
    }

    public final void navigateSegment(int operation, VerseLabel segment) {

        clearPendingSegment();

        if (segment != null) {
            showSegment(getSearchFilter(), segment);
        } else {
            currentSegment = null;
            BookPosition pos;
            PlaybackState pbi;

            // Operation 2 (next segment) moves forward and shows the first segment, operation 1
            // (previous segment) moves back and shows the last. Any other value only resets
            // currentSegment.
            switch (operation) {
                case 2:
                    pos = moveNext();
                    if (BookPosition.isValid(pos)) {
                        pbi = BaseReaderFragment.findItem((BookDocument) pos.document, (Section) pos.section);
                        if ((pbi != null) && pbi.hasExtras()) {
                            VerseLabel first = pbi.getExtras().first();
                            showSegment(getSearchFilter(), first);
                        }
                    }
                    break;

                case 1:
                    pos = movePrevious(false, false);
                    if (BookPosition.isValid(pos)) {
                        pbi = BaseReaderFragment.findItem((BookDocument) pos.document, (Section) pos.section);
                        if ((pbi != null) && pbi.hasExtras()) {
                            VerseLabel last = pbi.getExtras().last();
                            showSegment(getSearchFilter(), last);
                        }
                    }
                    break;
            }
        }
    }

    public final void toggleBookmark() {
        // Adds or removes the bookmark of the first selected verse in the active page. It needs a
        // selection, the page's section and the page data.
        int annotationIndex;
        ChapterFragment pane = getActivePane();
        if (pane != null) {
            ApiRequestBuilder service = pane.getPageData();
            if (!pane.selectedLabels.isEmpty() && (pane.chapterInfo != null) && (service != null)) {
                // Only the first selection decides the verse that is toggled.
                Label sr = (Label) pane.selectedLabels.get(0);
                String cfi = sr.key;
                AnnotationList annotations = pane.chapterInfo.getAnnotations();
                AnnotationType type = AnnotationType.BOOKMARK;
                AbstractList selectedAnnotations = annotations.findAllOfType(cfi, type);
                // A null result, not an empty list, means no bookmark exists at this verse, so
                // the call toggles between adding and removing.
                if (selectedAnnotations == null) {
                    Section section = pane.chapterInfo;
                    Date date = Clock.now();
                    AbstractCollection sectionAnnotations = section.getAnnotations();
                    // The new bookmark carries the selected key, the current time, and a reference
                    // built from the collection id, level, page label and key. The selection's
                    // title becomes its text when it is not blank.
                    Annotation ca2 = new Annotation(type);
                    ca2.section = sr.key;
                    ca2.date = date;
                    ca2.reference = new ScriptureReference(pane.getCurrentBook().getBookId(),
                            section.level, pane.getCurrentDocument().pageLabel, sr.key);
                    if (StringUtils.isNotBlank(sr.title)) {
                        ca2.text = sr.title;
                    }
                    sectionAnnotations.add(ca2);
                    // The cached annotation text of the section is dropped.
                    section.subtitle = null;
                    // The bookmark joins the page's link list; its index there is the link index
                    // of the bookmark icon added to the page.
                    pane.addAnnotation(ca2);
                    pane.runScript("addBookmark('" + cfi + "', " + service.ensureVerses().indexOf(ca2) + ")");

                    // Only the new bookmark is saved; verifyApplication then runs on the page
                    // cache.
                    LocalDataStore store = new LocalDataStore(pane.getAppApplication(), pane.getBookContext());
                    AnnotationList changedAnnotations = new AnnotationList();
                    changedAnnotations.add(ca2);
                    store.saveAnnotations(changedAnnotations);
                    pane.getPageCache().verifyApplication();
                } else {
                    Annotation annotation = (Annotation) selectedAnnotations.get(0);
                    // The script index comes from the page's link list, not from the section's.
                    // The script call is skipped when the bookmark is not found there, but the
                    // section entry is still removed below.
                    annotationIndex = service.ensureVerses().indexOf(annotation);
                    if (annotationIndex >= 0) {
                        pane.runScript("removeBookmark(" + annotationIndex + ")");
                    }
                    // Every bookmark of this type at the verse is removed, marked deleted with the
                    // current time, and passed to deleteAnnotations.
                    AnnotationList removed = annotations.removeAllOfType(cfi, type);
                    for (Object o : removed) {
                        ((Annotation) o).deleted = true;
                        ((Annotation) o).date = Clock.now();
                    }
                    pane.chapterInfo.subtitle = null;
                    new LocalDataStore(pane.getAppApplication(), pane.getBookContext()).deleteAnnotations(removed);
                }
                pane.clearSelection();
            }
        }
    }

    public final CustomViewPager createPager(LinearLayout parent, float weight) {
        // Creates a swipeable pager with no padding that fills its share of the parent by weight.
        // Its id is the parent's child count plus a base, so two pagers added to the same parent
        // get different ids; ViewPager needs a view id to restore fragment pages.
        CustomViewPager pager = new CustomViewPager(getActivity());
        pager.pagingEnabled = true;
        pager.pageListener = null;
        pager.setId(parent.getChildCount() + 453543);
        pager.setLayoutParams(new LinearLayout.LayoutParams(-1, -1, weight));
        pager.setPadding(0, 0, 0, 0);
        pager.setSwipeable(true);
        parent.addView(pager);
        return pager;
    }

    /**
     * Shows the text-select bar for the selected verses: share, highlight (the pen panel), note,
     * bookmark, copy and compare, each a MenuClickListener action. Built once, then shown again.
     */
    public final void showSelectionBar() {
        if (backgroundStyle == null) {
            // Each button's tag and MenuClickListener action use the same id, 18 to 23. Opening
            // this bar hides the help panel.
            backgroundStyle = createSelectionBar(0xFF888888, false);
            addPanelView(backgroundStyle, isBarAtTop());
            LinearLayout navBar = (LinearLayout) backgroundStyle.context;
            int[][] buttons = { {18, R.drawable.ic_share}, {19, R.drawable.ic_highlight}, {20, R.drawable.ic_note},
                    {21, R.drawable.ic_bookmark}, {22, R.drawable.ic_copy}, {23, 2131230989} };
            for (int[] b : buttons) {
                AppCompatImageButton button = createButton(b[1], 1, 0);
                button.setTag(b[0]);
                button.setOnClickListener(new MenuClickListener(this, b[0]));
                navBar.addView(button);
            }
        }
        hidePanel(bottomBarB);
        ((LinearLayout) backgroundStyle.source).setVisibility(View.VISIBLE);
        refreshLayout();
    }

    public final void showHelpPanel() {
        // Builds the colour buttons once: one per stylesheet rule whose selector starts with
        // "div.hlp" (the bare "div.hlp" rule excluded), plus a last button with no rule, which
        // stays white. Opening this panel hides the text-select bar.
        if (bottomBarB == null) {
            bottomBarB = createSelectionBar(0xFF888888, false);
            addPanelView(bottomBarB, isBarAtTop());

            LinearLayout view = (LinearLayout) bottomBarB.context;
            Stylesheet cssRules = new Stylesheet();
            ArrayList styles = getConfig().styleSheet;
            for (int i = 0; i < styles.size(); i++) {
                CssRule rule = (CssRule) styles.get(i);
                if (rule.selector.startsWith("div.hlp") && !(rule.selector.equals("div.hlp"))) {
                    cssRules.add(rule);
                }
            }

            int margin = dpToPx(4);
            int padding = dpToPx(4);
            int viewWidth = getViewportWidth() - dpToPx(16);
            // The n rules plus one extra share the width equally: (viewport - 16 dp - 12 - 10 dp)
            // / (n + 1), minus both margins. Example at 3 px per dp, 1080 px wide, n = 4: (1032 -
            // 12 - 30) / 5 - 24 = 174 px.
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
            // Overlay bars on picture stories are black at alpha 60 of 255, with white caption
            // text. Other bars take the page background or the audio-bar background.
            int bar1Color;
            if (isSinglePaneBook()) {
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
                String bar1 = getConfig().getStyleValue(styleName, "background-color");

                if (StringUtils.isNotBlank(bar1)) {
                    // Turns "#RRGGBB" into "#FFRRGGBB", fully opaque, before parsing.
                    bar1 = bar1.replace("#", "#FF");
                    bar1Color = Color.parseColor(bar1);
                    controlBar.setBackgroundColor(bar1Color);
                }
            }

            // Icon colours come from resolveColor, so the icons on the overlay bar are white.
            int playIconColor = resolveColor("ui.bar.audio.play.icon");
            if (audioButtonController != null) {
                audioButtonController.updateState(audioButtonController.getAudioState(), playIconColor);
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

            // The repeat button keeps its mode and redraws its image in the new colour.
            if (highlighter != null) {
                highlighter.repeatMode = highlighter.getRepeatMode();
                highlighter.imageColor = textColor;
                highlighter.updateImage();
            }
        }
    }

    public final void addControlButtons(LinearLayout bar) {
        // Builds the play button and six image buttons, and adds them in the bar's order: leading,
        // pause, forward, play, rewind, second next, next. Their actions are MenuClickListener 5
        // to 10; the play button's action is 11.
        createPlayButton();

        leadingButton = createButton(2131231080, 0, 1);
        forwardButton = createButton(2131231002, 2, 2);
        rewindButton = createButton(2131231001, 2, 2);
        nextButton = createButton(2131231079, 1, 0);
        nextButton2 = createButton(2131231011, 0, 1);
        pauseButton = createButton(2131231071, 0, 1);

        ArrayList<Object> buttons = new ArrayList<>();
        buttons.add(leadingButton);
        buttons.add(pauseButton);
        buttons.add(forwardButton);
        buttons.add(audioButtonController);
        buttons.add(rewindButton);
        buttons.add(nextButton2);
        buttons.add(nextButton);

        for (Object button : buttons) {
            bar.addView((ImageButton) button);
        }

        leadingButton.setOnClickListener(new MenuClickListener(this, 5));
        forwardButton.setOnClickListener(new MenuClickListener(this, 6));
        rewindButton.setOnClickListener(new MenuClickListener(this, 7));
        nextButton.setOnClickListener(new MenuClickListener(this, 8));
        pauseButton.setOnClickListener(new MenuClickListener(this, 9));
        nextButton2.setOnClickListener(new MenuClickListener(this, 10));
    }

    public final BookPagerAdapter createPagerAdapter(BookModel book, BookDocument doc1, int lastActivePaneId, int paneId) {
        // The adapter is built with the child fragment manager, so its pages belong to this
        // fragment; paneId 0 or 1 tells the two panes apart.
        return new BookPagerAdapter(getAppApplication(), this.getChildFragmentManager(), getBookContext(), book, doc1, lastActivePaneId, paneId);
    }

    public final void attachAnalytics(AudioEngine player) {
        // Each engine gets a tracker with a fresh duration event, a start time of 0, and the
        // application's renderer as its session. playFromRequest fills in the event's attributes
        // later.
        ContentRenderer renderer = getAppApplication().networkHolder;
        PlaybackTracker tracker = new PlaybackTracker();
        new AnalyticsEventAudioPlay();
        tracker.analyticsEvent = new AnalyticsEventAudioDuration();
        tracker.playStartMillis = 0L;
        tracker.session = renderer;
        player.tracker = tracker;
    }

    public final LinearLayout createRowLayout(int height) {
        // Full-width, centred horizontal row of the given height; its LayoutTransition animates
        // buttons as they are added, removed or hidden.
        LinearLayout layout = new LinearLayout(getActivity());
        ViewGroup.MarginLayoutParams layoutParams = new LinearLayout.LayoutParams(-1, height);
        layoutParams.setMargins(0, 0, 0, 0);
        layout.setLayoutParams(layoutParams);
        layout.setGravity(Gravity.CENTER);
        layout.setOrientation(LinearLayout.HORIZONTAL);

        // Animate layout changes.
        layout.setLayoutTransition(new LayoutTransition());

        return layout;
    }

    /**
     * Verses registered for the repeat-selection mode. The first entry's key is the verse that
     * repeats (see followPlaybackPosition and repeatSelection).
     */
    public ContentsRegistry registry;

    /**
     * When repeating a selection, registers the current verse unless it is already registered.
     */
    public final void recordSelection() {
        // Only in repeat-selection mode. A registered verse with the same key (case ignored) ends
        // the method; otherwise the registry is replaced by a new one holding only the current
        // verse.
        final RepeatMode mode = loadRepeatMode();

        if (mode == RepeatMode.REPEAT_SELECTION) {
            final BookPosition playerState = buildPlayerState();
            final PlaybackState timing = findItem((BookDocument) playerState.document, (Section) playerState.section);

            final String verse = resolveVerseText((Section) playerState.section, timing);
            final ContentsRegistry contentsRegistry = registry;

            boolean alreadyRegistered = false;

            if (contentsRegistry != null) {
                int registrySize = contentsRegistry.size();
                for (int r_i = 0; r_i < registrySize && !alreadyRegistered; r_i++) {
                    alreadyRegistered = ((Label) contentsRegistry.get(r_i)).key.equalsIgnoreCase(verse);
                    if (alreadyRegistered) return;
                }
            }

            registry = new ContentsRegistry(11);
            registry.add(verse);
        }
    }

    /**
     * Builds the playback controls once, then queues missing audio files and refreshes the controls.
     */
    public final void buildPlaybackControls() {
        // Controls are built only while controlBar is null; onCreateView and
        // onConfigurationChanged clear it to force a rebuild.
        if (controlBar == null) {
            final LinearLayout innerContainer = (LinearLayout) ((LinearLayout) rootView).findViewById(2131361885);

            // Overlay picture story: a bottom control bar and a top audio bar are laid over the
            // page, plus a caption between them, and the layout behind them is black.
            if (isSinglePaneBook()) {
                LinearLayout parent = new LinearLayout(getActivity());
                FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(-1, -2);

                fl.setMargins(0, 0, 0, 0);
                fl.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                parent.setLayoutParams(fl);
                parent.setGravity(Gravity.CENTER);
                parent.setPadding(2, 8, 2, 8);
                container.addView(parent);
                controlBar = parent;

                LinearLayout linearLayout2 = new LinearLayout(getActivity());
                FrameLayout.LayoutParams childFl = new FrameLayout.LayoutParams(-1, -2);

                childFl.setMargins(0, 0, 0, 0);
                childFl.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                linearLayout2.setLayoutParams(childFl);
                linearLayout2.setPadding(2, 8, 2, 8);
                container.addView(linearLayout2);
                audioBar = linearLayout2;

                // A chapter button (action 4) appears only when the session has chapter content.
                if (getBookContext().hasChapterContent()) {
                    AppCompatImageButton audioIcon = createAudioButton(2131230966, 1, 0, -2, -1, -1, -7829368);
                    audioIcon.setPadding(30, 6, 0, 6);
                    audioBar.addView(audioIcon);

                    audioIcon.setOnClickListener(new MenuClickListener(this, 4));
                }
                final TextView tabTitle = new TextView(getActivity());
                bookLabel = tabTitle;
                LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams(-2, -2);
                tabTitle.setLayoutParams(tabParams);
                tabTitle.setPadding(30, 6, 20, 6);

                final FontUtils fontUtils= FontUtils.INSTANCE;
                final ReaderSession session = getBookContext();
                FontUtils.applySelectorStyle(session, tabTitle, "ui.selector.book",
                        fontUtils.typefaceForStyleName(session, getActivity(), "ui.selector.book"));

                tabTitle.setVisibility(View.VISIBLE);

                updateTitle();

                audioBar.addView(tabTitle);

                TextView titleTextView = new TextView(getActivity());
                FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(-2, -2);

                // The caption floats 100 px above the bottom, with side margins of a tenth of the
                // navigation bar height.
                final int baseMargin = (int) (getNavigationBarHeight() * 0.1);
                titleParams.setMargins(baseMargin, 0, baseMargin, 100);
                titleParams.gravity = Gravity.BOTTOM | Gravity.CENTER;

                titleTextView.setLayoutParams(titleParams);
                titleTextView.setGravity(Gravity.CENTER);
                titleTextView.setPadding(20, 6, 20, 6);

                final ReaderSession session2 = getBookContext();
                FontUtils.applySelectorStyle(session2, titleTextView, "ui.selector.book",
                        fontUtils.typefaceForStyleName(session2, getActivity(), "ui.selector.book"));

                titleTextView.setText("");
                titleTextView.setVisibility(View.INVISIBLE);
                container.addView(titleTextView);
                titleView = titleTextView;

                innerContainer.setBackgroundColor(Color.BLACK);

                List elements = new ArrayList();
                // "layout-direction" 1 reverses the order of the bar's elements.
                boolean rtlMode = getSettings().getSettings().getIntOr(0, "layout-direction") == 1;

                createPlayButton();

                audioButtonController.setPadding(20, 6, 12, 6);
                elements.add(audioButtonController);

                seekBar = new SeekBar(getActivity());
                LinearLayout.LayoutParams seekBarParams = new LinearLayout.LayoutParams(0, -1);

                seekBarParams.weight = 1.0f;
                seekBarParams.setMargins(0, 0, 0, 0);

                seekBar.setLayoutParams(seekBarParams);
                int seekBarHorizontalPadding = dpToPx(12);

                seekBar.setPadding(seekBarHorizontalPadding, 6, seekBarHorizontalPadding, 6);
                // The seek bar has 2000 steps; updateProgress and seekToProgress scale by
                // getMax().
                seekBar.setMax(2000);

                seekBar.setOnSeekBarChangeListener(new PlaybackListener(this, 7));
                elements.add(seekBar);

                counterLabel = new TextView(getActivity());
                LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(-2, -2);

                textParams.setMargins(0, 0, 0, 0);
                counterLabel.setLayoutParams(textParams);
                counterLabel.setPadding(20, 6, 24, 6);
                counterLabel.setTextColor(-1);

                elements.add(counterLabel);

                menuButton = createButton(2131231012, 0, 10);
                menuButton.setOnClickListener(new MenuClickListener(this, 12));
                elements.add(menuButton);

                bookmarkButton = createButton(2131231013, 0, 10);
                bookmarkButton.setOnClickListener(new MenuClickListener(this, 13));
                elements.add(bookmarkButton);

                // The settings button is added only when some audio settings menu is enabled.
                if (hasNotes()) {
                    repeatButton = createButton(getPlayIconResource(), 0, 1);
                    repeatButton.setOnClickListener(new MenuClickListener(this, 14));

                    elements.add(repeatButton);
                }

                if (rtlMode) {
                    Collections.reverse(elements);
                }

                int totalElements = elements.size();

                for (int elementIndex = 0; elementIndex < totalElements; elementIndex++) {
                    parent.addView((View) elements.get(elementIndex));
                }

                controlsHidden = false;
            } else {
                // Docked bar inside the layout's container: a single-track bar drops the spacer,
                // and any other bar clears its per-track labels first.
                boolean rtlMode = getSettings().getSettings().getIntOr(0, "layout-direction") == 1;
                final boolean singleTrack = isSingleTrack();

                if (singleTrack) {
                    if (spacer != null) {
                        getBottomBarContainer().removeView(spacer);
                        spacer = null;
                    }
                } else {
                    resetTrackViews();
                }

                controlBar = innerContainer;

                innerContainer.setLayoutDirection(0);

                FragmentActivity ac = getActivity();
                AppCompatImageButton primaryBtn;

                if (ac != null) {
                    primaryBtn = new AppCompatImageButton(ac);

                    int thirdLine = dpToPx(24);
                    int defaultDim = dpToPx(12);
                    int dp24 = getTabHeight();
                    // Buttons are 24 dp plus half of the space the tab height leaves over: 24 +
                    // (56 - 24) / 2 = 40 dp at the normal tab height.
                    int buttonFrameSize = (dp24 - thirdLine) / 2 + thirdLine;

                    setupIconButton(primaryBtn, 0, 0, -2, buttonFrameSize, 0);
                    setButtonIcon(primaryBtn, getPlayIconResource(), -7829368);
                    setSelectableBackground(primaryBtn);

                    primaryBtn.setPadding(defaultDim, 0, defaultDim, 0);
                } else {
                    primaryBtn = null;
                }

                repeatButton = primaryBtn;
                ac = getActivity();

                RepeatButton loopCtrl;

                if (ac != null) {
                    loopCtrl = new RepeatButton(ac);
                    // The repeat button starts with every mode available and gets the stored mode
                    // just after; updateAudioButtons narrows the modes later.
                    loopCtrl.repeatMode = RepeatMode.REPEAT_OFF_CONTINUE_TO_NEXT_PAGE;
                    loopCtrl.availableRepeatModes = EnumSet.allOf(RepeatMode.class);
                    loopCtrl.imageColor = -7829368;

                    loopCtrl.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    loopCtrl.setOnClickListener(new ClickHandler(3, loopCtrl));

                    int thirdLine = dpToPx(24);
                    int defaultDim = dpToPx(12);
                    int dp24 = getTabHeight();
                    int buttonFrameSize = (dp24 - thirdLine) / 2 + thirdLine;

                    setupIconButton(loopCtrl, 0, 0, -2, buttonFrameSize, 0);

                    RepeatMode currentMode = loopCtrl.getRepeatMode();
                    loopCtrl.repeatMode = currentMode;
                    loopCtrl.imageColor = -7829368;
                    loopCtrl.updateImage();
                    setSelectableBackground(loopCtrl);
                    loopCtrl.setPadding(defaultDim, 0, defaultDim, 0);
                } else {
                    loopCtrl = null;
                }

                highlighter = loopCtrl;

                RepeatMode initialMode = loadRepeatMode();
                loopCtrl.setRepeatMode(initialMode);

                // Status line added below the panes, hidden until it is used.
                statusText = new TextView(getActivity());
                statusText.setPadding(dpToPx(4), dpToPx(8), dpToPx(4), dpToPx(12));
                statusText.setGravity(Gravity.CENTER);
                leftPanel.addView(statusText);
                statusText.setVisibility(View.GONE);

                // Single-track layout: a seek bar with played and total times, a row of playback
                // buttons, and a bottom row with the repeat button and the optional speed and
                // sleep-timer controls.
                if (singleTrack) {
                    innerContainer.addView(bottomBar2 = createSpacerLayout(6));
                    LinearLayout infoBar = bottomBar2;
                    infoBar.setOrientation(LinearLayout.VERTICAL);
                    infoBar.setPadding(dpToPx(8), dpToPx(2), dpToPx(8), 0);

                    seekBar = new SeekBar(getActivity());

                    LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(-1, dpToPx(30));

                    progressParams.setMargins(0, 0, 0, 0);

                    seekBar.setLayoutParams(progressParams);
                    seekBar.setMax(2000);

                    seekBar.setOnSeekBarChangeListener(new PlaybackListener(this, 6));
                    infoBar.addView(seekBar);
                    LinearLayout timeRow = new LinearLayout(getActivity());

                    LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);

                    rowParams.setMargins(0, 0, 0, dpToPx(4));
                    timeRow.setLayoutParams(rowParams);
                    timeRow.setGravity(Gravity.CENTER_VERTICAL);
                    timeRow.setOrientation(LinearLayout.HORIZONTAL);

                    TextView durTv = new TextView(getActivity());
                    durTv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    durTv.setPadding(dpToPx(4), 0, dpToPx(4), 0);
                    durTv.setTextColor(-7829368);
                    timeRow.addView(durTv);

                    View spacerView = new View(getActivity());
                    spacerView.setLayoutParams(new LinearLayout.LayoutParams(0, -1, 1.0f));
                    timeRow.addView(spacerView);

                    TextView subtitleTv = new TextView(getActivity());

                    subtitleTv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    subtitleTv.setPadding(dpToPx(4), 0, dpToPx(4), 0);

                    subtitleTv.setTextColor(-7829368);
                    timeRow.addView(subtitleTv);
                    infoBar.addView(timeRow);
                    durationText = durTv;
                    subtitleView = subtitleTv;
                    bottomBar2.setVisibility(View.GONE);

                    int tabHeight = getTabHeight();
                    int secondaryHeight = dpToPx(28) + tabHeight;
                    LinearLayout LinearLayoutSpeedControl = createRowLayout(secondaryHeight);
                    innerContainer.addView(LinearLayoutSpeedControl);


                    addControlButtons(LinearLayoutSpeedControl);

                    LinearLayout bottomLayout = createRowLayout(dpToPx(48));

                    bottomLayout.setGravity(Gravity.CENTER_VERTICAL);
                    bottomLayout.addView(highlighter);

                    View middleSpacer = new View(getActivity());

                    middleSpacer.setLayoutParams(new LinearLayout.LayoutParams(0, -1, 1.0f));
                    bottomLayout.addView(middleSpacer);

                    ReaderSession session = getBookContext();
                    int settingsState = AudioSettingsMenu.defaultIndex;
                    boolean hasSpeed = session.readerSettings.getSettings().getBoolean("settings-audio-speed");
                    // The speed button appears only with "settings-audio-speed", and the
                    // sleep-timer button with its countdown text only with
                    // "audio-sleep-timer-button".
                    if (hasSpeed) {
                        shuffleButton = createFloatingButton(2131231082);
                        bottomLayout.addView(shuffleButton);
                    }

                    if (getBookContext().readerSettings.getSettings().getBoolean("audio-sleep-timer-button")) {
                        loopButton = createFloatingButton(2131231089);

                        bottomLayout.addView(loopButton);

                        FragmentActivity ac1 = getActivity();

                        TextView warningText;
                        if (ac1 != null) {
                            warningText = new TextView(ac1);
                            final int dpSize = dpToPx(24);
                            final int y = (getTabHeight() - dpSize) / 2 + dpSize;
                            final LinearLayout.LayoutParams margins = new LinearLayout.LayoutParams(-2, y);

                            margins.setMargins(0, 0, dpToPx(4), 0);
                            warningText.setLayoutParams(margins);
                            warningText.setGravity(Gravity.CENTER);
                            warningText.setMinWidth(dpToPx(64));
                            warningText.setPadding(dpToPx(8), 0, dpToPx(8), 0);
                            warningText.setTextSize(14.0f);
                            warningText.setTextColor(-7829368);
                            warningText.setVisibility(View.GONE);

                            final Context attrCtx = getActivity();
                            if (attrCtx != null) {
                                final TypedArray bgStyle = attrCtx.obtainStyledAttributes(
                                        new int[]{android.R.attr.selectableItemBackground});

                                warningText.setBackgroundResource(bgStyle.getResourceId(0, 0));
                                bgStyle.recycle();
                            }
                        } else {
                            warningText = null;
                        }

                        TextView warnTxt = warningText;
                        sleepTimerText = warnTxt;
                        bottomLayout.addView(warnTxt);
                        updateSubtitleVisibility();
                    }

                    innerContainer.addView(bottomLayout);

                } else {
                    // Multi-track layout: one row of tab height, with the repeat button on one
                    // side, the playback buttons centred, and the settings button on the other
                    // side. The sides swap when layout-direction is 1.
                    LinearLayout mainRow = new LinearLayout(getActivity());
                    int tabHeight = getTabHeight();

                    LinearLayout.LayoutParams mainParams = new LinearLayout.LayoutParams(-1, tabHeight);

                    mainParams.setMargins(0, 0, 0, 0);
                    mainRow.setLayoutParams(mainParams);
                    mainRow.setGravity(Gravity.CENTER);
                    mainRow.setOrientation(LinearLayout.HORIZONTAL);
                    mainRow.setLayoutTransition(new LayoutTransition());

                    innerContainer.addView(mainRow);

                    View leftContainer;

                    if (rtlMode) {
                        leftContainer = repeatButton;
                    } else {
                        leftContainer = highlighter;
                    }

                    mainRow.addView(leftContainer);
                    leftContainer.setVisibility(View.VISIBLE);

                    LinearLayout centerPanel = new LinearLayout(getActivity());

                    LinearLayout.LayoutParams centerParams = new LinearLayout.LayoutParams(0, -1, 1.0f);

                    centerParams.setMargins(0, 0, 0, 0);
                    centerPanel.setLayoutParams(centerParams);
                    centerPanel.setGravity(Gravity.CENTER);
                    centerPanel.setOrientation(LinearLayout.HORIZONTAL);

                    mainRow.addView(centerPanel);
                    addControlButtons(centerPanel);

                    View rightContainer;

                    if (rtlMode) {
                        rightContainer = highlighter;
                    } else {
                        rightContainer = repeatButton;
                    }

                    mainRow.addView(rightContainer);
                    rightContainer.setVisibility(View.VISIBLE);
                }

                if (singleTrack) {
                    if (shuffleButton != null) {
                        shuffleButton.setOnClickListener(new MenuClickListener(this, 1));
                    }

                    if (loopButton != null) {
                        loopButton.setOnClickListener(new MenuClickListener(this, 2));
                    }

                    if (sleepTimerText != null) {
                        sleepTimerText.setOnClickListener(new MenuClickListener(this, 3));
                    }
                } else {
                    // The settings button works only with an enabled menu. Otherwise it is GONE
                    // for single-track books or without repeat mode, and INVISIBLE, keeping its
                    // space, in the remaining case.
                    if (hasNotes()) {
                        repeatButton.setOnClickListener(new MenuClickListener(this, 0));
                    } else {
                        int visibility;
                        boolean gone = singleTrack || !isRepeatModeAvailable();

                        if (gone) {
                            visibility = View.GONE;
                        } else {
                            visibility = View.INVISIBLE;
                        }
                        repeatButton.setVisibility(visibility);
                    }
                }

                // With repeat mode available, the repeat button reports changes to
                // PlaybackListener kind 4. Otherwise it is GONE for single-track books or without
                // menus, and INVISIBLE in the remaining case.
                if (isRepeatModeAvailable()) {
                    highlighter.setListener(new PlaybackListener(this, 4));
                } else {
                    int visibility;
                    boolean gone = singleTrack || !hasNotes();

                    if (gone) {
                        visibility = View.GONE;
                    } else {
                        visibility = View.INVISIBLE;
                    }
                    highlighter.setVisibility(visibility);
                }

                if (!singleTrack) {
                    innerContainer.addView(bottomBar2 = createSpacerLayout(18));
                    LinearLayout bottomBar = bottomBar2;

                    TextView timePlayedTextView = new TextView(getActivity());
                    LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                    textParams.setMargins(0, 0, 0, 0);
                    timePlayedTextView.setLayoutParams(textParams);
                    timePlayedTextView.setPadding(dpToPx(12), dpToPx(3), dpToPx(8), dpToPx(3));
                    timePlayedTextView.setTextColor(-7829368);
                    Paint textPaint = timePlayedTextView.getPaint();

                    // Each time label gets a minimum width that fits "00:00" plus its padding, so
                    // it does not shrink as the digits change.
                    float textWidth = textPaint.measureText("00:00");
                    int calculatedWidth = (int) Math.ceil(textWidth);
                    int minWidth = calculatedWidth + timePlayedTextView.getPaddingLeft();
                    timePlayedTextView.setMinWidth(minWidth + timePlayedTextView.getPaddingRight());
                    bottomBar.addView(timePlayedTextView);

                    SeekBar mediaSeekBar = new SeekBar(getActivity());
                    seekBar = mediaSeekBar;

                    LinearLayout.LayoutParams seekParams = new LinearLayout.LayoutParams(0, dpToPx(30));

                    seekParams.weight = 1.0f;
                    seekParams.setMargins(0, 0, 0, 0);
                    mediaSeekBar.setLayoutParams(seekParams);
                    mediaSeekBar.setMax(2000);

                    mediaSeekBar.setOnSeekBarChangeListener(new PlaybackListener(this, 5));
                    bottomBar.addView(mediaSeekBar);

                    TextView totalTimeTextView = new TextView(getActivity());
                    LinearLayout.LayoutParams timeParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                    timeParams.setMargins(0, 0, 0, 0);
                    totalTimeTextView.setLayoutParams(timeParams);
                    totalTimeTextView.setPadding(dpToPx(8), dpToPx(3), dpToPx(12), dpToPx(3));
                    totalTimeTextView.setTextColor(-7829368);
                    Paint totalPaint = totalTimeTextView.getPaint();

                    float totalWidth = totalPaint.measureText("00:00");
                    int totalWidthInt = (int) Math.ceil(totalWidth);
                    int totalMinWidth = totalWidthInt + totalTimeTextView.getPaddingLeft();
                    totalTimeTextView.setMinWidth(totalMinWidth + totalTimeTextView.getPaddingRight());
                    bottomBar.addView(totalTimeTextView);

                    durationText = timePlayedTextView;
                    subtitleView = totalTimeTextView;
                    bottomBar2.setVisibility(View.GONE);
                }
            }
        }

        // After building, a section without timing segments gets its missing files queued; then
        // colours and state are applied.
        BookPosition playerState = buildPlayerState();
        PlaybackState timing = findItem((BookDocument) playerState.document, (Section) playerState.section);

        if (timing != null && !timing.hasExtras()) {
            AudioDownloadManager cacheManager = getCacheStore();
            cacheManager.queueFiles((BookDocument) playerState.document, (Section) playerState.section);
        }

        applyThemeColors();
        updateAudioState();
    }

    /**
     * Creates the play/pause button with the configured style and size.
     */
    public final void createPlayButton() {
        // Play button style: a filled circle for single-track books, otherwise the
        // "audio-play-button-style" setting (arrow by default). Its padding is 4 dp across and 2
        // dp up and down, each plus 8 dp for single-track books. Example at 3 px per dp with a 48
        // px single-track button: 12 + 24 = 36 px on each side, so 120 px wide.
        FragmentActivity activity = getActivity();
        PlaybackButton button = null;
        MarkerShape defaultStyle = null;
        if (activity != null) {
            button = new PlaybackButton(activity);
            SettingsList styleSettings = getConfig().getSettings();
            MarkerShape arrowStyle = MarkerShape.ARROW;
            String styleName = styleSettings.getString("audio-play-button-style", "arrow");
            MarkerShape style = styleName != null ? (MarkerShape) MarkerShape.BY_VALUE.get(styleName) : defaultStyle;
            button.setButtonStyle(isSingleTrack() ? MarkerShape.FILLED_CIRCLE : style);
            button.setButtonSize(getAudioButtonSize());
            int horizontalBase = dpToPx(4);
            int verticalBase = dpToPx(2);
            int extra;
            if (isSingleTrack()) {
                extra = dpToPx(8);
            } else {
                extra = 0;
            }
            int buttonSizeInPixels = button.getButtonSizeInPixels();
            int vertical = verticalBase + extra;
            int horizontal = horizontalBase + extra;
            setupIconButton(button, 14, 10, horizontal * 2 + buttonSizeInPixels, vertical * 2 + buttonSizeInPixels, 0);
            button.updateState(button.getAudioState(), -7829368);
            setSelectableBackground(button);
            button.setPadding(horizontal, vertical, horizontal, vertical);
        }
        audioButtonController = button;
        button.setOnClickListener(new MenuClickListener(this, 11));
    }

    /**
     * Configures a pager's background, page transformer, adapter, current page and scroller.
     */
    public final void setupPager(CustomViewPager pagerView, BookPagerAdapter adapter, BookDocument book) {
        // Configures one pager: background, slide transformer, the audio controls and tabs for the
        // primary pager, the adapter and start page, and a 250 ms scroller.
        boolean isPrimaryPager = (pagerView == pager);
        boolean isHdImagery = BookDocument.isPictureStory(book);

        if (isHdImagery && isLandscape()) {
            pagerView.setBackgroundColor(Color.BLACK);
        } else {
            // Two-pane pagers use "ui.pane1" and "ui.pane2", otherwise "ui.background"; landscape
            // picture stories are black.
            final String section = (getConfig().paneMode == PaneMode.TWO_PANE)
                    ? (pagerView == pager ? "ui.pane1" : "ui.pane2")
                    : "ui.background";
            final String backgroundColor = getConfig().getStyleValue(section, "background-color");

            final int pgColor = AppUtils.parseColorOrDefault(-1, backgroundColor);
            pagerView.setBackgroundColor(pgColor);
        }
        TransitionType pageTransformClass = TransitionType.SLIDE;

        ViewPagerTransformer viewPagerTransformer = new ViewPagerTransformer();
        viewPagerTransformer.pageMode = pageTransformClass;

        pageTransformer = viewPagerTransformer;
        pagerView.setPageTransformer(false, viewPagerTransformer);

        // For the primary pager of a book with audio, picture stories and audio books set the
        // pool's paused flag so the bar shows. The controls are built before the adapter creates
        // its pages.
        if (isPrimaryPager) {
            if (book != null && book.hasAudioContent()) {
                PlayerPool pagerSettings = getAppSettings();
                boolean isPlaying = (pagerSettings != null) && pagerSettings.paused;

                if (!isPlaying && (book.isPictureStoryType() || book.isAudio())) {
                    pagerSettings = getAppSettings();
                    if (pagerSettings != null) {
                        pagerSettings.paused = true;
                    }
                }
            }
            buildPlaybackControls();
        }

        pagerView.setAdapter(adapter);

        int targetPosition = -1;
        if (book != null) {
            Section section = getCurrentSection();
            targetPosition = computeVerseIndex(book, section);
        }

        // A valid start page turns swiping on or off for the book. With no book, the adapter is
        // marked user-visible and swiping is switched off.
        if (targetPosition >= 0) {
            setPagerSwipeable(pagerView, book);
            pagerView.setCurrentItem(targetPosition, false);
        } else if (isPrimaryPager) {
            pagerAdapter.setUserVisible(true);
            pager.setSwipeable(false);
        } else if (pagerView == secondaryPager) {
            pagerAdapterCopy.setUserVisible(true);
            secondaryPager.setSwipeable(false);
        }

        if (isPrimaryPager) {
            rebuildTabs();
        }

        // Replaces ViewPager's private scroller to set the page scroll duration
        try {
            // ViewPager keeps its scroller in a private field, so reflection replaces it with a
            // 250 ms DurationScroller. If the field is missing or not accessible, the default
            // scroller stays.
            fieldRef = ViewPager.class.getDeclaredField("mScroller");
            fieldRef.setAccessible(true);

            final DecelerateInterpolator interpolator = new DecelerateInterpolator();
            final DurationScroller fastScroller = new DurationScroller(pagerView.getContext(), interpolator);

            fastScroller.duration = 250;
            pageRecord = fastScroller;

            fastScroller.duration = 250;

            fieldRef.set(pagerView, fastScroller);
        } catch (NoSuchFieldException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e2) {
        }
    }

    /**
     * Updates the seek bar and time labels for the current playback position.
     */
    public final void updateProgress() {
        // Section-level progress on the bottom row. It is skipped without a seek bar, a book or
        // audio, and done differently for landscape picture stories.
        BookPosition playerState = buildPlayerState();
        BookDocument doc = (BookDocument) playerState.document;
        PlayerPool pagerSettings = getAppSettings();
        AudioState audioState = (pagerSettings != null) ? pagerSettings.state : AudioState.OFF;
        SeekBar sb = seekBar;

        // Nothing to update without a seek bar, a book or active audio
        if (sb == null || doc == null || audioState == AudioState.OFF) {
            return;
        }

        // Picture stories in landscape have their own progress display
        if (isLandscape() && BookDocument.isPictureStory(doc)) {
            updatePictureStoryProgress(playerState);
            return;
        }

        if (bottomBar2 != null) {
            if (shouldShowSeekBar(playerState)) {
                // Position is the current slot's position plus the durations of all earlier slots
                PlayerPool pagerSettings2 = getAppSettings();
                PlayerSlot currentSlot = (pagerSettings2 != null) ? pagerSettings2.getSlot(pagerSettings2.currentIndex) : null;

                long currentPosition = 0;
                if (currentSlot != null) {
                    AudioEngine mediaPlayer = currentSlot.player;
                    if (mediaPlayer != null && mediaPlayer.prepared) {
                        // A loaded slot counts from its position field minus the time left in the
                        // engine; any other slot uses the engine's position. Example: position
                        // 30000, duration 10000, engine at 4000 gives 30000 - 6000 = 24000 ms. The
                        // durations of all earlier slots are then added.
                        currentPosition = currentSlot.loaded
                                ? currentSlot.position - (mediaPlayer.getDuration() - mediaPlayer.getPosition())
                                : mediaPlayer.getPosition();
                    }

                    for (int i = 0; i < pagerSettings2.currentIndex; i++) {
                        PlayerSlot s = (PlayerSlot) pagerSettings2.players.get(i);
                        currentPosition += s.duration;
                    }
                }

                long totalDuration = computeDuration((Section) playerState.section);
                // A duration of 0 gives 0 progress instead of a division.
                double fraction = (totalDuration > 0) ? (double) currentPosition / totalDuration : 0.0;
                int newProgress = (int) (sb.getMax() * fraction);

                bottomBar2.setVisibility(View.VISIBLE);
                sb.setProgress(newProgress);

                if (durationText != null) {
                    String timeStr = formatTime(currentPosition);
                    durationText.setText(timeStr);
                }

                if (subtitleView != null) {
                    String durationStr = formatTime(totalDuration);
                    subtitleView.setText(durationStr);
                }

            } else {
                bottomBar2.setVisibility(View.GONE);
            }
        }

    }

    public View headerView;
    public View footerView;
    public BookDocument currentBook;
    public TextView captionView;
    public int focusState = -1;
    public final ArrayList pageViews = new ArrayList<>();
    public String pendingText = null;
    public boolean initialized = false;

    public final LinearLayout createSpacerLayout(int bottomMargin) {
        // Full-width horizontal row with its content centred (gravity 17) and the given bottom
        // margin.
        LinearLayout spacer = new LinearLayout(getActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, bottomMargin);
        spacer.setLayoutParams(params);
        spacer.setGravity(17);
        spacer.setOrientation(0);
        return spacer;
    }

    public final void playSection(Section chapter, AudioService audioService) {
        // Plays a section's auxiliary audio. A page whose audio continues from the previous page
        // is walked back to the page where it starts. Example: page 5 continues 4, which continues
        // 3, so page 3's metadata is used.
        if (chapter != null) {
            PlaybackState item = chapter.metadata;
            BookDocument book = getLibraryStore();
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
                // When audio plays and the walk moved to an earlier page, the running audio is
                // left alone and the listener completes at once. Otherwise any playing audio is
                // released and the auxiliary timing is looked up, and the listener runs from that
                // lookup; every other path completes it at once.
                if (!playing || !moved) {
                    if (playing) {
                        releaseAudioSource();
                    }
                    if (item.hasAuxLabel()) {
                        PlaybackListener callback = new PlaybackListener(this, 0);
                        ResourceEntry resource = resolveAudioSource(item.getAuxTiming());
                        MediaItem2 request = new MediaItem2(getLibraryStore(), resource, item.getAuxTiming(), null);
                        request.source = audioService;
                        findAudioFile(request, callback);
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
        // While the activity's sleep timer runs, its countdown replaces the timer button;
        // otherwise the button shows. Both views and the activity are needed.
        if (this.loopButton != null && this.sleepTimerText != null && this.audioEventListener != null) {
            if (((BaseReaderActivity2) this.audioEventListener).getAudioTimerRemaining() > 0L) {
                this.sleepTimerText.setText(((BaseReaderActivity2) this.audioEventListener).formatAudioTimer());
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
        // The host activity must implement the page-change, audio-event and selected-text
        // listeners; a missing one throws a ClassCastException that names it.
        super.onAttach(context);
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                this.pageChangeListener = (ViewPager.OnPageChangeListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(TextFormat.concat(activity, " must implement OnPageChangeListener"));
            }
            try {
                this.audioEventListener = (AudioSettingsMenuListener) activity;
            } catch (ClassCastException e2) {
                throw new ClassCastException(TextFormat.concat(activity, " must implement OnAudioEventListener"));
            }
            try {
                this.playbackListener = (SelectedTextListener) activity;
            } catch (ClassCastException e3) {
                throw new ClassCastException(TextFormat.concat(activity, " must implement OnSelectedTextListener"));
            }
        }
    }

    @Override // android.media.AudioManager.OnAudioFocusChangeListener
    public final void onAudioFocusChange(int focusChange) {
        // Gaining focus needs nothing; a permanent or transient loss pauses, and other changes are
        // ignored.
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
        // configChanging stays set for the whole rebuild. Picture stories rebuild the page and
        // controls for the new orientation. Two-pane books run loadBook, whose setupPanes lays the
        // panes out for the new orientation. Insets are requested at the end.
        super.onConfigurationChanged(newConfig);
        this.configChanging = true;
        if (BookDocument.isPictureStory((BookDocument) buildPlayerState().document)) {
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
                getBottomBarContainer().removeView(this.topDivider);
                this.topDivider = null;
            }
            if (this.controlBar != null) {
                this.container.removeView(this.controlBar);
                this.controlBar = null;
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
        // configChanging stays true until the method returns, also on an exception, so
        // updateAudioButtons does not animate during setup.
        boolean enabled = true;
        this.configChanging = true;
        Bundle args = getArguments();
        if (args != null) {
            // The random fragment id from newInstance.
            this.instanceId = args.getInt("fragment-id", 0);
        }
        logDebug("onCreateView");
        try {
            this.rootView = inflater.inflate(R.layout.fragment_reader_audio_headless_2, container, false);
            LinearLayout v = (LinearLayout) this.rootView;
            this.tabLayout = (TabLayout) v.findViewById(R.id.audio_tab_layout);
            // Views from an earlier creation are dropped so that the bars are built again.
            this.tabLayout.addOnTabSelectedListener(new TabSelectionListener(this));
            if (this.topDivider != null) {
                getBottomBarContainer().removeView(this.topDivider);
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
                // Audio across books only with "book-swipe-between-books" and no quiz.
                if (!hasFeature("book-swipe-between-books") || BookDocument.isQuiz(getLibraryStore())) {
                    this.audioAvailable = false;
                } else {
                    this.audioAvailable = enabled;
                }
                applyOrientationSetting();
                loadBook();
                scheduleDelayedUpdate();
                if (!BookDocument.isQuiz(getLibraryStore())) {
                    populateBottomBar(MenuItemType.BOOK, "");
                }
                updateBookOptions();
            }
            return this.rootView;
        } finally {
            this.configChanging = false;
        }
    }

    /**
     * Weak sets of players that already got their callbacks in onResume. A later resume does not
     * add the callbacks again, and the sets do not keep released players alive.
     */
    private final java.util.Set<AudioEngine> slotCallbackPlayers = Collections.newSetFromMap(new java.util.WeakHashMap<AudioEngine, Boolean>());
    private final java.util.Set<AudioEngine> currentCallbackPlayers = Collections.newSetFromMap(new java.util.WeakHashMap<AudioEngine, Boolean>());

    @Override
    public final void onResume() {
        super.onResume();
        // Callbacks are added only for players that are not yet in the sets.
        PlayerPool appSettings = getAppSettings();
        if (appSettings != null) {
            // Every pooled player gets a kind-2 callback and the current player gets a kind-3 one,
            // each only once per player. Playback then restarts if isPlaying reports true.
            Iterator<PlayerSlot> it = appSettings.players.iterator();
            while (it.hasNext()) {
                AudioEngine p = it.next().player;
                if (p != null && slotCallbackPlayers.add(p)) {
                    p.addCallback(new PlaybackListener(this, 2));
                }
            }
            PlayerPool appSettings2 = getAppSettings();
            AudioEngine current = null;
            if (appSettings2 != null) {
                current = appSettings2.currentPlayer;
            }
            if (current != null && currentCallbackPlayers.add(current)) {
                current.addCallback(new PlaybackListener(this, 3));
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
        if (this.sleepTimer != null) {
            this.sleepTimer.cancel();
            this.sleepTimer.purge();
            this.sleepTimer = null;
        }
    }

    @Override
    public final LinearLayout getBottomBarContainer() {
        return (LinearLayout) ((LinearLayout) this.rootView).findViewById(R.id.reader_content_holder);
    }

    public final AppCompatImageButton createFloatingButton(int iconRes) {
        // Image button for the bottom row; returns null without an activity. Its height is the
        // icon plus the space above it: 24 + (56 - 24) / 2 = 40 dp at the normal tab height.
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return null;
        }
        AppCompatImageButton button = new AppCompatImageButton(activity);
        int iconSize = dpToPx(24);
        int padding = dpToPx(12);
        int topMargin = (getTabHeight() - iconSize) / 2;
        setupIconButton(button, 0, 1, -2, iconSize + topMargin, 0);
        setButtonIcon(button, iconRes, -7829368);
        setSelectableBackground(button);
        button.setPadding(padding, 0, padding, 0);
        return button;
    }

    public final void loadBook() {
        // The book id comes from the session's current book, then the stored bookId, then the
        // "book-id" argument. Nothing happens without one.
        BookDocument book = getLibraryStore();
        String bookId;
        if (book != null) {
            bookId = book.pageLabel;
        } else if (StringUtils.isNotBlank(this.bookId)) {
            bookId = this.bookId;
        } else {
            Bundle args = getArguments();
            if (args != null) {
                bookId = args.getString("book-id");
            } else {
                bookId = "";
            }
        }
        if (StringUtils.isNotBlank(bookId)) {
            this.bookId = bookId;
            BookModel model = getQueue();
            BookDocument loadedBook;
            if (model != null) {
                loadedBook = model.sections.findNamed(bookId);
                getBookContext().setCurrentChapter(loadedBook);
                // An empty book is loaded with its siblings and a picture story loads every page;
                // then the session finishes loading the book.
                if (loadedBook != null) {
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
            PaneMode mode = context.readerSettings.paneMode;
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
            // The chosen mode is written to the settings before the panes are built, since
            // setupPanes reads it.
            getConfig().paneMode = mode;
            setupPanes(loadedBook);
        }
    }

    public final void updateAudioState() {
        // Shows PLAYING when either the requested mode or the pool's current player is playing;
        // otherwise the pool's stored state, or OFF without a pool.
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
        // Shortcut for a wrap-content button with a grey icon; the arguments go to setupIconButton
        // and setButtonIcon through createAudioButton.
        return createAudioButton(iconRes, weight, marginValue, -2, -2, 0, -7829368);
    }

    public final boolean hasPlayableAudio() {
        // True when the current position has a timing item with a main or auxiliary label.
        BookPosition position = buildPlayerState();
        if (BookPosition.isValid(position)) {
            PlaybackState metadata = BaseReaderFragment.findItem((BookDocument) position.document, (Section) position.section);
            if (metadata != null && (metadata.hasLabel() || metadata.hasAuxLabel())) {
                return true;
            }
        }
        return false;
    }

    public final void updateAudioButtons(AudioState state) {
        // The views may only be changed on the main thread, so a call from another thread is
        // reposted there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            this.mainHandler.post(new DualDispatchRunnable(this, state, 1));
            return;
        }
        if (this.audioEnabled) {
            PlayerPool appSettings = getAppSettings();
            // The pool's paused flag decides whether the audio bar is in use; single-track books
            // set it themselves.
            boolean isCurrent = appSettings != null && appSettings.paused;
            Log.i("AB-Audio", "Updating audio toolbar buttons for state: " + state.name());
            updateNotificationControls();
            if (!BookDocument.isQuiz(getLibraryStore())) {
                int tabIndex = getBookContext().getTabIndex(0);
                ContentTab page;
                // A tab at position 3 hides the audio controls
                if (tabIndex <= 0 || (page = getBookContext().getPage(tabIndex)) == null || page.position != 3) {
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
                    if (appSettings != null) {
                        appSettings.state = state;
                    }
                    if (!hasControlBar()) {
                        return;
                    }
                    // Ordinals 0 and 4 hide the bars; 1 shows the playing icon, 2 the paused one
                    // and 3 the preparing one.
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
                            // On an overlay picture story, while playing, the controls slide away
                            // after 2500 ms, unless the views are being rebuilt or the book is
                            // single-track.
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
                    // On overlay bars the menu button and the bookmark button swap according to
                    // isActivityActive.
                    if (isSinglePaneBook()) {
                        boolean active = isActivityActive();
                        setButtonVisible(this.menuButton, active);
                        setButtonVisible(this.bookmarkButton, !active);
                        this.controlBar.requestLayout();
                    }
                    updateProgress();
                    boolean repeatEnabled = true;
                    // The available repeat modes are the session's mode for the page, stop at end,
                    // and repeat page, plus repeat selection when the page has verse keys and is
                    // playable.
                    if (isRepeatModeAvailable()) {
                        EnumSet<RepeatMode> supported = EnumSet.noneOf(RepeatMode.class);
                        BookPosition position = buildPlayerState();
                        BookDocument currentFile = (BookDocument) position.document;
                        Section currentChapter = (Section) position.section;
                        supported.add(getBookContext().resolveRepeatMode(currentFile, currentChapter));
                        supported.add(RepeatMode.REPEAT_OFF_STOP_AT_END_OF_PAGE);
                        supported.add(RepeatMode.REPEAT_PAGE);
                        if (currentChapter != null && StringUtils.isNotBlank(currentChapter.firstVerse()) && currentChapter.isPlayable()) {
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
                        int hiddenVisibility = hasNotes() ? View.INVISIBLE : View.GONE;
                        // Without repeat modes, the repeat button is INVISIBLE while a menu is
                        // enabled and GONE otherwise.
                        this.highlighter.setVisibility(!repeatEnabled ? hiddenVisibility : View.VISIBLE);
                    }
                    updateSubtitleVisibility();
                    requestInsets();
                    return;
                }
            }
            // Quiz books and the filter tab hide the audio bars.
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
    public final LinearLayout getMainContainer() {
        return (LinearLayout) this.rootView;
    }

    public final AppCompatImageButton createAudioButton(int iconRes, int marginDips, int topMarginDips, int height, int bottomMarginDips, int colorRes, int color) {
        // Returns null without an activity. The icon is tinted, and the padding is 5 dp across and
        // 8 dp up and down.
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return null;
        }
        AppCompatImageButton button = new AppCompatImageButton(activity);
        setupIconButton(button, marginDips, topMarginDips, height, bottomMarginDips, colorRes);
        setButtonIcon(button, iconRes, color);
        setSelectableBackground(button);
        int padding = dpToPx(5);
        int vPadding = dpToPx(8);
        button.setPadding(padding, vPadding, padding, vPadding);
        return button;
    }

    public final boolean shouldShowSeekBar(BookPosition position) {
        // Reads "audio-seekbar-style", default SHOW_IF_NO_TIMING_INFO. Ordinal 1 shows the seek
        // bar for pages with notes. Ordinal 2 shows it for pages with notes in audio books, or
        // when the item has no timing segments and either no files or a single file of at least an
        // hour (3600000 ms). Every other case hides it.
        Section page = (Section) position.section;
        if (page != null) {
            String seekbarValue = getConfig().getSettings().getString("audio-seekbar-style", "");
            TimingInfoMode mode;
            if (seekbarValue != null) {
                mode = (TimingInfoMode) TimingInfoMode.byValue.get(seekbarValue);
            } else {
                mode = null;
            }
            int ordinal = (mode == null ? TimingInfoMode.SHOW_IF_NO_TIMING_INFO : mode).ordinal();
            if (ordinal == 1) {
                return page.hasNotes();
            }
            if (ordinal == 2 && page.hasNotes()) {
                PlaybackState item = BaseReaderFragment.findItem((BookDocument) position.document, (Section) position.section);
                if (((BookDocument) position.document).isAudio() || !item.hasExtras() && (!item.hasSegments()
                        || ((ArrayList) item.getSegments()).size() == 1 && ((app.captions.MediaItem2) ((ArrayList) item.getSegments()).get(0)).timestamp >= 3600000L)) {
                    return true;
                }
            }
        }
        return false;
    }

    public final void applyTabColors() {
        // All states share one icon colour and one text colour, and custom tab views are tinted
        // through their ids 10 and 20. At night the indicator is a fixed light grey.
        int i = 0;
        int background = getThemeColor(0, "ui.book.tabs", "background-color");
        this.tabLayout.setBackgroundColor(background);
        if (getBookContext().readerSettings.isNightTheme()) {
            this.tabLayout.setSelectedTabIndicatorColor(-3355444);
        } else {
            int indicatorColor = getThemeColor(0, "ui.book.tabs", "color");
            this.tabLayout.setSelectedTabIndicatorColor(indicatorColor);
        }
        int[] defaultState = new int[0];
        int[][] states = {{-android.R.attr.state_checked}, {android.R.attr.state_checked}, defaultState};
        int[] iconColors = new int[3];
        int iconColor = AppUtils.parseColorOrDefault(-16777216, getConfig().getStyleValue("ui.book.tabs.icon", "color"));
        iconColors[0] = iconColor;
        iconColors[1] = iconColor;
        iconColors[2] = iconColor;
        ColorStateList iconTint = new ColorStateList(states, iconColors);
        this.tabLayout.setTabIconTint(iconTint);
        int[] textColors = new int[3];
        int textColor = AppUtils.parseColorOrDefault(-16777216, getConfig().getStyleValue("ui.book.tabs.text", "color"));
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
    public final int getFragmentType() {
        return 50;
    }

    public final ImageView createScrollArrow(HorizontalScrollView scrollView, int drawableRes, int tintColor, int direction) {
        // Scroll arrow at one edge of the bar, 60% opaque, and not read by accessibility services
        // (2 = IMPORTANT_FOR_ACCESSIBILITY_NO). A negative direction puts it at the start.
        ImageView arrow = new ImageView(getActivity());
        arrow.setImageResource(drawableRes);
        arrow.setColorFilter(tintColor);
        arrow.setAlpha(0.6f);
        arrow.setImportantForAccessibility(2);
        arrow.setClickable(true);
        arrow.setFocusable(true);
        setSelectableBackground(arrow);
        arrow.setOnClickListener(new ScrollClickListener(this, scrollView, direction));

        int sizePx = dpToPx(24);
        int marginPx = dpToPx(8);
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
        // The overlay picture-story layout: a picture story shown in landscape.
        BookPosition position = buildPlayerState();
        return usesOverlayControls() && BookDocument.isPictureStory((BookDocument) position.document);
    }

    public View dividerView;
    public View shadeView;
    public DisplaySettings displaySettings;
    public LinearLayout bottomBar;
    public TextView timeCounterView;
    // Toolbar action registry, in display order
    public final LinkedHashMap<AppCompatImageButton, Object> actions = new LinkedHashMap<>();

    /**
     * Whether border lines are enabled for the current page.
     */
    public final boolean isBorderEnabled() {
        // Phone-sized screens never get borders. Otherwise the session decides for the position,
        // and then "border-enabled" (default true) applies.
        if (!isCompactDisplay()) {
            ReaderSession session = getBookContext();
            BookPosition pageState =
                    session.positionFor(session.getFirstPanelBook(), session.currentChapter);
            boolean enabled = getBookContext()
                    .shouldShowBorder(pageState);
            return enabled
                    ? getSettings().featureFlags.getBoolean("border-enabled", true)
                    : enabled;
        }
        return false;
    }

    /**
     * Builds the text-select bar. In scrollable mode the bar content is wrapped
     * in a horizontal scroller with scroll arrows floating over its edges.
     */
    public final ChapterShareManager createSelectionBar(int textSize, boolean floatingArrows) {
        // The first argument tints the arrows. In fixed mode the buttons sit in a tab-height row
        // under a 4 dp gradient bar. In scrolling mode they are wrapped in a horizontal scroller
        // with arrows, whose visibility is refreshed on layout and on scroll. The returned manager
        // holds the root, the gradient bar and the button row, plus the arrows in scrolling mode.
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

            // Holds the previous child width across layout callbacks.
            final int[] prevChildWidth = {-1};
            barScroll.addOnLayoutChangeListener(
                    new ButtonBarLayoutListener(AudioPlayerFragment.this,
                            prevChildWidth, barScroll, navBar, updateArrows));

            barScroll.getViewTreeObserver().addOnScrollChangedListener(() -> updateArrows.run());

            root.addView(wrapper);

            // Selected row background
            int selectedColor = AppUtils.parseColorOrDefault(
                    -1,
                    getConfig().getStyleValue(
                            "ui.bar.text-select", "background-color")
            );
            navBar.setBackgroundColor(selectedColor);

            ChapterShareManager tr = new ChapterShareManager(root, colorBar, navBar);
            tr.listeners = leftArrow;
            tr.holder = rightArrow;
            return tr;
        } else {
            root.addView(navBar);

            // Selected row background
            int selectedColor = AppUtils.parseColorOrDefault(
                    -1,
                    getConfig().getStyleValue(
                            "ui.bar.text-select", "background-color")
            );
            navBar.setBackgroundColor(selectedColor);
        }

        return new ChapterShareManager(root, colorBar, navBar);
    }

    public final void setButtonIcon(AppCompatImageButton b, int id, int color) {
        // Null-safe; an icon that cannot be loaded leaves the button as it is.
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
        // Applies only in icons-only mode, and only once the select bar and its overflow button
        // exist.
        SettingsList vs = getVerseSettings();
        ToolbarStyle mode = ToolbarStyle.ICONS_WITH_LABELS;
        String styleKey =
                vs.getString("text-select-toolbar-style",
                        "icons-with-labels");
        if (styleKey != null) {
            ToolbarStyle parsed =
                    (ToolbarStyle) ToolbarStyle.byValue.get(styleKey);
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

        LinearLayout navBar = (LinearLayout) bar.context;
        int barWidth = navBar.getWidth()
                - navBar.getPaddingLeft()
                - navBar.getPaddingRight();
        if (barWidth <= 0) {
            return;
        }
        int minBtnWidth = dpToPx(48);
        // Example: a 500 px bar at 3 px per dp fits 500 / 144 = 3 buttons. With version compare, a
        // filter tab, or more active buttons than fit, one slot goes to the overflow button,
        // leaving 2.
        int capacity = barWidth / minBtnWidth;
        int fitCount = Math.max(1, capacity);

        int activeCount = 0;
        for (AppCompatImageButton btn : actions.keySet()) {
            if (Boolean.TRUE.equals(buttonStates.get(btn))) {
                activeCount++;
            }
        }

        boolean hasVersions = hasFeature("compare-versions")
                && getBookContext().books.size() > 1;
        boolean hasMultipleTabsFlag = findSectionTabIndex() > 0;
        if (hasVersions || hasMultipleTabsFlag
                || activeCount > fitCount) {
            // Keep room for the overflow button
            fitCount = Math.max(0, fitCount - 1);
        }

        int shown = 0;
        boolean anyOverflow = false;
        // Active buttons are shown in registration order until the slots are full; the rest move
        // behind the overflow button.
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

        boolean showOverflow = hasVersions || hasMultipleTabsFlag || anyOverflow;
        menuButton2.setVisibility(
                showOverflow ? View.VISIBLE : View.GONE);
    }

    /**
     * Prepares a player for one of the bundled sounds, chosen by the duration.
     * Returns null if the sound could not be loaded.
     */
    public final AudioEngine loadRawAudio(long duration) {
        // Durations above 10000 ms pick the other bundled resource. The resource is opened only to
        // get its URI, which becomes the player's media item. On failure the engine is released
        // and null is returned.
        AudioEngine mp = new AudioEngine(getContext());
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
                dataSource.open(dataSpec);
                Uri mediaUri = dataSource.getUri();
                if (mediaUri != null) {
                    MediaItem mediaItem = MediaItem.fromUri(mediaUri);
                    player.addMediaItem(mediaItem);
                    return mp;
                }
            } catch (RawResourceDataSource.RawResourceDataSourceException e) {
            } finally {
                try {
                    dataSource.close();
                } catch (RawResourceDataSource.RawResourceDataSourceException e) {
                }
            }
        }

        mp.release();
        return null;
    }

    public final void enqueueAudio(BookEntry file, boolean b) {
        PlaybackListener callback = new PlaybackListener(this, 10);
        if (b) {
            postBarActionDeferred(getCacheStore().buildNotification(file));
        }
        AudioDownloadManager mgr = getCacheStore();
        TaggedCallback queue = mgr.downloadQueue;
        queue.addItem(file);
        mgr.listener = callback;
        // completedCount is set to the queue's size after the item is added.
        mgr.completedCount = queue.size2();
        // Start downloading if this is the only queued item
        if (queue.size2() == 1) {
            mgr.processNextDownload();
        }
    }

    /**
     * Whether control bar is currently visible.
     */
    public final boolean isControlsShowing() {
        boolean showing = false;
        // An overlay bar that slid away counts as hidden although it stays VISIBLE.
        if (hasControlBar()) {
            showing = controlBar.getVisibility() == View.VISIBLE;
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
        // Despite the name, applies the landscape text size to both current pages and their
        // neighbours.
        int prefSize = getConfig().landscapeTextSize;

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
        // Single-file story books use the single-track controls.
        return BookDocument.isSingleFileStory(getLibraryStore());
    }

    /**
     * Asks to download the audio (or downloads it directly if allowed),
     * provided a network connection is available.
     */
    public final void requestAudioDownload(MediaItem2 item) {
        // Without a network, a message is shown and the buttons go back to paused. With automatic
        // download allowed, the download is queued; otherwise a dialog asks first, offering an
        // option to download automatically, and TaggedCallback 13 handles the answer.
        if (getContext() == null) {
            return;
        }

        boolean online = FileManager.isNetworkAvailable(requireContext());
        Translator translator = Translator.INSTANCE;
        if (!online) {
            showMessageOnUi(
                    translator.translate("Audio_Download_Connect"));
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
            ((ArrayList) msg.checkboxes).add(autoDownloadLabel);
            msg.useDefaultButtons();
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
        // Single-file stories show rewind, forward, nextButton2 and shuffleButton. Items with
        // audio show rewind, forward, pause and repeatButton. Other items show rewind and forward,
        // plus nextButton2 and shuffleButton except for picture stories.
        BookPosition state = buildPlayerState();
        PlaybackState item = BaseReaderFragment.findItem(
                (BookDocument) state.document, (Section) state.section
        );
        if (BookDocument.isSingleFileStory((BookDocument) state.document)) {
            setButtonVisible(rewindButton, true);
            setButtonVisible(forwardButton, true);
            setButtonVisible(pauseButton, false);
            setButtonVisible(repeatButton, false);
            setButtonVisible(nextButton2, true);
            setButtonVisible(shuffleButton, true);
        } else if (item != null && item.hasLabel()) {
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
                    BookDocument.isPictureStory((BookDocument) state.document);
            setButtonVisible(nextButton2, !isPicture);
            setButtonVisible(shuffleButton, !isPicture);
        }
    }

    /**
     * Queues the downloads needed for playback: for a picture story, the files
     * of every chapter; otherwise the audio of the current chapter.
     */
    public final void queueAudioPlayback(MediaItem2 item) {
        // Playback waits for the download: the download listener clears the flag when it hands the
        // downloaded audio over.
        getAudioStore().putBoolean("audio-download-needed", true);
        // Picture stories queue the missing audio and timing files of every overlay as one
        // weighted batch with one notification. Other books queue the current section's audio
        // through enqueueAudio.
        boolean isPicture =
                BookDocument.isPictureStory((BookDocument) buildPlayerState().document);

        if (isPicture) {
            BookPosition state = buildPlayerState();
            BookDocument book = (BookDocument) state.document;
            BookModel portion = getQueue();
            TaggedCallback items = new TaggedCallback(26);

            for (Object entry : (ArrayList) book.getOverlays()) {
                PlaybackState ch = (PlaybackState) entry;
                if (ch.needsAudioDownload()) {
                    items.addItem(new DownloadTask(state.model, state.document, ch.flags, ch));
                }
                if (ch.needsTimingDownload()) {
                    items.addItem(new DownloadTask(
                            portion, book, ch.flags,
                            ch.getTimingSource()));
                }
            }
            // An empty batch queues nothing.
            if (items.isEmpty2()) {
                return;
            }
            BookEntry first;
            synchronized (items) {
                first = items.isEmpty2()
                        ? null : items.getItem(0);
            }

            // The first task carries the item to play once its download finishes.
            first.audioItem = item;
            PlaybackListener callback = new PlaybackListener(this, 11);
            items.assignWeights(items.size2());

            postBarActionDeferred(getCacheStore().buildNotification(first));
            AudioDownloadManager mgr = getCacheStore();
            TaggedCallback queue = mgr.downloadQueue;
            int prevSize = queue.size2();
            queue.addAll(items);
            mgr.listener = callback;
            mgr.completedCount = queue.size2();
            // Processing starts only when the queue was empty before; otherwise the download
            // already running continues through the queue.
            if (prevSize == 0) {
                mgr.processNextDownload();
            }
        } else {
            BookPosition state = buildPlayerState();
            PlaybackState item2 = BaseReaderFragment.findItem(
                    (BookDocument) state.document, (Section) state.section
            );
            if (item2 != null) {
                BookEntry download = new DownloadTask(
                        state.model, state.document, item2.flags,
                        item2);
                download.audioItem = item;
                enqueueAudio(download, true);
            }
        }
    }

    public final boolean shouldShowAudio() {
        // Audio is part of the view only for a book allowed across books (audioAvailable) that is
        // not a quiz.
        return audioAvailable
                && !BookDocument.isQuiz(getLibraryStore());
    }

    /**
     * Locates the audio file of the item, either in the app assets or on the
     * device, and reports it to the given handler once found.
     */
    public final void findAudioFile(
            MediaItem2 item,
            app.ui5.ItemActionListener state) {

        // Location ordinal 1, logged as the app assets, completes at once. Ordinals 2 to 4 check
        // for an existing download and otherwise search the device with FindFileTask. Other
        // ordinals do nothing.
        ResourceEntry group = item.group;
        int id = item.id;
        ResourceType location = group != null
                ? group.type
                : ResourceType.ASSETS;

        Log.d("AB-Audio", "Find file #" + id);
        int ordinal = location.ordinal();
        if (ordinal != 1) {
            if (ordinal == 2 || ordinal == 3 || ordinal == 4) {
                app.captions.MediaItem2 audio = item.settings;
                BookModel portion = getQueue();
                BookDocument chapter = item.info;
                if (portion != null
                        && chapter != null) {
                    PlayerSlot segment = item.exception;
                    // Downloads are identified by the collection id, the page label and the slot's
                    // flags, or -1 without a slot.
                    ScriptureReference loc = new ScriptureReference(
                            portion.getBookId(),
                            chapter.pageLabel,
                            segment != null
                                    ? segment.item.flags
                                    : -1);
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

        // Seeks to the segment's start, then makes it current and highlights it with position 2; a
        // null segment clears currentSegment.
        if (segment != null) {
            seekPlayer(player, segment.chapter);
        }
        currentSegment = segment;
        highlightSegment(2, segment);
    }

    public final void refreshPageAt(int position) {
        // Positions outside the adapter are ignored, and only a resumed page updates its top
        // image.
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
        // Builds the selected verses' text and formatted reference and passes them to the
        // activity's text-on-image view, then ends the selection.
        ChapterFragment pane = getActivePane();
        if (pane != null) {
            BookPosition position = pane.getPageState();
            String text = pane.renderer.buildVerseText(pane.getCurrentBook(),
                    (BookDocument) position.document, (Section) position.section, pane.selectedLabels);
            HtmlRenderer renderer = pane.renderer;
            BookModel collection = pane.getCurrentBook();
            BookDocument book = pane.getCurrentDocument();
            Section chapter = pane.chapterInfo;
            ContentsRegistry settings = pane.selectedLabels;
            ScriptureReference reference = HtmlRenderer.buildVerseReference(collection, book, chapter, settings);
            BookModel referenceCollection = pane.getCurrentBook();
            String referenceText = ReaderSession.formatReference(referenceCollection, reference, true, true);
            ((BaseReaderActivity2) pane.actionListener).showTextOnImage(reference, text, referenceText);
            pane.endSelection();
        }
    }

    /**
     * Applies the orientation lock of the current book.
     */
    public final void applyOrientationSetting() {
        // Uses the book's "lock-orientation" setting, overridden to portrait for books that
        // require it and for two-pane mode on phones. Portrait locks the screen; landscape asks
        // the activity for sensor landscape; any other value unlocks it.
        BookDocument book = getLibraryStore();
        if (book != null) {
            String orientation = book.getVersionInfo().getString("lock-orientation", "");
            if (book.requiresPortrait()) {
                orientation = "portrait";
            }
            if (isCompactDisplay()
                    && getConfig().paneMode == PaneMode.TWO_PANE) {
                orientation = "portrait";
            }
            if (orientation != null) {
                if (orientation.equalsIgnoreCase("portrait")) {
                    lockPortrait();
                    return;
                }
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

    /**
     * One of the actions on the text selected in the active page: 1 copy, 2 share, 3 text on
     * image, 4 search (the selection popup's items 5001-5004).
     */
    public final void setAudioOption(int option) {
        ChapterFragment pane = getActivePane();
        if (pane != null) {
            pane.runSelectedTextAction(option);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Members the merged pieces call but none of them declared.

    /**
     * The last location posted for the secondary pane (LocationLoadRunnable), the counterpart of
     * audioRequest for the primary pane.
     */
    public VerseRange pendingSelection = null;

    /** The media item waiting for its queue to finish; cleared when the queue ends. */
    public MediaItem2 queuedItem = null;

    /** A view added below the controls of a multi-track bar; removed when the bar has one track. */
    public View spacer = null;

    public final void setQueuedItem(MediaItem2 item) {
        this.queuedItem = item;
    }

    /** A phone-sized screen: the smaller side is under 600dp. */
    public final boolean isCompactDisplay() {
        FragmentActivity activity = getActivity();
        // smallestScreenWidthDp under 600 ties this to the device's smaller side, whatever the
        // rotation.
        return activity != null && activity.getResources().getConfiguration().smallestScreenWidthDp < 600;
    }

    /** Stops the end-of-book timer (sleepTimer), as onStop does. */
    public final void stopProgressTimer() {
        if (this.sleepTimer != null) {
            this.sleepTimer.cancel();
            this.sleepTimer.purge();
            this.sleepTimer = null;
        }
    }

    /** The audio controls are built and showing. */
    public final boolean isAudioBarVisible() {
        return controlBar != null && controlBar.getVisibility() == View.VISIBLE && !controlsHidden;
    }

    /** The bar is drawn translucent black over the page (see applyThemeColors). */
    public final boolean isAudioBarBlack() {
        return isSinglePaneBook();
    }

    /** A single-track bar takes the page background ("ui.background"), see applyThemeColors. */
    public final boolean isAudioBarOnPageBackground() {
        return isSingleTrack();
    }

    /** The bar over the page is drawn on top of the text (picture stories with overlay controls). */
    public final boolean isAudioBarOverlaid() {
        return isSinglePaneBook();
    }

    /** Picture stories in landscape lay their controls over the picture. */
    public final boolean usesOverlayControls() {
        return isLandscape();
    }

    /**
     * Icons on the translucent black bar are white (-1); resolveColor then skips the style
     * colour.
     */
    public final boolean useSystemColors() {
        return isSinglePaneBook();
    }

    /** An overlaid bar keeps its panels on the page instead of in the bottom bar. */
    public final boolean isBarAtTop() {
        return isAudioBarOverlaid();
    }

    public final int getBarBackgroundColor() {
        return getThemeColor(-1, "ui.bar.action", "background-color");
    }

    /** The size of the book tabs' text ("tab-text-size": small, normal or large). */
    public final TextSize getTabTextSize() {
        String value = getVerseSettings().getString("tab-text-size", "normal");
        return value != null ? (TextSize) TextSize.BY_VALUE.get(value) : null;
    }

    /** Lays the reader out again after a bar or panel was shown or hidden. */
    public final void refreshLayout() {
        if (rootView != null) {
            rootView.requestLayout();
        }
        requestInsets();
    }

    /** Brings the controls up to date with the current colours and audio state. */
    public final void refreshControls() {
        applyThemeColors();
        updateButtonVisibility();
        updateAudioState();
    }

    /** With nothing to play, the buttons show the paused state and the progress is cleared. */
    public final void resetAudioControls() {
        updateAudioButtons(AudioState.PAUSED);
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
    }

    public final void onBottomBarHidden() {
        refreshLayout();
    }

    public final boolean hasAudioToolbar() {
        return controlBar != null;
    }

    public final void hideAudioToolbar() {
        if (controlBar != null) {
            controlBar.setVisibility(View.GONE);
            onBottomBarHidden();
        }
    }

    /** The next chapter's audio is fetched ahead when downloads are automatic. */
    public final boolean isAudioPrefetchEnabled() {
        return app.captions.DownloadPolicy.AUTOMATIC.value.equals(getConfig().getSettings().getString("audio-download-mode", ""));
    }

    /** The help panel's buttons take the audio bar's colours. */
    public final void updatePanelStyles() {
        if (bottomBarB != null) {
            ((LinearLayout) bottomBarB.source).setBackgroundColor(getThemeColor(-1, "ui.bar.audio", "background-color"));
        }
    }

    /** Clears the per-track text views of a multi-track bar before it is built again. */
    public final void resetTrackViews() {
        for (TextView text : pendingItems) {
            ViewGroup parent = (ViewGroup) text.getParent();
            if (parent != null) {
                parent.removeView(text);
            }
        }
        pendingItems.clear();
    }

    /** In landscape a picture story shows which page of the story is current. */
    public final void updatePictureStoryProgress(BookPosition state) {
        BookDocument document = (BookDocument) state.document;
        List pages = document != null ? document.getPages() : null;
        if (seekBar != null && pages != null && !pages.isEmpty()) {
            // Example: with 10 pages and the third page current, the max is 10 and the progress 3.
            // The max is replaced by the page count.
            seekBar.setMax(pages.size());
            seekBar.setProgress(pages.indexOf(state.section) + 1);
        }
    }

    /** The activity shows the page full screen (FLAG_FULLSCREEN, see BaseReaderActivity2.enterFullScreen). */
    public final boolean isFullscreenMode() {
        Activity activity = getActivity();
        // Checks FLAG_FULLSCREEN in the activity window's attributes.
        return activity != null
                && (activity.getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    /** Starts the audio again at the position's section (the current one when it has none). */
    public final void playFrom(BookPosition position) {
        Section section = position != null ? (Section) position.section : null;
        if (section != null) {
            selectVerse(section);
        }
        showAndInitialisePlayer(true);
    }

    /**
     * The repeat-selection mode, once the wait after the track (scheduleRepeatReset) is over:
     * plays the recorded verse again from its first phrase. Nothing happens without a recorded
     * verse or phrase timings.
     */
    public final void repeatSelection(ContentsRegistry verses) {
        if (verses == null || verses.isEmpty()) {
            return;
        }
        BookPosition state = buildPlayerState();
        PlaybackState timing = findItem((BookDocument) state.document, (Section) state.section);
        AudioEngine player = getSearchFilter();
        if (timing == null || !timing.hasExtras()) {
            return;
        }
        String verse = ((Label) verses.get(0)).key;
        if (player == null) {
            // The selection was the last verse, so the chapter's audio has ended and been released:
            // it is prepared again and starts at the verse.
            openSection(verse, true);
            return;
        }
        // Playback starts at the first segment that belongs to the recorded verse.
        VerseLabel start = timing.getExtras().filterItems(verse).first();
        if (start != null) {
            showSegment(player, start);
            player.play();
            // The tick loop follows the verse again (and pauses at its end).
            startPlayback();
            updateAudioButtons(AudioState.PLAYING);
        }
    }
}
