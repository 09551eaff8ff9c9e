package app.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.media3.ui.PlayerNotificationManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.bririvan.zh.tov.bible.AppApplication;
import com.bririvan.zh.tov.bible.R;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.renvaren.app.android.common.components.CustomisedWebView;

import app.audio.AudioController;
import app.books.export.LayoutTabsFragment;
import app.books.export.LayoutTabsListener;
import app.captions.LicenseInfo;
import app.captions.LicenseType;
import app.captions.SettingsList;
import app.contents.ContentsPreference;
import app.feed.CallbackAdapter;
import app.feed.ResourceTask;
import app.html.HtmlRenderer;
import app.keyboard.KeyboardEntry;
import app.keyboard.KeyboardMap;
import app.media.AudioState;
import app.media.NotificationDescriptionAdapter;
import app.media.PlaybackHolder;
import app.media2.AudioSettingsMenuListener;
import app.media2.PlayerPool;
import app.media3.MediaComposer;
import app.plan.PlanSetup;
import app.plans.PlanDetailsFragment;
import app.plans.PlanListener;
import app.radio.RadioStation;
import app.reader.AnnotationListener;
import app.reader.AudioPlayerFragment;
import app.reader.BackListener;
import app.reader.BackPressListener;
import app.reader.BaseSessionFragment;
import app.reader.BookListener;
import app.reader.BookPagerFragment;
import app.reader.ChapterFragment;
import app.reader.ChapterListener;
import app.reader.ColorListener;
import app.reader.DownloadFragment;
import app.reader.FragmentDestroyedListener;
import app.reader.LayoutListener;
import app.reader.NavigationListener;
import app.reader.RadioFragment;
import app.reader.TextOnImageFragment;
import app.reader.TextSizeListener;
import app.reader.ThemeListener;
import app.reader.ToolbarListener;
import app.reader.VerseListener;
import app.reader.popup.ChapterPopup;
import app.reader.popup.ChapterPopupListener;
import app.reader2.BookDocument;
import app.reader2.BookModel;
import app.reader2.ReaderSession;
import app.reader2.ScriptureReference;
import app.reader2.Section;
import app.reader2.SongSortOrder;
import app.settings2.ReaderSettings;
import app.network.AppStorage;
import app.ui.BaseFragment;
import app.ui3.DisplayListener;
import app.ui4.FileManager;
import app.ui5.ReaderCallbacks;
import app.ui5.StateHolder;
import app.util3.StringUtils;

public abstract class BaseReaderActivity2 extends BaseReaderActivity implements FragmentDestroyedListener, StateHolder, ViewPager.OnPageChangeListener, BackListener, LayoutListener, AudioSettingsMenuListener, BaseFragment, BackPressListener, ToolbarListener, ThemeListener,
        TextSizeListener, DisplayListener, LayoutTabsListener, NavigationView.OnNavigationItemSelectedListener, BookListener, ReaderCallbacks, ChapterPopupListener, NavigationListener, AnnotationListener, ChapterListener, VerseListener, ColorListener, PlanListener {
    public static final int[] TIMER_OPTIONS = {0, 1, 5, 10, 15, 20, 30, 40};
    public TextView titleView;
    public Bundle savedState;
    public CustomisedWebView webView;
    public String bookId;
    public String contentTitle;
    public boolean audioStartupFlag;
    public ResourceTask dialogHelper;
    public ActivityEventHandler contentsFragmentHolder;
    public View contentView;
    public TextView subtitleView;
    public TextView actionTextView;
    public boolean hasStarted = false;
    public boolean fullScreenEnabled = false;
    public ChapterPopup activeSearch = null;
    public Provider receiver = null;
    public int currentMenuIndex = 0;
    public PlanSetup currentPlan = null;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public ActivityRefreshRunnable audioTimerTask = null;
    public final HashMap pendingActions = new HashMap<>();
    public final HashMap extras = new HashMap<>();
    public final HashMap results = new HashMap<>();
    public final HashMap parameters = new HashMap<>();

    /**
     * This returns null when there is no intent or the "notification-reference" extra is blank.
     */
    public static ScriptureReference referenceFromIntent(Intent intent) {
        if (intent != null) {
            String refString = intent.getStringExtra("notification-reference");
            if (StringUtils.isNotBlank(refString)) {
                return new ScriptureReference(refString);
            }
        }

        return null;
    }

    public static String buildReferenceKey(String book, SongSortOrder sortOrder) {
        // This returns null for a blank book or a null sort order. Otherwise, book "B" with key
        // "k" gives "B|k".
        return !StringUtils.isNotBlank(book) || sortOrder == null ? null : book + "|" + sortOrder.key;
    }

    public static int menuItemToIndex(BaseReaderActivity2 activity, MenuItem item) {
        int id = item.getItemId();
        // Bible and Images share index 1. Any id not listed maps to 100.
        if (id == R.id.nav_bible || id == R.id.nav_images) {
            return 1;
        } else if (id == R.id.nav_resources) {
            return 2;
        } else if (id == R.id.nav_downloads) {
            return 4;
        } else if (id == R.id.nav_navigation) {
            return 5;
        } else if (id == R.id.nav_display) {
            return 6;
        } else if (id == R.id.nav_favorites) {
            return 10;
        } else {
            return 100;
        }
    }

    public static void handleStartupDestination(BaseReaderActivity2 activity, Bundle activityState) {
        DataManager controller = activity.getController();
        // Books are opened here only when the splash has not yet been shown and a library exists.
        if (!controller.splashShown && controller.getLibrary() != null) {
            for (Object book : controller.getLibrary().books) {
                controller.openBook((BookModel) book);
            }
        }

        Intent launchIntent = activity.getIntent();
        String startupAction = launchIntent != null ? launchIntent.getStringExtra("notification-action") : null;
        // A missing or blank action becomes "", so the equals checks below never see null.
        if (!StringUtils.isNotBlank(startupAction)) {
            startupAction = "";
        }
        boolean audioFeature = activity.getHelper().features.isEnabled("audio");
        boolean playAudio = startupAction.equals("notification-action-listen");
        // Any one of the three sources is enough to turn audio on. None of them turns it off.
        if (activity.isFeatureEnabled("audio-turn-on-at-startup") || audioFeature || playAudio) {
            activity.getCommonHelper().enabled = true;
        }

        AppApplication application = (AppApplication) activity.getApplicationContext();
        // The holder lives on the application object, so it is created once and reused when this
        // activity is recreated.
        if (application.playbackHolder == null) {
            application.playbackHolder = new PlaybackHolder();
        }
        PlaybackHolder playbackHolder = application.playbackHolder;
        AudioController audioController = ((AppApplication) activity.getApplicationContext()).getAudioController();
        PlayerNotificationManager.Builder builder = new PlayerNotificationManager.Builder(activity, 1, "channel-media-player");
        playbackHolder.audioController = audioController;
        builder.setMediaDescriptionAdapter(new NotificationDescriptionAdapter(playbackHolder));
        PlayerNotificationManager notificationManager = builder.build();
        // This hides the previous-track button in the media notification.
        notificationManager.setUsePreviousAction(false);
        playbackHolder.notificationManager = notificationManager;

        // The first screen is only chosen on a fresh start; the common setup below always runs.
        destination:
        if (activityState == null) {
            boolean startupImage = startupAction.equals("notification-action-image");
            boolean cancelDownload = startupAction.equals("notification-action-cancel-download");
            Intent intent = activity.getIntent();
            String planRef = intent != null ? intent.getStringExtra("notification-plan") : null;
            if (!StringUtils.isNotBlank(planRef)) {
                planRef = "";
            }
            if (startupImage) {
                Log.i("AB-MainActivity", "Startup destination: Create Image screen (from notification)");
                BaseReaderActivity2 targetActivity = activity.getNavHelper().activity;
                if (targetActivity.isLoaded()) {
                    targetActivity.restoreFontPreferences();
                    targetActivity.superDismissDialog();
                    ScriptureReference requestedReference = referenceFromIntent(targetActivity.getIntent());
                    ReaderSession session = targetActivity.getState();
                    BookModel book;
                    if (StringUtils.isNotBlank(requestedReference.prefix)) {
                        book = session.findBookByName(requestedReference.prefix);
                    } else {
                        book = session.getFirstBook();
                    }

                    BookDocument activeBook;
                    if (StringUtils.isNotBlank(requestedReference.book)) {
                        activeBook = book.sections.findById(requestedReference.book);
                    } else {
                        activeBook = book.getDefaultDocument();
                    }

                    targetActivity.setSelectedBook(activeBook);
                    session.setCurrentBook(activeBook);
                    Section activePage = null;
                    if (activeBook != null) {
                        activePage = activeBook.findPage(requestedReference.startChapter);
                    }

                    targetActivity.getController().loadChapter(book, activeBook, activePage, false);
                    session.setCurrentSection(activePage);
                    String title = ReaderSession.getReferenceTitle(book, requestedReference, true, true);
                    HtmlRenderer renderer = new HtmlRenderer(targetActivity.getState());
                    String text = MediaComposer.cleanText(renderer.renderPlainText(book, requestedReference));
                    targetActivity.superDismissDialog();
                    Fragment fragment = TextOnImageFragment.newInstance(requestedReference, text, title);
                    FragmentTransaction transaction = targetActivity.getSupportFragmentManager().beginTransaction();
                    transaction.add(R.id.fragment, fragment, "Text_On_Image");
                    transaction.commit();
                    // currentPage is set only after the fragment transaction is committed, and
                    // only when the target activity is loaded.
                    targetActivity.currentPage = 75;
                }
            } else if (StringUtils.isNotBlank(planRef)) {
                Log.i("AB-MainActivity", "Startup destination: Plan " + planRef + " (from notification)");
                Fragment fragment = new PlanDetailsFragment();
                Bundle arguments = new Bundle();
                arguments.putString("plan-id", planRef);
                // A day of -1 is passed for a plan opened from a notification. openPlan passes the
                // caller's day instead.
                arguments.putInt("plan-day", -1);
                fragment.setArguments(arguments);
                activity.superDismissDialog();
                FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.fragment, fragment, "Plan");
                transaction.commit();
                activity.currentPage = 81;
                activity.getAppStats().trackPage(81, planRef);
            } else if (cancelDownload) {
                Log.i("AB-MainActivity", "Startup destination: Downloads screen (cancel from notification)");
                activity.confirmCancelDownloads();
                activity.superShowPage(new DownloadFragment(), "Downloads");
                activity.currentPage = 71;
                activity.onPageRefresh();
            } else if (activity.getReference() != null) {
                Log.i("AB-MainActivity", "Startup destination: deep-linked reference " + activity.getReference().format());
                activity.openBookViewer();
            } else {
                if (activity.getState().settings2.getSettings().isEnabled("layout-config-first-launch")) {
                    SharedPreferences prefs = activity.getController().appContext.getReaderPreferences();
                    // A missing preferences store yields null, which counts as blank here just
                    // like an empty saved book.
                    String lastBook = prefs != null ? prefs.getString("book", "") : null;
                    if (!StringUtils.isNotBlank(lastBook)) {
                        Log.i("AB-MainActivity", "Startup destination: layout configuration screen (first launch)");
                        if (activity.isLoaded()) {
                            activity.restoreFontPreferences();
                            activity.superDismissDialog();
                            ReaderSession session = activity.getState();
                            BaseSessionFragment fragment = new LayoutTabsFragment();
                            fragment.readerState = session;
                            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                            transaction.add(R.id.fragment, fragment, "Layout");
                            transaction.commit();
                            activity.currentPage = 52;
                        }
                        // On a first launch with no saved book, every other destination is
                        // skipped, even when the activity is not loaded and no layout screen is
                        // added.
                        break destination;
                    }
                }

                ReaderSession session = activity.getState();
                if (session == null || !session.hasContentsMenu()) {
                    boolean hasContents = false;
                    // Radio becomes the destination only when no book has any sections.
                    for (Object item : activity.getState().books) {
                        if (!((BookModel) item).sections.isEmpty()) {
                            hasContents = true;
                            break;
                        }
                    }

                    if (!hasContents && activity.getState().hasRadioStations()) {
                        Log.i("AB-MainActivity", "Startup destination: Radio (no books, radio station configured)");
                        if (activity.getState().hasRadioStations()) {
                            // The first configured station is used and recorded under
                            // "radio-station" before its fragment is shown.
                            RadioStation station = (RadioStation) activity.getState().getRadioStations().get(0);
                            activity.getState().settings2.featureFlags.put("radio-station", station.id);
                            String stationId = station.id;
                            Fragment fragment = new RadioFragment();
                            Bundle arguments = new Bundle();
                            arguments.putString("id", stationId);
                            fragment.setArguments(arguments);
                            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                            transaction.add(R.id.fragment, fragment, "Radio");
                            // This commit may run after state has been saved, unlike the plain
                            // commits used by the other destinations.
                            transaction.commitAllowingStateLoss();
                            activity.currentPage = 90;
                            activity.onPageRefresh();
                        }
                    } else {
                        Log.i("AB-MainActivity", "Startup destination: no Contents menu; specified first book/chapter");
                        activity.openSongsOrBookViewer();
                    }
                } else {
                    String launchAction = ((SettingsList) activity.getState().readerConfig.settings).getString("launch-action", "");
                    // A launch-action value not found in byValue gives null, which falls through
                    // to the Contents menu.
                    ContentsPreference startupBehavior = launchAction != null ? (ContentsPreference) ContentsPreference.byValue.get(launchAction) : null;
                    if (startupBehavior == ContentsPreference.GO_TO_PREVIOUS_REFERENCE) {
                        SharedPreferences prefs = activity.getController().appContext.getReaderPreferences();
                        String lastBook = prefs != null ? prefs.getString("book", "") : null;
                        // GO_TO_PREVIOUS_REFERENCE opens the book viewer only when a book has been
                        // saved. Otherwise it drops to the Contents menu below.
                        if (StringUtils.isNotBlank(lastBook)) {
                            Log.i("AB-MainActivity", "Startup destination: previous book/chapter (Navigation > App Launch setting: 'Start at the book and chapter the user was most recently viewing')");
                            activity.openBookViewer();
                            break destination;
                        }
                    }

                    if (startupBehavior == ContentsPreference.GO_TO_PREVIOUS_REFERENCE) {
                        Log.i("AB-MainActivity", "Startup destination: Contents menu (Navigation > App Launch setting: 'Start at the book and chapter the user was most recently viewing', but no book/chapter has been saved yet)");
                        activity.openContents();
                    } else {
                        Log.i("AB-MainActivity", "Startup destination: Contents menu (Navigation > App Launch setting: 'Show the Contents Menu')");
                        activity.openContents();
                    }
                }
            }
        }

        activity.ensureContentView();
        activity.setupToolbar();
        activity.onPageRefresh();
        activity.invalidateOptionsMenu();
        AudioPlayerFragment bookViewer = activity.getBookViewer();
        if (bookViewer != null) {
            bookViewer.updateAudioState();
        }

        activity.updateSystemBarAppearance();
        activity.refreshViews();
        if (activity.getPrefsStore().getBoolean("keep-screen-on", false)) {
            // 128 is WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON. It is cleared as well as set,
            // so turning the preference off takes effect on the next start.
            activity.getWindow().addFlags(128);
        } else {
            activity.getWindow().clearFlags(128);
        }

        ReaderSettings readerSettings = activity.getSession();
        if (readerSettings != null && !readerSettings.keyboardMaps.isEmpty()) {
            CallbackAdapter client = ((AppApplication) activity.getApplicationContext()).getSessionClient();
            ReaderSession appState = activity.appState;
            client.target = appState;
            for (Object item : appState.settings2.keyboardMaps) {
                KeyboardMap map = (KeyboardMap) item;
            }

            for (Object item : ((ReaderSession) client.target).settings2.keyboardEntries) {
                KeyboardEntry entry = (KeyboardEntry) item;
            }
        }

        activity.contentView.setOnSystemUiVisibilityChangeListener(new SystemUiVisibilityListener(activity));
        readerSettings = activity.getSession();
        LicenseInfo license = readerSettings != null ? readerSettings.lockSettings : null;
        if (license != null && license.type != LicenseType.NONE) {
            Calendar startDate = Calendar.getInstance();
            // Calendar field 10 is HOUR, so only the hour is zeroed and minutes and seconds keep
            // the current time.
            startDate.set(10, 0);
            AppStorage preferences = (AppStorage) activity.getPreferences();
            // The start date is stored once, as yyyy-MM-dd, on the first locked run. Later runs
            // count from that stored value.
            String storedStart = preferences.getString("start-date", "");
            DateFormat dbFormatter = new SimpleDateFormat("yyyy-MM-dd");
            if (StringUtils.isNotBlank(storedStart)) {
                try {
                    Date parsed = dbFormatter.parse(storedStart);
                    if (parsed != null) {
                        startDate.setTime(parsed);
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                SharedPreferences.Editor editor = preferences.prefs.edit();
                editor.putString("start-date", dbFormatter.format(startDate.getTime()));
                editor.apply();
            }

            Calendar endDate = Calendar.getInstance();
            // This is zeroed the same way as startDate so both calendars share the hour when days
            // are counted.
            endDate.set(10, 0);
            boolean expired = false;
            // The branch depends on the declaration position of LicenseType, not its names.
            // Reordering that enum changes which rule runs, and any other position leaves expired
            // false.
            switch (license.type.ordinal()) {
                case 1:
                    Calendar currentDate = (Calendar) startDate.clone();

                    long days;
                    // This counts whole-day steps from the stored start until the start reaches or
                    // passes the current time. A start three days back gives days = 3, and expired
                    // only once days exceeds license.days, so a limit of 3 locks on the fourth
                    // day.
                    for (days = 0L; currentDate.before(endDate); ++days) {
                        currentDate.add(5, 1);
                    }

                    expired = days > license.days;
                    break;
                case 2:
                    expired = endDate.after(license.expiryDate);
            }

            if (expired) {
                FileManager fileManager = activity.getController().getFileManager();
                LicenseInfo lockSettings = ((ReaderSession) fileManager.config).settings2.lockSettings;
                if (lockSettings.type != LicenseType.NONE) {
                    String fileName = lockSettings.messageFile;
                    String message = null;
                    if (StringUtils.isNotBlank(fileName)) {
                        StringBuilder content = fileManager.readAssetText(fileName, FileManager.getFolderFor(fileName));
                        if (content != null) {
                            message = content.toString();
                        }
                    }
                    // A missing or unreadable message file leaves an empty string rather than
                    // null.
                    lockSettings.expiryMessage = message == null ? "" : message;
                }

                ActivityEventHandler expiryHandler = new ActivityEventHandler(activity, 8);
                // The first expired launch only shows the message and records "expiry-shown".
                // Later launches close the activity, but only when license.expired is set.
                if (!readerSettings.featureFlags.getBoolean("expiry-shown", false)) {
                    readerSettings.featureFlags.putBoolean("expiry-shown", true);
                    activity.showConfirm("", license.expiryMessage, expiryHandler);
                } else if (license.expired) {
                    activity.finish();
                }
            }
        }

        ((AppApplication) activity.getApplicationContext()).getAudioController().initialise();
    }

    public final void openBookViewer() {
        if (this.isLoaded()) {
            this.resetToDefaultPage();
            this.restoreFontPreferences();
            // The toolbar is rebuilt only when the preset is something other than "Normal".
            if (!this.getState().settings2.getPresetName().equals("Normal")) {
                this.setupToolbar();
            }

            // A deep-linked reference turns highlighting on before the viewer is created.
            if (this.getReference() != null) {
                this.getState().settings2.featureFlags.putBoolean("highlighting", true);
            }

            Fragment fragment = AudioPlayerFragment.newInstance(this.getState().currentChapter.id);
            FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.fragment, fragment, "BookViewer");
            ScriptureReference position = this.getCurrentPosition();
            if (position != null) {
                // Page 50 is tracked only when a current position exists. currentPage is still set
                // either way.
                this.getAppStats().trackPage(50, position.format());
            }

            this.currentPage = 50;
            transaction.commitAllowingStateLoss();
            // Position listeners are notified after the commit is queued, using the chapter and
            // position the viewer was created for.
            this.onPositionChanged(this.getState().currentChapter, this.getState().currentPosition);
            this.getController().verifyApplication();
        }
    }

    public final void toggleFullScreenOnDoubleTap() {
        if (this.isFeatureEnabled("full-screen-double-tap")) {
            ActionBar actionBar = this.getSupportActionBar();
            // A missing action bar counts as not showing, so the call exits full screen.
            if (actionBar != null && actionBar.isShowing()) {
                this.enterFullscreen();
            } else {
                this.exitFullScreen();
            }

            AudioPlayerFragment bookView = this.getBookViewer();
            if (bookView != null) {
                ChapterFragment activePane = bookView.getActivePane();
                if (activePane != null) {
                    activePane.onFullScreenToggled();
                }
            }

            bookView = this.getBookViewer();
            if (bookView != null) {
                bookView.hidePanels();
            }

            // The chapter is reloaded last so it lays out against the new full-screen state.
            this.reloadCurrentChapter();
        }
    }

    @Override
    public final int getExtraInset() {
        BookModel book = this.getState().getFirstPanelBook();
        // The result is 1 when the first panel book has an active default style, otherwise 0.
        return book != null && book.defaultStyle.isActive() ? 1 : 0;
    }

    public final void openSongsOrBookViewer() {
        BookDocument firstBook = this.getController().findStartBook();
        // Song books open in the pager only when the activity is loaded. Otherwise nothing is
        // shown. Other books go to the book viewer.
        if (firstBook.isSongBook()) {
            if (this.isLoaded()) {
                this.restoreFontPreferences();
                firstBook = this.getController().findStartBook();
                this.getState().setCurrentBook(firstBook);
                String bookId = firstBook.id;
                Fragment books = new BookPagerFragment();
                Bundle arguments = new Bundle();
                arguments.putString("book-id", bookId);
                books.setArguments(arguments);
                FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.fragment, books, "Songs");
                transaction.commit();
                this.currentPage = 53;
                this.getAppStats().trackPage(53, this.getCurrentPosition().format());
            }
        } else {
            this.openBookViewer();
        }

    }

    public final void animateControlBars() {
        if (this.isCompactLayout()) {
            AudioPlayerFragment bookView = this.getBookViewer();
            if (bookView != null && bookView.seekBar != null) {
                View controlBar = bookView.controlBar;
                // Nothing happens unless the controls are currently marked hidden, so repeated
                // taps while they show are ignored.
                if (controlBar != null && bookView.controlsHidden) {
                    boolean playing = false;
                    controlBar.setVisibility(View.VISIBLE);
                    PlayerPool audioHelper = bookView.getPlayerPool();
                    if (audioHelper != null && (audioHelper.getState() == AudioState.PLAYING)) {
                        playing = true;
                    }

                    AnimationSet animation = new AnimationSet(true);
                    // The bar slides up from one bar-height below into place over 500 ms.
                    Animation animIn1 = new TranslateAnimation(0.0F, 0.0F, bookView.controlBar.getHeight(), 0.0F);
                    animIn1.setDuration(500L);
                    animation.addAnimation(animIn1);
                    if (playing) {
                        // While audio is playing, the bar slides back out after a 2500 ms offset
                        // over 1500 ms. It is fully hidden again about 4000 ms after showing.
                        Animation animOut = new TranslateAnimation(0.0F, 0.0F, 0.0F, bookView.controlBar.getHeight());
                        animOut.setDuration(1500L);
                        animOut.setStartOffset(2500L);
                        animation.addAnimation(animOut);
                    }

                    // Fill-after keeps the final position, so a bar that slid out stays off screen
                    // until the next call.
                    animation.setFillAfter(true);
                    if (bookView.audioBar != null && !bookView.isActivityActive()) {
                        AnimationSet animationSet = new AnimationSet(true);
                        // The audio bar slides in from above, hence the negative height, in step
                        // with the control bar.
                        Animation show = new TranslateAnimation(0.0F, 0.0F, -bookView.audioBar.getHeight(), 0.0F);
                        show.setDuration(500L);
                        animationSet.addAnimation(show);
                        if (playing) {
                            Animation delayHide = new TranslateAnimation(0.0F, 0.0F, 0.0F, -bookView.audioBar.getHeight());
                            delayHide.setDuration(1500L);
                            delayHide.setStartOffset(2500L);
                            animationSet.addAnimation(delayHide);
                        }

                        animationSet.setFillAfter(true);
                        // Any running animation is cleared first so the new one starts from its
                        // own beginning.
                        bookView.audioBar.clearAnimation();
                        bookView.audioBar.setVisibility(View.VISIBLE);
                        bookView.audioBar.startAnimation(animationSet);
                    }

                    bookView.controlBar.clearAnimation();
                    bookView.controlBar.startAnimation(animation);
                    // Controls count as hidden again only when the slide-out was scheduled, that
                    // is while playing.
                    bookView.controlsHidden = playing;
                }
            }
        }
    }

    public final void openPlan(int day, String planRef) {
        PlanDetailsFragment fragment = new PlanDetailsFragment();
        Bundle arguments = new Bundle();
        arguments.putString("plan-id", planRef);
        arguments.putInt("plan-day", day);
        fragment.setArguments(arguments);
        super.showPage(fragment, "Plan");
        // The plan is looked up after the page is shown. A plan id that is not found leaves
        // currentPlan null.
        this.currentPlan = this.getState().getPlanManager().findPlan(planRef);
        this.currentPage = 81;
        // The tracked key joins plan and day, for example plan "p" on day 3 gives "p|3".
        this.getAppStats().trackPage(81, planRef + "|" + day);
        this.onPageRefresh();
    }
}
