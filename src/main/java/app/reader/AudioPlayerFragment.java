package app.reader;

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
import app.graphics.ColorParser;
import app.media.AudioEngine;
import app.media2.AudioSettingsMenuListener;
import app.player.PlayerController;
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
import app.ui5.PlaybackListener;
import app.ui5.SeekBar;
import app.ui5.ViewPagerTransformer;
import app.util3.ProgressUpdate;
import app.util3.StringUtils;

public class AudioPlayerFragment extends BaseReaderFragment implements PlaybackListener, AudioManager.OnAudioFocusChangeListener {
    public TextView bookLabel;
    public View playerView;
    public ToolbarBinding compactSelectBar;
    public View uiLayer;
    public ToolbarBinding textSelectBar;
    public CustomViewPager pager;
    public CustomViewPager secondaryPager;
    public ScriptureReference reference;
    public BookPagerAdapter pagerAdapter;
    public BookPagerAdapter secondaryPagerAdapter;
    public LinearLayout leftPanel;
    public LinearLayout rightPanel;
    public Field fieldRef;
    public SeekBar seekBar;
    public LinearLayout audioBar;
    public LinearLayout controlBar;
    public TextView titleView;
    public PlaybackButton playbackButton;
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
    public DurationScroller durationScroller;
    public TextView durationText;
    public BookDocument book;
    public TextView sleepTimerText;
    public String bookId;
    public TextView statusText;
    public int cachedTrackCount = -1;
    public boolean audioFocused = false;
    public boolean audioEnabled = true;
    public final HashMap buttonsByKey = new HashMap<>();
    public final ArrayList pendingItems = new ArrayList<>();
    public final LinkedHashMap buttonActions = new LinkedHashMap<>();
    public final HashMap buttonStates = new HashMap<>();
    public int activeSectionIndex = 0;
    public com.google.common.util.concurrent.z_2 loadFuture = null;
    public VerseLabel currentSegment = null;
    public String highlightReference = null;
    public ViewPager.OnPageChangeListener pageChangeListener = null;
    public AudioSettingsMenuListener audioEventListener = null;
    public TextSelectionListener playbackListener = null;
    public boolean autoAdvance = false;
    public boolean autoPlay = false;
    /**
     * Posts go to the main thread whatever thread creates the fragment.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public boolean audioAvailable = false;
    public int pendingTime = 0;
    public boolean controlsHidden = false;
    public PagePosition savedPosition = null;
    public PagePosition secondaryPosition = null;
    public int retryCount = 0;
    public long lastUpdateTime = 0L;
    public boolean configChanging = false;
    public boolean resumePending = false;
    public final OnScreenTapListener uiHandler = new OnScreenTapListener(this, Looper.getMainLooper());

    // Passes the value to the pages on either side of the current one.
    public static void updateAdjacentPages(CustomViewPager pager, int value) {
        if (pager != null) {
            BookPagerAdapter adapter = (BookPagerAdapter) pager.getAdapter();
            int currentItem = pager.getCurrentItem();
            if (currentItem > 0) {
                int previousItem = currentItem - 1;
                FragmentStatePagerAdapter adapter1 = (BookPagerAdapter) pager.getAdapter();
                if (adapter1 != null) {
                    // instantiateItem returns the fragment the adapter already holds for that
                    // position, or creates one. Only resumed pages are updated, so pages without a
                    // live view are skipped.
                    BookPageFragment page = (BookPageFragment) adapter1.instantiateItem(pager, previousItem);
                    if (page.isResumed()) {
                        page.updateDisplay(value);
                    }
                }
            }
            // The adapter is checked here only because the earlier branch did not need the count.
            // No next page exists when the current item is the last one.
            if (adapter != null && currentItem < adapter.getCount() - 1) {
                currentItem++;
                FragmentStatePagerAdapter adapter1 = (BookPagerAdapter) pager.getAdapter();
                if (adapter1 != null) {
                    BookPageFragment page = (BookPageFragment) adapter1.instantiateItem(pager, currentItem);
                    if (page.isResumed()) {
                        page.updateDisplay(value);
                    }
                }
            }
        }
    }

    public static AudioPlayerFragment newInstance(String bookId) {
        AudioPlayerFragment fragment = new AudioPlayerFragment();
        Bundle bundle = new Bundle();
        bundle.putString("book-id", bookId);
        // nextInt(89999) yields 0 to 89998, so the id is always five digits, from 10000 to 99998.
        // Two instances can still draw the same id.
        bundle.putInt("fragment-id", new Random().nextInt(89999) + 10000);
        fragment.setArguments(bundle);
        return fragment;
    }

    public static void updateSwipeable(CustomViewPager pager, BookDocument book) {
        // Swiping between pages is allowed only for a paged layout. A null book, or a scroll,
        // fixed-page, single-page or vertical layout, disables it.
        pager.setSwipeable(book != null && !book.hasScrollLayout() && !book.hasFixedPages() && !book.hasSinglePage() && !book.hasVerticalLayout());
    }

    // Reloads the current page and its neighbours, keeping each page's position.
    public static void reloadPages(CustomViewPager pager) {
        if (pager != null) {
            BookPagerAdapter adapter = (BookPagerAdapter) pager.getAdapter();
            if (adapter != null) {
                int currentItem = pager.getCurrentItem();
                FragmentStatePagerAdapter adapter1 = (BookPagerAdapter) pager.getAdapter();
                if (adapter1 != null) {
                    BookPageFragment page = (BookPageFragment) adapter1.instantiateItem(pager, currentItem);
                    // The scroll position is captured before resetView clears the page, so
                    // loadPage can restore it. A null position keeps whatever savedPosition the
                    // page already held.
                    PagePosition position = page.getScrollPosition();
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
                        BookPageFragment page = (BookPageFragment) adapter2.instantiateItem(pager, previousItem);
                        PagePosition position = page.getScrollPosition();
                        if (position != null) {
                            page.savedPosition = position;
                        }
                        page.resetView();
                        page.loadPage();
                    }
                }
                if (currentItem < adapter.getCount() - 1) {
                    currentItem++;
                    FragmentStatePagerAdapter adapter2 = (BookPagerAdapter) pager.getAdapter();
                    if (adapter2 != null) {
                        BookPageFragment page = (BookPageFragment) adapter2.instantiateItem(pager, currentItem);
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
    public static Section findChapter(int chapterNumber, BookDocument book) {
        Section chapter = book.getChapter(chapterNumber);
        // Only a number past the last chapter falls back. Zero, negative numbers, or a gap inside
        // the book still return null. The book must not be null.
        if (chapter == null && chapterNumber > 0) {
            Section lastChapter = book.getLastChapter();
            int lastNumber;
            if (lastChapter != null) {
                lastNumber = lastChapter.number;
            } else {
                lastNumber = 0;
            }
            // A book with no last chapter, or one numbered 0, gives no fallback.
            if (lastNumber > 0 && chapterNumber > lastNumber) {
                return book.getChapter(lastNumber);
            }
        }
        return chapter;
    }

    public static void seekPlayer(PlayerController player, long position) {
        // A null player makes this a no-op.
        if (player != null) {
            player.seekTo(position);
        }
    }

    public static void setButtonVisible(ImageButton button, boolean visible) {
        if (button != null) {
            // 0 is View.VISIBLE and 8 is View.GONE, so a hidden button takes no layout space.
            button.setVisibility(visible ? 0 : 8);
        }
    }

    // Pads the bottom bar by the inset and matches the system navigation bar to its colour.
    public static void applyNavigationBarColor(AudioPlayerFragment fragment, int bottomInset) {
        View view = fragment.getBottomBarLayout();
        if (view != null) {
            ToolbarBinding selectBar = fragment.textSelectBar;
            boolean lightBars = false;
            int color;
            // The colour is chosen in priority order: a visible text-select bar, then the compact
            // select bar, then the audio bar, then bottom navigation, then the plain bar
            // background. Both select bars use the same style.
            if (selectBar == null || ((LinearLayout) selectBar.root).getVisibility() != 0) {
                ToolbarBinding compactBar = fragment.compactSelectBar;
                if (compactBar == null || ((LinearLayout) compactBar.root).getVisibility() != 0) {
                    if (fragment.isAudioBarVisible()) {
                        if (fragment.isAudioBarBlack()) {
                            // -16777216 is 0xFF000000, opaque black.
                            color = -16777216;
                        } else {
                            String selector = fragment.isAudioBarOnPageBackground() ? "ui.background" : "ui.bar.audio";
                            color = ColorParser.parseColor(-1, fragment.getStyles().getPropertyValue(selector, "background-color"));
                        }
                    } else if (!fragment.isBottomNavigationHidden() && fragment.bottomNavigationEnabled) {
                        color = fragment.getThemeColor(0, "ui.bottom-navigation.bar", "background-color");
                    } else {
                        color = fragment.getBarBackgroundColor();
                    }
                } else {
                    color = ColorParser.parseColor(-1, fragment.getStyles().getPropertyValue("ui.bar.text-select", "background-color"));
                }
            } else {
                color = ColorParser.parseColor(-1, fragment.getStyles().getPropertyValue("ui.bar.text-select", "background-color"));
            }
            // Only the bottom padding changes, so the bar's content clears the system navigation
            // bar. The other sides keep their current padding.
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), bottomInset);
            view.setBackgroundColor(color);
            Activity activity = (BaseActivity) fragment.getActivity();
            if (activity != null) {
                Window window = activity.getWindow();
                int sdkInt = Build.VERSION.SDK_INT;
                // The navigation bar colour is set only below API 35. From 35 on, the padded bar
                // background shows behind the navigation bar instead.
                if (sdkInt < 35) {
                    window.setNavigationBarColor(color);
                }
                if (sdkInt >= 29) {
                    androidx.media3.exoplayer.source.mediaparser.a_2.u(window);
                }
                Window window1 = activity.getWindow();
                if (sdkInt >= 29) {
                    androidx.media3.exoplayer.source.mediaparser.a_2.u(window1);
                }
                // Dark navigation icons are requested on light backgrounds (luminance above 0.5).
                // Otherwise lightBars, which is always false, applies.
                WindowCompat.getInsetsController(window1, window1.getDecorView())
                        .setAppearanceLightNavigationBars(ColorUtils.calculateLuminance(color) > 0.5 ? true : lightBars);
            }
        }
    }

    public static boolean isPlaybackButtonClickable(AudioPlayerFragment fragment) {
        PlaybackButton button = fragment.playbackButton;
        // A missing button counts as not clickable.
        return button != null && button.isClickable();
    }

    // Formats milliseconds as mm:ss.
    public static String formatDuration(long millis) {
        char[] chars = StringUtils.CHAR_TABLE;
        // The cast binds to millis before the division, so the value is truncated to int first.
        // Hours are dropped by the final % 60: 3,725,000 ms is 3725 s, which formats as "02:05",
        // not "62:05".
        int seconds = (int) millis / 1000;
        long secondsPart = seconds % 60;
        return String.format("%02d:%02d", Long.valueOf(seconds / 60 % 60), Long.valueOf(secondsPart));
    }

    public static void onProgressUpdate(AudioPlayerFragment fragment, ProgressUpdate update) {
        int baseProgress = update.baseProgress;
        int progress = update.progress;
        int stepCount = update.stepCount;
        // Integer division, so a stepCount of zero throws ArithmeticException. For example,
        // progress 150 over 3 steps with base 40 shows 90. Any total of 100 or more hides the bar
        // instead of showing it.
        if (progress / stepCount + baseProgress >= 100) {
            fragment.hideProgress();
        } else {
            fragment.showProgress(progress / stepCount + baseProgress);
        }
        if (update.item != null && update instanceof DownloadTask) {
            Activity activity = fragment.getActivity();
            ReaderSession session = fragment.getSession();
            MediaItem2 item = update.item;
            if (session != null && activity != null) {
                DownloadTask task = (DownloadTask) update;
                BookDocument currentBook = session.book;
                // With no book in the session, the empty string is compared, so an update for any
                // book with a real id does not match.
                boolean equals = (currentBook != null ? currentBook.id : "").equals(item.book.id);
                Section currentChapter = session.chapter;
                // A session without a chapter counts as chapter 1. The result is 1 when the
                // chapters match and 0 otherwise.
                int sameChapter = (currentChapter != null ? currentChapter.number : 1) != task.chapterNumber ? 0 : 1;
                // For a single-chapter book, only the book has to match and the chapter number is
                // ignored.
                if (equals && (BookDocument.isSingleChapter(item.book) || sameChapter != 0)) {
                    activity.runOnUiThread(new DualDispatchRunnable(fragment, item, 2));
                }
            }
        }
    }
}
