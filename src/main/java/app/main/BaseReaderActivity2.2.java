package app.main;

import app.ui.MessageInfo;
import app.ui.BaseFragment;

import app.reader.LocationLoadRunnable;
import app.reader.ThemeListener;
import app.reader.AudioPlayerFragment;
import app.reader.VerseListener;
import app.reader.TextSizeListener;
import app.reader.ChapterListener;
import app.reader.AnnotationListener;
import app.reader.ColorListener;
import app.reader.ChapterFragment;
import app.reader.BackListener;
import app.reader.BackPressListener;
import app.reader.BookListener;
import app.reader.FragmentDestroyedListener;
import app.reader.ToolbarListener;
import app.reader.LayoutListener;
import app.reader.ImageAudioFragment;
import app.reader.SearchFragment;
import app.reader.NavigationListener;

import app.util3.IdentifiedString;
import app.util3.StringUtils;
import app.util3.Translator;
import app.contents.ContentsScreen;
import app.lists.ItemList;
import app.query.QueryParameters;
import app.settings2.ReaderSettings;
import app.settings2.FontScope;
import app.fonts.FontFaceList;
import app.media2.PlayerPool;
import app.media2.AudioSettingsMenuListener;
import app.plan.Schedule;
import app.html.PaneMode;
import search.VerseRange;
import app.linking.ShareState;
import app.linking.LinkDescriptor;
import app.reader2.BookDocument;
import app.reader2.BookModel;
import app.reader2.Section;
import app.feed.ResourceTask;
import app.books.export.LayoutTabsFragment;
import app.books.export.ExportListener;
import app.plans.PlansFragment;
import app.plans.PlanListener;
import app.ui3.ViewListener;
import app.reader.popup.PopupListener;
import app.ui5.StateHolder;
import app.ui5.ReaderCallbacks;
import app.ui5.DoneCallback;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.bririvan.zh.tov.bible.AppApplication;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.android.common.components.CustomisedWebView;

public abstract class BaseReaderActivity2 extends BaseReaderActivity
        implements FragmentDestroyedListener, StateHolder, ViewPager.OnPageChangeListener, BackListener, LayoutListener,
        AudioSettingsMenuListener, BaseFragment, BackPressListener, ToolbarListener, ThemeListener, TextSizeListener,
        ViewListener, ExportListener, NavigationView.OnNavigationItemSelectedListener, BookListener, ReaderCallbacks,
        PopupListener, NavigationListener, AnnotationListener, ChapterListener, VerseListener, ColorListener, PlanListener {
    public Bundle savedState;
    public boolean audioStartupFlag;
    public boolean fullScreenEnabled = false;
    public CustomisedWebView webView;
    public String bookId;
    public ResourceTask dialogHelper;
    public View contentView;
    public EventReceiver receiver = null;

    public final void handleSwipeGesture(VerseRange paragraph, String bar) {
        getState().verseNumber = "";
        AudioPlayerFragment fragment = getBookViewer();
        if (fragment != null) {
            gesture:
            if (fragment.hasBar()) {
                if (!(BookDocument.isQuiz(fragment.getCurrentFile()))) {
                    BookDocument doc = fragment.getCurrentFile();
                    if (doc == null || !doc.isPlanNotes()) {
                        // A footnote touch drops any built-up movement, so a later swipe starts
                        // from zero.
                        if (paragraph.isFootnote) {
                            fragment.pendingTime = 0;
                            fragment.tryHideControls();
                        } else {
                            long elapsedTime = System.currentTimeMillis() - fragment.lastUpdateTime;
                            // Bar changes are rate-limited: at least 400 ms must pass since
                            // lastUpdateTime before the bar may change again.
                            int minDetectionThreshold = 400;

                            if (!fragment.hasLandscapeContainer()) {
                                int barOffsetPx = paragraph.wordStart;
                                int wordWidth = paragraph.wordEnd;

                                if (barOffsetPx > 0 && wordWidth > 0) {
                                    // The bar-area test is wordStart minus wordEnd against 32dp
                                    // plus the bar height. With a 56dp bar, any difference up to
                                    // 88dp counts as a swipe on the bar.
                                    int barHorizontalChangeforBar = barOffsetPx - wordWidth;
                                    int barHeightHere = 0;
                                    if (fragment.hasBar()) {
                                        barHeightHere = fragment.barView.getMeasuredHeight();
                                    }
                                    // Fall back to a default bar height when it has not been measured yet
                                    if (barHeightHere <= 0) {
                                        barHeightHere = fragment.dpToPx(56);
                                    }
                                    int horizontalBarHeightThreshold = fragment.dpToPx(32) + barHeightHere;
                                    // Swipe within the bar area
                                    if (barHorizontalChangeforBar <= horizontalBarHeightThreshold) {
                                        fragment.pendingTime = 0;
                                        if (elapsedTime >= minDetectionThreshold) {
                                            if (fragment.tryHideControls()) {
                                                fragment.lastUpdateTime = System.currentTimeMillis();
                                            }
                                        }
                                        // Leaving the labelled block skips the vertical tracking,
                                        // but the two-pane link step below still runs.
                                        break gesture;
                                    }
                                }
                            }

                            // Not a bar swipe
                            if (elapsedTime >= minDetectionThreshold) {
                                // Vertical movement is startVerse minus endVerse, so a positive
                                // value counts toward hiding the bar and a negative one toward
                                // showing it; moves of 4dp or less are ignored.
                                int verticalChange = paragraph.startVerse - paragraph.endVerse;
                                int minDetectionVerticalPx = fragment.dpToPx(4);
                                if (Math.abs(verticalChange) > minDetectionVerticalPx) {
                                    if (paragraph.isHeading && verticalChange > 0) {
                                        fragment.pendingTime = 0;
                                    } else {
                                        // Accumulate movement; restart when the direction changes
                                        if ((fragment.pendingTime > 0 && verticalChange < 0) || (fragment.pendingTime < 0 && verticalChange > 0)) {
                                            fragment.pendingTime = verticalChange;
                                        } else {
                                            fragment.pendingTime += verticalChange;
                                        }

                                        int showThreshold = fragment.dpToPx(12);
                                        int hideThreshold = fragment.dpToPx(32);
                                        // The bar hides once 12dp has built up in the positive
                                        // direction, but coming back needs 32dp in the negative
                                        // direction. The total then resets so the next change
                                        // starts from zero.
                                        if (fragment.pendingTime >= showThreshold && fragment.barVisible) {
                                            fragment.hideBar();
                                            fragment.pendingTime = 0;
                                            fragment.lastUpdateTime = System.currentTimeMillis();
                                        } else if (fragment.pendingTime <= -hideThreshold && !fragment.barVisible) {
                                            if (fragment.tryHideControls()) {
                                                fragment.pendingTime = 0;
                                                fragment.lastUpdateTime = System.currentTimeMillis();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // This runs whatever the gesture outcome, even when the viewer has no bar. The
            // location load is posted 100 ms later on the main looper instead of running inline.
            if (PaneMode.TWO_PANE == fragment.getSettings().paneMode
                    && fragment.getSettings().panelModes.get(PaneMode.TWO_PANE).flags.getBoolean("link")) {
                Handler handler = new Handler(Looper.getMainLooper());
                int delay = 100;
                handler.postDelayed(new LocationLoadRunnable(fragment, bar, paragraph), delay);
            }
        }
    }

    @Override
    public final View getContentView() {
        return contentView;
    }


    /**
     * The label may carry a section number after a '|'. "Plan|3" opens section 3 of "Plan", and
     * with no '|' the section is -1.
     */
    public final void openHistoryItem(IdentifiedString item) {
        String title = item.label;
        int i = title.indexOf("|");
        int sectionNum = -1;
        // A '|' in the first position is not treated as a separator.
        if (i > 0) {
            sectionNum = StringUtils.parseDigitsInt(title.substring(i + 1));
            title = title.substring(0, i);
        }
        openPlan(sectionNum, title);
    }

    public final void showSearch(String text) {
        SearchFragment fragment = new SearchFragment();
        Bundle args = new Bundle();
        args.putString("text", text);
        fragment.setArguments(args);
        super.showPage(fragment, "Search");
        onPageRefresh();
    }

    @Override
    public final int getCurrentPage() {
        return currentPage;
    }

    /**
     * Each call pushes a fresh code 80 entry onto the schedule.
     */
    public final void showPlans() {
        super.showPage(new PlansFragment(), "Plans");
        currentPage = 80;
        Schedule schedule = getSchedule();
        IdentifiedString entry = new IdentifiedString();
        entry.code = 80;
        schedule.entries.add(entry);
        onPageRefresh();
    }

    public final void navigateBack() {
        int page = this.currentPage;
        // While the drawer indicator is shown, back only opens the drawer, except on pages 5, 11,
        // 12 and 24, and never navigates.
        if (toggle.isDrawerIndicatorEnabled()) {
            // Open the drawer unless it is already open or the page has none
            if (drawerLayout == null || !drawerLayout.isDrawerOpen(GravityCompat.START)) {
                if (page != 5 && page != 11 && page != 12 && page != 24) {
                    if (drawerLayout != null) drawerLayout.openDrawer(GravityCompat.START);
                }
            }
            return;
        }

        BookDocument file = getState().book;

        boolean processed = false;
        Fragment p = getCurrentFragment();
        if (p instanceof LayoutTabsFragment) {
            LayoutTabsFragment tabsPage = getLayoutFragment();
            if (tabsPage != null) {
                // With the current layout tab selected, the user is asked to confirm; the reply
                // goes to the handler with code 6. Otherwise the page goes back if a book viewer
                // exists, or applies the layout change.
                if (tabsPage.isCurrentPageSelected()) {
                    Translator t = Translator.INSTANCE;
                    MessageInfo msg = new MessageInfo(
                            t.translate("Layout_Screen_Title"),
                            t.translate("Layout_Apply_Changes")
                    );
                    msg.useDefaultButtons();
                    msg.listener = new ActivityEventHandler(this, 6);
                    this.showMessage(msg);
                } else {
                    if (getBookViewer() != null) {
                        goBack();
                    } else {
                        tabsPage.applyLayoutChange();
                    }
                }
                processed = true;
            }
        }

        if (!processed) {
            Schedule schedule = getSchedule();
            IdentifiedString top = schedule.peek();
            // Unwind the schedule when the current page is on top of it
            if (page == (top == null ? -1 : top.code)) {
                for (int i = getSchedule().entries.size() - 2; !processed && i >= 0; i--) {
                    Schedule current = getSchedule();
                    IdentifiedString entry = null;
                    if (i >= 0 && i < current.entries.size()) {
                        entry = (IdentifiedString) current.entries.get(i);
                    }

                    if (entry != null) {
                        switch (entry.code) {
                            case 51: {
                                showHome();
                                processed = true;
                            }
                            break;
                            case 9: {
                                getSchedule().popUntil(entry);
                                showFeed(entry.label);
                                processed = true;
                            }
                            break;
                            case 53: {
                                if (file != null && file.isSongBook()) {
                                    getSchedule().popUntil(entry);
                                    openSongs(file);
                                    processed = true;
                                }
                            }
                            break;
                            case 80: {
                                getSchedule().popUntil(entry);
                                showPlans();
                                processed = true;
                            }
                            break;
                            case 81: {
                                getSchedule().popUntil(entry);
                                openHistoryItem(entry);
                                processed = true;
                            }
                            break;
                        }
                    }
                }

                // Page 50 with a schedule falls back to home when no earlier entry handled it;
                // anything else ends in goBack.
                if (!processed && page == 50 && getState().hasSchedule()) {
                    showHome();
                    processed = true;
                }
            }
        }

        if (!processed) {
            goBack();
        }
    }

    /**
     * Does nothing without a schedule. Otherwise the top entry is dropped and the nearest code 51
     * entry below it supplies the contents id; failing that, the first contents screen does.
     */
    public final void showHome() {
        if (getState().hasSchedule()) {
            getSchedule().pop();
            ArrayList<IdentifiedString> list = getSchedule().entries;
            IdentifiedString link = null;
            String id;
            for (int i = list.size() - 1; i >= 0; i--) {
                if ((link = (IdentifiedString) list.get(i)).code == 51) break;
                link = null;
            }
            if (link != null) {
                getSchedule().popUntil(link);
                id = link.label;
            } else {
                ItemList screens = (ItemList) getState().contents.screens;
                id = (!screens.isEmpty() ? (ContentsScreen) screens.get(0) : null).contentsId;
            }
            showContentsScreen(id);
        }
    }

    public final void openReference(int order, int sectionId) {
        // Held true for the whole call and cleared at the end.
        fullScreenEnabled = true;

        String fileId = getState().book.pageLabel;
        // Used only for logging, as "<pageLabel> <order>" with ":<sectionId>" added when positive,
        // e.g. "X 3:16".
        String id = fileId + " " + order;
        if (sectionId > 0) id = id + ":" + sectionId;
        Log.i("AB-MainActivity", "Reference Selected: " + id);

        Section section = getState().book.findPage(order);
        // Compared before setCurrentSection below replaces the current section; after that the two
        // would always match.
        boolean sectionChange = section != getState().currentSection;

        if (getCommonHelper().paused) {
            AudioPlayerFragment viewer = getBookViewer();
            if (viewer != null) {
                viewer.pausePlayback2();
            }
        }

        ImageAudioFragment radioPlayer = (ImageAudioFragment) getSupportFragmentManager().findFragmentByTag("Radio");
        if (radioPlayer != null) {
            radioPlayer.stopPlayback();
        }
        stopAiThreads();
        getState().setCurrentSection(section);
        String verseId = "";
        if (sectionId > 0) verseId = Integer.toString(sectionId);
        getState().verseNumber = verseId;
        AudioPlayerFragment bookViewer = null;

        if (currentPage == 50) {
            bookViewer = getBookViewer();
        }

        // The viewer is only reused when page 50 is showing and it holds the same book. The id is
        // read from the reader state while audio is shown, and from the viewer otherwise.
        if (bookViewer != null) {
            boolean sameFile = (bookViewer.shouldShowAudio()
                    ? bookViewer.getReaderState().bookId
                    : bookViewer.bookId)
                    .equals(fileId);
            if (sameFile) {
                if (sectionChange) {
                    bookViewer.rebuildTabs();
                    bookViewer.updateBookOptions();
                    bookViewer.showCurrentPage(false);
                }

                if (sectionId > 0) {
                    ChapterFragment page = bookViewer.getPrimaryPlayer();
                    // Scrolling is skipped while the page still has pending text.
                    if (page != null && !StringUtils.isNotBlank(page.pendingText)) {
                        page.scrollToElement2(page.findElement(Integer.toString(sectionId)));
                    }
                }
            } else {
                bookViewer = null;
            }
        }

        if (bookViewer == null) {
            bookViewer = AudioPlayerFragment.newInstance(fileId);
            super.showPage(bookViewer, "BookViewer");
            bookViewer.rebuildTabs();
            bookViewer.updateBookOptions();
            bookViewer.showCurrentPage(false);
        }

        currentPage = 50;
        onPageRefresh();
        savePreferences();

        if (getCommonHelper().paused) {
            getCommonHelper().paused = true;
            AudioPlayerFragment player = getBookViewer();
            if (player != null) {
                player.showAndInitialisePlayer(false);
            }
            this.supportInvalidateOptionsMenu();
            if (getState().book.isAudio()) {
                bookViewer.pendingReference = Integer.toString(sectionId);
            }
        } else {
            AudioPlayerFragment player = getBookViewer();
            if (player != null) {
                player.updateAudioState();
            }
        }
        recordHistory();
        // A notification prompt is scheduled 4 seconds after the reference opens.
        if (shouldRequestNotifications()) {
            Handler h = new Handler(Looper.getMainLooper());
            h.postDelayed(new AudioTimerTask(this, 1), 4000L);
        }
        fullScreenEnabled = false;
    }

    public final ResourceTask getDialogHelper() {
        // Created lazily on first use and reused afterwards.
        if (dialogHelper == null) dialogHelper = new ResourceTask(this);
        return dialogHelper;
    }

    public final void handleDeepLink(DoneCallback delegate) {
        ShareState state = getState().settings.navigationState;
        // Cleared first so parameters from an earlier link never carry over to this one.
        getHelper().params.clear();
        if (state.initialized) {
            Intent intent = this.getIntent();
            if (intent != null) {
                String action = intent.getAction();
                if (StringUtils.isNotBlank(action)) {
                    Uri data = intent.getData();
                    String location = data == null ? "" : data.toString();
                    Log.i("AB-MainActivity", "Deep Link Action: " + action + " Data: " + location);
                    if (StringUtils.isNotBlank(location)) {
                        for (Object item : state.lock) {
                            LinkDescriptor link = (LinkDescriptor) item;
                            // Keys match case-insensitively as a prefix, and the first matching
                            // key wins. The rest of the location is split into the reference part
                            // and the query part.
                            if (location.toLowerCase().startsWith(link.key.toLowerCase())) {
                                String extra = location.substring(link.key.length());
                                String reference = "";

                                // Extract any query parameters within the link
                                int questionIndex = extra.indexOf('?');
                                if (questionIndex >= 0) {
                                    reference = extra.substring(questionIndex + 1);
                                    extra = extra.substring(0, questionIndex);
                                }

                                // Remove any leading '/' to get the reference
                                while (extra.startsWith("/")) {
                                    if (extra.length() > 1) {
                                        extra = extra.substring(1);
                                    } else {
                                        extra = "";
                                    }
                                }
                                getHelper().params.addEntry("ref", extra);
                                // Parse the query into parameters
                                QueryParameters params = getHelper().params;
                                ArrayList<String> parts = StringUtils.splitOn(reference, '&', false);
                                // The greedy first group splits at the last '='. So "a=b=c" gives
                                // key "a=b" and value "c", and parts without '=' are dropped.
                                Pattern geturl = Pattern.compile("(.*)=(.*)");
                                for (String part : parts) {
                                    Matcher matcher = geturl.matcher(part);
                                    if (matcher.find()) {
                                        params.addEntry(matcher.group(1), matcher.group(2));
                                    }
                                }
                                break;
                            }
                        }
                    }
                }
            }
        }
        // Both paths finish the delegate exactly once.
        if (state.dirty && getHelper().params.isEmpty()) {
            delegate.finish();
            return;
        }
        delegate.finish();
    }

    public final PlayerPool getCommonHelper() {
        return ((AppApplication) getApplicationContext()).logger;
    }

    public final void restoreFontPreferences() {
        SharedPreferences pref = getPreferences();
        ReaderSettings prefs = getState().settings;
        // Missing or zero values leave the current setting unchanged.
        int size = pref.getInt("font-size", 0);
        if (size > 0) {
            prefs.setLandscapeTextSize(size);
        }
        size = pref.getInt("contents-font-size", 0);
        if (size > 0) {
            prefs.setPortraitTextSize(size);
        }
        size = pref.getInt("feed-font-size", 0);
        if (size > 0) {
            prefs.setFontSize(size);
        }
        if (isFeatureEnabled("text-line-height-slider")) {
            int len = pref.getInt("line-height", 0);
            if (len > 0) prefs.maxLineWidth = len;
        }
        String fontName = pref.getString("color-theme", "");
        if (StringUtils.isNotBlank(fontName)) {
            prefs.presetName = fontName;
        }
        prefs.refreshPresetName();
        FontFaceList list = prefs.speechSettings;
        for (Object fileItem : getState().allFiles) {
            BookModel model = (BookModel) fileItem;
            // A stored font is applied only when the family is in the available list. Books use
            // "font-<bookId>"; sections with SELECTED_FONTS use "font-<bookId>-<pageLabel>".
            fontName = pref.getString("font-" + model.getBookId(), "");
            if (list.containsFamily(fontName)) {
                model.fontSelection.family = fontName;
            }
            for (Object sectionItem : model.sections) {
                BookDocument f = (BookDocument) sectionItem;
                ResourceTask options = f.options;
                if ((FontScope) options.payload == FontScope.SELECTED_FONTS) {
                    fontName = pref.getString("font-" + model.getBookId() + "-" + f.pageLabel, "");
                    if (list.containsFamily(fontName)) {
                        options.owner = fontName;
                    }
                }
            }
        }
        // Quiz audio defaults to on when never stored.
        boolean quizAudio = pref.getBoolean("quiz-audio", true);
        prefs.featureFlags.putBoolean("quiz-audio", quizAudio);
    }

    public final String formatAudioTimer() {
        final long remainMs = getAudioTimerRemaining();
        if (remainMs > 0) {
            // 61001 ms becomes 62 s and shows as "1:02", and 1 ms shows as "0:01". Locale.US keeps
            // the digits ASCII.
            final long totalSecs = (remainMs + 999) / 1000; // round up to whole seconds
            final long m = totalSecs / 60;
            final long s = totalSecs % 60;
            return String.format(Locale.US, "%d:%02d", m, s);
        }
        return "";
    }

    public final void registerAudioReceiver() {
        receiver = new EventReceiver(0, this);
        IntentFilter filter = new IntentFilter("android.intent.action.DOWNLOAD_COMPLETE");
        String mediaPlayPath = "androidx.media3.ui.notification.play";
        filter.addAction(mediaPlayPath);
        String mediaPausePath = "androidx.media3.ui.notification.pause";
        filter.addAction(mediaPausePath);
        // Not exported, so broadcasts from other apps are not delivered to this receiver.
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    public final long getAudioTimerRemaining() {
        SharedPreferences pnr = getPreferences();
        long epm = 0;
        if (pnr != null) {
            epm = pnr.getLong("audio-timer-end-time", 0);
        }
        // The result is zero when the timer minutes are not positive or no end time is stored; a
        // past end time is clamped to zero.
        if (getAudioTimerMinutes() <= 0 || epm <= 0) return 0;
        return Math.max(0, epm - System.currentTimeMillis());
    }

    public final void removeCurrentFragment() {
        FragmentManager manager = getSupportFragmentManager();
        // Committing after the state is saved throws IllegalStateException, so the removal is
        // skipped then. The pop runs after the commit.
        if (!manager.isStateSaved()) {
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.remove(getCurrentFragment());
            transaction.commit();
            manager.popBackStackImmediate();
        }
    }


}
