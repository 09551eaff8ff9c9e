/*
 * Defers a set of unrelated UI, network, media and library actions behind a single Runnable. The
 * constructor stores an integer tag and a target, and run() switches on the tag, casts the target
 * to the type that case expects and performs one action on it. Tags 2 and 3 cooperate on the
 * internet check. Tag 2 clears the checker's checked flag, probes the connectivity endpoint and
 * posts the result to the checker's handler, while tag 3 reports failure only if nothing has set
 * that flag yet. Tag 8 consumes the pending book and pane mode that DualDispatchRunnable tag 6
 * stores on a LayoutTabsFragment before posting this runnable.
 */
package app.ui;

import android.os.Build;
import android.util.Log;

import androidx.constraintlayout.helper.widget.Carousel;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector;
import androidx.media3.exoplayer.source.ads.AdsMediaSource;
import androidx.room.InvalidationTracker;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.carousel.CarouselLayoutManager;
import com.google.android.material.motion.MaterialBackOrchestrator;

import app.ui4.BaseActivity;
import app.ui5.StateHolder;
import app.main.BaseReaderActivity2;
import app.network.InternetChecker;
import app.network2.ApiRequestBuilder;
import app.network2.ColorSchemeGetter;
import app.util3.StringUtils;
import app.util2.ResizeHandler;
import app.reader.AudioPlayerFragment;
import app.reader.CompareVersesFragment;
import app.media.AudioEngine;
import app.media2.PlayerPool;
import app.books.export.BibleListCallback;
import app.books.export.LanguagePickerFragment;
import app.books.export.LayoutTabsFragment;
import app.books.export.LayoutPagerAdapter;
import app.books.export.BaseLayoutFragment;
import app.books.export.ListItem;
import app.reader.LayoutListener;
import app.bible.model.BibleMetadata;
import app.html.PaneMode;
import app.reader2.BookModel;
import kotlinx.coroutines.Job;
import com.google.common.util.concurrent.z_2;

import java.net.HttpURLConnection;
import java.util.concurrent.CancellationException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** Runs one of several deferred actions on its target, chosen by {@code tag}. */
public final class DispatchRunnable implements Runnable{

    /**
     * Selects the case in run(); a tag with no case falls through to the default branch.
     */
    public final int tag;
    /**
     * Its runtime type must match the cast in the case chosen by tag, or run() throws
     * ClassCastException.
     */
    public final Object target;

    public DispatchRunnable(int tag, Object target) {
        this.tag = tag;
        this.target = target;
    }

    @Override

    public final void run() {
        // Every case ends with return, so exactly one action runs per call.
        switch (this.tag) {
            case 0:
            {
                BaseActivity activity = (BaseActivity) target;
                // Touching the fragment manager of a destroyed activity is skipped, so a late run
                // does nothing.
                if (!activity.isDestroyed()) {
                    FragmentManager manager = activity.getSupportFragmentManager();
                    // Flushing pending transactions first lets findFragmentByTag see a dialog
                    // whose show() is still queued.
                    manager.executePendingTransactions();
                    Fragment dialog = manager.findFragmentByTag("Fragment-Message");
                    DialogFragment messageDialog = (dialog != null) ? (MessageDialog) dialog : null;
                    if (messageDialog != null)
                        messageDialog.dismissAllowingStateLoss();
                }
                return;
            }
            case 1:
            {
                PdfViewerBridge bridge = (PdfViewerBridge) this.target;
                FragmentActivity activity = bridge.fragment.getActivity();
                if (activity instanceof StateHolder) {
                    ((BaseReaderActivity2) activity).toggleFullScreenOnDoubleTap();
                }
                return;
            }
            case 2:
            {
                InternetChecker checker = (InternetChecker) this.target;
                // Resetting the flag means the timeout path in tag 3 can report this new check
                // once.
                checker.checked = false;
                boolean isConnected = false;
                String transportType = "http://";

                try {
                    // From API 26 the probe uses https, below that plain http; either prefix is
                    // replaced entirely when the system property is set.
                    if (Build.VERSION.SDK_INT >= 26) {
                        transportType = "https://";
                    }

                    // The system property, when present, overrides the whole URL, scheme included.
                    String checkUrl = System.getProperty("app.server.connectivity", transportType + "connectivitycheck.gstatic.com/generate_204");

                    URL url = new URL(checkUrl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestProperty("User-Agent", "Android");
                    conn.setRequestProperty("Connection", "close");
                    // The connect attempt gives up after 3000 ms and throws, which the catch below
                    // turns into a false result.
                    conn.setConnectTimeout(3000);

                    // Started before connecting; interrupted once a response arrives
                    Thread timeoutThread = new Thread(new z_2(3, checker, conn, false));
                    timeoutThread.start();
                    Log.i("InternetCheck", "Connecting to check internet access...");
                    conn.connect();
                    int responseCode = conn.getResponseCode();
                    int contentLength = conn.getContentLength();
                    Log.i("InternetCheck", "Finished connecting. Response Code: " + responseCode);
                    // Reached only after a response; on an exception the thread is not interrupted
                    // here.
                    timeoutThread.interrupt();
                    
                    // Only an HTTP 204 with an empty body counts as online. For example, 204 with
                    // length 0 gives true, a 200 captive-portal page gives false, and 204 with
                    // unknown length (-1) also gives false.
                    isConnected = (responseCode == 204 && contentLength == 0);
                } catch (Exception e) {
                    Log.e("InternetCheck", "Error checking internet connection", e);
                }

                boolean finalResult = isConnected;
                // The result is posted to the checker's handler even after a failure, so the
                // listener always hears from tag 2, with false when an exception occurred.
                checker.handler.post(new app.network.DispatchRunnable(0, checker, finalResult));
                return;
            }
            case 3: {
                z_2 timeoutTask = (z_2) this.target;
                InternetChecker checker = (InternetChecker) timeoutTask.target;
                // The checked flag makes this timeout report at most once; if something has
                // already set it, nothing is sent.
                if (!checker.checked) {
                    Log.i("InternetCheck", "Result: " + StringUtils.booleanToString(false));
                    checker.listener.onResult(false);
                    checker.checked = true;
                }
                return;
            }
            case 4:
            {
                AudioPlayerFragment fragment = (AudioPlayerFragment) this.target;
                fragment.updateToolbarIcons();
                return;
            }
            case 5:
            {
                PlayerPool pool = (PlayerPool) this.target;
                int newVolume = pool.volume;
                // Volume never goes below zero. For example, 3 becomes 2 and the current player,
                // if any, gets setVolume(2); at 0 nothing changes and no player call is made.
                if (newVolume > 0) {
                    newVolume--;
                    pool.volume = newVolume;
                    AudioEngine engine = pool.currentPlayer;
                    if (engine != null) {
                        engine.setVolume(newVolume);
                    }
                }
                return;
            }
            case 6:
            {
                CompareVersesFragment fragment = (CompareVersesFragment) this.target;
                int count = fragment.verseCount;
                // Each run counts one finished verse down, stopping at zero rather than going
                // negative.
                if (count > 0)
                    fragment.verseCount = count - 1;
                // The finishing steps run when the count reaches zero, and again on any later run
                // while it is still zero. For example, 2 goes to 1 with no effect, then 1 goes to
                // 0 and the page is built.
                if (fragment.verseCount == 0) {
                    fragment.hasVerses = false;
                    fragment.loaded = true;
                    BaseActivity activity = (BaseReaderActivity2) fragment.getActivity();
                    if (activity != null) {
                        activity.dismissDialog();
                    }
                    // buildHtml is skipped when the fragment is no longer attached to its
                    // activity.
                    if (fragment.isAdded())
                        fragment.buildHtml();
                }
                return;
            }
            case 7: {
                LanguagePickerFragment fragment = (LanguagePickerFragment) ((BibleListCallback) this.target).fragment;
                // The request object is created lazily on first use and then reused by later runs.
                if (fragment.pendingRequest == null) {
                    fragment.pendingRequest = new ApiRequestBuilder(0);
                }
                fragment.pendingRequest.entries = (String) fragment.getBookContext().getCache().host;
                List<BibleMetadata> bibles = fragment.pendingRequest.versions;
                List<ListItem> items = fragment.currentItems;
                // The shared list is emptied before refilling, so repeated runs never duplicate
                // entries; with null versions it simply stays empty.
                items.clear();
                fragment.setupAdapter(true);
                if (bibles != null) {
                    // Sorting a copy leaves the request's own versions list in its received order.
                    List<BibleMetadata> sortedList = new ArrayList<>(bibles);
                    sortedList.sort(ResizeHandler.comparingBy(new ColorSchemeGetter(fragment)));
                    for (BibleMetadata i : sortedList) {
                        items.add(new ListItem(LanguagePickerFragment.nameOrTitle(i), LanguagePickerFragment.localizedName(i), i));
                    }
                }
                fragment.setLoading(false);
                // Filtering comes last so the current filter applies to the freshly built list.
                fragment.filterItems();
                return;
            }
            case 8:
            {
                LayoutTabsFragment fragment = (LayoutTabsFragment) this.target;
                // All three of book, mode and adapter must be present; a missing one leaves
                // everything as it is and the run does nothing.
                if (fragment.bookCollection == null) {
                    return;
                }
                PaneMode paneMode = fragment.layoutMode;
                if (paneMode == null) {
                    return;
                }
                LayoutPagerAdapter pagerAdapter = fragment.pagerAdapter;
                if (pagerAdapter == null) {
                    return;
                }
                boolean isCreated = false;
                // ordinal 1: two-pane, 2: verse-by-verse, otherwise single pane
                int ordinal = paneMode.ordinal();

                if (ordinal == 1) {
                    if (pagerAdapter.twoPaneFragment != null) {
                        isCreated = true;
                    }
                } else if (ordinal == 2) {
                    if (pagerAdapter.verseByVerseFragment != null) {
                        isCreated = true;
                    }
                } else {
                    if (pagerAdapter.singlePaneFragment != null) {
                        isCreated = true;
                    }
                }

                // If the page for the pending mode has not been created yet, the pending book and
                // mode are left in place untouched.
                if (!isCreated) {
                    return;
                }
                // Every existing page is refreshed, not only the one for the pending mode.
                LayoutPagerAdapter adapter2 = fragment.pagerAdapter;
                BaseLayoutFragment singlePaneFragment = adapter2.singlePaneFragment;
                if (singlePaneFragment != null) {
                    singlePaneFragment.refresh();
                }
                singlePaneFragment = adapter2.twoPaneFragment;
                if (singlePaneFragment != null) {
                    singlePaneFragment.refresh();
                }
                singlePaneFragment = adapter2.verseByVerseFragment;
                if (singlePaneFragment != null) {
                    singlePaneFragment.refresh();
                }
                LayoutPagerAdapter pagerAdapter3 = fragment.pagerAdapter;
                PaneMode layoutMode2 = fragment.layoutMode;
                BookModel bookCollection = fragment.bookCollection;
                // Only the page matching the pending mode receives the book.
                int ordinal2 = layoutMode2.ordinal();
                if (ordinal2 == 1) {
                    BaseLayoutFragment twoPaneFragment = pagerAdapter3.twoPaneFragment;
                    if (twoPaneFragment != null) {
                        twoPaneFragment.setCurrentSlot(bookCollection);
                    }
                } else if (ordinal2 == 2) {
                    BaseLayoutFragment verseByVerseFragment = pagerAdapter3.verseByVerseFragment;
                    if (verseByVerseFragment != null) {
                        verseByVerseFragment.setCurrentSlot(bookCollection);
                    }
                } else {
                    BaseLayoutFragment singlePaneFragment2 = pagerAdapter3.singlePaneFragment;
                    if (singlePaneFragment2 != null) {
                        singlePaneFragment2.setCurrentSlot(bookCollection);
                    }
                }
                // Clearing both pending fields makes a repeated run stop at the first null check.
                fragment.bookCollection = null;
                fragment.layoutMode = null;
                LayoutListener listener = fragment.listener;
                if (listener != null) {
                    BaseReaderActivity2 activity = (BaseReaderActivity2) listener;
                    activity.supportInvalidateOptionsMenu();
                }
                return;
            }
            case 10:
            {
                // Tags 10, 11, 13, 14 and 16 each make a public call on the target's library class
                // (9, 12 and 15 have none: see the README).
                ProcessLifecycleOwner owner = (ProcessLifecycleOwner) this.target;
                // The delayed pause: the process is reported paused, then stopped.
                owner.dispatchPauseIfNeeded$lifecycle_process_release();
                owner.dispatchStopIfNeeded$lifecycle_process_release();
                return;
            }
            case 11:
            {
                DefaultAnalyticsCollector collector = (DefaultAnalyticsCollector) this.target;
                collector.release();
                return;
            }
            case 13:
            {
                InvalidationTracker tracker = (InvalidationTracker) this.target;
                tracker.refreshVersionsAsync();
                return;
            }
            case 14:
            {
                // The future was cancelled, so its job is cancelled too.
                Job task = (Job) this.target;
                task.cancel((CancellationException) null);
                return;
            }
            case 16:
                CarouselLayoutManager layoutManager = (CarouselLayoutManager) this.target;
                // Setting the alignment again refreshes the keylines.
                layoutManager.setCarouselAlignment(layoutManager.getCarouselAlignment());
                return;
            // Any tag without its own case lands here (9, 12, 15, negatives and anything above
            // 16), so such a runnable needs a MaterialBackOrchestrator target.
            default:
                ((MaterialBackOrchestrator) this.target).startListeningForBackCallbacksWithPriorityOverlay();
        }
    }
}
