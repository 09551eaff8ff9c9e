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

import app.books.export.LayoutTabsFragment;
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
import app.reader.AudioPlayerFragment;
import app.reader.BackListener;
import app.reader.BookListener;
import app.reader.BookPagerFragment;
import app.reader.ChapterFragment;
import app.reader.DownloadFragment;
import app.reader.FragmentDestroyedListener;
import app.reader.LayoutListener;
import app.ui.NavigationListener;
import app.reader.TextOnImageFragment;
import app.reader.TextSizeListener;
import app.reader.ThemeListener;
import app.reader.ToolbarListener;
import app.reader.popup.ChapterPopup;
import app.reader2.BookDocument;
import app.reader2.BookModel;
import app.reader2.ReaderSession;
import app.reader2.ScriptureReference;
import app.reader2.Section;
import app.reader2.SongSortOrder;
import app.settings2.ReaderSettings;
import app.network.AppStorage;
import app.ui4.FileManager;
import app.ui5.ReaderCallbacks;
import app.ui5.StateHolder;
import app.util3.StringUtils;
import app.ui.MessageInfo;
import app.reader.LocationLoadRunnable;
import app.reader.ImageAudioFragment;
import app.reader.SearchFragment;
import app.util3.IdentifiedString;
import app.util3.Translator;
import app.contents.ContentsScreen;
import app.plan.ItemList;
import app.settings2.FontScope;
import app.fonts.FontFaceList;
import app.plan.Schedule;
import app.html.PaneMode;
import search.VerseRange;
import app.linking.ShareState;
import app.linking.LinkDescriptor;
import app.plans.PlansFragment;
import app.reader.popup.PopupListener;
import app.ui5.DoneCallback;
import android.content.IntentFilter;
import android.net.Uri;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.FragmentManager;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import app.ui.SettingsListFragment;
import app.reader.ContentsFragment;
import app.reader.CompareVersesFragment;
import android.app.Activity;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import java.io.FileOutputStream;
import app.media.MediaRef;
import app.settings2.Pane;
import app.settings2.PanelEntry;
import app.css.StyleBuffer;
import app.feed2.LegacyParserFactory;
import app.history.HistoryList;
import app.history.HistoryEntry;
import app.network.AppUtils;
import app.ui2.AudioSettingsMenu;
import app.plan.PlanGroup;
import app.plan.Section2;
import app.plans.PlanSetupFragment;
import app.download.ui.DownloadItem;
import app.books.export.LanguagePickerFragment;
import app.books.export.LayoutInfoFragment;
import app.captions.Alignment;
import app.css.Declarations;
import app.feed.TaggedCallback;
import app.notes.NamedToggle;
import app.reader.BaseReaderFragment;
import app.reader.CropImageFragment;
import app.popup.FontChooserClickListener;
import app.popup.LabelInfo;
import app.popup.PopupMenuClickListener;
import app.popup.SectionInfo;
import app.popup.SeekBarListener;
import app.reader2.BibleBooks;
import app.settings.SettingsProvider;
import app.theme.NamedFlag;
import app.theme.ThemeUtils;
import app.ui.BaseNavigationFragment;
import app.ui4.BaseActivity;
import app.ui5.FontPreviewView;
import app.ui5.SeekBar;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import java.util.AbstractCollection;
import app.ui.WebActionHandler;
import app.reader.ResourceConfigFragment;
import app.reader.ContentsMenuListener;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import org.renvaren.app.lib.common.ai.AIManager;
import app.media.AudioEngine;
import app.media2.PlayerSlot;
import app.fonts.FeatureFlags;
import app.ui4.FontUtils;
import app.ui4.WindowInsetsPadder;
import app.ui2.BookPagerAdapter;
import app.css.CssRule;
import app.captions.ResourceList;
import app.captions.LanguageList;
import app.books.BookEntry;
import app.captions.ReadingState;
import app.contents.NavigationMode;
import app.contents.TitleMode;
import app.feed2.Channel;
import app.media4.SourceList;
import app.menu.MenuItemType;
import app.menu.TextResolver;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Menu;
import androidx.appcompat.app.ActionBarDrawerToggle;
import app.util3.Clock;
import android.content.res.Configuration;
import android.util.TypedValue;
import app.ui.PinFragment;
import app.ui.ShareAppFragment;
import app.reader.HistoryFragment;
import app.reader.SettingsFragment;
import app.reader.AiChatFragment;
import app.reader.AboutFragment;
import app.reader.AnnotationsFragment;
import app.account.AccountFragment;
import app.annotation.AnnotationType;
import app.captions.TranslationList;
import app.notification.BaseNotificationBuilder;
import app.notifications.ReminderNotificationHelper;
import app.permissions.BooleanHolder;
import app.ui4.ActivityDrawerToggle;
import app.util3.Permission;
import android.content.ActivityNotFoundException;
import android.graphics.PixelFormat;
import androidx.activity.EdgeToEdge;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import app.ui5.ViewCallbacks;
import app.annotation.Annotation;
import app.annotation.AnnotationHtmlBuilder;
import app.annotations.AnnotationList;
import app.feed.ChapterShareManager;
import app.feed.TextFormat;
import app.reader.DownloadListener;
import app.reader.EditImageTextFragment;
import app.reader.NoteEditFragment;
import app.captions.CaptionPosition;
import app.captions.CaptionStyle;
import app.captions.SizeUnit;
import app.captions.StorageLocation2;
import app.render.ContentRenderer;
import app.ui.UserListFragment;
import app.ui2.MenuAdapter;
import app.users.UserField;
import app.users.UserGroup;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.widget.FrameLayout;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.fragment.app.FragmentActivity;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import app.ui3.LinkListener;
import app.util3.ReadingRecord;
import app.reader2.PassageLabel;
import app.contents.ContentsItem;
import app.contents.ScreenType;
import app.contents.ItemType;
import app.analytics.AnalyticsTracker;
import fields.FormField;
import androidx.core.graphics.drawable.DrawableCompat;
import java.util.Collections;
import app.reader.MediaExportHandler;
import app.reader.BookPosition;
import app.captions.ResourceEntry;
import java.util.concurrent.TimeUnit;
import app.reader2.ContentEntry;
import app.reader2.DisplaySettings;
import app.reader2.ReaderSettingsBase;
import app.reader2.TextBlock;
import app.feed.FeedFragment;
import app.network2.ApiRequestBuilder;
import app.html.ViewState;
import app.assistant.ContentsRegistry;
import app.media2.MediaItem2;
import app.markup.MarkerType;
import android.widget.RelativeLayout;
import app.settings2.ThemeColors;
import app.reader.PopupLayoutListener;
import app.reader.SearchListener;
import app.reader.SelectedTextListener;
import app.ui3.MenuPaneListener;
import app.reader.popup.PlanTabHolder;
import app.reader.popup.TouchListener;
import app.settings2.ViewerSettings;
import app.arcade.GameTask;
import app.ui5.BackgroundTrackingTextView;

public abstract class BaseReaderActivity2 extends BaseReaderActivity implements FragmentDestroyedListener, StateHolder, ViewPager.OnPageChangeListener, BackListener, LayoutListener, AudioSettingsMenuListener, ToolbarListener, ThemeListener,
        TextSizeListener, NavigationView.OnNavigationItemSelectedListener, BookListener, ReaderCallbacks, NavigationListener, SelectedTextListener, PlanListener, PopupListener, ContentsMenuListener, ViewCallbacks, LinkListener, SearchListener, MenuPaneListener {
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
    public boolean actionBarShown;
    public ChapterPopup activeSearch = null;
    public EventReceiver receiver = null;
    public int currentMenuIndex = 0;
    public PlanSetup currentPlan = null;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public AudioTimerTask audioTimerTask = null;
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
        boolean audioFeature = activity.getHelper().entries.getBoolean("audio");
        boolean playAudio = startupAction.equals("notification-action-listen");
        // Any one of the three sources is enough to turn audio on. None of them turns it off.
        if (activity.isFeatureEnabled("audio-turn-on-at-startup") || audioFeature || playAudio) {
            activity.getCommonHelper().paused = true;
        }

        AppApplication application = (AppApplication) activity.getApplicationContext();
        // The holder lives on the application object, so it is created once and reused when this
        // activity is recreated.
        if (application.sessionStore == null) {
            application.sessionStore = new PlaybackHolder();
        }
        PlaybackHolder playbackHolder = application.sessionStore;
        BaseNotificationBuilder audioController = ((AppApplication) activity.getApplicationContext()).getWebCache();
        PlayerNotificationManager.Builder builder = new PlayerNotificationManager.Builder(activity, 1, "channel-media-player");
        playbackHolder.cache = audioController;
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
                    targetActivity.dismissDialog();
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
                        activeBook = book.sections.findNamed(requestedReference.book);
                    } else {
                        activeBook = book.firstSection();
                    }

                    targetActivity.setSelectedBook(activeBook);
                    session.setCurrentChapter(activeBook);
                    Section activePage = null;
                    if (activeBook != null) {
                        activePage = activeBook.findPage(requestedReference.startChapter);
                    }

                    targetActivity.getController().loadChapter(book, activeBook, activePage, false);
                    session.setCurrentPosition(activePage);
                    String title = ReaderSession.formatReference(book, requestedReference, true, true);
                    HtmlRenderer renderer = new HtmlRenderer(targetActivity.getState());
                    String text = StringUtils.collapseSpaces(renderer.renderPlainText(book, requestedReference)).trim();
                    targetActivity.dismissDialog();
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
                activity.dismissDialog();
                FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.fragment, fragment, "Plan");
                transaction.commit();
                activity.currentPage = 81;
                activity.getAppStats().push(81, planRef);
            } else if (cancelDownload) {
                Log.i("AB-MainActivity", "Startup destination: Downloads screen (cancel from notification)");
                activity.confirmCancelDownloads();
                activity.showPage(new DownloadFragment(), "Downloads");
                activity.currentPage = 71;
                activity.onPageRefresh();
            } else if (activity.getReference() != null) {
                Log.i("AB-MainActivity", "Startup destination: deep-linked reference " + activity.getReference().format());
                activity.openBookViewer();
            } else {
                if (activity.getState().readerSettings.getSettings().getBoolean("layout-config-first-launch")) {
                    SharedPreferences prefs = activity.getController().appContext.getSharedPrefs();
                    // A missing preferences store yields null, which counts as blank here just
                    // like an empty saved book.
                    String lastBook = prefs != null ? prefs.getString("book", "") : null;
                    if (!StringUtils.isNotBlank(lastBook)) {
                        Log.i("AB-MainActivity", "Startup destination: layout configuration screen (first launch)");
                        if (activity.isLoaded()) {
                            activity.restoreFontPreferences();
                            activity.dismissDialog();
                            ReaderSession session = activity.getState();
                            BaseReaderFragment fragment = new LayoutTabsFragment();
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
                if (session == null || !session.hasChapterContent()) {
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
                            activity.getState().readerSettings.featureFlags.put("radio-station", station.id);
                            String stationId = station.id;
                            Fragment fragment = new ImageAudioFragment();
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
                    String launchAction = activity.getState().readerSettings.getSettings().getString("launch-action", "");
                    // A launch-action value not found in byValue gives null, which falls through
                    // to the Contents menu.
                    ContentsPreference startupBehavior = launchAction != null ? (ContentsPreference) ContentsPreference.byValue.get(launchAction) : null;
                    if (startupBehavior == ContentsPreference.GO_TO_PREVIOUS_REFERENCE) {
                        SharedPreferences prefs = activity.getController().appContext.getSharedPrefs();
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
        if (readerSettings != null && !readerSettings.fallbackFonts.isEmpty()) {
            CallbackAdapter client = ((AppApplication) activity.getApplicationContext()).getSessionClient();
            ReaderSession appState = activity.appState;
            client.target = appState;
            for (Object item : appState.readerSettings.fallbackFonts) {
                KeyboardMap map = (KeyboardMap) item;
            }

            for (Object item : ((ReaderSession) client.target).readerSettings.keyboardEntries) {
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
                SharedPreferences.Editor editor = preferences.preferences.edit();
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
                LicenseInfo lockSettings = ((ReaderSession) fileManager.config).readerSettings.lockSettings;
                if (lockSettings.type != LicenseType.NONE) {
                    String fileName = lockSettings.messageFile;
                    String message = null;
                    if (StringUtils.isNotBlank(fileName)) {
                        StringBuilder content = fileManager.readAssetText(fileName, FileManager.hasNoExtension(fileName));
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

        ((AppApplication) activity.getApplicationContext()).getWebCache().refresh();
    }

    public final void openBookViewer() {
        if (this.isLoaded()) {
            this.resetToDefaultPage();
            this.restoreFontPreferences();
            // The toolbar is rebuilt only when the preset is something other than "Normal".
            if (!this.getState().readerSettings.getPresetName().equals("Normal")) {
                this.setupToolbar();
            }

            // A deep-linked reference turns highlighting on before the viewer is created.
            if (this.getReference() != null) {
                this.getState().readerSettings.featureFlags.putBoolean("highlighting", true);
            }

            Fragment fragment = AudioPlayerFragment.newInstance(this.getState().currentChapter.pageLabel);
            FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.fragment, fragment, "BookViewer");
            ScriptureReference position = this.getCurrentPosition();
            if (position != null) {
                // Page 50 is tracked only when a current position exists. currentPage is still set
                // either way.
                this.getAppStats().push(50, position.format());
            }

            this.currentPage = 50;
            transaction.commitAllowingStateLoss();
            // The screen view is tracked after the commit is queued, using the chapter and
            // position the viewer was created for.
            this.trackScreenView(this.getState().currentChapter, this.getState().currentPosition);
            this.getController().verifyApplication();
        }
    }

    public final void toggleFullScreenOnDoubleTap() {
        if (this.isFeatureEnabled("full-screen-double-tap")) {
            ActionBar actionBar = this.getSupportActionBar();
            // A missing action bar counts as not showing, so the call exits full screen.
            if (actionBar != null && actionBar.isShowing()) {
                this.enterFullScreen();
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
        // The result is 1 when the first panel book has a right-to-left default style, otherwise 0.
        return book != null && book.defaultStyle.isRightToLeft() ? 1 : 0;
    }

    public final void openSongsOrBookViewer() {
        BookDocument firstBook = this.getController().findStartBook();
        // Song books open in the pager only when the activity is loaded. Otherwise nothing is
        // shown. Other books go to the book viewer.
        if (firstBook.isSongBook()) {
            if (this.isLoaded()) {
                this.restoreFontPreferences();
                firstBook = this.getController().findStartBook();
                this.getState().setCurrentChapter(firstBook);
                String bookId = firstBook.pageLabel;
                Fragment books = new BookPagerFragment();
                Bundle arguments = new Bundle();
                arguments.putString("book-id", bookId);
                books.setArguments(arguments);
                FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.fragment, books, "Songs");
                transaction.commit();
                this.currentPage = 53;
                this.getAppStats().push(53, this.getCurrentPosition().format());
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
                    PlayerPool audioHelper = bookView.getAppSettings();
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
        this.currentPlan = this.getState().getHighlights().findPlan(planRef);
        this.currentPage = 81;
        // The tracked key joins plan and day, for example plan "p" on day 3 gives "p|3".
        this.getAppStats().push(81, planRef + "|" + day);
        this.onPageRefresh();
    }


    public final void handleSwipeGesture(VerseRange paragraph, String bar) {
        getState().activeBookId = "";
        AudioPlayerFragment fragment = getBookViewer();
        if (fragment != null) {
            gesture:
            if (fragment.hasBar()) {
                if (!(BookDocument.isQuiz(fragment.getLibraryStore()))) {
                    BookDocument doc = fragment.getLibraryStore();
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
                                        barHeightHere = fragment.bottomBar.getMeasuredHeight();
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
                    && fragment.getSettings().panelModes.getPane(PaneMode.TWO_PANE).settings.getBoolean("link")) {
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
        Schedule schedule = getAppStats();
        IdentifiedString entry = new IdentifiedString();
        entry.code = 80;
        schedule.entries.add(entry);
        onPageRefresh();
    }

    public final void navigateBack() {
        int page = this.currentPage;
        // While the drawer indicator is shown, back only opens the drawer, except on pages 5, 11,
        // 12 and 24, and never navigates.
        if (drawerToggle.isDrawerIndicatorEnabled()) {
            // Open the drawer unless it is already open or the page has none
            if (drawerLayout == null || !drawerLayout.isDrawerOpen(GravityCompat.START)) {
                if (page != 5 && page != 11 && page != 12 && page != 24) {
                    if (drawerLayout != null) drawerLayout.openDrawer(GravityCompat.START);
                }
            }
            return;
        }

        BookDocument file = getState().currentChapter;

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
            Schedule schedule = getAppStats();
            IdentifiedString top = schedule.peek();
            // Unwind the schedule when the current page is on top of it
            if (page == (top == null ? -1 : top.code)) {
                for (int i = getAppStats().entries.size() - 2; !processed && i >= 0; i--) {
                    Schedule current = getAppStats();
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
                                getAppStats().popUntil(entry);
                                showFeed(entry.label);
                                processed = true;
                            }
                            break;
                            case 53: {
                                if (file != null && file.isSongBook()) {
                                    getAppStats().popUntil(entry);
                                    openSongs(file);
                                    processed = true;
                                }
                            }
                            break;
                            case 80: {
                                getAppStats().popUntil(entry);
                                showPlans();
                                processed = true;
                            }
                            break;
                            case 81: {
                                getAppStats().popUntil(entry);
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
            getAppStats().pop();
            ArrayList<IdentifiedString> list = getAppStats().entries;
            IdentifiedString link = null;
            String id;
            for (int i = list.size() - 1; i >= 0; i--) {
                if ((link = (IdentifiedString) list.get(i)).code == 51) break;
                link = null;
            }
            if (link != null) {
                getAppStats().popUntil(link);
                id = link.label;
            } else {
                ContentsRegistry screens = (ContentsRegistry) getState().readerConfig.context;
                id = (!screens.isEmpty() ? (ContentsScreen) screens.get(0) : null).contentsId;
            }
            showContentsScreen(id);
        }
    }

    public final void openReference(int order, int sectionId) {
        // Held true for the whole call and cleared at the end.
        fullScreenEnabled = true;

        String fileId = getState().currentChapter.pageLabel;
        // Used only for logging, as "<pageLabel> <order>" with ":<sectionId>" added when positive,
        // e.g. "X 3:16".
        String id = fileId + " " + order;
        if (sectionId > 0) id = id + ":" + sectionId;
        Log.i("AB-MainActivity", "Reference Selected: " + id);

        Section section = getState().currentChapter.findPage(order);
        // Compared before setCurrentSection below replaces the current section; after that the two
        // would always match.
        boolean sectionChange = section != getState().currentPosition;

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
        getState().setCurrentPosition(section);
        String verseId = "";
        if (sectionId > 0) verseId = Integer.toString(sectionId);
        getState().activeBookId = verseId;
        AudioPlayerFragment bookViewer = null;

        if (currentPage == 50) {
            bookViewer = getBookViewer();
        }

        // The viewer is only reused when page 50 is showing and it holds the same book. The id is
        // read from the reader state while audio is shown, and from the viewer otherwise.
        if (bookViewer != null) {
            boolean sameFile = (bookViewer.shouldShowAudio()
                    ? bookViewer.getLibraryStore().pageLabel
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
                    if (page != null && !StringUtils.isNotBlank(page.targetVerse)) {
                        page.scrollToElement(page.getVerseElementId(Integer.toString(sectionId)));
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
            if (getState().currentChapter.isAudio()) {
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
        ShareState state = getState().readerSettings.navigationState;
        // Cleared first so parameters from an earlier link never carry over to this one.
        getHelper().entries.clear();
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
                                getHelper().entries.addEntry("ref", extra);
                                // Parse the query into parameters
                                SettingsList params = getHelper().entries;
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
        if (state.dirty && getHelper().entries.isEmpty()) {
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
        ReaderSettings prefs = getState().readerSettings;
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
        for (Object fileItem : getState().books) {
            BookModel model = (BookModel) fileItem;
            // A stored font is applied only when the family is in the available list. Books use
            // "font-<bookId>"; sections with SELECTED_FONTS use "font-<bookId>-<pageLabel>".
            fontName = pref.getString("font-" + model.getBookId(), "");
            if (list.containsFamily(fontName)) {
                model.fontSelection.owner = fontName;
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

    public                 PlanSetup downloadState     = null;
    public final           HashMap   pendingArgs         = new HashMap();

    /**
     * Returns true when the back press was consumed here. A pending request is cancelled first,
     * then an open drawer is closed. After that the current currentPage may handle it. Only if none of
     * these consumes it does the schedule step below run.
     */
    @Override
    public final boolean    isCustomBackEnabled()
    {
        final int               i;
        AudioPlayerFragment     bookViewer;
        DownloadFragment        downloadView;
        ReaderSettings          settings;
        boolean                 result = true;

            // i keeps the navigation code seen on entry. The schedule comparison further down uses
            // this value even if currentPage changes meanwhile.
            i = currentPage;
        if (! hasPendingRequest())
        {
            if ((drawerLayout == null) || (! drawerLayout.isDrawerOpen(GravityCompat.START)))
            {
                FragmentManager fragmentManager;

                result = false;
                if (StringUtils.isNotBlank(getSession().featureFlags.getString("transaction-pin", "")))
                {    // When the 'transaction pin' is set, pop all the frames to that index.
                    fragmentManager = getSupportFragmentManager();
                    // Popping after the state is saved would throw. In that case the pin is kept,
                    // result stays false, and the ordinary back handling below runs instead.
                    if (! fragmentManager.isStateSaved())
                    {
                        // Flag 1 is POP_BACK_STACK_INCLUSIVE, so the transaction named by the pin
                        // is popped along with everything above it.
                        fragmentManager.popBackStackImmediate(getSession().featureFlags.getString("transaction-pin", ""), 1);
                        if ((settings = getSession()) != null)
                            settings.featureFlags.remove("transaction-pin");
                        currentPage = 0;
                            onPageRefresh();
                        result = true;
                    }
                }
                else
                if (i == 91)
                {
                    getState().clearChapterLinks();

                    if ((bookViewer = getBookViewer()) != null)
                    {
                        bookViewer.resetPagers();
                    }
                }
                else
                if (i == 3)
                {
                    final int             textDirection;

                    // Apply the current text direction.
                    textDirection = getLayoutDirection();
                    // The direction is set on the decor view before the margins are computed, so
                    // the check below sees the direction just applied.
                    getWindow().getDecorView().setLayoutDirection(textDirection);
                    refreshLayoutDirection();

                    final int marginPixelsSmall = AppUtils.dpToPx(BaseReaderActivity2.this,  1);
                    final int marginPixelsLarge = AppUtils.dpToPx(BaseReaderActivity2.this, 10);

                    final boolean isRightToLeft = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
                    // The larger margin goes on the right in left-to-right layouts and on the left
                    // in right-to-left ones.
                    final int marginLeft = (isRightToLeft ? marginPixelsLarge : marginPixelsSmall);
                    final int marginRight = (isRightToLeft ? marginPixelsSmall : marginPixelsLarge);

                    if (titleView != null)
                        titleView.setPadding(marginLeft, 0, marginRight, 0);
                    if (subtitleView != null)
                        subtitleView.setPadding(marginLeft, 0, marginRight, 0);

                    applySecurityFlags();
                    // The flag is added or cleared every time, so turning the preference off takes
                    // effect here too.
                    if (getPrefsStore().getBoolean("keep-screen-on", false))
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    else
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                    applyPlaybackSpeed();

                    ((AppApplication)getApplicationContext()).getSpeechHelper().applyPreferences();

                    getState().clearChapterLinks();

                    if ((bookViewer = getBookViewer()) != null)
                    {
                        bookViewer.resetPagers();
                    }
                }
                else
                if ((i == 5) || (i == 11) || (i == 12))
                {    // Send the app to the background.
                    moveTaskToBack(true);
                    result = true;
                }
                else
                if (i == 75)
                {
                    // Back is consumed here only when no book viewer is showing. Otherwise result
                    // stays false and the schedule step runs.
                    if (getBookViewer() == null)
                    {
                        removeCurrentFragment();
                        restoreCurrentPage(true);
                        result = true;
                    }
                }
                else
                if (i == 81)
                {
                    if (getBookViewer() == null)
                    {
                        removeCurrentFragment();
                        openBookViewer();
                        result = true;
                    }
                }
                else
                if ((i == 71) && ((downloadView = getDownloadsFragment()) != null))
                {
                         // Back is consumed only while some track is flagged. With nothing
                         // flagged, result stays false.
                         if ((downloadView.items != null) && (downloadView.items.hasFlaggedTrack()))
                    {    // Deselect all playlist checkboxes.
                        downloadView.webView.runScript("deselectAllCheckboxes();");

                        // Only checkable items are cleared, which keeps the item list in step with
                        // the page after the script runs.
                        for (DownloadItem nextItem : (Iterable<DownloadItem>) downloadView.items)
                        {
                            if (nextItem.checkable)
                                nextItem.selected = false;
                        }

                        onPageRefresh();
                        result = true;
                    }
                }
            }
            else
            {    // Close the side menu
                if (drawerLayout != null)
                    drawerLayout.closeDrawer(GravityCompat.START);
            }
        }
        else
            cancelSearch();

        if (! result)
        {
            // Playback is paused and the keyboard hidden before the view changes or the activity
            // finishes.
            pausePlayer();

            Fragment _fragment;
            View view;
            InputMethodManager im;
            if ((_fragment = getSupportFragmentManager().findFragmentById(R.id.fragment)) != null)
            {
                im = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
                if ((view = _fragment.getView()) != null)
                    im.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }

            IdentifiedString record;

            record = getAppStats().peek();
            // An empty schedule yields -1, so the check passes only when the code is also -1. When
            // the top entry does not match, false is returned.
            if (i == (record != null ? record.code : -1))
            {    // When we match the current view, pop the current view
                // The first pop drops the current view. The second takes the previous one, because
                // reopening a view records it again. showContentsScreen pushes 51 itself, and case
                // 2 adds its entry by hand.
                getAppStats().pop();
                    record = getAppStats().pop();
                if (record != null)
                {
                    // Restore the previous view.
                    switch (record.code)
                    {
                        case 2  :
                            Schedule schedule = getAppStats();
                            IdentifiedString searchEntry = new IdentifiedString();
                            searchEntry.code = 2;
                            schedule.entries.add(searchEntry);
                            super.showPage(new SearchFragment(), "Search");
                            onPageRefresh();
                            break;
                        case 9  : showFeed(record.label); break;
                        case 53 :
                            ScriptureReference topicReference = new ScriptureReference(record.label);
                            BookModel topicBook = getState().findBookByName(topicReference.prefix);
                            String topicBookName = topicReference.book;
                            openSongs(topicBook.sections.findNamed(topicBookName));
                            break;
                        case 71 :
                            String message = record.label;
                            if ((downloadView = getDownloadsFragment()) != null)
                                downloadView.setStatusMessage(message);
                            break;
                        case 50 : openRequestedPage(new ScriptureReference(record.label)); break;
                        case 51 : showContentsScreen(record.label); break;
                        case 80 : showPlans(); break;
                        case 81 : openHistoryItem(record); break;
                        default : break;
                    }

                    // Store the navigation code.
                    currentPage = record.code;

                    onPageRefresh();
                    return true;
                }
                else
                {
                    // No earlier view remains, so back closes the activity.
                    finish();
                    return true;
                }
            }
        }

        return result;
    }

    public final void    persistHistory()
    {
        AppApplication                app = (AppApplication)getApplicationContext();
        DataManager        helper = app.getSpeechHelper();
        String                  filePath = helper.getHistoryPath();
        HistoryList             list;

               // An empty list deletes the file only when pendingChange is set. Otherwise the existing
               // file is left as it is.
               if ((list = helper.getLibrary().getTtsSettings()) != null)
        {
            if (! list.isEmpty())
            {
                ArrayList               entries;
                StyleBuffer         document = new LegacyParserFactory(1);
                StringBuilder           buffer = (StringBuilder)document.buffer;
                DateFormat              dateFormat;
                HistoryEntry            nextEntry;

                    entries  = helper.getLibrary().getTtsSettings();
                // The shared buffer is cleared so the written text starts with the XML
                // declaration.
                buffer.setLength(0);
                document.append2("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
                document.append2("<history>");
                // Locale.US keeps the digits ASCII whatever the device locale is, e.g. "yyyy-MM-dd
                // HH:mm:ss" always gives 19 characters.
                dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                for (Object nextItem : entries)
                {    // <history-item date="" ref="" />
                    nextEntry = (HistoryEntry)nextItem;
                    document.appendIndented(1, "<history-item" + androidx.concurrent.futures.a_2.k(" date=\"", dateFormat.format(nextEntry.date), "\"")
                                                               + androidx.concurrent.futures.a_2.k(" ref=\"", nextEntry.ref.format(), "\"") + "/>");
                }
                document.append2("</history>");

                String content = buffer.toString();
                // The parent directory is created before the write so a first save can succeed.
                AppUtils.createDirectory(AppUtils.getParentDirectory(filePath));
                helper.getFileManager().writeFile(filePath, content);
            }
            else
            {
                if (list.pendingChange)
                {
                    filePath = helper.getHistoryPath();
                    if (AppUtils.fileExists(filePath))
                    {    // Delete the history file when the list is empty.
                        AppUtils.deleteFile(filePath);
                    }
                }
            }
        }
    }

    public final AudioPlayerFragment getBookViewer()
    {
        AudioPlayerFragment                 viewer;
        Fragment                    fragment;

            viewer = null;
        // Returns null when no fragment is tagged "BookViewer".
        if ((fragment = getSupportFragmentManager().findFragmentByTag("BookViewer")) != null)
            viewer = (AudioPlayerFragment)fragment;
        return viewer;
    }

    /** The active chapter pane of the book viewer, or null when no viewer is shown. */
    public final ChapterFragment getChapterFragment() {
        AudioPlayerFragment viewer = getBookViewer();
        return viewer != null ? viewer.getActivePane() : null;
    }

    /**
     * Returns "" whenever the app-bar chapter feature is off or no rule below applies.
     */
    public final String getChapterLabel(BookDocument chapter, Section position)
    {    // '1' for chapter '1:3' for verse
        int                     size;
        String                  chapterString;
        MediaRef                verseReference;

        if (isFeatureEnabled("show-chapter-number-on-app-bar"))
        {
            // size counts pages plus one for front matter. For example, 3 pages with front matter
            // give 4.
            size = 0;
            if (chapter != null)
            {
                if (chapter.pages != null)
                    size = chapter.pages.size();
                if (chapter.hasFrontMatter())
                    size++;
            }

            if ((chapter == null) || (! chapter.isPlanNotes()))
            {
                // Under navigation code 53 the label is always formatted from "1".
                if (currentPage == 53)
                    return getState().getBookModel(chapter).localizeDigits(chapter, "1");

                // A glossary with a size of exactly 1 gets no label.
                if ((chapter == null) || (! chapter.isGlossary()) || (size != 1))
                {
                    if ((position != null) && position.locked)
                    {    // Translate the chapter introduction symbol.
                        return Translator.INSTANCE.translate("Chapter_Introduction_Symbol");
                    }

                    if ((position != null) && position.hasCommentary())
                    {    // Get the verses at which the chapter starts on that page
                        verseReference = position.metadata != null ? position.metadata.sourceRef : null;
                        if ((verseReference != null) && (verseReference.isResolvable()))
                        {
                            // A start chapter of 0 or less returns "" and skips the title branch
                            // below.
                            if (verseReference.reference.startChapter > 0)
                            {
                                chapterString = Integer.toString(verseReference.reference.startChapter);
                                    // For a range, start chapter 3, verse 16, end chapter 4, verse
                                    // 2 give "3:16-4:2". Verse parts of 0 or less are left out, so
                                    // the same range without verses gives "3-4".
                                    if (verseReference.reference.isRange())
                                    {
                                        if (verseReference.reference.startVerse() > 0)
                                            chapterString += ":" + verseReference.reference.startVerse();

                                        chapterString += "-" + verseReference.reference.endChapter;
                                        if (verseReference.reference.endVerse() > 0)
                                            chapterString += ":" + verseReference.reference.endVerse();
                                    }
                                else
                                if (verseReference.reference.hasVerses())
                                    chapterString += ":" + verseReference.reference.formatVerses();
                                return getState().getBookModel(chapter).localizeDigits(chapter, chapterString);
                            }
                        }
                    }
                    else
                    if ((position != null) && ((size != 1) || (position.hasChapterName())))
                    {
                        if (StringUtils.isNotBlank(position.title))
                            return position.title;

                        chapterString = Integer.toString(position.level);
                        return getState().getBookModel(chapter).localizeDigits(chapter, chapterString);
                    }
                }
            }
        }

        return "";
    }

    public final void    savePreferences()
    {
        // Nothing is saved until content is loaded and a chapter is open.
        if (isLoaded() && (getState().currentChapter != null))
        {
            SharedPreferences.Editor        editor;
            ReaderSettings                  settings;
            ArrayList               sections;
            String                  bookFont;
            int                     lineHeight;
            FileManager             fileManager;
            ArrayList               usedFolders;

            editor = ((AppStorage)getPreferences()).preferences.edit();
            editor.putString("book", getState().currentChapter.pageLabel);
            if (getState().currentPosition != null)
                editor.putInt   ("chapter", getState().currentPosition.level);
            else
                editor.putInt   ("chapter", 0);
            editor.putInt   ("font-size", getState().readerSettings.landscapeTextSize);
            editor.putInt   ("contents-font-size", getState().readerSettings.portraitTextSize);
            editor.putInt   ("feed-font-size", getState().readerSettings.fontSize);
            lineHeight = getState().readerSettings.maxLineWidth;
            // A line height of 120 is not written.
            if (lineHeight != 120)
                editor.putInt   ("line-height", lineHeight);
            editor.putString("color-theme", getState().readerSettings.getPresetName());

            for (BookModel nextBook : getState().books)
            {
                // Keys take the form "font-" plus the book id, and for chapters with
                // SELECTED_FONTS also "-" plus the page label. Blank fonts are skipped.
                if (StringUtils.isNotBlank((bookFont = (String)nextBook.fontSelection.owner)))
                    editor.putString("font-" + nextBook.getBookId(), bookFont);

                sections     = nextBook.sections;
                for (BookDocument nextSection : (ArrayList<BookDocument>)sections)
                {
                    if (nextSection.options.payload == FontScope.SELECTED_FONTS)
                    {
                        if (StringUtils.isNotBlank((bookFont = (String)nextSection.options.owner)))
                            editor.putString("font-" + nextBook.getBookId() + "-" + nextSection.pageLabel, bookFont);
                    }
                }
            }

            // Save layout preferences for restart
            settings = getController().getSettings();

            Log.i("AB-DataManager", "Saving layout preferences...");

            if (settings != null)
            {
                // Save current layout mode
                editor.putString("current-layout", settings.paneMode.key);

                // Save Single pane settings
                Pane singlePane = settings.panelModes.getPane(PaneMode.SINGLE_PANE);
                if (singlePane != null && !singlePane.items.isEmpty())
                {
                    String bcValue = ((PanelEntry)singlePane.items.get(0)).name;
                    editor.putString("layout-single-bc", bcValue);
                    Log.i("AB-DataManager", "Saving preference - Single Pane: " + bcValue);
                }

                // Save Two Pane settings
                Pane twoPane = settings.panelModes.getPane(PaneMode.TWO_PANE);
                if (twoPane != null)
                {
                    if (!twoPane.items.isEmpty())
                        editor.putString("layout-two-pane-bc1", ((PanelEntry)twoPane.items.get(0)).name);
                    if (twoPane.items.size() > 1)
                        editor.putString("layout-two-pane-bc2", ((PanelEntry)twoPane.items.get(1)).name);
                    // The two-pane sizes are written whenever that pane exists, even with no
                    // entries.
                    editor.putInt("layout-two-pane-size-portrait", twoPane.settings.getInt("size-portrait"));
                    editor.putInt("layout-two-pane-size-landscape", twoPane.settings.getInt("size-landscape"));
                }

                // Save Verse By Verse settings
                Pane verseByVerse = settings.panelModes.getPane(PaneMode.VERSE_BY_VERSE);
                if (verseByVerse != null)
                {
                    if (!verseByVerse.items.isEmpty())
                        editor.putString("layout-verse-by-verse-bc1", ((PanelEntry)verseByVerse.items.get(0)).name);
                    if (verseByVerse.items.size() > 1)
                        editor.putString("layout-verse-by-verse-bc2", ((PanelEntry)verseByVerse.items.get(1)).name);
                    // bc3 is written as "" when there are fewer than three entries, so no earlier
                    // third entry is kept. bc1 and bc2 are only written when present.
                    if (verseByVerse.items.size() > 2)
                        editor.putString("layout-verse-by-verse-bc3", ((PanelEntry)verseByVerse.items.get(2)).name);
                    else
                        editor.putString("layout-verse-by-verse-bc3", "");
                }
            }

            // Save quiz audio feedback preference
            editor.putBoolean("quiz-audio", getState().readerSettings.isQuizAudioEnabled());

            // apply() saves asynchronously. The audio-folder file below is written on its own,
            // whatever the outcome of this save.
            editor.apply();

            // Save the used audio folders when new ones were added (none before a folder scan).
            fileManager = (FileManager)getController().getLinkManager().source;
            usedFolders = fileManager.usedFolders;
            // savedCount holds how many folders were last written. The file is rewritten in full
            // only when the list has grown past that count.
            if (usedFolders != null && usedFolders.size() > fileManager.savedCount)
            {
                try
                {
                    // Mode 0 is MODE_PRIVATE, which replaces the file rather than appending to it.
                    FileOutputStream stream = fileManager.context.openFileOutput("audio-folders", 0);
                    for (Object nextFolder : usedFolders)
                        stream.write(((String)nextFolder + "\n").getBytes());
                    stream.close();
                    Log.i("AB-FileManager", "Saved used folders: " + usedFolders.size());
                }
                catch (Exception e)
                {
                    // Write failures are ignored.
                }
                // The count is updated even when the write failed, so a failed write is not
                // repeated until another folder is added.
                fileManager.savedCount = usedFolders.size();
            }
        }
    }

    public final int     getActionTextWidth()
    {
            int               intrinsicWidth;

        // A missing or hidden action text counts as width 0.
        if ((actionTextView != null)             &&
            (actionTextView.getVisibility() == View.VISIBLE))
        {
            // Measured text plus 24dp when clickable, plus both paddings. For example, 100px text,
            // clickable, with 8px padding on each side gives 116px plus 24dp.
            intrinsicWidth  = (int)(actionTextView.getPaint().measureText(actionTextView.getText().toString()));

            if (actionTextView.isClickable())
                intrinsicWidth += AppUtils.dpToPx(this, 24);

            intrinsicWidth  = intrinsicWidth + actionTextView.getPaddingLeft() + actionTextView.getPaddingRight();
        }
        else
            intrinsicWidth  = 0;

        return intrinsicWidth;
    }

    public final void    updateAudioTimer()
    {
        int                 minutes;
        long                endTime;
        AudioPlayerFragment bookViewer;
        ImageAudioFragment  radioPlayer;
        SharedPreferences   preferences;

        // Any pending tick is removed first, so at most one task is ever queued on the handler.
        if (audioTimerTask != null)
        {
            mainHandler.removeCallbacks(audioTimerTask);
            audioTimerTask = null;
        }

        minutes = getAudioTimerMinutes();
        preferences = getPreferences();
        endTime = preferences != null ? preferences.getLong("audio-timer-end-time", 0L) : 0L;

        // The countdown runs only when both the minutes and the stored end time are positive.
        // Otherwise only the title is refreshed.
        if ((minutes > 0) && (endTime > 0))
        {
            long remaining = getAudioTimerRemaining();
            if (remaining <= 0)
            {
                // Timer expired - pause audio, clear state
                if (audioTimerTask != null)
                {
                    mainHandler.removeCallbacks(audioTimerTask);
                    audioTimerTask = null;
                }

                if ((preferences = getPreferences()) != null)
                {
                    SharedPreferences.Editor        editor;

                        editor = ((AppStorage)preferences).preferences.edit();
                        // Setting both values back to 0 makes later calls take the no-timer path.
                        editor.putInt ("audio-timer-minutes", 0);
                        editor.putLong("audio-timer-end-time", 0L);
                        editor.apply();
                }

                refreshTitle();

                if ((bookViewer = getBookViewer()) != null)
                    bookViewer.pausePlayback();

                if ((radioPlayer = (ImageAudioFragment)getSupportFragmentManager().findFragmentByTag("Radio")) != null)
                    radioPlayer.stopPlayback();
            }
            else
            {
                // Start or continue countdown
                long tickMs = Math.min(1000L, remaining);
                audioTimerTask = new AudioTimerTask(this, 0);
                mainHandler.postDelayed(audioTimerTask, tickMs);
                refreshTitle();
            }
        }
        else
        {
            refreshTitle();
        }
    }

    @Override
    public final void    onPageChanged()
    {
        // The toolbar is rebuilt before the refresh so the refresh works with the current page.
        setupToolbar();
        onPageRefresh();

        updateSystemBarAppearance();

        refreshState();
    }

    public final ContentsFragment getContentsFragment()
    {
        Fragment            fragment;
        ContentsFragment    contents;

            contents = null;
        if ((fragment = getSupportFragmentManager().findFragmentByTag("Contents")) != null)
            contents = (ContentsFragment)fragment;
        return contents;
    }

    public final void showAudioTimerDialog()
    {
        // labels and values are parallel, one entry per TIMER_OPTIONS value in the same order.
        String[]   labels     = new String[TIMER_OPTIONS.length];
        String[]   values     = new String[TIMER_OPTIONS.length];
        String     currentVal;
        FragmentTransaction transaction;
        SettingsListFragment fragment;
        Bundle      bundle;

        for (int i = 0; i < TIMER_OPTIONS.length; i++)
        {
            labels[i] = AudioSettingsMenu.timerLabel(TIMER_OPTIONS[i]);
        }
        for (int i = 0; i < TIMER_OPTIONS.length; i++)
        {
            values[i] = String.valueOf(TIMER_OPTIONS[i]);
        }
        // The current setting is passed as the same string form as values, e.g. "15".
        currentVal = String.valueOf(getAudioTimerMinutes());

        ActivityEventHandler settingsChangedListener = new ActivityEventHandler(this, 1);

        // Open dialogs are dismissed before the list is shown.
        dismissDialog();

        transaction = getSupportFragmentManager().beginTransaction();

        fragment = new SettingsListFragment();
        bundle   = new Bundle();

        bundle.putString("setting-title", "Settings_Audio_Timer");
        bundle.putStringArray("setting-entries", labels);
        bundle.putStringArray("setting-values", values);
        bundle.putString("setting-value", currentVal);
        fragment.setArguments(bundle);
        fragment.settingsStore = settingsChangedListener;
        fragment.show(transaction, "Fragment-Settings-List");
    }

    public final Fragment getCurrentFragment()
    {
        return getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    public final void    openCompareVersions(String collectionId, String bookId, int testament, ArrayList<String> ids)
    {    // Show the 'compare version' screen for the selected passage
        CompareVersesFragment       fragment;
        Bundle                      bundle;

        fragment     = new CompareVersesFragment();
        bundle       = new Bundle();

        bundle.putString("source-collection-id", collectionId);
        bundle.putString("book-id", bookId);
        // The testament argument is stored under the key chapter-number.
        bundle.putInt("chapter-number", testament);
        bundle.putStringArrayList("selected-item-ids", ids);
        fragment.setArguments(bundle);

        // This is shown without a schedule entry, so back does not restore it through the
        // schedule.
        super.showPage(fragment, "Compare_Versions");

        onPageRefresh();
    }

    @Override
    public final void onPermissionDenied(int requestCode)
    {
        ItemList                    items;
        Section2                 button;
        PlanGroup                 question;
        Fragment                    fragment;
        PlanSetupFragment setupFragment;

        switch (requestCode)
        {
            // Code 220 marks the reminder question as answered No.
            case 220 : // User selected No
                     if ((fragment = getSupportFragmentManager().findFragmentByTag("Plan_Setup")) != null)
                         setupFragment = (PlanSetupFragment)fragment;
                    else
                         setupFragment = null;

                     if (setupFragment != null)
                     {
                         if ((question = setupFragment.questions.findGroup("Plans_Setup_Question_Reminder")) != null)
                             if ((button = (items = question.items).findSection("Button_No")) != null)
                             {
                                 // When cursor is 1, every item is unflagged first, so No ends up
                                 // as the only flagged item.
                                 if (items.cursor == 1)
                                     for (int n = 0; n < items.size(); n++)
                                         ((Section2)items.get(n)).flagged = false;
                                 button.flagged = true;
                             }

                         // The answers are applied before the page is refreshed, so it shows the
                         // new choice.
                         setupFragment.plan.applyAnswers();
                         setupFragment.onWebViewReady();
                     }
                     break;
        }
    }

    public final ScriptureReference getCurrentPosition()
    {
        final ReaderSession state = getState();
        ScriptureReference                             reference;
        int                                                  chapter;
        BookModel                                       book;
        BookDocument                                          page;
        Section                                       selectionTarget;
        String bookId;

        // Returns null when there is no state, no first-panel book or no current chapter. Without
        // a current position, chapter 0 is used.
        if (state != null)
        {
                page            = state.currentChapter;
                book            = state.getFirstPanelBook();
                selectionTarget = state.currentPosition;
                chapter         = selectionTarget != null ? selectionTarget.level : 0;
                bookId         = state.activeBookId;

            reference       = (book != null) && (page != null) ? new ScriptureReference(book.getBookId(), chapter, page.pageLabel, bookId) : null;
        }
        else
            reference = null;

        return reference;
    }

    public final void showContentsScreen(String tagName)
    {
        AudioPlayerFragment playerFragment;
        ImageAudioFragment  radioFragment;

        // Both players are stopped, and the chapter and selection cleared, before the contents
        // screen replaces the reader.
        enterFullScreen();

        if ((playerFragment = getBookViewer()) != null)
        {
            playerFragment.pausePlayback();
        }

        if ((radioFragment = (ImageAudioFragment)getSupportFragmentManager().findFragmentByTag("Radio")) != null)
        {
            radioFragment.stopPlayback();
        }

        getState().currentChapter    = null;
        getState().pendingSelection = null;

        pausePlayer();

        ContentsFragment                fragment;

        fragment     = new ContentsFragment();

        Bundle bundle = new Bundle();
        bundle.putString("screen-id", tagName);
        fragment.setArguments(bundle);

        super.showPage(fragment, "Contents");

        // Store the navigation code.
        getAppStats().push(51, tagName);

        onPageRefresh();

        updateSystemBarAppearance();
    }

    public ChapterPopup textConfigPopup = null;
    public String pendingTitle;

    /**
	 * super runs first; each code then acts only if its target fragment is present, otherwise the
	 * grant is dropped without any further action.
	 */
	@Override
	public final void onPermissionGranted(int code) {
		super.onPermissionGranted(code);
		switch (code) {
			case 201:
				AudioPlayerFragment player = getBookViewer();
				if (player != null) player.showAndInitialisePlayer(false);
				break;
			case 202:
				AudioPlayerFragment viewer = getBookViewer();
				if (viewer != null) {
					ChapterFragment principalPlayer = viewer.getPrimaryPlayer();
					// Each player restarts only the media it already had loaded; a player with no
					// current media is left alone.
					if (principalPlayer != null && principalPlayer.currentMedia != null) {
						principalPlayer.playMedia(principalPlayer.currentMedia);
					}
					ChapterFragment secondaryPlayer = viewer.getSecondaryPlayer();
					if (secondaryPlayer != null && secondaryPlayer.currentMedia != null) {
						secondaryPlayer.playMedia(secondaryPlayer.currentMedia);
					}
				}
				break;
			case 204:
				TextOnImageFragment textImages = getNavHelper().getTextOnImageFragment();
				if (textImages != null) textImages.saveImage(1);
				break;
			case 205:
				TextOnImageFragment images = getNavHelper().getTextOnImageFragment();
				// When there is no text-on-image fragment, this code falls back to sharing an
				// image from the contents fragment; 206 does the same for the verse of the day.
				if (images != null) {
					images.saveImage(2);
				} else {
					ContentsFragment currentContents = getContentsFragment();
					if (currentContents != null) currentContents.shareImage();
				}
				break;
			case 206:
				TextOnImageFragment afmFrag = getNavHelper().getTextOnImageFragment();
				if (afmFrag != null) {
					afmFrag.exportImage(2);
				} else {
					ContentsFragment importContentsFrag = getContentsFragment();
					if (importContentsFrag != null) importContentsFrag.shareVerseOfTheDay();
				}
				break;
			case 207:
				AudioPlayerFragment frag = getBookViewer();
				// Besides the fragment existing, the feature must be supported and the playback
				// controls must support this same code; 208 checks its own code.
				if (frag != null && frag.checkFeatureSupported() && new BooleanHolder(this).request(207)) {
					frag.startSharing(1);
				}
				break;
			case 208:
				AudioPlayerFragment aFrag = getBookViewer();
				if (aFrag != null && aFrag.checkFeatureSupported() && new BooleanHolder(this).request(208)) {
					aFrag.startSharing(2);
				}
				break;
			case 209:
				TextOnImageFragment altFrag = getNavHelper().getTextOnImageFragment();
				if (altFrag != null) altFrag.exportImage(1);
				break;
			case 220:
				Fragment planFragment = getSupportFragmentManager().findFragmentByTag("Plan_Setup");
				PlanSetupFragment fragment = planFragment != null ? (PlanSetupFragment) planFragment : null;
				if (fragment != null) {
					fragment.onWebViewReady();
				}
				break;
		}
	}

    public final DownloadFragment getDownloadsFragment() {
		Fragment ds = getSupportFragmentManager().findFragmentByTag("Downloads");
		// The instanceof check returns null both when the tag is absent and when another type
		// holds the tag.
		return ds instanceof DownloadFragment ? (DownloadFragment) ds : null;
	}

    public final void showCropImage(String filename) {
		CropImageFragment crop = new CropImageFragment();
		Bundle args = new Bundle();
		// The filename goes into the fragment arguments rather than a field, so the fragment still
		// has it if it is recreated.
		args.putString("filename", filename);
		crop.setArguments(args);
		super.showPage(crop, "Crop_Image");
		onPageRefresh();
	}

    /**
	 * The intent's reference wins. The stored "ref" setting is used only when the intent has none,
	 * and a blank setting gives null.
	 */
	public final ScriptureReference getReference() {
		ScriptureReference scriptureInfo = referenceFromIntent(getIntent());
		if (scriptureInfo == null) {
			SettingsList sp = getHelper().entries;
			String bookName = "";
			String reference = sp.getString("ref", "");
			if (StringUtils.isNotBlank(reference)) {
				scriptureInfo = new ScriptureReference(reference);
				if (StringUtils.isNotBlank(scriptureInfo.book)) {
					ReaderSession state = getState();
					String bookParam = scriptureInfo.book;
					ArrayList books = state.books;
					int booksSize = books.size();
					int bkCount = 0;
					while (bkCount < booksSize) {
						BookModel book = (BookModel) books.get(bkCount);
						bkCount++;
						// If any collection holds the book, the reference is returned unchanged,
						// without the abbreviation mapping below.
						if (book.hasSection(bookParam)) {
							return scriptureInfo;
						}
					}
					// No collection holds the book: map it to its alternative id, if there is one
					String bookName2 = (String) BibleBooks.BY_ABBREVIATION.get(scriptureInfo.book);
					if (bookName2 != null) bookName = bookName2;
					// With no mapping, the book id is kept as it was, so the caller may get a book
					// that no collection holds.
					if (StringUtils.isNotBlank(bookName)) scriptureInfo.book = bookName;
				}
			} else {
				scriptureInfo = null;
			}
		}

		return scriptureInfo;
	}

    public final void showLanguageSelection() {
		pendingTitle = "Select Language";
		pickerFragment = new LanguagePickerFragment();
		super.showPage(pickerFragment, "Layout_Add_Bible");
		onPageRefresh();
	}

    public final LayoutTabsFragment getLayoutFragment() {
		Fragment bFragment = getSupportFragmentManager().findFragmentByTag("Layout");
		return bFragment != null ? (LayoutTabsFragment) bFragment : null;
	}

    public final void showBibleInfo(BookModel book) {
		String bookCollectionId = book.getBookId();
		LayoutInfoFragment infoFragment = new LayoutInfoFragment();
		Bundle infoBundle = new Bundle();
		infoBundle.putString("bookCollectionId", bookCollectionId);
		infoFragment.setArguments(infoBundle);
		super.showPage(infoFragment, "Layout_Bible_Info");
		onPageRefresh();
	}

    public final void showLayoutSettings() {
		ArrayList layouts = getState().readerSettings.panelModes;
		int layoutsSize = layouts.size();
		// With no visible layout, nothing opens and pendingTitle stays as it was.
		int index = 0;
		// The layout screen opens only when at least one layout is available
		while (index < layoutsSize) {
			Object item = layouts.get(index);
			index++;
			if (!((Pane) item).visible) {
				continue;
			}
			pendingTitle = null;
			ReaderSession session = getState();
			BaseReaderFragment layoutFragment = new LayoutTabsFragment();
			layoutFragment.readerState = session;
			super.showPage(layoutFragment, "Layout");
			onPageRefresh();
			// Stop after the first visible layout so the page is shown only once.
			break;
		}
	}

    public final ChapterPopup getTextConfigHelper() {
		// The popup is created once and reused. Owner, settings and fragment manager are refreshed
		// on every call because they can change between calls.
		if (textConfigPopup == null) {
			textConfigPopup = new ChapterPopup(this, getState());
		}
		textConfigPopup.topOffset = getPopupTopOffset();
		prepareSettings();
		textConfigPopup.fragmentManager = getSupportFragmentManager();
		return textConfigPopup;
	}

    public final void openSongs(BookDocument book) {
		// The book is selected and opened in the session before the pager is built, so the pager
		// and the logged position see the new book.
		setSelectedBook(book);
		getState().setCurrentChapter(book);
		String bookCollectionId = book.pageLabel;
		BookPagerFragment songsFragment = new BookPagerFragment();
		Bundle songsBundle = new Bundle();
		songsBundle.putString("book-id", bookCollectionId);
		songsFragment.setArguments(songsBundle);
		super.showPage(songsFragment, "Songs");
		getAppStats().push(53, getCurrentPosition().format());
		pausePlayer();
		onPageRefresh();
		updateSystemBarAppearance();
	}

    @Override
	public final void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
	}

    public final int getAudioTimerMinutes() {
		int minutes = 0;
		SharedPreferences prefs = getPreferences();
		if (prefs != null) {
			minutes = ((AppStorage) prefs).getInt("audio-timer-minutes", 0);
		}
		// A stored value not in TIMER_OPTIONS reads as 0. For example, 15 is found at index 4 and
		// kept, while 7 runs past index 7 and becomes 0.
		if (minutes != 0) {
			// Only values offered in TIMER_OPTIONS are accepted
			int i = 0;
			while (true) {
				if (i < 8) {
					if (TIMER_OPTIONS[i] != minutes) {
						i++;
					} else {
						break;
					}
				} else {
					i = 0;
					break;
				}
			}

			if (i == 0) minutes = 0;
		}
		return minutes;
	}

    public final void exitFullScreen() {
		boolean shouldExitFullScreen;
		ActionBar actionBar = getSupportActionBar();
		// The window is left alone only when the action bar is showing and FLAG_FULLSCREEN is
		// clear. The audio state and bar updates below run in every case.
		if (actionBar != null && actionBar.isShowing()) {
			if ((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0) {
				shouldExitFullScreen = false;
			} else {
				shouldExitFullScreen = true;
			}
		} else {
			shouldExitFullScreen = true;
		}
		if (shouldExitFullScreen) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			ActionBar actBar = getSupportActionBar();
			if (actBar != null && !actBar.isShowing()) {
				actBar.show();
				backEnabled = true;
			}
			View dec = getWindow().getDecorView();
			int uiVis = dec.getSystemUiVisibility();
			// Only the immersive and hide-navigation bits are cleared; other system UI flags are
			// kept.
			uiVis = (uiVis & ~View.SYSTEM_UI_FLAG_IMMERSIVE) & ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
			dec.setSystemUiVisibility(uiVis);
		}
		AudioPlayerFragment pFrag = getBookViewer();
		if (pFrag != null) pFrag.updateAudioState();
		BaseNavigationFragment frag = getBookViewer();
		if (frag != null) frag.showBarIfAttached();
	}

    public final void showTextSettings() {
		ReaderSettings rs = getState().readerSettings;
		int page = this.currentPage;
		// The current page picks the size field: portraitTextSize for page 51, fontSize for page
		// 9, landscapeTextSize for any other page.
		boolean isBible = page == 51;
		boolean isSongs = page == 9;
		int defaultText = rs.landscapeTextSize;
		if (isBible) defaultText = rs.portraitTextSize;
		else if (isSongs) defaultText = rs.fontSize;

		ChapterPopup menuPopupHelper = getTextConfigHelper();
		menuPopupHelper.textSize = defaultText;
		ArrayList fonts = new ArrayList<>();
		ArrayList resources = new ArrayList<>();
		boolean fontSizeFreeform = rs.settingsMap.getBoolean("text-font-size-slider");
		boolean showSpacing;
		// The line-spacing slider is never offered on pages 51 or 9, even when its setting is on.
		if (!isBible && !isSongs && rs.settingsMap.getBoolean("text-line-height-slider")) {
			showSpacing = true;
		} else {
			showSpacing = false;
		}
		int layoutDirection = getLayoutDirection();
		// Font and resource rows are built only when the page is not page 9. Font rows also need
		// more than one font entry and a selected book.
		if (!isSongs) {
			if (rs.speechSettings.size() > 1) {
				BookDocument sb = getState().currentChapter;
				if (sb != null) {
					ArrayList books = (ArrayList) getState().getPanels();
					int booksSize = books.size();
					int bkCount = 0;
					int verseByVerseIndex = 0;
					while (bkCount < booksSize) {
						BookModel book = (BookModel) books.get(bkCount);
						bkCount ++;
						BookDocument currentSection = book.sections.findNamed(sb.pageLabel);
						String typeface = book.getFontName(currentSection);
						ArrayList items = book.collectFonts(currentSection, rs.speechSettings);
						// A typeface missing from speechSettings falls back to the first collected
						// font, or to the default entry when none were collected.
						if (!rs.speechSettings.containsFamily(typeface)) {
							if (!items.isEmpty()) {
								typeface = (String) items.get(0);
							} else {
								typeface = rs.speechSettings.getFirstFamily();
							}
						}

						// A panel gets a font row only if there are several panels or it offers
						// several fonts, so one panel with one font adds no row.
						if (((ArrayList) getState().getPanels()).size() > 1 || items.size() > 1) {
							String detail = "TextColor";
							// The first panel uses "TextColor", and the second and third use the
							// verse-by-verse-1 and -2 colours. A fourth or later panel falls back
							// to "TextColor". The index advances even for panels that add no row.
							switch(verseByVerseIndex) {
								case 2:
									detail = rs.getRawStyleValue("div.verse-by-verse-2", "color");
									break;
								case 1:
									detail = rs.getRawStyleValue("div.verse-by-verse-1", "color");
									break;

							}
							String title = book.getBookId();
							String subtitle = typeface;
							SectionInfo sectionInfo = new SectionInfo();
							sectionInfo.title = title;
							sectionInfo.items = items;
							sectionInfo.subtitle = subtitle;
							sectionInfo.footer = detail;
							fonts.add(sectionInfo);
						}

						verseByVerseIndex ++;
					}
				}
			}

			AbstractCollection sNotes = getState().annotations;
			if (sNotes != null && !sNotes.isEmpty()) {
				ArrayList books = (ArrayList) getState().getPanels();
				int booksSize = books.size();
				int bkCount = 0;
				int verseByVerseIndex = 0;
				while (bkCount < booksSize) {
					BookModel book = (BookModel) books.get(bkCount);
					bkCount ++;
					ArrayList entries = book.pageRefs.entries;
					int entriesSize = entries.size();
					int enCount = 0;
					while (enCount < entriesSize) {
						NamedToggle e = (NamedToggle) entries.get(enCount);
						enCount ++;
						// Only the first enabled entry of a panel adds a row; the inner break
						// skips the rest.
						if (e.enabled) {
							String detail = "TextColor";
							LabelInfo labelInfo = new LabelInfo();
							labelInfo.label = book.getBookId();
							labelInfo.hint = getState().readerSettings.paneMode == PaneMode.TWO_PANE ?
									Translator.INSTANCE.format("Resources_Config_Caption_With_Name", book.imageMap.getTextOrDefault(getPageStyle().language.getCode())) :
									Translator.INSTANCE.translate("Resources_Config_Caption");
							switch(verseByVerseIndex) {
								case 2:
									detail = rs.getRawStyleValue("div.verse-by-verse-2", "color");
									break;
								case 1:
									detail = rs.getRawStyleValue("div.verse-by-verse-1", "color");
									break;
							}
							labelInfo.detail = detail;
							resources.add(labelInfo);
							verseByVerseIndex ++;
							break;
						}
					}

					// Outside two-pane mode, only the first panel is considered.
					if (getState().readerSettings.paneMode != PaneMode.TWO_PANE) break;
				}
			}
		}

		SettingsProvider appDef = menuPopupHelper.settings;
		BaseActivity ctx = menuPopupHelper.context;
		LayoutInflater inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ReaderSettings pref = menuPopupHelper.getPreferences();
		pref.refreshPresetName();
		// The popup is 90% of the available width. Its height starts at 16dp and grows with each
		// row added below.
		int width = (int) (AppUtils.getAvailableWidth(ctx) * 0.9);
		int height = AppUtils.dpToPx(ctx, 16);
		View layout = inflater.inflate(R.layout.chapter_popup, null);
		LinearLayout container = (LinearLayout) layout.findViewById(R.id.popup_linear_layout);

		if (fontSizeFreeform) {
			int temp = AppUtils.dpToPx(ctx, 20);
			int temp2 = height;
			TaggedCallback pair = menuPopupHelper.addSliderRow(container, R.drawable.ic_format_size_light_24dp, temp);
			final SeekBar seekBar = (SeekBar) pair.payload;
			menuPopupHelper.titleView = (TextView) pair.host;
			seekBar.setMin(pref.getMinTextSize());
			seekBar.setMax(pref.getMaxTextSize());
			seekBar.setProgress(menuPopupHelper.textSize);
			int currentSize = menuPopupHelper.textSize;
			menuPopupHelper.titleView.setText(Integer.toString(currentSize));
			seekBar.setOnSeekBarChangeListener(new SeekBarListener(menuPopupHelper, 0));
			// Each slider adds 40dp plus its own margin. For example, a font slider alone gives 16
			// + 40 + 20 = 76dp.
			temp2 += AppUtils.dpToPx(ctx, 40) + temp;
			height = temp2;
		}

		if (showSpacing) {
			int temp = AppUtils.dpToPx(ctx, 6);
			int temp2 = height;
			TaggedCallback pair = menuPopupHelper.addSliderRow(container, R.drawable.ic_format_align_center_light_24dp, temp);
			final SeekBar seekBar = (SeekBar) pair.payload;
			menuPopupHelper.subtitleView = (TextView) pair.host;
			seekBar.setMin(100);
			seekBar.setMax(250);
			seekBar.setProgress(pref.maxLineWidth);
			int currentProgress = pref.maxLineWidth;
			// Locale.US keeps a '.' decimal separator whatever the device locale. For example, 150
			// shows as "1.50", and the range 100 to 250 shows as 1.00 to 2.50.
			String lineHeightText = String.format(Locale.US, "%.2f", Double.valueOf(currentProgress / 100.0));
			menuPopupHelper.subtitleView.setText(lineHeightText);
			seekBar.setOnSeekBarChangeListener(new SeekBarListener(menuPopupHelper, 1));
			temp2 = AppUtils.dpToPx(ctx, 40) + temp + temp2;
			height = temp2;
		}

		if (!fonts.isEmpty()) {
			int fontsSize = fonts.size();
			int fontIndex = 0;
			while (fontIndex < fontsSize) {
				SectionInfo info = (SectionInfo) fonts.get(fontIndex);
				fontIndex++;
				int topMargin = AppUtils.dpToPx(ctx, 12);
				int rowHeight = AppUtils.dpToPx(ctx, 48);
				LinearLayout row = new LinearLayout(ctx);
				row.setLayoutParams(new LinearLayout.LayoutParams(-1, rowHeight));
				row.setPadding(AppUtils.dpToPx(ctx, 10), topMargin, AppUtils.dpToPx(ctx, 10), 0);
				row.setOrientation(LinearLayout.HORIZONTAL);
				ImageView icon = new ImageView(ctx);
				icon.setLayoutParams(new LinearLayout.LayoutParams(AppUtils.dpToPx(ctx, 36), -1));
				icon.setPadding(AppUtils.dpToPx(ctx, 6), 0, AppUtils.dpToPx(ctx, 6), 0);
				icon.setImageResource(R.drawable.ic_language_light_24dp);
				icon.setColorFilter(menuPopupHelper.getColor(Color.DKGRAY, "TextColor"));
				FontPreviewView label = new FontPreviewView(ctx);
				label.setAppDefinition(appDef);
				label.setBorder(true);
				label.setAlignment(Alignment.CENTER);
				label.setTextColor(menuPopupHelper.getColor(Color.DKGRAY, info.footer));
				label.setPaddingTopBottom(AppUtils.dpToPx(ctx, 11));
				label.setFontName(info.subtitle);
				ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(0, -1, 1.0f);
				// The 12dp gap always sits between the icon and the label. In right-to-left
				// layouts the label is added first so the icon ends up on the reading-start side.
				params.setMargins(menuPopupHelper.isRightToLeft() ? 0 : AppUtils.dpToPx(ctx, 12), 0,
						menuPopupHelper.isRightToLeft() ? AppUtils.dpToPx(ctx, 12) : 0, 0);
				label.setLayoutParams(params);
				label.setOnClickListener(new FontChooserClickListener(menuPopupHelper, info, 0));
				if (menuPopupHelper.isRightToLeft()) {
					row.addView(label);
					row.addView(icon);
				} else {
					row.addView(icon);
					row.addView(label);
				}

				container.addView(row);
				// Each font or resource row adds its fixed 48dp to the popup height.
				height += rowHeight;
			}
		}

		int resourcesSize = resources.size();
		int resourceIndex = 0;
		while (resourceIndex < resourcesSize) {
			LabelInfo labelInfo = (LabelInfo) resources.get(resourceIndex);
			resourceIndex++;
			int topMargin = AppUtils.dpToPx(ctx, 12);
			int rowHeight = AppUtils.dpToPx(ctx, 48);
			LinearLayout row = new LinearLayout(ctx);
			row.setLayoutParams(new LinearLayout.LayoutParams(-1, rowHeight));
			row.setPadding(AppUtils.dpToPx(ctx, 10), topMargin, AppUtils.dpToPx(ctx, 10), 0);
			row.setOrientation(0);
			ImageView i = new ImageView(ctx);
			i.setLayoutParams(new LinearLayout.LayoutParams(AppUtils.dpToPx(ctx, 36), -1));
			i.setPadding(AppUtils.dpToPx(ctx, 6), 0, AppUtils.dpToPx(ctx, 6), 0);
			i.setImageResource(R.drawable.ic_book_light_24dp);
			i.setColorFilter(menuPopupHelper.getColor(Color.DKGRAY, "TextColor"));
			FontPreviewView label = new FontPreviewView(ctx);
			label.setAppDefinition(appDef);
			label.setBorder(true);
			label.setAlignment(Alignment.CENTER);
			label.setTextColor(menuPopupHelper.getColor(Color.DKGRAY, labelInfo.detail));
			label.setPaddingTopBottom(AppUtils.dpToPx(ctx, 9));
			label.setFontName(((ReaderSession) appDef).readerSettings.speechSettings.getFirstFamily());
			label.setText(labelInfo.hint);
			ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(0, -1, 1.0f);
			params.setMargins(menuPopupHelper.isRightToLeft() ? 0 : AppUtils.dpToPx(ctx, 12), 0,
					menuPopupHelper.isRightToLeft() ? AppUtils.dpToPx(ctx, 12) : 0, 0);
			label.setLayoutParams(params);
			label.setOnClickListener(new FontChooserClickListener(menuPopupHelper, labelInfo, 1));
			if (menuPopupHelper.isRightToLeft()) {
				row.addView(label);
				row.addView(i);
			} else {
				row.addView(i);
				row.addView(label);
			}

			container.addView(row);
			height += rowHeight;
		}

		ArrayList presets = menuPopupHelper.getPreferences().getVisiblePresets();
		int presetsHeight;
		// Preset buttons appear only when more than one preset is visible. With one or none, a
		// spacer view is added and contributes no height.
		if (presets.size() > 1) {
			int topMargin;
			if (!fonts.isEmpty()) {
				topMargin = AppUtils.dpToPx(ctx, 16);
			} else {
				topMargin = AppUtils.dpToPx(ctx, 10);
			}
			int bottomMargin = AppUtils.dpToPx(ctx, 12);
			LinearLayout row = new LinearLayout(ctx);
			ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(-2, -2);
			params.setMargins(0, topMargin, 0, bottomMargin);
			row.setLayoutParams(params);
			row.setOrientation(LinearLayout.HORIZONTAL);
			container.addView(row);
			int horizontalMargin = AppUtils.dpToPx(ctx, 4);
			int verticalMargin = AppUtils.dpToPx(ctx, 4);
			// The row width minus its insets is split evenly, then 4dp of margin on each side is
			// taken from each button.
			int buttonWidth = (width - AppUtils.dpToPx(ctx, 16) - 12 - AppUtils.dpToPx(ctx, 10)) / presets.size();
			int horizontalMargins = horizontalMargin * 2;
			buttonWidth -= horizontalMargins;
			int itemHeight = AppUtils.dpToPx(ctx, 40);
			// Added to the height: 2 × 4dp of margins, a 40dp button, and the top and bottom
			// margins. The top margin is 16dp when font rows exist and 10dp otherwise.
			presetsHeight = horizontalMargins + itemHeight + topMargin + bottomMargin;

			int presetsSize = presets.size();
			int presetIndex = 0;
			while (presetIndex < presetsSize) {
				NamedFlag pFlag = (NamedFlag) presets.get(presetIndex);
				presetIndex++;
				View button = menuPopupHelper.createButton(buttonWidth, itemHeight, horizontalMargin, verticalMargin, 0);
				String name = pFlag.name;
				String preference = menuPopupHelper.getPreferences().getPresetName();
				ReaderSettings pref2 = menuPopupHelper.getPreferences();
				CssRule backgroundRule = pref2.styleSheet.findRule("ui.background");
				String bodyBackgroundColor = backgroundRule != null
						? pref2.resolveStyleValue(((Declarations) backgroundRule.declarations).getValue("background-color"), name)
						: "";
				GradientDrawable gd = new GradientDrawable();
				int colorDefault = -3355444;
				// With no ui.background rule, or an unparseable value, the button uses
				// colorDefault.
				gd.setColor(AppUtils.parseColorOrDefault(colorDefault, bodyBackgroundColor));
				gd.setCornerRadius(5f);
				int selectionOutlineColor = Color.GRAY;
				if (ThemeUtils.isDarkTheme(preference)) {
					selectionOutlineColor = Color.WHITE;
				}
				boolean isSelected = name.equals(preference);
				// The selected preset gets a 3px outline and the others 1px. The outline turns
				// white when the current preset is a dark theme.
				gd.setStroke(isSelected ? 3 : 1, selectionOutlineColor);
				button.setBackground(gd);
				button.setTag(name);
				row.addView(button);
				button.setOnClickListener(new PopupMenuClickListener(menuPopupHelper, 0));
			}
		} else {
			LinearLayout marginView = new LinearLayout(ctx);
			ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(-2, -2);
			params.setMargins(0, AppUtils.dpToPx(ctx, 20), 0, 0);
			marginView.setLayoutParams(params);
			container.addView(marginView);
			presetsHeight = 0;
		}
		height += presetsHeight;
		int backgroundColor = menuPopupHelper.getBackgroundColor();
		container.setBackgroundColor(backgroundColor);
		// The gravity value switches from 5 to 3 for right-to-left layouts.
		int gravity = 5;
		if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
			gravity = 3;
		}
		menuPopupHelper.showAt(layout, width, height, gravity);
	}

    public boolean changingPage = false;

    /**
   * Created on first use and then reused.
   */
  public final ActivityEventHandler getNavHelper() {
    if (contentsFragmentHolder == null) {
      contentsFragmentHolder = new ActivityEventHandler(this, 7);
    }
    return contentsFragmentHolder;
  }

    /* Stops the AI manager's background threads when AI features are enabled. */
  public final void stopAiThreads() {
    ReaderSession session = getState();
    if (session != null && session.getAssistant().enabled) {
      AppApplication app = (AppApplication) getApplicationContext();
      AIManager aiMgr = app != null ? app.getAiManager() : null;
      if (aiMgr != null) {
        aiMgr.stopThreads();
      }
    }
  }

    /**
   * Pixel width is the measured text plus the subtitle's left and right padding, plus 24dp with
   * extras. Example: 100px of text and 8px padding on each side give 116, or 164 at density 2 with
   * extras.
   */
  public final int measureTextWidth(String text, boolean includeExtras) {
    Paint paint = subtitleView.getPaint();
    int width = (int) paint.measureText(text) + subtitleView.getPaddingLeft() + subtitleView.getPaddingRight();

    if (includeExtras) {
      width += AppUtils.dpToPx(this, 24);
    }

    return width;
  }

    /**
   * Only a PLAYING state becomes PAUSED, and other states stay as they are. Without a pool nothing
   * happens.
   */
  public final void pausePlayer() {
    PlayerPool helper = getCommonHelper();
    if (helper != null) {
      helper.reset();
      helper.stopCurrent();
      if (helper.state == AudioState.PLAYING) {
        helper.state = AudioState.PAUSED;
      }
    }
  }

    /**
   * Shows the current page of the first panel book again.
   */
  public final void restoreCurrentPage(boolean reset) {
    // With no current position the section number is 0, which showPage resolves to the intro or
    // the first page.
    ReaderSession state = getState();
    BookModel book = state.getFirstPanelBook();
    Section position = state.currentPosition;
    int sectionNumber = position != null ? position.level : 0;
    this.showPage(book, state.currentChapter, sectionNumber, state.activeBookId, reset);
  }

    /**
   * Views that were never created are skipped, which happens when the selectors are a web view.
   */
  public final void updateSelectors() {
    BookModel book = getState().getFirstPanelBook();
    BookDocument chapter = getState().currentChapter;

    if (subtitleView != null) {
      CssRule rule = getState().readerSettings.mergeStyles("ui.selector.book", book, chapter);
      FontUtils.INSTANCE.applyTypeface(getState(), subtitleView, rule, this);
    }

    if (actionTextView != null) {
      CssRule rule = getState().readerSettings.mergeStyles("ui.selector.chapter", book, chapter);
      FontUtils.INSTANCE.applyTypeface(getState(), actionTextView, rule, this);
    }
  }

    /**
   * Stores the chosen font id. If the matching chapter's options use SELECTED_FONTS, the id goes
   * to that chapter and to every other chapter with an identical font list. Otherwise it goes to
   * the book-wide font selection. A page name that finds no book changes nothing.
   */
  @Override
  public final void onResult(String page, String id) {
    BookModel book = getState().findBookByName(page);

    if (book != null) {
      ResourceList chaptersList = book.sections;
      BookDocument chapterHandle = getState().currentChapter;
      BookDocument chapter = null;
      ResourceTask options1 = null;
      if (chapterHandle != null) {
        // The chapter is looked up by the current chapter's label inside the found book, which
        // need not be the book shown.
        chapter = chaptersList.findNamed(chapterHandle.pageLabel);
      }
      if (chapter != null) {
        options1 = chapter.options;
      }

      if (options1 != null && (FontScope) options1.payload == FontScope.SELECTED_FONTS) {
        options1.owner = id;

        // Books that select the same list of fonts get the same selection
        for (int n = 0; n < chaptersList.size(); n++) {
          BookDocument ch = (BookDocument) chaptersList.get(n);
          if (ch != chapter) {
            ResourceTask options2 = ch.options;
            FontScope scope2 = (FontScope) options2.payload;
            // Lists match only when they have the same size and equal strings at each position, so
            // [A, B] and [B, A] do not match and keep separate selections.
            if (scope2 == FontScope.SELECTED_FONTS && (FontScope) options1.payload == scope2
                && options1.getItems().size() == options2.getItems().size()) {
              boolean match = true;
              int pos = 0;
              for (String s : (Iterable<String>) options1.getItems()) {
                if (!s.equals(options2.getItems().get(pos))) {
                  match = false;
                  break;
                }
                pos++;
              }
              if (match) {
                options2.owner = id;
              }
            }
          }
        }
      } else {
        ResourceTask options = book.fontSelection;
        options.owner = id;
      }

      cancelSearch();

      AudioPlayerFragment player = this.getBookViewer();
      if (player != null) {
        player.resetPagers();
      }

      savePreferences();
    }
  }

    /*
   * Shows the given book at the given section and highlights highlightId.
   */
  public final void showPage(BookModel book, BookDocument page, int pageNumber, String highlightId, boolean reset) {
    // Stays true for the whole page switch and is cleared only on the last line.
    this.changingPage = true;

    ReaderSession state1 = getState();
    // Release the previously shown book unless it is to be kept loaded
    BookDocument previous = state1.currentChapter;
    // Re-showing the current page does not release it, and kept-loaded books are never released
    // here.
    if (previous != null && previous != page && !previous.isKeptLoaded()) {
      previous.clear();
    }

    this.setSelectedBook(page);
    state1.setCurrentChapter(page);

    if (page.isQuizMode()) {
      page.getLayoutCache().reset();
    }

    Section pageDoc;
    // A page number above 0 picks that section. Zero or less picks the intro page when there is
    // front matter, else the first page. If no position results, nothing is saved to the position
    // store.
    if (pageNumber > 0) {
      pageDoc = page.findPage(pageNumber);
    } else if (page.hasFrontMatter()) {
      pageDoc = page.getIntroPage();
    } else {
      pageDoc = page.firstPage();
    }

    state1.setCurrentPosition(pageDoc);
    state1.activeBookId = highlightId;
    // The reset argument is stored as the "highlighting" flag.
    state1.readerSettings.featureFlags.putBoolean("highlighting", reset);

    if (pageDoc != null) {
      getController().getPositionStore().save(page, pageDoc);
    }

    Fragment currentFragment = this.getCurrentFragment();
    boolean reused = false;

    // The open viewer is reused only when it shows the same book collection and the same page
    // label, or the audio book id while audio is shown. Any other case creates a new viewer.
    if (currentFragment instanceof AudioPlayerFragment) {
      AudioPlayerFragment pagerFragment = (AudioPlayerFragment) currentFragment;
      BookPagerAdapter adapter = pagerFragment.pagerAdapter;
      boolean compare1 = book == (adapter != null ? adapter.bookCollection : null);

      if (compare1 && (pagerFragment.shouldShowAudio() ? pagerFragment.getLibraryStore().pageLabel : pagerFragment.bookId).equals(page.pageLabel)) {
        if (state1.hasAudioPlayback()) {
          pagerFragment.resetPagers();
        }

        pagerFragment.rebuildTabs();
        pagerFragment.updateBookOptions();
        pagerFragment.showCurrentPage(false);
        reused = true;
      }
    }

    if (!reused) {
      AudioPlayerFragment newFragment = AudioPlayerFragment.newInstance(page.pageLabel);
      // When no fragment exists yet, the viewer is added straight to the container.
      if (currentFragment != null) {
        super.showPage(newFragment, "BookViewer");
      } else {
        FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.fragment, newFragment, "BookViewer");
        transaction.commit();
      }
    }

    this.savePreferences();
    this.currentPage = 50;
    this.onPageRefresh();
    this.updateSystemBarAppearance();
    // The player is paused before the viewer refreshes its audio state, so the viewer shows the
    // paused state.
    this.pausePlayer();
    AudioPlayerFragment viewerFragment = this.getBookViewer();
    if (viewerFragment != null) viewerFragment.updateAudioState();
    this.recordHistory();
    this.persistHistory();
    ScriptureReference actualRef = this.getCurrentPosition();
    if (actualRef != null) getAppStats().push(50, actualRef.format());
    // Bloom Player and HTML5 modules are shown full screen
    if (page.isBloomPlayer() || page.isHtml5Module()) {
      this.enterFullScreen();
    }

    if (this.shouldRequestNotifications()) {
      // The notification request runs on the main looper 4 seconds after the page is shown.
      AudioTimerTask task = new AudioTimerTask(this, 1);
      (new Handler(Looper.getMainLooper())).postDelayed(task, 4000L);
    }
    this.changingPage = false;
  }

    public final void setTitle(String title) {
    this.setTitleText(title, "ui.screen-title");
    this.titleView.setGravity(8388627);
    this.titleView.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
    ActionBar actionBar = this.getSupportActionBar();

    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(false);
      actionBar.setHomeButtonEnabled(false);
    }

    int leftPadding = AppUtils.dpToPx(this, 16);
    int rightPadding = AppUtils.dpToPx(this, 10);
    boolean rtl = this.getLayoutDirection() == 1;
    // Paddings are mirrored for direction mode 1. For example, left 16dp and right 10dp become
    // left 10dp and right 16dp.
    int leftPadding2 = rtl ? rightPadding : leftPadding;
    int rightPadding2 = rtl ? leftPadding : rightPadding;

    if (this.titleView != null) {
      this.titleView.setPadding(leftPadding2, 0, rightPadding2, 0);
    }

    if (this.subtitleView != null) {
      this.subtitleView.setPadding(leftPadding2, 0, rightPadding2, 0);
    }
  }

    /*
   * Opens the book named by the reference in its collection, switching to a single pane
   * when the collection is not the one shown first.
   */
  public final void openRequestedPage(ScriptureReference verseRef) {
    ReaderSession session = this.getState();
    BookModel book = session.findBookByName(verseRef.prefix);

    if (book != null) {
      BookDocument chapter = StringUtils.isNotBlank(verseRef.book)
          ? book.sections.findNamed(verseRef.book)
          : book.firstSection();

      if (chapter != null) {
        // For another collection, the single-pane items are replaced by this book and the layout
        // is reloaded before showPage, so the book becomes the first panel book.
        if (book != session.getFirstPanelBook()) {
          ReaderSettings settings = session.readerSettings;
          PaneMode mode = settings.paneMode = PaneMode.SINGLE_PANE;
          Pane currentPanel = settings.panelModes.getPane(mode);
          currentPanel.items.clear();
          currentPanel.items.addItem(book.getBookId());
          session.reloadCurrentLayout();
        }

        // The start chapter is used as the section number. The highlight id is the start verse as
        // text, e.g. "5".
        this.showPage(book, chapter, verseRef.startChapter, Integer.toString(verseRef.startVerse()), false);
      }
    }
  }

    /**
   * Nothing changes when the stylesheet gives no action bar background or there is no action bar.
   * The web view background follows the bar color.
   */
  public final void applyActionBarColor() {
    ActionBar actionBar = this.getSupportActionBar();
    String actionBarBg = getSession().getStyleValue("ui.bar.action", "background-color");
    if (StringUtils.isNotBlank(actionBarBg) && actionBar != null) {
      int actionBarColor = AppUtils.parseColorOrDefault(-16777216, actionBarBg);
      Drawable drawable = new ColorDrawable(actionBarColor);
      actionBar.setBackgroundDrawable(drawable);
      if (this.webView != null) {
        int webviewBg = AppUtils.parseColorOrDefault(-16777216, actionBarBg);
        this.webView.setBackgroundColor(webviewBg);
      }
    }
  }

    @Override
  public final void onSelect(LabelInfo popupResult) {
    this.cancelSearch();
    String bookId = this.getState().findBookByName(popupResult.label).getBookId();
    ResourceConfigFragment fragment = new ResourceConfigFragment();
    Bundle args = new Bundle();
    args.putString("id", bookId);
    fragment.setArguments(args);
    super.showPage(fragment, "Resources");
    this.currentPage = 91;
    this.onPageRefresh();
  }

    public final void enterFullScreen() {
    Window window = this.getWindow();
    window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    ActionBar actionBar = this.getSupportActionBar();
    if (actionBar != null) {
      actionBar.hide();
    }

    // Records that the action bar is hidden.
    actionBarShown = false;
    AudioPlayerFragment viewerFragment = this.getBookViewer();

    if (viewerFragment != null) {
      viewerFragment.hideBottomBar();
    }

    BaseNavigationFragment navFragment = this.getBookViewer();

    if (navFragment != null) {
      navFragment.hideBar();
    }

    View rootView = this.getWindow().getDecorView();
    // The immersive flags are ORed into the existing flags so that other set flags are kept.
    rootView.setSystemUiVisibility(rootView.getSystemUiVisibility()
        | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
  }

    public final void setTitleText(String text, String styleSource) {
    if (this.subtitleView != null) {
      this.subtitleView.setVisibility(View.GONE);
    } else if (this.webView != null) {
      this.webView.setVisibility(View.GONE);
    }

    if (this.actionTextView != null) {
      this.actionTextView.setVisibility(View.GONE);
    }

    // Lifts any earlier width limit so the title can use the freed selector space.
    this.titleView.setMaxWidth(Integer.MAX_VALUE);
    this.titleView.setText(text);
    this.titleView.setVisibility(View.VISIBLE);
    this.titleView.setTextColor(getActionBarColor());
    // "ui.screen-title" takes its typeface from the app library selector. Other style names take
    // it from the session.
    Typeface selectedTypeface = styleSource.equals("ui.screen-title")
        ? FontUtils.INSTANCE.typefaceForSelector(this.appState, this, styleSource)
        : FontUtils.INSTANCE.typefaceForStyleName(this.getState(), this, styleSource);
    FontUtils.applySelectorStyle(this.getState(), this.titleView, styleSource, selectedTypeface);
  }

    public final void setupToolbar() {
    Toolbar toolbar = this.findViewById(R.id.toolbar);
    if (toolbar != null) {
      this.setSupportActionBar(toolbar);
      // The title and selector views are created once, on the first call.
      if (this.titleView == null) {
        LinearLayout toolbarLayout = this.findViewById(R.id.toolbarLayout);
        this.titleView = new TextView(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        this.titleView.setLayoutParams(params);
        this.titleView.setVisibility(4);
        toolbarLayout.addView(this.titleView);
        // The book and chapter selectors are either plain text views or one web view
        if (!((AppApplication) this.getApplicationContext()).appState.readerSettings.selectorWebView.enabled) {
          this.subtitleView = new TextView(this);
          params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
          this.subtitleView.setLayoutParams(params);
          this.subtitleView.setVisibility(4);
          toolbarLayout.addView(this.subtitleView);
          this.actionTextView = new TextView(this);
          params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
          this.actionTextView.setLayoutParams(params);
          this.actionTextView.setVisibility(4);
          toolbarLayout.addView(this.actionTextView);
        } else {
          int actionBarBgColor = AppUtils.parseColorOrDefault(-16777216, getSession().getStyleValue("ui.bar.action", "background-color"));
          this.webView = AppApplication.createWebView(this, actionBarBgColor);
          this.applyActionBarColor();
          // The web selector width is the available width less 60dp and 56dp. Example: 400px at
          // density 1 gives 284px.
          int maxWidth = AppUtils.getAvailableWidth(this) - AppUtils.dpToPx(this, 60) - AppUtils.dpToPx(this, 56);
          params = new LinearLayout.LayoutParams(maxWidth, this.getToolbarHeight());
          this.webView.setLayoutParams(params);
          this.webView.setVisibility(4);
          toolbarLayout.addView(this.webView);
          this.webView.prepare();
          this.webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
          WebActionHandler handler = new WebActionHandler(3, this);
          this.webView.setActionHandler(handler);
        }
      }

      toolbar.setContentInsetsAbsolute(0, 0);
      toolbar.setContentInsetStartWithNavigation(0);
    }

    ActionBar actionBar = this.getSupportActionBar();

    // Styling and bar visibility are applied only once loaded.
    if (actionBar != null && this.isLoaded()) {
      this.applyActionBarColor();
      actionBar.setDisplayShowTitleEnabled(false);
      actionBar.setTitle("");
      actionBar.setDisplayShowCustomEnabled(true);
      this.titleView.setMaxLines(1);
      this.titleView.setEllipsize(TextUtils.TruncateAt.END);

      if (this.subtitleView != null) {
        this.subtitleView.setMaxLines(1);
        this.subtitleView.setOnClickListener(new ClickHandler(this, 0));
      }

      if (this.actionTextView != null) {
        this.actionTextView.setMaxLines(1);
        this.actionTextView.setOnClickListener(new ClickHandler(this, 1));
      }

      this.updateSelectors();
      // A compact layout is always full screen. If the current page has audio, the pool is marked
      // paused and the viewer is refreshed.
      if (this.isCompactLayout()) {
        this.enterFullScreen();
        BookDocument page = this.getState().currentChapter;

        if (page != null) {
          this.setSelectedBook(page);
          if (page.hasAudioContent()) {
            PlayerPool pool = this.getCommonHelper();
            pool.paused = true;
            AudioPlayerFragment viewerFragment = this.getBookViewer();

            if (viewerFragment != null) {
              viewerFragment.updateAudioState();
            }
          }
        }
      } else {
        if (this.isPassageSet()) {
          this.enterFullScreen();
        } else {
          actionBar.show();
        }
      }

      Window window = this.getWindow();
      // The window draws behind the system bars. Before Android 15 the bar colors are also set
      // transparent explicitly.
      WindowCompat.setDecorFitsSystemWindows(window, false);

      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
      }

      if (toolbar != null) {
        int actionBarBgColor = AppUtils.parseColorOrDefault(-16777216, getSession().getStyleValue("ui.bar.action", "background-color"));
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(this.getWindow(), this.getWindow().getDecorView());
        // Dark status bar icons on a light action bar
        controller.setAppearanceLightStatusBars(ColorUtils.calculateLuminance(actionBarBgColor) > 0.5);
        // Insets are handled on the toolbar, because the window no longer fits system windows.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, new WindowInsetsPadder());
      }
    }
  }

    public final void showScreenTitle(String key) {
    String text = Translator.INSTANCE.translate(key);
    this.setTitleText(text, "ui.screen-title");
    this.refreshToolbar();
  }

    /* Opens the pending reference if there is one, else the last book at its saved chapter. */
  public final void resetToDefaultPage() {
    ScriptureReference targetRef = this.getReference();
    if (targetRef != null) {
      this.navigateToRequest(targetRef);
    } else {
      DataManager controller = this.getController();
      BookDocument book = controller.findStartBook();
      ReaderSession state = this.getState();
      this.setSelectedBook(book);
      state.setCurrentChapter(book);
      int savedChapter = controller.getStartChapter(book);
      Section page = null;
      boolean hasFrontMatter = false;

      // A saved chapter above 0 picks that page, and 0 picks the intro when there is front matter.
      // Otherwise, or when the lookup fails, the first page is used. Any highlight is cleared.
      if (savedChapter > 0) {
        page = book.findPage(savedChapter);
      } else if (savedChapter == 0 && book.hasFrontMatter()) {
        page = book.getIntroPage();
        hasFrontMatter = true;
      }

      if (page == null && !hasFrontMatter) {
        page = book.firstPage();
      }

      state.setCurrentPosition(page);
      state.activeBookId = "";
    }
  }

    /**
   * Speed applies only to the current slot and only once its engine is prepared. Until then the
   * new speed is not applied.
   */
  public final void applyPlaybackSpeed() {
    PlayerPool pool = this.getCommonHelper();
    PlayerSlot slot = pool.getSlot(pool.currentIndex);
    if (slot != null) {
      float speed = this.getState().readerSettings.getSettings().getAudioSpeed();
      AudioEngine engine = slot.player;
      if (engine != null) {
        Player player = engine.player;
        if (engine.prepared && player != null) {
          player.setPlaybackParameters(new PlaybackParameters(speed));
        }
      }
    }
  }

    /*
   * Resolves a reference into book, chapter and verse and makes them current.
   * Switches to a single pane when the book's collection is not the one shown first.
   */
  public final void navigateToRequest(ScriptureReference verseRef) {
    ReaderSession session = this.getState();
    String bookName = verseRef.book;
    BookModel book1 = session.findBookByName(verseRef.prefix);

    boolean switchPanel = false;

    if (book1 != null) {
      // If the named collection is already a panel and the first panel book has this book, the
      // first panel book is used in its place and the layout is kept.
      if (session.getPanels().contains(book1) && session.getFirstPanelBook().hasSection(bookName)) {
        book1 = session.getFirstPanelBook();
      } else {
        switchPanel = true;
      }
    } else {
      // With an unknown collection name, the first panel book is used if it has the book.
      // Otherwise the first entry in session.books that has it is used. If none has it, the first
      // panel book stays, but the view still switches to a single pane.
      book1 = session.getFirstPanelBook();
      if (!book1.hasSection(bookName)) {
        switchPanel = true;
        BookModel foundBook = null;

        for (BookModel o : session.books) {
          if (o.hasSection(bookName)) {
            foundBook = o;
            break;
          }
        }

        if (foundBook != null) {
          book1 = foundBook;
        }
      }
    }

    // The panel list is replaced by book1 alone.
    if (switchPanel) {
      this.getState().readerSettings.paneMode = PaneMode.SINGLE_PANE;
      session.getPanels().clear();
      session.getPanels().add(book1);
    }

    BookDocument chapterDoc;
    if (book1 != null) {
      // A book name that is not found falls back to the first section.
      chapterDoc = book1.sections.findNamed(bookName);
      if (chapterDoc == null) {
        chapterDoc = book1.firstSection();
      }
    } else {
      chapterDoc = null;
    }

    boolean hasFrontMatter = false;
    Section pageDoc = null;

    if (chapterDoc != null) {
      this.setSelectedBook(chapterDoc);
      session.setCurrentChapter(chapterDoc);

      // A start chapter above 0 picks that page. A start chapter of 0 picks the intro when there
      // is front matter. Otherwise, or when the lookup returns null, the first page is used.
      if (verseRef.startChapter > 0) {
        pageDoc = chapterDoc.findPage(verseRef.startChapter);
      } else if (verseRef.startChapter == 0 && chapterDoc.hasFrontMatter()) {
        pageDoc = chapterDoc.getIntroPage();
        hasFrontMatter = true;
      }

      if (pageDoc == null && !hasFrontMatter) {
        pageDoc = chapterDoc.firstPage();
      }

      session.setCurrentPosition(pageDoc);
    }

    // A verse is highlighted only when the reference has verses and a page was resolved. Otherwise
    // any earlier highlight is cleared.
    if (verseRef.hasVerses() && pageDoc != null) {
      session.activeBookId = Integer.toString(verseRef.startVerse());
    } else {
      session.activeBookId = "";
    }

    this.recordHistory();
    this.persistHistory();
    this.pausePlayer();
  }

    public final void refreshTitle() {
    AudioPlayerFragment frag = this.getBookViewer();
    if (frag != null) frag.updateSubtitleVisibility();
    if (activeSearch != null) {
      // Relabels the timer item 6001 only while the popup is open.
      String title = AudioSettingsMenu.menuItemLabel(getState(), 6001, getAudioTimerMinutes(), formatAudioTimer());
      TextView tv = (TextView) activeSearch.verseTextViews.get(6001);
      if (tv != null) tv.setText(title);
    }
  }

    public boolean stateFlag = false;

    /**
     * Runs on every page change. The title block runs only when the action bar and titleView
     * exist. The drawer menu is rebuilt every time, so navigationView must already be set.
     */
    @Override
    public final void onPageRefresh() {
        final ActionBar actionBar = getSupportActionBar();
        final ActionBar toolbar = getSupportActionBar();
        Translator translator = Translator.INSTANCE;

        if (toolbar != null && titleView != null && actionBar != null) {
            int layoutDir = getLayoutDirection();
            getWindow().getDecorView().setLayoutDirection(layoutDir);
            applyActionBarColor();

            int extraPadding = AppUtils.dpToPx(this, 1);
            int padding1 = AppUtils.dpToPx(this, 10);
            boolean rtl = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
            // Padding is mirrored for right-to-left text. In left-to-right it is 1dp left and 10dp
            // right; in right-to-left it is 10dp left and 1dp right.
            int leftPadding = rtl ? padding1 : extraPadding;
            int rightPadding = rtl ? extraPadding : padding1;
            if (titleView != null) {
                titleView.setPadding(leftPadding, 0, rightPadding, 0);
            }
            if (subtitleView != null) {
                subtitleView.setPadding(leftPadding, 0, rightPadding, 0);
            }

            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            currentMenuIndex = 0;
            actionBar.setIcon(android.R.color.transparent);

            // take the page id from the navigation fragment when none is set yet
            if (currentPage == 0) {
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment);
                // If the main container holds no BaseNavigationFragment, currentPage stays 0. That
                // hits the default branch, and no title is set.
                currentPage = fragment != null && fragment instanceof BaseNavigationFragment
                        ? ((BaseNavigationFragment) fragment).getExtraBottomPadding() : 0;
            }

            String languageCode = getPageStyle().language.getCode();
            String pageTitle = "";
            switch (currentPage) {
                case 1:
                    showScreenTitle("Menu_About");
                    break;
                case 2:
                    // The last query becomes the title only while search is still active.
                    // Otherwise the translated search label is shown.
                    setTitleText(getState().pendingSelection != null && StringUtils.isNotBlank(getState().pendingSelection.title)
                            ? getState().pendingSelection.title : translator.translate("Menu_Search"), "ui.screen-title");
                    hideDrawerIndicator();
                    break;
                case 3:
                    showScreenTitle("Settings_Title");
                    break;
                case 4:
                    showScreenTitle("Menu_Share_App");
                    break;
                case 5:
                    setTitle(translator.translate("Security_Calculator"));
                    break;
                case 6:
                    hideDrawerIndicator();
                    break;
                case 7:
                    setTitleText("", "ui.screen-title");
                    hideDrawerIndicator();
                    break;
                case 8: {
                    String cDocumentName = getPrefsStore().getString("current-document-filename", "");
                    BookEntry currentDocument = null;
                    ArrayList documentsList = appState.documents;
                    int size5 = documentsList.size();
                    for (int i0 = 0; i0 < size5; i0++) {
                        BookEntry bE = (BookEntry) documentsList.get(i0);
                        // The file name match ignores case, and the first match wins. With no
                        // match the title falls back to pageTitle.
                        if (bE.fileName.equalsIgnoreCase(cDocumentName)) {
                            currentDocument = bE;
                            break;
                        }
                    }
                    String currentDocumentTitle = currentDocument != null ? currentDocument.name : pageTitle;
                    showScreenTitle(currentDocumentTitle);
                    break;
                }
                case 9: {
                    String feedId = getPrefsStore().getString("current-feed-id", "");
                    Channel currentFeed = appState.feeds.findByValue(feedId);
                    String currentFeedTitle = currentFeed != null ? currentFeed.title : pageTitle;
                    showScreenTitle(currentFeedTitle);
                    break;
                }
                case 10:
                    setTitleText(getState().getAssistant().getSection("chat-standalone-app-bar-title").getTextOrDefault(languageCode),
                            "ui.screen-title");
                    break;
                case 11:
                    setTitle(translator.translate("Game_Falling_Blocks"));
                    break;
                case 12:
                    setTitle(translator.translate("Game_Snake"));
                    break;
                case 20:
                case 21:
                    showScreenTitle("Menu_Users_List");
                    break;
                case 22:
                case 23:
                    showScreenTitle("Menu_Users_Add");
                    break;
                case 24: {
                    TranslationList addUserTitle = getSession().accessSettings.settings.getTranslations("Access_Add_User_Title");
                    setTitleText(addUserTitle != null ? addUserTitle.getTextOrDefault(languageCode) : null, "ui.screen-title");
                    break;
                }
                case 30:
                    showScreenTitle("Account_Page_Title");
                    break;
                case 31:
                    showScreenTitle("Account_Sign_Up_Title");
                    break;
                case 32:
                    showScreenTitle("Account_Sign_In_Title");
                    break;
                case 33:
                    showScreenTitle("Account_Change_Password");
                    break;
                case 34:
                    showScreenTitle("Account_Change_Profile");
                    break;
                case 35:
                    showScreenTitle("Account_Enter_Password");
                    break;
                case 36:
                    showScreenTitle("Account_Delete_Account_Title");
                    break;
                case 50:
                case 53: {
                    BookDocument document;
                    if (getState() != null) {
                        document = getState().currentChapter;
                    } else {
                        document = null;
                    }
                    if (document != null) {
                        updateSelectors();
                        updateSelectors(document, getState() != null ? getState().currentPosition : null);
                    }

                    boolean disregardBackPress;
                    // A true value swaps the drawer indicator for the back arrow. That happens in
                    // four cases: audio is playing with a plan screen on the stack, a song book is
                    // open on page 50 (page 53 excluded), the open document is visible while
                    // chapter content exists, or the contents use up-navigation.
                    if (getState().hasAudioPlayback() && getAppStats().countEntries(81) > 0) {
                        disregardBackPress = true;
                    } else if (document != null && document.isSongBook() && currentPage == 50) {
                        disregardBackPress = true;
                    } else if (getState().hasChapterContent()) {
                        if (document != null && document.visibleFlag) {
                            disregardBackPress = true;
                        } else {
                            String navigationMode = ((SettingsList) getState().readerConfig.listeners)
                                    .getString("navigation-type", "");
                            // A missing or unknown navigation-type maps to null. That is not
                            // up-navigation, so the drawer indicator stays enabled.
                            NavigationMode navigationMode1 = navigationMode != null
                                    ? (NavigationMode) NavigationMode.byValue.get(navigationMode) : null;
                            disregardBackPress = navigationMode1 == NavigationMode.UP_NAVIGATION;
                        }
                    } else {
                        disregardBackPress = false;
                    }

                    drawerToggle.setDrawerIndicatorEnabled(!disregardBackPress);
                    break;
                }
                case 51: {
                    String titleStyleKey = getPageStyle().language.getCode();
                    ContentsFragment contentsFragment = getContentsFragment();
                    ContentsScreen contentsScreen = contentsFragment != null ? contentsFragment.currentScreen : null;

                    ChapterShareManager contentsSettings = getState().readerConfig;
                    TranslationList displayName = getState().values;
                    String titleType = ((SettingsList) contentsSettings.listeners).getString("title-type", "");
                    TitleMode titleMode = titleType != null ? (TitleMode) TitleMode.byValue.get(titleType) : null;
                    String headerTitle = pageTitle;
                    // Branches are keyed on the ordinal. Reordering the TitleMode constants
                    // changes which title is used. A missing or unknown title-type is treated as
                    // NO_TITLE, and any ordinal other than 0 to 2 leaves headerTitle at pageTitle.
                    switch ((titleMode == null ? TitleMode.NO_TITLE : titleMode).ordinal()) {
                        case 0:
                            headerTitle = displayName.getTextFor(titleStyleKey);
                            break;
                        case 1:
                            headerTitle = ((TranslationList) contentsSettings.holder).getTextFor(titleStyleKey);
                            break;
                        case 2:
                            headerTitle = contentsScreen != null ? contentsScreen.titleIndex.getTextFor(titleStyleKey) : null;
                            break;
                        default:
                            break;
                    }

                    if (StringUtils.isNotBlank(headerTitle)) {
                        setTitleText(headerTitle, "ui.contents-title");
                    } else {
                        // A blank title hides the title view and the action text. The web view is
                        // hidden only when there is no subtitle view.
                        titleView.setVisibility(View.GONE);

                        View subTitle = subtitleView;
                        if (subTitle != null) {
                            subTitle.setVisibility(View.GONE);
                        } else {
                            View webView = this.webView;
                            if (webView != null) {
                                webView.setVisibility(View.GONE);
                            }
                        }

                        View actionText = actionTextView;
                        if (actionText != null) {
                            actionText.setVisibility(View.GONE);
                        }
                    }

                    // Only the first contents screen on the stack shows the drawer indicator.
                    // Nested contents screens show the back arrow instead.
                    boolean disregard = getAppStats().countEntries(51) > 1;
                    drawerToggle.setDrawerIndicatorEnabled(!disregard);
                    break;
                }
                case 52:
                    // The layout info fragment takes precedence. The language picker's own title
                    // is used only when contentTitle is not blank, and otherwise the generic
                    // layout title applies.
                    if (getCurrentFragment() instanceof LayoutInfoFragment) {
                        setTitleText(translator.translate("YouVersion_Bible_More_Info"), "ui.screen-title");
                        hideDrawerIndicator();
                        break;
                    }
                    if (getCurrentFragment() instanceof LanguagePickerFragment && StringUtils.isNotBlank(contentTitle)) {
                        setTitleText(contentTitle, "ui.screen-title");
                        hideDrawerIndicator();
                        break;
                    }
                    showScreenTitle("Layout_Screen_Title");
                    break;
                case 60:
                    setTitleText(translator.translate("Annotation_Bookmarks"), "ui.screen-title");
                    hideDrawerIndicator();
                    break;
                case 61:
                    setTitleText(translator.translate("Annotation_Highlights"), "ui.screen-title");
                    hideDrawerIndicator();
                    break;
                case 62:
                    setTitleText(translator.translate("Annotation_Notes"), "ui.screen-title");
                    hideDrawerIndicator();
                    break;
                case 63:
                case 64:
                    setTitleText(translator.translate(currentPage == 63 ? "Annotation_Note_Add"
                            : "Annotation_Note_Edit"), "ui.screen-title");
                    hideDrawerIndicator();
                    break;
                case 70:
                    showScreenTitle("Menu_History");
                    break;
                case 71: {
                    showScreenTitle("Menu_Downloads");
                    DownloadFragment downloadFragment = getDownloadsFragment();
                    SourceList playerConfig2 = downloadFragment != null ? downloadFragment.items : null;
                    boolean flagged = playerConfig2 != null && playerConfig2.hasFlaggedTrack();
                    // When the download list has a flagged track, the home button shows a done
                    // icon tinted with the action bar colour in place of the drawer indicator.
                    if (flagged) {
                        ActionBarDrawerToggle toggle = drawerToggle;
                        if (toggle != null) {
                            toggle.setDrawerIndicatorEnabled(false);

                            Drawable indicator = AppUtils.getTintedDrawable(this,
                                    R.drawable.material_done, getActionBarColor());
                            drawerToggle.setHomeAsUpIndicator(indicator);
                        }
                        break;
                    }
                    hideDrawerIndicator();
                    break;
                }
                case 72:
                    showScreenTitle("Menu_Compare_Versions");
                    break;
                case 75:
                    showScreenTitle("Text_On_Image_Title");
                    break;
                case 76:
                    showScreenTitle("Crop_Image_Title");
                    break;
                case 77:
                    showScreenTitle("Edit_Text_On_Image_Title");
                    break;
                case 80:
                    showScreenTitle("Menu_Plans");
                    break;
                case 81: {
                    PlanSetup plan = currentPlan;
                    if (plan != null) {
                        showScreenTitle(plan.values.getTextOrDefault(languageCode));
                    } else {
                        showScreenTitle("Menu_Plans");
                    }
                    break;
                }
                case 90: {
                    String rStation = getState().readerSettings.featureFlags.getString("radio-station", "");
                    RadioStation currentRadioStation = getState().getRadioStations().findStation(rStation);
                    // If the configured station is not found, the translated "Radio" label is
                    // shown.
                    showScreenTitle(currentRadioStation != null ? currentRadioStation.title : translator.translate("Radio"));
                    break;
                }
                case 91:
                    showScreenTitle("Resources_Config_Title");
                    break;
                default:
                    break;
            }
            // Forces the options menu to be rebuilt for the page just set.
            supportInvalidateOptionsMenu();
        }

        Menu navigationMenu = this.navigationView.getMenu();

        ReaderSession session = getState();

        // get the extra menu items for the side drawer
        updateMenuItems();

        NavigationView navigationView = this.navigationView;
        if (navigationView != null && navigationView.getHeaderCount() > 0) {
            ImageView imageView = (ImageView) navigationView.getHeaderView(0).findViewById(R.id.drawer_logo);
            if (imageView != null) {
                imageView.setImageResource(R.drawable.app_logo_drawer);
            }
        }

        // remove all menu, before re doing them, following the criteria
        navigationMenu.clear();

        if (!getState().books.isEmpty() && isFeatureEnabled("user-accounts")) {
            AppApplication App = ((AppApplication) getApplicationContext());
        }

        ReaderSession contentsSession = getState();
        if (contentsSession != null && contentsSession.hasChapterContent()) {
            // Each add call takes a group, an item id and an order value. The listener set below
            // receives these items, and the order value alone decides position in the drawer.
            MenuItem menuItem = navigationMenu.add(R.id.chapter_nav, 100, 100, translator.translate("Menu_Contents"));
            int iconResource = R.drawable.menu_contents;
            menuItem.setIcon(iconResource);
        }

        if (isFeatureEnabled("search") && session.hasLockedBooks()) {
            MenuItem menuItem = navigationMenu.add(R.id.chapter_nav, 101, 101, translator.translate("Menu_Search"));
            int iconResource = R.drawable.menu_search;
            menuItem.setIcon(iconResource);
        }

        boolean addBibles = getState().readerSettings.getSettings().getBoolean("add-bibles-in-app");
        boolean isMultiBible = getState().books.size() > 1;

        if (isFeatureEnabled("layout-config-change-nav-drawer-menu") && (addBibles || isMultiBible)) {
            MenuItem menuItem = navigationMenu.add(R.id.chapter_nav, 102, 102, translator.translate("Menu_Layout"));
            int iconResource = R.drawable.menu_formats;
            menuItem.setIcon(iconResource);
        }

        if (!getState().books.isEmpty() && isFeatureEnabled("history")) {
            MenuItem menu400 = navigationMenu.add(R.id.chapter_sub_nav, 103, 103, translator.translate("Menu_History"));
            int iconResource = R.drawable.menu_history;
            menu400.setIcon(iconResource);
            // A group's visibility is switched on only when an item is actually added to it.
            navigationMenu.setGroupVisible(R.id.chapter_sub_nav, true);
        }

        if (!getState().books.isEmpty() && getState().readerSettings.isFeatureDisabled("has-verse-numbers")) {
            if (isFeatureEnabled("annotation-bookmarks")) {
                // In this group the ids and order values differ, so the order is 201, 202, 203
                // while the ids are 200 to 202.
                MenuItem menu200 = navigationMenu.add(R.id.chapter_sub_nav, 200, 201, translator.translate("Annotation_Bookmarks"));
                int iconResource = R.drawable.menu_bookmarks_24;
                menu200.setIcon(iconResource);
                navigationMenu.setGroupVisible(R.id.chapter_sub_nav, true);
            }

            if (isFeatureEnabled("annotation-notes")) {
                MenuItem menu201 = navigationMenu.add(R.id.chapter_sub_nav, 201, 202, translator.translate("Annotation_Notes"));
                int iconResource = R.drawable.menu_notes_24;
                menu201.setIcon(iconResource);
                navigationMenu.setGroupVisible(R.id.chapter_sub_nav, true);
            }

            if (isFeatureEnabled("annotation-highlights")) {
                MenuItem menu202 = navigationMenu.add(R.id.chapter_sub_nav, 202, 203, translator.translate("Annotation_Highlights"));
                int iconResource = R.drawable.menu_highlight_24;
                menu202.setIcon(iconResource);
                navigationMenu.setGroupVisible(R.id.chapter_sub_nav, true);
            }
        }

        if (isFeatureEnabled("share-app-link") || isFeatureEnabled("share-apk-file")
                || isFeatureEnabled("share-download-app-link")) {
            MenuItem shareItem = navigationMenu.add(R.id.app_group, 300, 301, translator.translate("Menu_Share_App"));
            int iconResource = R.drawable.ic_share_app;
            shareItem.setIcon(iconResource);
            navigationMenu.setGroupVisible(R.id.app_group, true);
        }

        if (isFeatureEnabled("audio-download-manager") && getState().readerSettings.isFeatureDisabled("has-downloadable-audio")) {
            // Ids 300, 310, 315 and 316 are sorted by their order values 301 to 304, not by id.
            MenuItem downloadIcon = navigationMenu.add(R.id.app_group, 310, 302, translator.translate("Menu_Downloads"));
            int iconResource = R.drawable.ic_download_manager;
            downloadIcon.setIcon(iconResource);
            navigationMenu.setGroupVisible(R.id.app_group, true);
        }

        if (session.hasHighlights()) {
            MenuItem planIcon = navigationMenu.add(R.id.app_group, 315, 303, translator.translate("Menu_Plans"));
            int iconResource = R.drawable.menu_favourite;
            planIcon.setIcon(iconResource);
            navigationMenu.setGroupVisible(R.id.app_group, true);
        }

        SettingsList config = appState.config.styles;
        // The onboarding item is shown by default. Only an explicit false value for the key hides
        // it.
        boolean show = config.hasKey("onboarding-show-in-navigation-drawer")
                ? config.getBoolean("onboarding-show-in-navigation-drawer") : true;
        if (!appState.config.isEmpty() && show) {
            MenuItem planIcon = navigationMenu.add(R.id.app_group, 316, 304, translator.translate("Menu_Onboarding"));
            int iconResource = R.drawable.onboarding;
            planIcon.setIcon(iconResource);
            navigationMenu.setGroupVisible(R.id.app_group, true);
        }

        addExtraMenuItems();

        if (!getState().getFields().isEmpty()) {
            MenuItem settingsIcon = navigationMenu.add(R.id.app_group_1, 400, 400, translator.translate("Menu_Settings"));
            int iconResource = R.drawable.menu_settings;
            settingsIcon.setIcon(iconResource);
        }

        // if the translation has adjustable text we want to have the Text Appearance button
        if (getState().readerSettings.hasAdjustableText()) {
            MenuItem settingsItem = navigationMenu.add(R.id.app_group_1, 401, 401,
                    translator.translate("Menu_Text_Appearance"));
            int iconResource = R.drawable.ic_text_appearance;
            settingsItem.setIcon(iconResource);
        }

        // The group stays visible if at least one of its two items was added.
        navigationMenu.setGroupVisible(R.id.app_group_1,
                !getState().getFields().isEmpty() || getState().readerSettings.hasAdjustableText());

        SettingsProvider readerConfig = getState();
        if (readerConfig != null) {
            for (int i3 = 0; i3 < readerConfig.menuItems.size(); i3++) {
                TextResolver menuBean = (TextResolver) readerConfig.menuItems.get(i3);

                // the search item is only shown when there is something to search
                if (menuBean.kind == MenuItemType.SEARCH ? getState().hasLockedBooks() : true) {
                    String languageCode = getPageStyle().language.getCode();
                    String title = TextResolver.resolveText(menuBean.primary, languageCode);
                    // The id comes from the position in the config list, so a skipped search item
                    // leaves a gap. The third config item (i3 = 2) gets id and order 1002.
                    int itemIndex = i3 + 1000;
                    MenuItem menuItem = navigationMenu.add(R.id.menu_overflow, itemIndex, itemIndex, title);

                    // now we add the individual images
                    if (!menuBean.config.isEmpty()) {
                        int iconSize = AppUtils.dpToPx(this, 24);
                        // Picks the icon that best matches a 24dp square, measured in pixels for
                        // this screen density.
                        ReadingState readingState = menuBean.config.findByIds(iconSize, iconSize);
                        // if we have no match we take the default icon
                        if (readingState == null) {
                            readingState = menuBean.config.findLatest();
                        }
                        Bitmap bitmap = AppUtils.loadAssetBitmap(getAssets(), readingState.path);
                        menuItem.setIcon(new BitmapDrawable(getResources(), bitmap));
                    }
                }
            }
        }

        if (StringUtils.isNotBlank(getController().getAboutText())) {
            // Order 2000 places About after the config items, whose orders start at 1000. This
            // holds while there are fewer than 1000 config items.
            MenuItem menuItem = navigationMenu.add(R.id.menu_overflow, 402, 2000, translator.translate("Menu_About"));
            int iconResource = R.drawable.menu_font_about;
            menuItem.setIcon(iconResource);
        }

        navigationMenu.setGroupVisible(R.id.menu_overflow, true);

        this.navigationView.setNavigationItemSelectedListener(this);

        // Called after the drawer indicator and home icon may have changed, so the toggle shows
        // the current drawer state.
        drawerToggle.syncState();

        applyDrawerTheme();
    }

    /**
     * With security-prevent-screenshots set, FLAG_SECURE blocks screenshots and screen recording
     * of this window. The flag is never cleared here. The handler is posted whether or not the
     * setting is on.
     */
    /** Runs the task on the main thread after the current message. */
    public final void postTask(Runnable task) {
        mainHandler.post(task);
    }

    public final void applySecurityFlags() {
        if (getSession() != null && getSession().getSettings().getBoolean("security-prevent-screenshots")) {
            Window window = getWindow();
            if (window != null) {
                window.setFlags(
                        WindowManager.LayoutParams.FLAG_SECURE,
                        WindowManager.LayoutParams.FLAG_SECURE);
            }
        }
        postTask(new ActivityEventHandler(this, 4));
    }

    public final void updateSystemBarAppearance() {
        // Resolves the page the same way as onPageRefresh. Here the result, including 0, is also
        // stored back into currentPage.
        int currentPage = this.currentPage;
        if (currentPage == 0) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment);
            if (fragment != null && fragment instanceof BaseNavigationFragment) {
                currentPage = ((BaseNavigationFragment) fragment).getExtraBottomPadding();
            } else {
                currentPage = 0;
            }
            this.currentPage = currentPage;
        }
        int themeColor;
        // Page 50 in a compact layout or with a passage set gets a black background. Otherwise the
        // translation's background colour is used, with white as the fallback.
        if (currentPage == 50 && (isCompactLayout() || isPassageSet())) {
            themeColor = Color.BLACK;
        } else {
            themeColor = AppUtils.parseColorOrDefault(Color.WHITE, getState().readerSettings.getBackgroundColor());
        }
        contentView.setBackgroundColor(themeColor);
        getWindow().getDecorView().setBackgroundColor(themeColor);

        // The action bar colour falls back to black when the style value cannot be parsed.
        int barColor = AppUtils.parseColorOrDefault(Color.BLACK,
                getSession().getStyleValue("ui.bar.action", "background-color"));

        Window barWindow = getWindow();
        WindowInsetsControllerCompat insetsController =
                WindowCompat.getInsetsController(barWindow, barWindow.getDecorView());

        // A luminance above 0.5 means a light bar, so dark status bar icons are requested. A white
        // bar (luminance 1.0) gets dark icons, and a black bar (0.0) gets light ones.
        boolean isTopBarLight = ColorUtils.calculateLuminance(barColor) > 0.5;
        insetsController.setAppearanceLightStatusBars(isTopBarLight);

        Window window = getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            androidx.media3.exoplayer.source.mediaparser.Api29Calls.u(window);
        }
        WindowInsetsControllerCompat shouldUseLightTheme =
                WindowCompat.getInsetsController(window, window.getDecorView());

        // The navigation bar icons follow the content background colour, not the action bar
        // colour.
        boolean shouldUseLight = ColorUtils.calculateLuminance(themeColor) > 0.5;
        shouldUseLightTheme.setAppearanceLightNavigationBars(shouldUseLight);
    }

    /**
     * Only page 50 can report a navigation bar. An empty document reports none, and a quiz always
     * reports one. Any other document needs the audio-allow-turn-on-off feature plus available
     * audio.
     */
    public final boolean hasNavigationBar() {
        if (currentPage == 50) {
            BookDocument document = getState().currentChapter;

            if (BookDocument.isEmptyDocument(document)) {
                return false;
            }
            if (BookDocument.isQuiz(document)) {
                return true;
            }

            Section section = getState().currentPosition;
            // For picture stories, availability comes from the document's audio content. Otherwise
            // it needs a current section that has notes.
            boolean audioAvailable = BookDocument.isPictureStory(document)
                    ? document.hasAudioContent() : section != null && section.hasNotes();
            if (isFeatureEnabled("audio-allow-turn-on-off") && audioAvailable) {
                return true;
            }
        }
        return false;
    }


    public final void updateSelectors(BookDocument ruleset, Section page) {
        // The title is hidden on both the TextView and the WebView paths.
        titleView.setVisibility(View.GONE);
        int actionButtonsWidth = 0;
        int bookSelectorWidth = 0;
        
        if (subtitleView != null) {
            if (actionTextView != null) {
                String ch = getChapterLabel(ruleset, page);
                if (StringUtils.isNotBlank(ch)) {
                    actionTextView.setText(ch);
                    actionTextView.setVisibility(View.VISIBLE);
                    actionTextView.setTextColor(getActionBarColor());
                    
                    boolean isEnabled = isFeatureEnabled("show-chapter-selector");
                    styleSelectorView(actionTextView, isEnabled);
                    actionButtonsWidth = getActionTextWidth();
                } else if (actionTextView != null) {
                    actionTextView.setVisibility(View.GONE);
                }
            }
        
            if (ruleset != null && subtitleView != null) {
                String bookName = ruleset.displayTitle;
                if (StringUtils.isBlank(bookName)) bookName = ruleset.pageLabel;
                FontUtils.INSTANCE.applyTypeface(getState(), subtitleView,
                    getState().readerSettings.mergeStyles("ui.selector.book", getState().getFirstPanelBook(), ruleset), this);
                String bookSelectMode = getState().readerSettings.getSettings().getString("book-select", "");
                // A missing value, or anything except "none", leaves the book selector enabled.
                boolean isEnabled = (bookSelectMode == null || !bookSelectMode.equals("none"));
                int bookCount = getState().getFirstPanelBook().sections.size();
                
                // Count the books that may be shown in the book selector
                ReaderSession session = getState();
                BookModel firstBook = getState().getFirstPanelBook();
                boolean showGlossary = session.readerSettings.getSettings().getBoolean("book-show-glossary");
                int visibleBooks = 0;
                for (BookDocument book : (Iterable<BookDocument>) firstBook.sections) {
                    // Glossary books are shown by default only when book-show-glossary is enabled.
                    // A book's own show-in-book-selector property decides, with showByDefault as
                    // the fallback.
                    boolean showByDefault = book.isGlossary() ? showGlossary : true;
                    if (StringUtils.toBooleanOr(book.getVersionInfo().getString("show-in-book-selector", ""), showByDefault)) {
                        visibleBooks++;
                    }
                }
                
                // bookCount counts every section, hidden ones included. The selector is enabled
                // only with more than one section, at least one visible book, a book-select mode
                // other than "none", and a book that is not plan notes.
                isEnabled = isEnabled && bookCount > 1 && visibleBooks > 0 && !ruleset.isPlanNotes();
                int desiredWidth = measureTextWidth(bookName, isEnabled);
                boolean isFullScreen = hasNavigationBar();
                int numside = 60;
                int numbut = 56;
                int sideWidth = AppUtils.dpToPx(this, numside);
                int buttonWidth = AppUtils.dpToPx(this, numbut);
                int chapterWidth = getActionTextWidth();
                // Space left for the book name: available width minus a 60dp side margin, the
                // chapter selector, and a 56dp button only when hasNavigationBar() is true. For
                // example, 1080px at 3x density with a 150px chapter label gives 1080 - 180 - 150
                // - 168 = 582px.
                int maxWidth = AppUtils.getAvailableWidth(this) - sideWidth -
                        chapterWidth - (isFullScreen ? buttonWidth : 0);
                
                // First stage
                if (desiredWidth > maxWidth) {
                    // First fallback when the name overflows: the book's separator replaces it,
                    // but only if the separator is not blank; otherwise the name is kept and
                    // measured again.
                    if (StringUtils.isNotBlank(ruleset.separator)) bookName = ruleset.separator;
                    desiredWidth = measureTextWidth(bookName, isEnabled);
                }
                
                // Second stage
                if (desiredWidth > maxWidth) {
                    // Drops one character per pass and measures the result with "..." appended, so
                    // the final width matches the text shown. The loop stops once it fits or the
                    // name is blank. "..." is then appended regardless, so a name cut to nothing
                    // still shows "..." even if wider than maxWidth.
                    while(desiredWidth > maxWidth && StringUtils.isNotBlank(bookName)) {
                        bookName = StringUtils.truncate(bookName.length() - 1, bookName);
                        desiredWidth = measureTextWidth(bookName + "...", isEnabled);
                    }
                    
                    bookName = bookName + "...";
                }
                
                subtitleView.setText(bookName);
                subtitleView.setVisibility(View.VISIBLE);
                subtitleView.setTextColor(getActionBarColor());
                bookSelectorWidth = desiredWidth;
                styleSelectorView(subtitleView, isEnabled);
            }
            
            // The book and chapter selector widths are recorded, and the early return skips both
            // the WebView path and the fallback width below.
            currentMenuIndex = actionButtonsWidth + bookSelectorWidth;
            return;
        }
        if (webView != null) {
            webView.setVisibility(View.VISIBLE);
            ReaderSession session = getState();
            app.html.ReaderSettings settings = new app.html.ReaderSettings(session);
            String chapterNum = getChapterLabel(ruleset, page);
            BookModel book = getState().getFirstPanelBook();
            settings.begin();
            settings.openHead();
            settings.writeCharset();
            settings.writeViewport();
            settings.openStyle();
            StyleBuffer bs = settings.session.readerSettings.mergeStyles("ui.selector.book", book, ruleset);
            StyleBuffer cn = settings.session.readerSettings.mergeStyles("ui.selector.chapter", book, ruleset);

            boolean rtl = settings.isRtlLayout();
            String alignment = rtl ? "right" : "left";
            String alignProp = "text-align: " + (alignment) + "; ";
            // Float is set only for right-to-left text, which pushes the table to the right.
            String floatProp = rtl ? ("float: " + (alignment) + "; ") : "";

            settings.writeFontFaces(settings.session.readerSettings.speechSettings, "", settings.output);

            String guid = "ui.bar.action";
            String property = "background-color";
            String bcolor = settings.session.readerSettings.getStyleValue(guid, property);

            guid = "ui.bar.action";
            property = "color";
            String color = settings.session.readerSettings.getStyleValue(guid, property);
            String colorProp = StringUtils.isNotBlank(color) ? ("color: " + (color) + "; ") : "";
            
            settings.writeLine("body, html {height: 100%;}");
            settings.writeLine("body {overflow: hidden; background-color: " + (bcolor) + "; " + ("margin: 0px; ") + "}");

            settings.writeLine("table.book-table { " + "height: 100%; " + ("margin: 0px; ") + "table-layout: fixed; " +
                    "border-collapse: collapse; " + (floatProp) + "}");

            settings.writeLine("tr.book-row { " + "height: 100%; " + "}");

            settings.writeLine("td.book-name { " + "white-space: nowrap; " + "text-overflow: ellipsis; " + "vertical-align: middle; " +
                    alignProp + ((Declarations) bs.declarations).render(null, "", 1).replace("sp", "px") + colorProp + "}");
            
            settings.writeLine("td.chapter-number { white-space: nowrap; " + "vertical-align: middle; "  +
                    alignProp + ((Declarations) cn.declarations).render(null, "", 1).replace("sp", "px") + colorProp + "}");
            settings.writeLine("a { text-decoration: none; color: inherit; background-color: inherit; }");
            settings.writeLine("* { -webkit-tap-highlight-color: rgba(0, 0, 0, 0); }");
            
            settings.closeStyle();
            settings.closeHead();
            settings.writeLine("<body>");
            settings.writeLine("<table class=\"book-table\">");
            settings.writeLine("<tr class=\"book-row\">");

            String bookName = ruleset.displayTitle;
            if (StringUtils.isBlank(bookName)) bookName = ruleset.pageLabel;
            // Text direction comes from the book's default style, while alignment follows
            // settings.isRightToLeft(), so the two are decided separately.
            String styleTag = (book.defaultStyle.isRightToLeft() ? "rtl" : "ltr");
            
            // Plan notes should not show the book drop down list - never links even if setting allows
            boolean allowBookLink = (settings.selectAvailable && !ruleset.isPlanNotes());
            String element = !allowBookLink ? ("<td class='book-name' dir='" + (styleTag) + "'>" +
                    bookName + "" + "</td>") : ("<td class='book-name' dir='" + (styleTag) + "'>" +
                    "<a href='" + ("B") + "'>" + bookName + "</a>" + "</td>");
            
            String guid2 = ("ui.bar.action");
            String property2 = ("color");
            String color2 = settings.session.readerSettings.getStyleValue(guid2, property2);
            
            String presetName2 = settings.session.readerSettings.getPresetName();
            String resolved = settings.session.readerSettings.resolveStyleValue(color2, presetName2);
            
            // Choose the arrow icon that contrasts with the action bar colour
            String filename = "ic_arrow_drop_down_24_white.png";
            if (StringUtils.isNotBlank(resolved)) {
                String truncated = resolved.replace("#", "");
                if (truncated.length() >= 6) {
                    try {
                        // Only the first six characters after removing "#" are read, as two hex
                        // digits each for red, green and blue. For example, "#1A2B3C" gives
                        // 26/255, 43/255 and 60/255 before Clock.toLinear. Shorter values such as
                        // "#fff", and any non-hex digit, keep the white icon.
                        String[] hexes = new String[] { truncated.substring(0, 2), truncated.substring(2, 4),
                                truncated.substring(4, 6) };

                        double r = (Integer.parseInt(hexes[0], 16) / 255.0);
                        double g = (Integer.parseInt(hexes[1], 16) / 255.0);
                        double b = (Integer.parseInt(hexes[2], 16) / 255.0);
            
                        r = Clock.toLinear(r);
                        g = Clock.toLinear(g);
                        b = Clock.toLinear(b);

                        // Channels are weighted with the standard relative-luminance coefficients.
                        // Below 0.5 the black icon is chosen, otherwise the white one.
                        double luminance = (0.2126 * r + 0.7152 * g + 0.0722 * b);
                        boolean showDarkIcon = (luminance < 0.5);
                        filename = showDarkIcon ? "ic_arrow_drop_down_24_black.png" : "ic_arrow_drop_down_24_white.png";
                    } catch (NumberFormatException ex) {
                        // keep the white icon
                    }
                }
            }
            String imgTag = "<img src=\"" + (filename) + "\" />";
            // Book cells link to "B" and chapter cells to "C", so tapping either the name or its
            // arrow goes to the same target.
            String element2 = ("<td class='book-drop-down'>" + "<a href='" + ("B") + "'>" + imgTag + "</a>" + "</td>");
            String element3 = ("");
            String element4 = ("");
            
            if (StringUtils.isNotBlank(chapterNum)) {
                element3 = ("<td class='chapter-number'>" + "<a href='" + ("C") + "'>" +
                        chapterNum + "</a>" + "</td>");
                
                boolean showChapterLink = settings.session.readerSettings.getSettings().getBoolean("show-chapter-selector");
                // The chapter arrow is empty unless show-chapter-selector is enabled.
                element4 = (showChapterLink ? "<td class='book-drop-down'>" + "<a href='" + ("C") + "'>" + imgTag +
                        "</a>" + "</td>" : "");
            }
            
            // In right-to-left layouts the cells are written in reverse order, so the book name
            // ends up at the right edge. The chapter arrow and number are written only when a
            // chapter label exists.
            if (rtl) {
                if (StringUtils.isNotBlank(element3)) {
                    settings.writeLine(element4);
                    settings.writeLine(element3);
                }
                if (allowBookLink) settings.writeLine(element2);
                settings.writeLine(element);
            } else {
                settings.writeLine(element);
                if (allowBookLink) settings.writeLine(element2);
                if (StringUtils.isNotBlank(element3)) {
                    settings.writeLine(element3);
                    settings.writeLine(element4);
                }
            }

            settings.writeLine("</tr>");
            settings.writeLine("</table>");
            settings.closeBody();
            settings.closeHtml();
            
            String html = settings.output.toString();
            webView.loadHtml(html);
        }
        
        // Reached only when subtitleView is null: the selector width is taken as the available
        // width less 60dp and 56dp, whether or not the WebView was filled.
        int margin = 60;
        int numbut = 56;
        currentMenuIndex = AppUtils.getAvailableWidth(this) -
                AppUtils.dpToPx(this, margin) - AppUtils.dpToPx(this, numbut);
    }

    public final boolean isPassageSet() {
        return (getState().currentChapter != null && getState().currentChapter.isBloomPlayer());
    }

    public final void reloadCurrentChapter() {
        AudioPlayerFragment viewer = getBookViewer();
        if (viewer != null) {
            ChapterFragment cf = viewer.getPrimaryPlayer();
            if (cf != null) cf.updateTopImageLayout();
            // Only the pages on either side of focusState are refreshed; the focused page's top
            // image layout is updated above instead.
            viewer.refreshPageAt(viewer.focusState-1);
            viewer.refreshPageAt(viewer.focusState+1);
        }
    }

    public final boolean isCompactLayout() {
        boolean show = BookDocument.isPictureStory(getState().currentChapter);
        // Compact only for picture stories on a screen taller in width than height; a square
        // screen is not compact.
        return show && AppUtils.getScreenHeight(this) < AppUtils.getScreenWidth(this);
    }

    public final void styleSelectorView(TextView textView, boolean isEnabled) {
        textView.setEnabled(isEnabled);
        if (isEnabled) {
            // In portrait the arrow sits before the text, otherwise after it (left and right
            // slots).
            final boolean rotateIcon = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
            // Drop-down arrow icon tinted with the text colour
            Drawable drop = AppUtils.getTintedDrawable(this, 2131230963, getActionBarColor());
            textView.setCompoundDrawablesWithIntrinsicBounds(rotateIcon ? drop : null, null, rotateIcon ? null : drop, null);
            TypedValue outValue = new TypedValue();
            // Resolves the theme's selectable background so an enabled selector gives touch
            // feedback.
            getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
            textView.setClickable(true);
            textView.setBackgroundResource(outValue.resourceId);
        } else {
            textView.setClickable(false);
            // Zero removes the arrow and background that an earlier enabled call may have set.
            textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            textView.setBackgroundResource(0);
        }
    }

    public final boolean hasPendingRequest() {
        // True only when activeSearch holds a popup window; the player lookups below never change
        // the result.
        final boolean hasPopup = activeSearch != null && activeSearch.popupWindow != null;
        if (hasPopup) return true;
        final AudioPlayerFragment viewer = this.getBookViewer();
        if (viewer != null) {
            viewer.getPrimaryPlayer();
            viewer.getSecondaryPlayer();
        }
        return false;
    }

    public TextView textView;
    public String selectedImagePath;
    public String readAloudCapability;

    /**
     * True only when reminders exist, notifications are not usable and the asked-flag preference
     * is still false. With no session or no reminders it is always false.
     */
    public final boolean shouldRequestNotifications() {
        ReaderSession readerSession = getState();
        if (readerSession != null && !readerSession.getHighlights().isEmpty()) {
            BaseNotificationBuilder notificationBuilder = new ReminderNotificationHelper(this, readerSession);
            Context context = notificationBuilder.context;
            // Before API 24 the app-wide notification switch is not checked and counts as on. The
            // POST_NOTIFICATIONS grant is still required on every version.
            boolean notificationsAllowed = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? NotificationManagerCompat.from(context).areNotificationsEnabled() : true)
                    && BooleanHolder.hasPermission(context, Permission.POST_NOTIFICATIONS);
            // Ask only when notifications are blocked and the user has not been asked yet
            if (!notificationsAllowed
                    && !getPreferences().getBoolean("ask-notitification-permission", false)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Codes other than 900 and 2000 go to the superclass so its own requests still get their
        // results.
        switch(requestCode) {
            case 900:
                handleNotificationResult();
                break;
            case 2000:
                // Get the Image from data
                if(resultCode == RESULT_OK && data != null){
                    Uri selectedImage = data.getData();
                    if(selectedImage != null) {
                    	Log.i("AB-MainActivity", "Text on Image Uri: "+selectedImage);
                        // From API 29 the picked image goes through the image helper. Older
                        // versions resolve a file path from the Uri. Either result may be null,
                        // and selectedImagePath then becomes null.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            selectedImagePath = getController().getFileManager().copyToCache(selectedImage);
                        } else {
                            selectedImagePath = AppUtils.getRealPathFromUri(this, selectedImage);
                            Log.i("AB-MainActivity", "Image Selected: "+StringUtils.nullToEmpty(selectedImagePath));
                        }
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Called after super so the window ends up with a 32-bit RGBA format.
        getWindow().setFormat(PixelFormat.RGBA_8888);
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        switch (newConfig.orientation) {
		    case Configuration.ORIENTATION_LANDSCAPE:
		        Log.i("AB-MainActivity", "Orientation: landscape");
		        break;
		    case Configuration.ORIENTATION_PORTRAIT:
		        Log.i("AB-MainActivity", "Orientation: portrait");
		        break;
		}
        // Runs on every configuration change, not only orientation changes, so the system bars are
        // updated each time.
        updateSystemBarAppearance();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Edge-to-edge has to be enabled before super.onCreate sets up the window.
        EdgeToEdge.enable(this);
        // Restoring means saved state over a library that is still loaded.
        boolean restoringState = savedInstanceState != null && isLoaded();
        // A fresh start passes null, so the superclass restores no stale fragment state.
        super.onCreate(restoringState ? savedInstanceState : null);

		// Fresh start: load the library in the background
		if (!restoringState) {
            // hasStarted is set only on a fresh start. Later it controls audioStartupFlag and
            // whether savedState is kept.
            hasStarted = true;
            // Takes the application's shared state as this activity's state and appState.
            super.getState();
			Log.d("AB-MainActivity", "Loading library...");
            StartupTask task = new StartupTask(this);
            task.execute();
		}

        contentView = getLayoutInflater().inflate(R.layout.activity_main, null);
        drawerLayout = contentView.findViewById(R.id.drawer_layout);
        navigationView = contentView.findViewById(R.id.navigation_view);
        drawerToggle = new ActivityDrawerToggle(this, drawerLayout, R.string.open, R.string.close);
        drawerToggle.getDrawerArrowDrawable().setColor(getActionBarColor());
        applyHomeIcon();
        drawerLayout.addDrawerListener(drawerToggle);
        drawerLayout.setStatusBarBackgroundColor(Color.TRANSPARENT);

        // The drawer's navigation view consumes all insets, so system-bar padding is not applied
        // inside the drawer.
        ViewCompat.setOnApplyWindowInsetsListener(navigationView, (view, windowInsets) -> WindowInsetsCompat.CONSUMED);

        // Dispatches insets now so the listener above takes effect on the first layout.
        ViewCompat.requestApplyInsets(navigationView);

        // Main content view
        LinearLayout llMainView = contentView.findViewById(R.id.main_frame_layout);
        llMainView.setId(2131361978);

        ensureContentView();

        // True only when restoring. The saved bundle is kept just for that case.
        audioStartupFlag = (!hasStarted);
        if (!hasStarted) {
            savedState = savedInstanceState;
        }
	}

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.actionbar, menu);
        return true;
    }

    @Override
    public final void onDestroy() {
        if (audioTimerTask != null) {
            // Pending timer callbacks are removed before super.onDestroy so none run on a
            // destroyed activity.
            mainHandler.removeCallbacks(audioTimerTask);
            audioTimerTask = null;
        }
        if (receiver != null) {
            // The field is cleared after unregistering, so a repeated call does not unregister the
            // same receiver twice, which would throw.
            unregisterReceiver(receiver);
            receiver = null;
        }
        super.onDestroy();
    }

    @Override
    public final boolean onNavigationItemSelected(MenuItem menuItem) {
        String text;
        int index = 0;
		int page = currentPage;

        if (drawerLayout != null) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }

        int itemId = menuItem.getItemId();

        // Client menu items map their kind onto a built-in menu action
        if (itemId >= 5000) {
            index = itemId - 5000;
            TextResolver resourceText = (TextResolver) getState().readerSettings.styleOverrides.get(index);
            switch (resourceText.kind.ordinal()) {
				case 1:
					itemId = 402;
					break;
				case 3:
					itemId = 50;
					break;
				case 4:
					itemId = 314;
					break;
				case 5:
					itemId = 100;
					break;
				case 6:
					itemId = 311;
					break;
				case 8:
					itemId = 312;
					break;
				case 9:
					itemId = 313;
					break;
				case 11:
					itemId = 315;
					break;
				case 13:
					itemId = 101;
					break;
				case 14:
					itemId = 400;
					break;
				default:
					itemId = 0;
					break;
			}
            int defaultIndex = TranslationList.DEFAULT_INDEX;
            text = TextResolver.resolveText(resourceText.secondary, "default");
        } else {
            text = null;
        }

        // Every action except 50 enters full screen before it runs.
        if (itemId != 50) {
            enterFullScreen();
        }
        switch (itemId) {
            // With text, the current place is saved as "bookId|pageLabel" (for example book "JHN"
            // and label "3" give "JHN|3") before the requested reference opens. Without text, a
            // saved place is reopened once and then removed.
            case 50:
                if (StringUtils.isNotBlank(text)) {
                    String originalReference = null;
                    BookModel book = getState().getFirstPanelBook();
                    String bookId = (book != null) ? book.getBookId() : "";
                    // A null current chapter is reset first, so the saved label and the restored
                    // page have a chapter to use.
                    if (getState().currentChapter == null) {
                        resetToDefaultPage();
                    }
                    BookDocument chapter = getState().currentChapter;
                    originalReference = (chapter != null) ? chapter.pageLabel : "";
                    getState().readerSettings.featureFlags.put("saved-current-ref", bookId+"|"+originalReference);
                    ScriptureReference reference = new ScriptureReference(text);
                    openRequestedPage(reference);
                    return true;
                } else {
                    String savedRef = getState().readerSettings.featureFlags.getString("saved-current-ref", "");
                    if (StringUtils.isNotBlank(savedRef)) {
                        getState().readerSettings.featureFlags.remove("saved-current-ref");
                        ScriptureReference reference = new ScriptureReference(savedRef);
                        openRequestedPage(reference);
                        return true;
                    } else {
                        // Page 50 is already showing, so nothing is restored again.
                        if (page != 50) {
                            if (getState().currentChapter == null) {
                                resetToDefaultPage();
                            }
                            restoreCurrentPage(false);
                        }
                    }
                }
                break;

            case 300: {
                super.showPage(new ShareAppFragment(), "Fragment-Share");
                currentPage = 4;
                onPageRefresh();
            }
            break;

            case 330: {
                getController().resetLogin();
                super.showPage(new AccountFragment(), "Fragment-Account-Login");
                onPageRefresh();
            }
            break;

            case 350: {
                openReportScreen();
            }
            break;

            case 360: {
                PinFragment pinFragment = new PinFragment();
                Bundle arguments = new Bundle();
                arguments.putInt("next-page", 2);
                pinFragment.setArguments(arguments);
                showPage(pinFragment, "Fragment-PIN-Entry");
                // The PIN is stored after the PIN screen is shown, using the "tr-" prefix and the
                // current back stack counter, so it names the PIN screen's transaction.
                getSession().featureFlags.put("transaction-pin", "tr-" + backStackCounter);
                onPageRefresh();
            }
            break;

            case 100:
                if (StringUtils.isNotBlank(text)) {
                    showContentsScreen(text);
                } else {
                    if (page != 51) {
                        openContents();
                    }
                }
                break;

            case 101:
                if (getState().hasLockedBooks()) {
                    // Every search starts with an empty result list. A type-2 entry is added to
                    // the schedule before the search screen opens.
                    getState().bookmarks = new ArrayList<>();
                    Schedule schedule = getAppStats();
                    IdentifiedString entry = new IdentifiedString();
                    entry.code = 2;
                    schedule.entries.add(entry);
                    super.showPage(new SearchFragment(), "Search");
                    onPageRefresh();
                }
                break;

            case 102:
				showLayoutSettings();
                break;

            case 103:
                super.showPage(new HistoryFragment(), "History");
                currentPage = 70;
                onPageRefresh();
                break;

            case 200: {
                ResourceTask helper = getDialogHelper();
                AnnotationsFragment fragment = AnnotationsFragment.newInstance(AnnotationType.BOOKMARK);
                // The page is shown through the activity held by the dialog helper. The cast means
                // that activity must be a BaseReaderActivity2.
                BaseReaderActivity2 activity = (BaseReaderActivity2) helper.payload;
                activity.showPage(fragment, "Annotation_Bookmarks");
                activity.currentPage = 60;
                activity.onPageRefresh();
            }
            break;

            case 201: {
                ResourceTask helper = getDialogHelper();
                AnnotationsFragment fragment = AnnotationsFragment.newInstance(AnnotationType.NOTE);
                BaseReaderActivity2 activity = (BaseReaderActivity2) helper.payload;
                activity.showPage(fragment, "Annotation_Notes");
                activity.currentPage = 62;
                activity.onPageRefresh();
            }
            break;

            case 202: {
                ResourceTask helper = getDialogHelper();
                AnnotationsFragment fragment = AnnotationsFragment.newInstance(AnnotationType.HIGHLIGHT);
                BaseReaderActivity2 activity = (BaseReaderActivity2) helper.payload;
                activity.showPage(fragment, "Annotation_Highlights");
                activity.currentPage = 61;
                activity.onPageRefresh();
            }
            break;

            case 310: {
                super.showPage(new DownloadFragment(), "Downloads");
                currentPage = 71;
                onPageRefresh();
            }
            break;

            case 311:
                showDocument(text);
                break;

            case 312:
                showFeed(text);
                break;

            case 313:
                // Image names from the menu are resolved under the "illustrations/" folder.
                showImageViewer("illustrations/"+text, false);
                break;

            case 314:
            {
                // The chat screen is not rebuilt while it is already showing. Radio (page 80) and
                // default contents (page 51) are guarded the same way.
                if (page != 10) {
                    super.showPage(new AiChatFragment(), "Fragment-Chat");
                    currentPage = 10;
                    onPageRefresh();
                }
            }
            break;

            case 315:
                showPlans();
                break;

            case 316:
                Intent intent = new Intent(BaseReaderActivity2.this, ((AppApplication) getApplicationContext()).findActivityClass("Onboarding"));
                intent.putExtra("show-onboarding", true);
                startActivity(intent);
                // Onboarding runs in its own activity, so the drawer item is not left selected.
                return false;

            case 400:
                super.showPage(new SettingsFragment(), "Fragment-Settings");
                onPageRefresh();
                break;

            case 401:
                showTextSettings();
                break;

            case 402:
                super.showPage(new AboutFragment(), "Fragment-About");
                onPageRefresh();
                break;

            default:
			    // The index comes from the original id, not the remapped itemId. For example, id
			    // 1002 reads menuItems[2]. Out-of-range ids do nothing and still return false.
			    index = menuItem.getItemId()-1000;
    	        if ((index >= 0) && (index < (getState().menuItems.size()))) {
    	            TextResolver resourceText = (TextResolver) getState().menuItems.get(index);
    	            switch (resourceText.kind.ordinal()) {
                        case 2:
                        {
                            // Open the store page, falling back to the web page
                            Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
                            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                            try {
                                startActivity(goToMarket);
                            } catch (ActivityNotFoundException e) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                            }
                        }
                        break;

                        case 7:
						{
							String userLang = getPageStyle().language.getCode();
							String url = TextResolver.resolveText(resourceText.secondary, userLang);
							String facebookId = TextResolver.resolveText(resourceText.fallback, getPageStyle().language.getCode());

							// The Facebook app link is tried first. The plain URL opens when there
							// is no id or when openUri returns false.
							if (StringUtils.isNotBlank(facebookId)) {
								if (!openUri("fb://page/" + facebookId, "android.intent.action.VIEW")) {
									openUri(url, "android.intent.action.VIEW");
								}
							} else {
								openUri(url, "android.intent.action.VIEW");
							}
						}
						break;

                        case 15:
						{
							String userLang = getPageStyle().language.getCode();
							String url = TextResolver.resolveText(resourceText.secondary, userLang);
							// The trimmed URL text itself is used as the Telegram domain and is
							// encoded before it goes into the query.
							String telegramId = StringUtils.nullToEmpty(url).trim();

							if (StringUtils.isNotBlank(telegramId)) {
								if (!openUri("tg://resolve?domain=" + Uri.encode(telegramId), "android.intent.action.VIEW")) {
									openUri(url, "android.intent.action.VIEW");
								}
							} else {
								openUri(url, "android.intent.action.VIEW");
							}
						}
						break;

                        case 6:
                            int btnSound1 = TranslationList.DEFAULT_INDEX;
                            showDocument(TextResolver.resolveText(resourceText.secondary, "default"));
							break;

                        case 9:
                            int btnSound2 = TranslationList.DEFAULT_INDEX;
                            showImageViewer("illustrations/"+TextResolver.resolveText(resourceText.secondary, "default"), false);
							break;

                        case 8:
                            int btnSound3 = TranslationList.DEFAULT_INDEX;
                            String feedTag = TextResolver.resolveText(resourceText.secondary, "default");
                            showFeed(feedTag);
                            break;

                        default: {
							String userLang = getPageStyle().language.getCode();
							String url = TextResolver.resolveText(resourceText.secondary, userLang);
                            Log.i("AB-MenuItem", "Link: "+url);

                            if (url.toLowerCase().startsWith("tel:")) {
                                openUri(url, Intent.ACTION_DIAL);
                            } else {
                                if (StringUtils.isNotBlank(url)) {
                                    if (!url.contains(":")) {
                                        url = "http://" + url;
                                    }
                                    openUri(url, Intent.ACTION_VIEW);
                                }
                            }
                        }
						break;
				}
    	    }
                return false;
        }

        return true;
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
		Log.i("AB-MainActivity", "Intent: "+intent.toUri(0));
        // Only an intent without a scripture reference is handled here.
        ScriptureReference initialReference = referenceFromIntent(intent);
        if (initialReference == null) {
            // Stored so that getIntent returns this newest intent.
            setIntent(intent);
            // A pending request cancels the search. Otherwise an open drawer is closed. In both
            // cases the player pauses before the task is posted.
            if (!hasPendingRequest()) {
                if (drawerLayout != null) {
                    if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                        if (drawerLayout != null) {
                            drawerLayout.closeDrawer(GravityCompat.START);
                        }
                    }
                }
            } else {
                cancelSearch();
            }
            pausePlayer();
            postTask(new ActivityEventHandler(BaseReaderActivity2.this, 2));
        }
	}

    public final HashMap resultCache = new HashMap();

    /**
     * Routes toolbar and menu actions for every reader page. Ids this method does not handle go to
     * the superclass. Every path that falls through an inner branch reaches the final return, so
     * the selection is consumed even when nothing was done, for example when a required fragment
     * or book is missing.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem menuItem) {
        // The page id is read once. Several ids act differently by page, and the branches below
        // compare against this copy.
        int i = this.currentPage;
        int itemId = menuItem.getItemId();
        if (itemId == android.R.id.home) {
            navigateBack();
            return true;
        }
        String str2 = "";
        // This action only works when the session has locked books; otherwise the tap is swallowed
        // with no effect. Bookmarks are replaced with a fresh list before the schedule entry is
        // added and the search fragment is shown.
        if (itemId == 2131362240) {
            if (!getState().hasLockedBooks()) {
                return true;
            }
            ReaderSession state = getState();
            state.bookmarks = new ArrayList();
            Schedule schedule = getAppStats();
            IdentifiedString identifiedString = new IdentifiedString();
            identifiedString.code = 2;
            schedule.entries.add(identifiedString);
            super.showPage(new SearchFragment(), "Search");
            onPageRefresh();
            return true;
        }
        boolean z = false;
        if (itemId == 2131362237) {
            showLayoutSettings();
            return true;
        }
        if (itemId == 2131362242) {
            // In a quiz chapter this item only stores the "quiz-audio" flag as true. The audio
            // player pool is left untouched in that case.
            if (BookDocument.isQuiz(getState().currentChapter)) {
                getState().readerSettings.featureFlags.putBoolean("quiz-audio", true);
                // Rebuilding the options menu lets the visible items reflect the state just
                // changed.
                supportInvalidateOptionsMenu();
                return true;
            }
            getCommonHelper().paused = true;
            AudioPlayerFragment audioFragment = getBookViewer();
            if (audioFragment != null) {
                audioFragment.showAndInitialisePlayer(false);
            }
            supportInvalidateOptionsMenu();
            return true;
        }
        if (itemId == 2131362236) {
            // This mirrors the branch above. In a quiz chapter only the "quiz-audio" flag is
            // cleared; otherwise the pool is unmarked and the player is paused and updated.
            if (BookDocument.isQuiz(getState().currentChapter)) {
                getState().readerSettings.featureFlags.putBoolean("quiz-audio", false);
                supportInvalidateOptionsMenu();
                return true;
            }
            getCommonHelper().paused = false;
            AudioPlayerFragment audioFragment2 = getBookViewer();
            if (audioFragment2 != null) {
                audioFragment2.pausePlayback2();
                audioFragment2.updateAudioState();
            }
            supportInvalidateOptionsMenu();
            return true;
        }
        if (itemId == 2131362243) {
            BookDocument bookDocument = getState().currentChapter;
            Section section2 = getState().currentPosition;
            // With no current chapter or position, control falls through to the final return and
            // nothing is toggled.
            if (bookDocument != null && section2 != null) {
                SharedPreferences preferences = getPreferences();
                BookModel firstPanelBook = getState().getFirstPanelBook();
                int i2 = section2.level;
                String str4 = null;
                if (firstPanelBook != null) {
                    String bookId = firstPanelBook.getBookId();
                    String str5 = bookDocument.pageLabel;
                    // The key is built from book id, page label and section level, with a length
                    // before each text part. For book "ABC", label "MAT" and level 5 the key is
                    // "favorite-song:3:ABC3:MAT:5".
                    str4 = "favorite-song:" + bookId.length() + ":" + bookId + str5.length() + ":" + str5 + ":" + i2;
                }
                // This flips the stored favourite. An absent key counts as false, so the first tap
                // stores true. When there is no first-panel book, no key exists and nothing is
                // written, but the menu is still rebuilt.
                if (str4 != null && ((AppStorage) preferences).getBoolean(str4, false)) {
                    z = true;
                }
                if (str4 != null) {
                    ((AppStorage) preferences).preferences.edit().putBoolean(str4, !z).apply();
                }
                invalidateOptionsMenu();
                return true;
            }
        } else {
            if (itemId == 2131362234) {
                showTextSettings();
                return true;
            }
            if (itemId == 2131362232) {
                // Pages 63 and 64 save the note being edited. The dialog helper's payload is cast
                // to this activity type. The screen goes back at the end even if the fragment,
                // book or section could not be found.
                if (i == 63 || i == 64) {
                    BaseReaderActivity2 baseReaderActivity2 = (BaseReaderActivity2) getDialogHelper().payload;
                    Fragment findFragmentByTag = baseReaderActivity2.getSupportFragmentManager().findFragmentByTag("Annotation_Note");
                    if (findFragmentByTag instanceof NoteEditFragment) {
                        NoteEditFragment noteEditFragment = (NoteEditFragment) findFragmentByTag;
                        Bundle arguments = noteEditFragment.getArguments();
                        if (arguments != null) {
                            str2 = arguments.getString("section-id");
                        }
                        String string = noteEditFragment.getArguments().getString("bc");
                        BookModel findBookByName = noteEditFragment.getBookContext().findBookByName(string);
                        if (findBookByName != null) {
                            String string2 = noteEditFragment.getArguments().getString("book");
                            BookDocument book = findBookByName.sections.findNamed(string2);
                            if (book != null) {
                                noteEditFragment.getPageCache().loadBookIfNeeded(findBookByName, book);
                                Section section3 = book.findPage(noteEditFragment.getArguments().getInt("chapter"));
                                FragmentActivity activity = noteEditFragment.getActivity();
                                if (section3 != null && activity != null) {
                                    ReaderSession session = noteEditFragment.getBookContext();
                                    LocalDataStore localDataStore = new LocalDataStore(activity, session);
                                    Bundle arguments2 = noteEditFragment.getArguments();
                                    // A missing "is-new-note" argument, or a false one, means an
                                    // existing note is being edited.
                                    if (arguments2 == null || !arguments2.getBoolean("is-new-note")) {
                                        Bundle arguments3 = noteEditFragment.getArguments();
                                        // When "date-modified" was never stored, a null date is
                                        // passed to the lookup.
                                        Date date = (arguments3 == null || !arguments3.containsKey("date-modified")) ? null : new Date(arguments3.getLong("date-modified"));
                                        Annotation findNote = section3.getAnnotations().findNote(str2, date);
                                        if (findNote != null) {
                                            // Edited text is trimmed and the note gets a new
                                            // timestamp before only that one note is saved.
                                            findNote.text = noteEditFragment.inputView.getText().toString().trim();
                                            findNote.date = Clock.now();
                                            AnnotationList annotationList = new AnnotationList();
                                            annotationList.add(findNote);
                                            localDataStore.saveAnnotations(annotationList);
                                        }
                                    } else {
                                        String bookId2 = findBookByName.getBookId();
                                        String str7 = book.pageLabel;
                                        String num = Integer.toString(section3.level);
                                        ScriptureReference scriptureReference = new ScriptureReference();
                                        // The range end is set before assign is called on the
                                        // reference, so it is already in place when the reference
                                        // is filled.
                                        scriptureReference.rangeEnd = -1;
                                        scriptureReference.assign(bookId2, str7, num, str2);
                                        String trim = noteEditFragment.inputView.getText().toString().trim();
                                        Date now = Clock.now();
                                        AnnotationList sectionAnnotations = section3.getAnnotations();
                                        Annotation note = new Annotation(AnnotationType.NOTE);
                                        note.reference = scriptureReference;
                                        note.section = str2;
                                        note.date = now;
                                        note.text = trim;
                                        // The new note joins the section's own annotation list
                                        // first and then is saved on its own. The section subtitle
                                        // is reset to null whenever this list changes, here and in
                                        // the delete path.
                                        sectionAnnotations.add(note);
                                        section3.subtitle = null;
                                        AnnotationList annotationList2 = new AnnotationList();
                                        annotationList2.add(note);
                                        localDataStore.saveAnnotations(annotationList2);
                                    }
                                    // This runs after both the edit path and the create path.
                                    baseReaderActivity2.savePreferences();
                                }
                            }
                        }
                    }
                    baseReaderActivity2.goBack();
                    return true;
                }
                if (i == 76) {
                    Fragment findFragmentByTag2 = getSupportFragmentManager().findFragmentByTag("Crop_Image");
                    if (findFragmentByTag2 != null) {
                        CropImageFragment cropImageFragment = (CropImageFragment) findFragmentByTag2;
                        Bitmap bitmap = cropImageFragment.sourceBitmap;
                        String str = null;
                        if (bitmap != null) {
                            // This is the factor from displayed pixels to source pixels. A 4000 px
                            // wide source shown as a 1000 px scaled bitmap gives 4.0, so a crop at
                            // (100, 50) of 500×500 becomes (400, 200) of 2000×2000 in the source.
                            // One factor serves both axes, and it is 1.0 when there is no scaled
                            // bitmap.
                            float width = (cropImageFragment.scaledBitmap != null ? (float) bitmap.getWidth() / cropImageFragment.scaledBitmap.getWidth() : 1.0f);
                            Bitmap createBitmap = Bitmap.createBitmap(cropImageFragment.sourceBitmap, (int) (cropImageFragment.cropLeft * width), (int) (cropImageFragment.cropTop * width), (int) (cropImageFragment.cropWidth * width), (int) (cropImageFragment.cropHeight * width));
                            // The crop is always resized to 1080×1080 without filtering, whatever
                            // the crop's own size.
                            Bitmap createScaledBitmap = Bitmap.createScaledBitmap(createBitmap, 1080, 1080, false);
                            String tempMediaDir = cropImageFragment.getTempMediaDir();
                            AppUtils.createDirectory(tempMediaDir);
                            File file = new File(AppUtils.joinPath(tempMediaDir, "cropped.jpg"));
                            try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                                // The image is written as JPEG at quality 90.
                                createScaledBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream);
                                fileOutputStream.flush();
                                // The path is set only after a successful write. On an IOException
                                // it stays null, and the caption style below is left unchanged.
                                str = file.getAbsolutePath();
                            } catch (IOException e) {
                                Log.e("CropImageFragment", "Failed to save cropped image: " + e.getMessage());
                            }
                            // Both intermediate bitmaps are recycled after compress has used them,
                            // and only when the source bitmap existed.
                            createBitmap.recycle();
                            createScaledBitmap.recycle();
                        }
                        // The crop screen is popped before the text-on-image fragment is fetched
                        // and refreshed.
                        goBack();
                        TextOnImageFragment textOnImageFragment = getNavHelper().getTextOnImageFragment();
                        if (textOnImageFragment != null) {
                            if (StringUtils.isNotBlank(str)) {
                                CaptionStyle captionStyle = textOnImageFragment.style;
                                captionStyle.source = StorageLocation2.STORAGE;
                                captionStyle.fontFamily = str;
                                // When a new image arrives, the caption layout goes back to
                                // defaults: no edge, no size override, percent widths, zero height
                                // and centred.
                                captionStyle.edgeSize = 0.0f;
                                captionStyle.sizeOverridden = false;
                                captionStyle.widthUnit = SizeUnit.PERCENT;
                                captionStyle.heightPercent = 0.0f;
                                captionStyle.position = CaptionPosition.CENTER;
                                textOnImageFragment.needsRender = true;
                            }
                            // The bitmaps are released and the preview redrawn even when no new image was
                            // saved.
                            textOnImageFragment.resetBitmaps(true);
                            textOnImageFragment.renderPreview();
                        }
                    }
                } else if (i == 77) {
                    ActivityEventHandler navHelper = getNavHelper();
                    BaseReaderActivity2 baseReaderActivity22 = navHelper.activity;
                    Fragment findFragmentByTag3 = baseReaderActivity22.getSupportFragmentManager().findFragmentByTag("Edit_Text_On_Image");
                    if (findFragmentByTag3 instanceof EditImageTextFragment) {
                        EditImageTextFragment imageTextFragment = (EditImageTextFragment) findFragmentByTag3;
                        String trim2 = imageTextFragment.editText.getText().toString().trim();
                        Bundle arguments4 = imageTextFragment.getArguments();
                        String string3 = arguments4 != null ? arguments4.getString("ref-text") : null;
                        // The reference text is cleared first, so it stays empty unless a
                        // reference line is found below.
                        imageTextFragment.refText = "";
                        if (StringUtils.isNotBlank(string3)) {
                            List splitLines = StringUtils.splitLines(trim2);
                            if (splitLines.size() > 1) {
                                String str8 = (String) TextFormat.itemAt(1, splitLines);
                                // The line at index 1 is taken as the reference when it contains
                                // the first four characters of the "ref-text" argument. Only texts
                                // with more than one line are checked.
                                if (str8.contains(string3.substring(0, 4))) {
                                    // The limit is the text length minus the reference line's
                                    // length. For "Hello\nJohn 3:16" (15 chars) with a 9-char
                                    // reference line, the value passed is 6.
                                    trim2 = StringUtils.truncate(trim2.length() - str8.length(), trim2).trim();
                                    imageTextFragment.refText = str8;
                                }
                            }
                        }
                        String str9 = imageTextFragment.refText;
                        TextOnImageFragment textOnImageFragment2 = navHelper.getTextOnImageFragment();
                        if (textOnImageFragment2 != null) {
                            textOnImageFragment2.text = trim2;
                            textOnImageFragment2.originalText = trim2;
                            textOnImageFragment2.refText = str9;
                            // The arguments bundle is updated as well as the fields. Fragment
                            // arguments survive recreation, so the edit is not lost.
                            Bundle arguments5 = textOnImageFragment2.getArguments();
                            if (arguments5 != null) {
                                arguments5.putString("text", textOnImageFragment2.text);
                                arguments5.putString("original-text", textOnImageFragment2.originalText);
                                arguments5.putString("ref-text", textOnImageFragment2.refText);
                                TextOnImageFragment.putSettings(arguments5, textOnImageFragment2.style);
                            }
                            textOnImageFragment2.renderPreview();
                        }
                        baseReaderActivity22.goBack();
                        return true;
                    }
                } else if (i == 52 && (getCurrentFragment() instanceof LayoutTabsFragment)) {
                    LayoutTabsFragment layoutFragment = getLayoutFragment();
                    if (layoutFragment != null) {
                        layoutFragment.applyLayoutChange();
                        return true;
                    }
                }
            } else if (itemId == 2131362238) {
                if (i == 76) {
                    Fragment findFragmentByTag4 = getSupportFragmentManager().findFragmentByTag("Crop_Image");
                    if (findFragmentByTag4 != null) {
                        CropImageFragment cropImageFragment2 = (CropImageFragment) findFragmentByTag4;
                        // The source bitmap is decoded lazily. If decoding fails it stays null,
                        // and the rotate is skipped.
                        if (cropImageFragment2.sourceBitmap == null) {
                            cropImageFragment2.sourceBitmap = BitmapFactory.decodeFile(cropImageFragment2.fileName);
                        }
                        if (cropImageFragment2.sourceBitmap != null) {
                            // The view is cleared first so it never draws a bitmap that is
                            // recycled just below.
                            cropImageFragment2.imageView.setImageBitmap(null);
                            Bitmap bitmap2 = cropImageFragment2.sourceBitmap;
                            Matrix matrix = new Matrix();
                            matrix.postRotate(90.0f);
                            // This rotates 90° clockwise into a new filtered bitmap. The old one
                            // is recycled only after the copy exists.
                            cropImageFragment2.sourceBitmap = Bitmap.createBitmap(bitmap2, 0, 0, bitmap2.getWidth(), bitmap2.getHeight(), matrix, true);
                            if (!bitmap2.isRecycled()) {
                                bitmap2.recycle();
                            }
                            // The scaled and overlay bitmaps match the old orientation. They are
                            // recycled and nulled, then rebuilt from the rotated source.
                            Bitmap bitmap3 = cropImageFragment2.scaledBitmap;
                            if (bitmap3 != null && !bitmap3.isRecycled()) {
                                bitmap3.recycle();
                            }
                            Bitmap bitmap4 = cropImageFragment2.overlayBitmap;
                            if (bitmap4 != null && !bitmap4.isRecycled()) {
                                bitmap4.recycle();
                            }
                            cropImageFragment2.scaledBitmap = null;
                            cropImageFragment2.overlayBitmap = null;
                            cropImageFragment2.loadScaledBitmap();
                            Bitmap bitmap5 = cropImageFragment2.scaledBitmap;
                            // The crop rectangle is computed on the scaled bitmap when one was
                            // produced, otherwise on the source.
                            cropImageFragment2.computeCropRect(bitmap5 != null ? bitmap5 : cropImageFragment2.sourceBitmap);
                            cropImageFragment2.drawOverlay();
                            return true;
                        }
                    }
                }
            } else {
                Translator translator = Translator.INSTANCE;
                if (itemId == 2131362231) {
                    if (i == 63 || i == 64) {
                        BaseReaderActivity2 baseReaderActivity23 = (BaseReaderActivity2) getDialogHelper().payload;
                        Fragment findFragmentByTag5 = baseReaderActivity23.getSupportFragmentManager().findFragmentByTag("Annotation_Note");
                        if (findFragmentByTag5 instanceof NoteEditFragment) {
                            NoteEditFragment noteEditFragment2 = (NoteEditFragment) findFragmentByTag5;
                            Bundle arguments6 = noteEditFragment2.getArguments();
                            Bundle arguments7 = noteEditFragment2.getArguments();
                            // Deletion applies only to notes already stored. For a new note there
                            // is nothing to remove, and the screen just goes back.
                            if ((arguments7 == null || !arguments7.getBoolean("is-new-note")) && arguments6 != null) {
                                Bundle arguments8 = noteEditFragment2.getArguments();
                                if (arguments8 != null) {
                                    str2 = arguments8.getString("section-id");
                                }
                                String string4 = arguments6.getString("bc");
                                BookModel findBookByName2 = noteEditFragment2.getBookContext().findBookByName(string4);
                                if (findBookByName2 != null) {
                                    String string5 = arguments6.getString("book");
                                    BookDocument book2 = findBookByName2.sections.findNamed(string5);
                                    if (book2 != null) {
                                        noteEditFragment2.getPageCache().loadBookIfNeeded(findBookByName2, book2);
                                        Section section4 = book2.findPage(arguments6.getInt("chapter"));
                                        if (section4 != null) {
                                            Bundle arguments9 = noteEditFragment2.getArguments();
                                            // As in the save path, a missing "date-modified" looks
                                            // up the note with a null date.
                                            Date date2 = (arguments9 == null || !arguments9.containsKey("date-modified")) ? null : new Date(arguments9.getLong("date-modified"));
                                            Annotation findNote2 = section4.getAnnotations().findNote(str2, date2);
                                            if (findNote2 != null) {
                                                // The note is removed from the section list in
                                                // memory first, then deleted from local storage as a
                                                // single-item list.
                                                section4.getAnnotations().remove(findNote2);
                                                section4.subtitle = null;
                                                FragmentActivity activity2 = noteEditFragment2.getActivity();
                                                ReaderSession session2 = noteEditFragment2.getBookContext();
                                                LocalDataStore localDataStore2 = new LocalDataStore(activity2, session2);
                                                AnnotationList annotationList3 = new AnnotationList();
                                                annotationList3.add(findNote2);
                                                localDataStore2.deleteAnnotations(annotationList3);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        baseReaderActivity23.goBack();
                        return true;
                    }
                    if (i == 71) {
                        DownloadFragment downloadsFragment = getDownloadsFragment();
                        if (downloadsFragment != null) {
                            // The snapshot is taken before selections are cleared. The loop at 452
                            // walks it, not the live list.
                            ArrayList snapshot = downloadsFragment.items.snapshot();
                            // Failures shown at the end are read from pendingRemovals, which is
                            // started fresh for this pass.
                            downloadsFragment.pendingRemovals = new SourceList(3);
                            downloadsFragment.webView.runScript("deselectAllCheckboxes();");
                            Iterator it = downloadsFragment.items.iterator();
                            while (it.hasNext()) {
                                DownloadItem downloadItem2 = (DownloadItem) it.next();
                                // Only checkable items carry a selection to clear.
                                if (downloadItem2.checkable) {
                                    downloadItem2.selected = false;
                                }
                            }
                            downloadsFragment.notifyDataChanged();
                            Iterator it2 = snapshot.iterator();
                            while (it2.hasNext()) {
                                DownloadItem downloadItem3 = (DownloadItem) it2.next();
                                // Kind 1 is handled as a whole book and kind 2 as a single item.
                                // Any other kind is skipped.
                                int itemKind = com.bumptech.glide.EnumOrdinal.a(downloadItem3.type);
                                if (itemKind != 1) {
                                    if (itemKind == 2) {
                                        downloadsFragment.deleteItem(downloadItem3, true);
                                    }
                                } else {
                                    // A whole book: delete each of its downloaded files, then refresh its row
                                    BookModel bookModel2 = downloadsFragment.items.getBookModel();
                                    String str10 = downloadItem3.url;
                                    BookDocument bookDocument3 = bookModel2.sections.findNamed(str10);
                                    ArrayList collectDownloads = downloadsFragment.pageBuilder.buildDownloadItems(bookModel2, bookDocument3);
                                    int size = collectDownloads.size();
                                    for (int i3 = 0; i3 < size; i3++) {
                                        downloadsFragment.deleteItem((DownloadItem) collectDownloads.get(i3), false);
                                    }
                                    int indexOf = downloadsFragment.items.indexOf(downloadItem3);
                                    // A row is redrawn only when the item is still in the list.
                                    if (indexOf >= 0) {
                                        downloadsFragment.webView.runScript(downloadsFragment.pageBuilder.getUpdateScript(downloadItem3, indexOf));
                                    }
                                }
                            }
                            if (!downloadsFragment.pendingRemovals.isEmpty()) {
                                String translate = translator.translate("Download_Delete_Failed");
                                // One failure gets the singular message; more failures get the
                                // counted plural form.
                                if (downloadsFragment.pendingRemovals.size() == 1) {
                                    downloadsFragment.showDialogOnUi(translate, translator.translate("Download_Failed_To_Delete_File"));
                                } else {
                                    downloadsFragment.showDialogOnUi(translate, translator.format("Download_Failed_To_Delete_Files", downloadsFragment.pendingRemovals.size()));
                                }
                            }
                            return true;
                        }
                    }
                } else if (itemId == 2131362233) {
                    if (i == 71) {
                        DownloadFragment downloadsFragment2 = getDownloadsFragment();
                        if (downloadsFragment2 != null) {
                            // Downloading starts only through the connectivity check, with the
                            // listener bound to this fragment.
                            downloadsFragment2.getPageCache().checkInternetConnection(downloadsFragment2.getActivity(), new DownloadListener(downloadsFragment2));
                            return true;
                        }
                    }
                } else if (itemId == 2131362229) {
                    if (i == 71) {
                        confirmCancelDownloads();
                        return true;
                    }
                } else if (itemId == 2131362241) {
                    // On page 20 the user list is exported as CSV and shared as "users.csv".
                    if (i == 20) {
                        Fragment findFragmentById = getSupportFragmentManager().findFragmentById(R.id.fragment);
                        if (findFragmentById instanceof UserListFragment) {
                            UserListFragment userListFragment = (UserListFragment) findFragmentById;
                            AppApplication appApplication = userListFragment.getAppApplication();
                            // The settings holder is created on first use and kept on the
                            // application for later calls.
                            if (appApplication.settingsHolder == null) {
                                appApplication.settingsHolder = new ContentRenderer(appApplication, 9);
                            }
                            ArrayList loadUsers = appApplication.settingsHolder.loadUsers();
                            ArrayList arrayList2 = new ArrayList();
                            StringBuilder sb = new StringBuilder();
                            // Locale.US keeps the digits and separators in dates fixed whatever
                            // the device locale is.
                            DateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                            Iterator it3 = loadUsers.iterator();
                            while (it3.hasNext()) {
                                UserGroup userGroup = (UserGroup) it3.next();
                                // One builder is reused and reset for each group.
                                sb.setLength(0);
                                Iterator it4 = userGroup.details.iterator();
                                while (it4.hasNext()) {
                                    UserField userField = (UserField) it4.next();
                                    if (StringUtils.isNotBlank(userField.value)) {
                                        // Values containing a comma are wrapped in quotes so they
                                        // stay one cell. Blank values leave an empty cell.
                                        if (userField.value.contains(",")) {
                                            sb.append("\"");
                                            sb.append(userField.value);
                                            sb.append("\"");
                                        } else {
                                            sb.append(userField.value);
                                        }
                                    }
                                    // Every field is followed by a comma, so the date always lands
                                    // in the last column. Fields "Ann", "Smith, Jr", "" with no
                                    // date give: Ann,"Smith, Jr",,
                                    sb.append(",");
                                }
                                Date date3 = userGroup.date;
                                if (date3 != null) {
                                    sb.append(simpleDateFormat.format(date3));
                                }
                                arrayList2.add(sb.toString());
                            }
                            // Rows are joined with CRLF, the line ending CSV commonly uses.
                            String join = StringUtils.join("\r\n", arrayList2);
                            FragmentActivity activity3 = userListFragment.getActivity();
                            SettingsProvider settings = userListFragment.getAppStore();
                            ChapterShareManager chapterShareManager = new ChapterShareManager(activity3, settings);
                            chapterShareManager.shareFile(translator.translate("Share_Via"), join, "users.csv");
                            return true;
                        }
                    } else if (i == 75) {
                        ActivityEventHandler navHelper2 = getNavHelper();
                        BaseReaderActivity2 baseReaderActivity24 = navHelper2.activity;
                        TextOnImageFragment textOnImageFragment3 = navHelper2.getTextOnImageFragment();
                        if (textOnImageFragment3 != null) {
                            Section section5 = baseReaderActivity24.getState().currentPosition;
                            boolean z2 = section5 != null && section5.hasNotes();
                            Bundle arguments10 = textOnImageFragment3.getArguments();
                            boolean isNotBlank = arguments10 != null ? StringUtils.isNotBlank(arguments10.getString("reference")) : false;
                            // The image/video choice popup appears only when the current section
                            // has notes, a "reference" argument is present and the video feature
                            // is on. Otherwise the fragment goes straight to mode 2.
                            if (!z2 || !isNotBlank || !baseReaderActivity24.isFeatureEnabled("text-on-image-video")) {
                                textOnImageFragment3.saveImage(2);
                                return true;
                            }
                            ChapterPopup textConfigHelper = baseReaderActivity24.getTextConfigHelper();
                            if (textConfigHelper != null) {
                                AnnotationList annotationList4 = new AnnotationList();
                                annotationList4.addTextNote(200, 2131231017, translator.translate("Share_Image"));
                                annotationList4.addTextNote(201, 2131231036, translator.translate("Share_Video"));
                                textConfigHelper.showPopupAtView(annotationList4, null);
                                return true;
                            }
                        }
                    } else {
                        // On pages other than 20 and 75, this item shares the annotation list as
                        // plain text. The dialog helper's payload is cast to this activity type.
                        BaseReaderActivity2 baseReaderActivity25 = (BaseReaderActivity2) getDialogHelper().payload;
                        Fragment findFragmentById2 = baseReaderActivity25.getSupportFragmentManager().findFragmentById(2131361978);
                        if (findFragmentById2 instanceof AnnotationsFragment) {
                            AnnotationsFragment annotationsFragment = (AnnotationsFragment) findFragmentById2;
                            AnnotationHtmlBuilder htmlWriter = annotationsFragment.htmlWriter;
                            ArrayList annotations = annotationsFragment.annotations;
                            ArrayList lines = new ArrayList();
                            int annotationCount = annotations.size();
                            for (int i3 = 0; i3 < annotationCount; i3++) {
                                Annotation annotation = (Annotation) annotations.get(i3);
                                // Each annotation is preceded by a blank line, so entries are
                                // separated when joined.
                                lines.add("");
                                htmlWriter.appendAnnotation(lines, annotation);
                            }
                            // The header is inserted after the body is built. The name goes to
                            // index 0 before the version goes to index 1, so the version follows
                            // the name. Two annotations give: name, version, "", first, "",
                            // second, "".
                            lines.add(0, annotationsFragment.getBookContext().name);
                            lines.add(1, StringUtils.safeFormat(null, translator.translate("Version_Number"), annotationsFragment.getBookContext().versionName));
                            lines.add("");
                            String join2 = StringUtils.join("\r\n", lines);
                            FragmentActivity activity4 = annotationsFragment.getActivity();
                            ReaderSession session3 = annotationsFragment.getBookContext();
                            ChapterShareManager chapterShareManager2 = new ChapterShareManager(activity4, session3);
                            SettingsList settingsList = annotationsFragment.getBookContext().readerSettings.getSettings();
                            // The share email and subject default to empty when unset.
                            chapterShareManager2.source = settingsList.getString("annotation-share-email", "");
                            chapterShareManager2.cache = settingsList.getString("annotation-share-subject", "");
                            chapterShareManager2.shareFile(translator.translate("Share_Via"), join2, "annotations.txt");
                            return true;
                        }
                    }
                } else if (itemId == 2131362239) {
                    if (i == 75) {
                        ActivityEventHandler navHelper3 = getNavHelper();
                        BaseReaderActivity2 baseReaderActivity26 = navHelper3.activity;
                        TextOnImageFragment textOnImageFragment4 = navHelper3.getTextOnImageFragment();
                        if (textOnImageFragment4 != null) {
                            Section section6 = baseReaderActivity26.getState().currentPosition;
                            boolean z3 = section6 != null && section6.hasNotes();
                            Bundle arguments11 = textOnImageFragment4.getArguments();
                            boolean isNotBlank2 = arguments11 != null ? StringUtils.isNotBlank(arguments11.getString("reference")) : false;
                            // This mirrors the share branch. Without notes, a reference or the
                            // video feature, the fragment goes straight to mode 1.
                            if (!z3 || !isNotBlank2 || !baseReaderActivity26.isFeatureEnabled("text-on-image-video")) {
                                textOnImageFragment4.saveImage(1);
                                return true;
                            }
                            ChapterPopup textConfigHelper2 = baseReaderActivity26.getTextConfigHelper();
                            if (textConfigHelper2 != null) {
                                AnnotationList annotationList5 = new AnnotationList();
                                annotationList5.addTextNote(202, 2131231017, translator.translate("Text_On_Image_Save_Image"));
                                annotationList5.addTextNote(203, 2131231036, translator.translate("Text_On_Image_Save_Video"));
                                textConfigHelper2.showPopupAtView(annotationList5, null);
                                return true;
                            }
                        }
                    }
                } else {
                    if (itemId == 2131362244) {
                        View findViewById = findViewById(2131362244);
                        ResourceTask dialogHelper = getDialogHelper();
                        BaseReaderActivity2 baseReaderActivity27 = (BaseReaderActivity2) dialogHelper.payload;
                        dialogHelper.extra = new ListPopupWindow(baseReaderActivity27);
                        ReaderSession state2 = baseReaderActivity27.getState();
                        String[] strArr;
                        // Pages 60 and 62 offer reference and date sorting, and page 61 adds
                        // colour. Any other page gets an empty menu.
                        switch (baseReaderActivity27.currentPage) {
                            case 60:
                            case 62:
                                strArr = new String[]{translator.translate("Annotation_Sort_Order_Reference"), translator.translate("Annotation_Sort_Order_Date")};
                                break;
                            case 61:
                                strArr = new String[]{translator.translate("Annotation_Sort_Order_Reference"), translator.translate("Annotation_Sort_Order_Date"), translator.translate("Annotation_Sort_Order_Color")};
                                break;
                            default:
                                strArr = new String[0];
                                break;
                        }
                        MenuAdapter menuAdapter = new MenuAdapter(baseReaderActivity27, 2131558606, strArr);
                        menuAdapter.activity = baseReaderActivity27;
                        menuAdapter.appState = state2;
                        dialogHelper.owner = menuAdapter;
                        ((ListPopupWindow) dialogHelper.extra).setAdapter(menuAdapter);
                        ((ListPopupWindow) dialogHelper.extra).setAnchorView(findViewById);
                        MenuAdapter menuAdapter2 = (MenuAdapter) dialogHelper.owner;
                        // Measure every item so the popup is as wide as its widest row and as tall as all rows
                        int makeMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, 0);
                        int makeMeasureSpec2 = View.MeasureSpec.makeMeasureSpec(0, 0);
                        int count = menuAdapter2.getCount();
                        FrameLayout frameLayout = null;
                        View view = null;
                        int maxWidth = 0;
                        int totalHeight = 0;
                        int lastViewType = 0;
                        for (int i7 = 0; i7 < count; i7++) {
                            int itemViewType = menuAdapter2.getItemViewType(i7);
                            // A recycled view is dropped when the view type changes, so a row is
                            // never rebuilt from another type's layout.
                            if (itemViewType != lastViewType) {
                                view = null;
                                lastViewType = itemViewType;
                            }
                            // One parent is created and reused for every row, so each is inflated
                            // against a real container.
                            if (frameLayout == null) {
                                frameLayout = new FrameLayout(baseReaderActivity27);
                            }
                            view = menuAdapter2.getView(i7, view, frameLayout);
                            view.measure(makeMeasureSpec, makeMeasureSpec2);
                            int measuredWidth = view.getMeasuredWidth();
                            totalHeight += view.getMeasuredHeight();
                            if (measuredWidth > maxWidth) {
                                maxWidth = measuredWidth;
                            }
                        }
                        Point point = new Point(maxWidth, totalHeight);
                        ((ListPopupWindow) dialogHelper.extra).setContentWidth(point.x);
                        ((ListPopupWindow) dialogHelper.extra).setHeight(point.y);
                        ((ListPopupWindow) dialogHelper.extra).setModal(true);
                        ((ListPopupWindow) dialogHelper.extra).setOnItemClickListener(new ItemClickListener(0, dialogHelper));
                        ((ListPopupWindow) dialogHelper.extra).show();
                        return true;
                    }
                    if (itemId != 2131362230) {
                        if (itemId == 2131362235) {
                            // Fullscreen is entered before the chapter reloads, so the reload uses
                            // the new layout.
                            enterFullScreen();
                            reloadCurrentChapter();
                            return true;
                        }
                        return super.onOptionsItemSelected(menuItem);
                    }
                    // History is cleared in memory first. The file is deleted only if it exists.
                    // The history fragment re-renders only when it is shown.
                    DataManager speechHelper = ((AppApplication) getApplicationContext()).getSpeechHelper();
                    speechHelper.getLibrary().getTtsSettings().clear();
                    String historyPath = speechHelper.getHistoryPath();
                    if (AppUtils.fileExists(historyPath)) {
                        AppUtils.deleteFile(historyPath);
                    }
                    Fragment findFragmentByTag6 = getSupportFragmentManager().findFragmentByTag("History");
                    HistoryFragment historyFragment2 = findFragmentByTag6 instanceof HistoryFragment ? (HistoryFragment) findFragmentByTag6 : null;
                    if (historyFragment2 != null) {
                        historyFragment2.renderHistory();
                    }
                }
            }
        }
        return true;
    }

    public String pendingLink;
    public boolean reloadOnResume;
    public View mainView;
    /**
    * While true, onPageSelected ignores page changes.
    */
   public boolean pageChangesSuppressed = false;
    /**
    * Pixels kept free in the toolbar. They are subtracted from the screen width before counting
    * menu slots.
    */
   public int toolbarReservedWidth = 0;

    @Override
   public final void onPageScrollStateChanged(int state) {
   }

    @Override
   public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
   }

    @Override
   public final void onPageSelected(int position) {
      // A suppressed page change skips every side effect below: audio, radio, session position and
      // last-read record all stay as they were.
      if (!this.pageChangesSuppressed) {
         if (this.getCommonHelper().getState() == AudioState.PLAYING) {
            AudioPlayerFragment player = this.getBookViewer();
            if (player != null) {
               player.pausePlayback2();
            }
         }

         Fragment fragment = this.getSupportFragmentManager().findFragmentByTag("Radio");
         ImageAudioFragment radio;
         if (fragment != null) {
            radio = (ImageAudioFragment) fragment;
         } else {
            radio = null;
         }

         if (radio != null) {
            radio.stopPlayback();
         }

         this.clearSelection();
         AudioPlayerFragment viewer = this.getBookViewer();
         if (viewer != null) {
            viewer.hidePanels();
         }

         BookModel model = this.getState().getBookModel(this.getState().currentChapter);
         DataManager controller = this.getController();
         PassageLabel location = controller.buildPagerState(position, model);
         // Session fields change only when the page resolves to a document. Otherwise the previous
         // document, section and page index remain current.
         if ((BookDocument) location.host != null) {
            ReaderSession session = controller.getLibrary();
            session.setCurrentChapter((BookDocument) location.host);
            session.setCurrentPosition((Section) location.source);
            session.pageIndex = location.mediaType;
            controller.getContentManager().ensureDownloaded((BookDocument) location.host, (Section) location.source);
         }

         this.onPageRefresh();
         AudioPlayerFragment audioPlayer = this.getBookViewer();
         if (audioPlayer != null) {
            // Playback was paused above, so the buttons are reset to match.
            audioPlayer.updateAudioButtons(AudioState.PAUSED);
         }

         this.savePreferences();
         this.refreshTitle();
         ScriptureReference reference = this.getCurrentPosition();
         ReadingRecord record = this.lastRead;
         if (reference != null && record != null) {
            record.reference = reference.format();
         }
      }
   }

    @Override
   public final void onPause() {
      super.onPause();
      // unregisterReceiver throws on a receiver that is not registered. The null check and the
      // reset to null keep onPause and onStop from both unregistering it. They also let onStart
      // and onResume register it again.
      EventReceiver eventReceiver = this.receiver;
      if (eventReceiver != null) {
         this.unregisterReceiver(eventReceiver);
         this.receiver = null;
      }

      if (this.getState().readerSettings.analytics.enabled) {
         AnalyticsTracker registry = ((AppApplication) this.getApplicationContext()).analyticsTracker;
         if (registry.isActive()) {
            Iterator iterator = ((HashMap) registry.providers).values().iterator();
            if (iterator.hasNext()) {
               iterator.next().getClass();
            }
         }
      }

      super.dismissDialog();
      // The position is saved before resources are released.
      this.savePreferences();
      this.releaseResources();
   }

    @Override
   public final boolean onPrepareOptionsMenu(Menu menu) {
      // When hasStarted is set or the menu is disabled, nothing is changed, but the menu is still
      // reported as shown.
      if (!this.hasStarted && this.isMenuEnabled()) {
         Typeface typeface = FontUtils.INSTANCE.typefaceForStyleName(this.getState(), this, "ui.menu");
         int iconColor = this.getActionBarColor();
         int page = this.currentPage;
         boolean contentsPage = page == 51;
         boolean page76 = page == 76;
         boolean page63or64 = page == 63 || page == 64;
         boolean page77 = page == 77;
         boolean layoutTabsShown = this.getCurrentFragment() instanceof LayoutTabsFragment;
         boolean readingPage = page == 50;
         boolean page53 = page == 53;
         boolean annotationPage = page == 60 || page == 62 || page == 61;
         boolean mediaDocument = BookDocument.isAudioDocument(this.getState().currentChapter);
         BookDocument document = this.getState().currentChapter;
         boolean fixedLayout = document != null && document.hasFixedLayout();
         boolean selectionExists;
         boolean annotationsExist;
         if (page == 71) {
            DownloadFragment downloadFragment = this.getDownloadsFragment();
            SourceList annotationList;
            if (downloadFragment != null) {
               annotationList = downloadFragment.items;
            } else {
               annotationList = null;
            }

            selectionExists = annotationList != null && annotationList.hasFlaggedTrack();
            annotationsExist = !this.getController().getContentManager().downloadQueue.isEmpty2();
         } else {
            annotationsExist = false;
            selectionExists = false;
         }

         boolean audioAvailable = this.isAudioAvailable();
         boolean playing = BookDocument.isAudioDocument(this.getState().currentChapter) ? this.getBookViewer() != null && this.getBookViewer().audioEngine != null && this.getBookViewer().audioEngine.isPlaying() : this.getCommonHelper().getState() == AudioState.PLAYING;
         MenuItem playItem = menu.findItem(2131362242);
         if (playItem != null) {
            Drawable drawable = AppUtils.getTintedDrawable(this, 2131231093, iconColor);
            if (drawable != null) {
               playItem.setIcon(drawable);
            }
         }

         playItem.setVisible(audioAvailable && !playing);
         MenuItem pauseItem = menu.findItem(2131362236);
         if (pauseItem != null) {
            Drawable drawable = AppUtils.getTintedDrawable(this, 2131231094, iconColor);
            if (drawable != null) {
               pauseItem.setIcon(drawable);
            }
         }

         pauseItem.setVisible(audioAvailable && playing);
         MenuItem favoriteItem = menu.findItem(2131362243);
         BookDocument currentDocument = this.getState().currentChapter;
         Section section = this.getState().currentPosition;
         boolean canFavorite = readingPage && currentDocument != null && currentDocument.isSongBook() && section != null;
         boolean isFavorite;
         if (canFavorite) {
            SharedPreferences preferences = this.getPreferences();
            BookModel model = this.getState().getFirstPanelBook();
            int number = section.level;
            String key;
            if (model != null && currentDocument != null) {
               String modelId = model.getBookId();
               String documentId = currentDocument.pageLabel;
               // Each id is prefixed with its length, so ids that contain ':' cannot produce the
               // same key. Example: model "ab", document "JHN", song 3 gives
               // "favorite-song:2:ab3:JHN:3".
               key = "favorite-song:" + modelId.length() + ":" + modelId + documentId.length() + ":" + documentId + ":" + number;
            } else {
               key = null;
            }

            isFavorite = key != null && ((AppStorage) preferences).getBoolean(key, false);
         } else {
            isFavorite = false;
         }

         favoriteItem.setIcon(AppUtils.getTintedDrawable(this, isFavorite ? 2131231083 : 2131231084, iconColor));
         String titleKey = isFavorite ? "Song_Favorite_Remove" : "Song_Favorite_Add";
         favoriteItem.setTitle(Translator.INSTANCE.translate(titleKey));
         favoriteItem.setVisible(canFavorite);
         MenuItem searchItem = menu.findItem(2131362240);
         BaseActivity.setMenuItemTitle(searchItem, "Menu_Search", typeface);
         if (searchItem != null) {
            Drawable drawable = AppUtils.getTintedDrawable(this, 2131231076, iconColor);
            if (drawable != null) {
               searchItem.setIcon(drawable);
            }
         }

         boolean searchEnabled;
         if (this.isFeatureEnabled("search")) {
            BookModel model = this.getState().getFirstPanelBook();
            boolean searchable;
            if (model != null) {
               boolean notSearchable;
               // Only a single-document book can be made unsearchable by its document. Books with
               // several documents stay searchable, and no book at all disables search.
               if (model.sections.size() == 1) {
                  BookDocument firstDocument;
                  if (!model.sections.isEmpty()) {
                     firstDocument = model.firstSection();
                  } else {
                     firstDocument = null;
                  }

                  if (firstDocument != null) {
                     notSearchable = firstDocument.isNonSearchable();
                  } else {
                     notSearchable = false;
                  }
               } else {
                  notSearchable = false;
               }

               searchable = !notSearchable;
            } else {
               searchable = false;
            }

            searchEnabled = searchable && this.getState().hasLockedBooks();
         } else {
            searchEnabled = false;
         }

         boolean searchExcluded = readingPage && BookDocument.isSearchExcluded(this.getState().currentChapter);
         searchItem.setVisible(searchEnabled && (readingPage || contentsPage || page53) && !mediaDocument && !searchExcluded);
         MenuItem layoutItem = menu.findItem(2131362237);
         BaseActivity.setMenuItemTitle(layoutItem, "Menu_Layout", typeface);
         if (layoutItem != null) {
            Drawable drawable = AppUtils.getTintedDrawable(this, 2131231033, iconColor);
            if (drawable != null) {
               layoutItem.setIcon(drawable);
            }
         }

         // Needs more than one book collection, or in-app adding of books. It is also limited to a
         // text, non-fixed-layout document on the reading page.
         layoutItem.setVisible((this.getState().books.size() > 1 || this.getState().readerSettings.getSettings().getBoolean("add-bibles-in-app")) && readingPage && !mediaDocument
               && !fixedLayout && this.isFeatureEnabled("layout-config-change-toolbar-button"));
         MenuItem textItem = menu.findItem(2131362234);
         textItem.setIcon(AppUtils.getTintedDrawable(this, 2131230955, iconColor));
         BaseActivity.setMenuItemTitle(textItem, "Menu_Text_Appearance", typeface);
         int pageNow = this.currentPage;
         boolean onContentsPage = pageNow == 51;
         boolean page9 = pageNow == 9;
         boolean showTextSize;
         // The labelled blocks set showTextSize exactly once. "break decided" keeps the value
         // already set, and "break shown" falls through to true. The reading page shows the button
         // unless a check below rules it out. The contents page follows the flag, and page 9
         // always shows it. Every other page hides it.
         decided: {
            shown: {
               if (pageNow == 50) {
                  BookDocument shownDocument = this.getState().currentChapter;
                  if (shownDocument == null || shownDocument.isTextSizeFixed() || shownDocument.isHtml5Module() || !this.getState().readerSettings.showTextSizeButton()) {
                     showTextSize = false;
                     break decided;
                  }
               } else {
                  if (onContentsPage) {
                     showTextSize = ((SettingsList) this.getState().readerConfig.listeners).getBoolean("show-text-size-button");
                     if (showTextSize) {
                        ContentsFragment contents = this.getContentsFragment();
                        ContentsScreen screen;
                        if (contents != null) {
                           screen = contents.currentScreen;
                        } else {
                           screen = null;
                        }

                        if (screen != null) {
                           // Only the first text or title item counts: a wide image there hides the button.
                           ArrayList items = screen.items;
                           int size = items.size();
                           int index = 0;
                           while (index < size) {
                              Object entry = items.get(index);
                              index++;
                              ContentsItem contentsItem = (ContentsItem) entry;
                              if (contentsItem.type != ItemType.DEFAULT && contentsItem.type != ItemType.HEADING) {
                                 continue;
                              }

                              AbstractCollection images = contentsItem.attributes;
                              String imageWidth;
                              if (images != null && !images.isEmpty()) {
                                 imageWidth = contentsItem.getAttributes().getString("image-width", null);
                              } else {
                                 imageWidth = null;
                              }

                              if (imageWidth != null && StringUtils.parseIntSafe(imageWidth) > 95) {
                                 break;
                              }

                              break shown;
                           }

                           // Reached when no text or title item exists, or when the first one has
                           // an image wider than 95. If the screen is null, the flag value stands.
                           showTextSize = false;
                        }
                     }

                     break decided;
                  }

                  if (!page9) {
                     showTextSize = false;
                     break decided;
                  }
               }
            }

            showTextSize = true;
         }

         textItem.setVisible(showTextSize);
         MenuItem noteItem = menu.findItem(2131362231);
         noteItem.setIcon(AppUtils.getTintedDrawable(this, 2131230993, iconColor));
         noteItem.setVisible(page63or64 || selectionExists);
         MenuItem listItem = menu.findItem(2131362238);
         listItem.setIcon(AppUtils.getTintedDrawable(this, 2131231072, iconColor));
         listItem.setVisible(page76);
         MenuItem finishItem = menu.findItem(2131362232);
         Drawable finishIcon = AppUtils.getTintedDrawable(this, 2131230995, iconColor);
         boolean finishEnabled;
         // With layout tabs showing, the finish item is enabled only when the tabs fragment allows
         // it. On every other screen it is enabled.
         if (layoutTabsShown) {
            if (this.getCurrentFragment() instanceof LayoutTabsFragment) {
               LayoutTabsFragment tabs = this.getLayoutFragment();
               if (tabs != null && tabs.isCurrentPageSelected()) {
                  finishEnabled = true;
               } else {
                  finishEnabled = false;
               }
            } else {
               finishEnabled = false;
            }
         } else {
            finishEnabled = true;
         }

         if (finishIcon != null) {
            // The disabled icon is dimmed to 96 of 255 alpha, about 38 percent opacity.
            finishIcon.setAlpha(finishEnabled ? 255 : 96);
         }

         finishItem.setIcon(finishIcon);
         finishItem.setEnabled(finishEnabled);
         finishItem.setVisible(page63or64 || page76 || page77 || layoutTabsShown);
         MenuItem selectionItem = menu.findItem(2131362233);
         selectionItem.setIcon(AppUtils.getTintedDrawable(this, 2131230996, iconColor));
         selectionItem.setVisible(selectionExists);
         MenuItem annotationsItem = menu.findItem(2131362229);
         annotationsItem.setIcon(AppUtils.getTintedDrawable(this, 2131230997, iconColor));
         annotationsItem.setVisible(annotationsExist);
         MenuItem shareItem = menu.findItem(2131362241);
         shareItem.setIcon(AppUtils.getTintedDrawable(this, 2131231078, iconColor));
         // && binds tighter than ||, so pages 20 and 75 show Share regardless of the
         // annotation-share feature.
         shareItem.setVisible(annotationPage && this.isFeatureEnabled("annotation-share") || page == 20 || page == 75);
         MenuItem printItem = menu.findItem(2131362239);
         printItem.setIcon(AppUtils.getTintedDrawable(this, 2131231074, iconColor));
         printItem.setVisible(page == 75);
         MenuItem copyItem = menu.findItem(2131362244);
         copyItem.setIcon(AppUtils.getTintedDrawable(this, 2131231081, iconColor));
         copyItem.setVisible(annotationPage);
         MenuItem pageItem = menu.findItem(2131362230);
         pageItem.setIcon(AppUtils.getTintedDrawable(this, 2131230994, iconColor));
         pageItem.setVisible(page == 70);
         // On the reading page this is shown only for PDF and web-page documents. On any other
         // page it is shown only on pages 7 and 8.
         boolean documentItemVisible = readingPage ? this.getState().currentChapter != null && this.getState().currentChapter.isHtml5Module() : page == 7 || page == 8;
         MenuItem documentItem = menu.findItem(2131362235);
         documentItem.setIcon(AppUtils.getTintedDrawable(this, 2131231012, iconColor));
         documentItem.setVisible(documentItemVisible);
         Toolbar toolbar = (Toolbar) this.findViewById(2131362504);
         if (toolbar != null) {
            Drawable overflowIcon = toolbar.getOverflowIcon();
            if (overflowIcon != null) {
               // mutate() gives this drawable its own state, so the tint does not spread to other
               // users of the same drawable.
               Drawable tintedIcon = DrawableCompat.wrap(overflowIcon.mutate());
               DrawableCompat.setTint(tintedIcon, this.getActionBarColor());
               toolbar.setOverflowIcon(tintedIcon);
            }
         }

         ArrayList visibleItems = new ArrayList<>();
         for (int index = 0; index < menu.size(); index++) {
            MenuItem menuItem = menu.getItem(index);
            if (menuItem.isVisible()) {
               visibleItems.add(menuItem);
            }
         }

         // Worked example: a 1080 px wide screen at density 3 gives 60 dp = 180 px and 56 dp = 168
         // px. With toolbarReservedWidth 0, (1080 - 180) / 168 = 5.35, truncated to 5 slots.
         // Math.max keeps the count from going negative when the reserved width exceeds the
         // screen.
         int maxVisible = Math.max(0, (int) ((double) (AppUtils.getScreenWidth(this) - AppUtils.dpToPx(this, 60) - this.toolbarReservedWidth) / AppUtils.dpToPx(this, 56)));
         if (visibleItems.size() > maxVisible) {
            // Hides surplus items until the rest fit in the toolbar.
            Collections.sort(visibleItems, new OrderingComparator(0, this));
            // Each pass hides one item and drops it from the list. The loop ends when at most
            // maxVisible items remain.
            while (visibleItems.size() > maxVisible) {
               MenuItem surplusItem = (MenuItem) androidx.concurrent.futures.a_2.e(visibleItems, 1);
               surplusItem.setVisible(false);
               visibleItems.remove(surplusItem);
            }
         }
      }

      return true;
   }

    @Override
   public final void onResume() {
      super.onResume();
      // The flag is cleared before reloading so the reload runs once per request.
      if (this.reloadOnResume) {
         this.reloadOnResume = false;
         this.reloadContent();
      }

      // onStart may already have registered the receiver; registering only when null avoids a
      // second registration.
      if (this.receiver == null) {
         this.registerAudioReceiver();
      }

      if (this.getState().readerSettings.analytics.enabled) {
         AnalyticsTracker registry = ((AppApplication) this.getApplicationContext()).analyticsTracker;
         if (registry.isActive()) {
            Iterator iterator = ((HashMap) registry.providers).values().iterator();
            if (iterator.hasNext()) {
               iterator.next().getClass();
            }
         }
      }

      // State is restored before a pending link is followed. The link is cleared afterwards so it
      // opens only once.
      this.restoreState();
      if (StringUtils.isNotBlank(this.pendingLink)) {
         this.openPendingLink(this.pendingLink);
         this.pendingLink = null;
      }
   }

    @Override
   public void onShowAudioSettingsMenu(View view) {
      int length = AudioSettingsMenu.enabledMenuIds(this.getState()).length;
      int index = 0;
      // With exactly one option no popup is shown. Option 6001 opens the timer dialog directly,
      // and any other option opens the "audio-speed" setting dialog.
      if (length == 1) {
         if (AudioSettingsMenu.enabledMenuIds(this.getState())[0] != 6001) {
            ArrayList settingFields = this.getState().getFields();
            int size = settingFields.size();
            FormField speedField = null;
            // The whole list is scanned, so the last field with key "audio-speed" wins. If none
            // matches, nothing is shown.
            while (index < size) {
               Object entry = settingFields.get(index);
               index++;
               FormField field = (FormField) entry;
               if ((StringUtils.isNotBlank(field.placeholder) ? field.placeholder : "").equals("audio-speed")) {
                  speedField = field;
               }
            }

            if (speedField != null) {
               // Audio is paused before the speed dialog opens.
               this.getController().pauseAudio();
               this.showSettingsList(speedField, new ActivityEventHandler(this, 0));
            }

            return;
         }

         this.showAudioTimerDialog();
         return;
      }

      ReaderSession session = this.getState();
      int timerMinutes = this.getAudioTimerMinutes();
      String speedLabel = this.formatAudioTimer();
      int[] options = AudioSettingsMenu.enabledMenuIds(session);
      AnnotationList menuItems = new AnnotationList();
      for (; index < options.length; index++) {
         int option = options[index];
         // Option 6001 gets its own icon; all other options share one.
         menuItems.addTextNote(option, option != 6001 ? 2131231082 : 2131231089, AudioSettingsMenu.menuItemLabel(session, option, timerMinutes, speedLabel));
      }

      ChapterPopup popup = this.getTextConfigHelper();
      AudioPlayerFragment player = this.getBookViewer();
      // The popup anchors to the player's anchor view when there is one, else to the tapped view.
      popup.showPopupAtView(menuItems, player != null && player.settingsButton != null ? player.settingsButton : view);
   }

    @Override
   public final void onStart() {
      super.onStart();
      if (this.receiver == null) {
         this.registerAudioReceiver();
      }
   }

    @Override
   public final void onStop() {
      super.onStop();
      EventReceiver eventReceiver = this.receiver;
      if (eventReceiver != null) {
         this.unregisterReceiver(eventReceiver);
         // Mirrors onPause; whichever runs first unregisters the receiver.
         this.receiver = null;
      }
   }

    public final void onContentsItemSelected(ContentsItem item) {
      // Dispatch uses enum ordinals: 2 is a scripture reference and 3 is a screen link, and every
      // other type is ignored. Reordering the enum constants changes which branch runs.
      int linkType = item.linkType.ordinal();
      if (linkType != 2) {
         if (linkType == 3) {
            ScreenType screen = item.linkScreenType;
            String target = item.linkTarget;
            switch (screen.ordinal()) {
               case 1:
                  // About and Settings leave currentPage unchanged, while Chat sets it to 10 and
                  // Radio to 90.
                  super.showPage(new AboutFragment(), "Fragment-About");
                  this.onPageRefresh();
                  return;
               case 2:
                  super.showPage(new AiChatFragment(), "Fragment-Chat");
                  this.currentPage = 10;
                  this.onPageRefresh();
                  return;
               case 3:
                  this.showDocument(target);
                  return;
               case 4:
                  this.showFeed(target);
                  return;
               case 5:
                  this.showImageViewer("illustrations/" + target, false);
                  return;
               case 6:
                  this.showLayoutSettings();
                  return;
               case 7:
                  super.showPage(new SettingsFragment(), "Fragment-Settings");
                  this.onPageRefresh();
                  return;
               case 8:
                  this.showPlans();
                  return;
               case 9:
                  {
                     ImageAudioFragment radio = new ImageAudioFragment();
                     Bundle bundle = new Bundle();
                     bundle.putString("id", target);
                     radio.setArguments(bundle);
                     // The station id is stored in the feature flags as well as passed to the
                     // fragment.
                     this.getState().readerSettings.featureFlags.put("radio-station", target);
                     super.showPage(radio, "Radio");
                     this.currentPage = 90;
                     this.onPageRefresh();
                     return;
                  }
               case 10:
                  if (StringUtils.isNotBlank(target)) {
                     this.openUri(!target.contains(":") ? "http://".concat(target) : target, "android.intent.action.VIEW");
                     return;
                  }
                  break;
               default:
                  break;
            }
         }
      } else {
         ScriptureReference reference = new ScriptureReference(item.linkTarget);
         ReaderSession session = this.getState();
         Pane pane = item.layout;
         if (pane != null) {
            ReaderSettings settings = session.readerSettings;
            PaneMode mode = settings.paneMode = pane.book;
            // The layout values for the pane's mode are replaced wholesale by the pane's entries.
            ContentsRegistry values = settings.panelModes.getPane(mode).items;
            ArrayList entries = pane.items;
            values.clear();
            int size = entries.size();
            int index = 0;
            while (index < size) {
               Object entry = entries.get(index);
               index++;
               PanelEntry panelEntry = (PanelEntry) entry;
               values.addEntry(panelEntry.panel, panelEntry.name);
            }

            session.applyLayout(pane);
            // The position is saved after the pane is applied.
            this.savePreferences();
         }

         BookModel model = this.getState().getFirstPanelBook();
         if (model != null) {
            String bookId = reference.book;
            BookDocument document = model.sections.findNamed(bookId);
            // The first collection holding the book is selected, and both model and document
            // switch to it. If none holds it, document stays null and nothing opens.
            if (document == null) {
               // Looks for the book in the other book collections.
               ArrayList models = session.books;
               int size = models.size();
               int index = 0;
               while (index < size) {
                  Object entry = models.get(index);
                  index++;
                  BookModel candidate = (BookModel) entry;
                  String candidateBookId = reference.book;
                  BookDocument found = candidate.sections.findNamed(candidateBookId);
                  if (found != null) {
                     session.setFirstPanelBook(candidate);
                     model = candidate;
                     document = found;
                     break;
                  }

                  document = found;
               }
            }

            if (document != null) {
               this.setSelectedBook(document);
               int chapter = reference.startChapter;
               // A song book reference without a chapter (below 1) opens the book's contents
               // instead of a chapter.
               if (document.isSongBook() && chapter < 1) {
                  this.openSongs(document);
                  return;
               }

               ItemType itemType = item.type;
               boolean verseOfTheDay = itemType == ItemType.VERSE_OF_THE_DAY;
               this.showPage(model, document, reference.startChapter, Integer.toString(reference.startVerse()), verseOfTheDay);
            }
         }
      }
   }

   @Override
   public final void onAfterRestore() {
      // Every navigation fragment is refreshed first, then the contents, toolbar, navigation and
      // status bar.
      for (Fragment fragment : this.getSupportFragmentManager().getFragments()) {
         if (fragment instanceof BaseNavigationFragment) {
            ((BaseNavigationFragment) fragment).refreshAppearance();
         }
      }

      this.refreshContents();
      this.onPageRefresh();
      this.refreshNavigation();
      this.updateSystemBarAppearance();
      this.savePreferences();
   }

    public final void dismissDialogAndUpdate() {
      super.dismissDialog();
      // The toolbar is refreshed after the dialog closes.
      this.onPageRefresh();
   }


    /**
     * pos is stored as the text size of whichever screen is current. Preferences are saved in
     * every case.
     */
    @Override
    public final void onPageLoaded(int pos) {
        // 51 is the contents screen, 9 the feed screen.
        boolean isContentsScreen = this.currentPage == 51;
        boolean isFeedScreen = this.currentPage == 9;
        if (isContentsScreen) {
            getState().readerSettings.setPortraitTextSize(pos);

            ContentsFragment contentsFragment = getContentsFragment();
            if (contentsFragment != null) {
                contentsFragment.loadContents();
            }
        }
        else if (isFeedScreen) {
            getState().readerSettings.setFontSize(pos);

            Fragment fragment = getSupportFragmentManager().findFragmentByTag("Fragment-Feed");
            FeedFragment feedFragment = fragment instanceof FeedFragment ? (FeedFragment) fragment : null;
            if (feedFragment != null) {
                // An open feed item is re-rendered, otherwise the list if it has items. An empty
                // feed renders nothing.
                if ((feedFragment.feed != null) && (feedFragment.currentItem != null)) {
                    feedFragment.renderFeedItem();
                } else if ((feedFragment.feed != null) && !feedFragment.feed.items.isEmpty()) {
                    feedFragment.renderFeedList(feedFragment.feed);
                }
            }
        }
        else {
            getState().readerSettings.setLandscapeTextSize(pos);

            AudioPlayerFragment viewer = getBookViewer();
            if (viewer != null) {
                viewer.applySpeed();
            }
        }

        savePreferences();
    }

    @Override
    public final void openNextScreen() {
        this.hasStarted = false;
        this.savedState = null;
        applySecurityFlags();
    }

    public final void showCrossRef(BookModel book, int position, ApiRequestBuilder info) {
        HtmlRenderer textRenderer = getController().createReaderView();
        // Out-of-range positions give null cross-references. Only the upper bound is checked, so
        // position must be non-negative.
        // The renderer keeps the chapter's cross-references in languages (footnotes in highlights).
        ReaderSettingsBase crossRefs = info.languages != null && (position < info.languages.size()) ? (ReaderSettingsBase) info.languages.get(position) : null;

        ApiRequestBuilder chapterNumbers = new ApiRequestBuilder(1);
        ViewState viewState = new ViewState(textRenderer.currentVerse, book, null);
        // The pattern is compiled on first use and kept on the renderer so later calls reuse it.
        if (textRenderer.xrefPattern == null) {
            // The Java string holds \\\\, which the regex reads as one literal backslash. "\xo
            // 3:16 \xt John" splits into the marker xo with "3:16 ", then xt with "John".
            textRenderer.xrefPattern = textRenderer.compilePattern("\\\\(x[a-z]+\\*?)(.*?)(?=\\\\x|$)");
        }
        String htmlContent = textRenderer.renderBodyWithClass(book, textRenderer.renderFootnotes(crossRefs, chapterNumbers, book, textRenderer.xrefPattern, "xt", viewState), "crossref", chapterNumbers, viewState);

        getTextConfigHelper().showFootnote(chapterNumbers, htmlContent, book);
    }

    @Override
    public final void onPageHidden(int i) {
        // Every screen except contents, including the feed, updates the reader line height.
        if (currentPage != 51) {
            getState().readerSettings.maxLineWidth = i;

            AudioPlayerFragment player = getBookViewer();
            if (player != null) {
                int lineHeight = getState().readerSettings.maxLineWidth;
                ChapterFragment leftPage = player.getPrimaryPlayer();
                if (leftPage != null) {
                    leftPage.applyLineHeight(lineHeight);
                }
                ChapterFragment rightPage = player.getSecondaryPlayer();
                if (rightPage != null) {
                    rightPage.applyLineHeight(lineHeight);
                }

                // Both pagers are updated so the pages beside the visible ones match.
                AudioPlayerFragment.updateAdjacentPagesVolume(player.pager, lineHeight);
                AudioPlayerFragment.updateAdjacentPagesVolume(player.secondaryPager, lineHeight);
            }
        }

        savePreferences();
    }

    public final void showTextOnImage(ScriptureReference bibleRef, String text, String audio) {
        enterFullScreen();

        // The fragment is shown through the activity held by the navigation helper, which then
        // refreshes its page.
        ActivityEventHandler _this = this.getNavHelper();
        TextOnImageFragment fragment = TextOnImageFragment.newInstance(bibleRef, MediaComposer.stripTrailingComma(text), audio);
        BaseReaderActivity2 activity = _this.activity;
        activity.showPage(fragment, "Text_On_Image");
        activity.onPageRefresh();
    }

    public final void showFootnote(BookModel book, int position, ApiRequestBuilder info) {
        HtmlRenderer textRenderer = getController().createReaderView();
        // Same bounds rule as cross-references: past the end gives null, and position must be
        // non-negative.
        DisplaySettings footnotes = info.highlights != null && (position < ((ArrayList) info.highlights).size()) ? (DisplaySettings) ((ArrayList) info.highlights).get(position) : null;

        ApiRequestBuilder chapterNumbers = new ApiRequestBuilder(1);
        ViewState viewState = new ViewState(textRenderer.currentVerse, book, null);
        String htmlContent = textRenderer.renderBodyWithClass(book, textRenderer.writeFootnotes(footnotes, chapterNumbers, book, viewState), "footnote", chapterNumbers, viewState);

        getTextConfigHelper().showFootnote(chapterNumbers, htmlContent, book);
    }

    @Override
    public final void onPageReady() {
        postTask(new TaggedCallback(4, this, null, false)::run);
    }

    public final void showGlossary(int linkIndex, BookModel book) {
        TextBlock note = null;
        if (book != null) {
            List<TextBlock> items = book.contentRefs.entries;
            // A null book or an index past the glossary's end shows nothing.
            if (linkIndex < items.size()) {
                note = items.get(linkIndex);
            }
        }

        if (note != null) {
            HtmlRenderer textRenderer = getController().createReaderView();
            ApiRequestBuilder chapterNumbers = new ApiRequestBuilder(1);
            textRenderer.begin();
            textRenderer.writeHead(null, book, null);
            textRenderer.writeLine("<body class=\"glossary\">");
            // The footnote counter and collected numbers are reset so this popup's numbering
            // starts from zero.
            textRenderer.footnoteIndex = 0;
            chapterNumbers.clearAll();

            BookDocument entry = null;
            if (book != null) {
                entry = book.glossarySection();
            }
            textRenderer.renderItems(note.items, book, entry, null, textRenderer.output, chapterNumbers);

            textRenderer.closeBody();
            textRenderer.closeHtml();

            String footnoteHtml = textRenderer.output.toString();
            getTextConfigHelper().showFootnote(chapterNumbers, footnoteHtml, book);
        }
    }

    public final void recordHistory() {
        ReaderSession state = getState();
        if (state != null) {
            ScriptureReference position = getCurrentPosition();
            if (position != null) {
                HistoryList history = ((AppApplication) getApplicationContext()).sharedState.getTtsSettings();

                boolean found = false;
                Date now = new Date();
                // Only the newest entry is compared with the current position, so the same
                // reference can still appear earlier in the history.
                HistoryEntry prevEntry = (history.isEmpty() ? null : (HistoryEntry) history.get(history.size() - 1));
                if (prevEntry != null) {
                    if (position.equals(prevEntry.ref)) {
                        // Position is already the latest entry - nothing is added.
                        found = true;
                    } else {
                        Date prevDate = prevEntry.date;
                        if (prevDate != null) {
                            long diff = now.getTime() - prevDate.getTime();
                            // TimeUnit.convert truncates, so a gap of 4,999 ms counts as 4 seconds
                            // and the previous entry is replaced, while 5,000 ms counts as 5 and
                            // the entry is kept. Quick successive moves therefore leave only the
                            // last position.
                            if ((TimeUnit.SECONDS.convert(diff, TimeUnit.MILLISECONDS) < 5) && !history.isEmpty()) {
                                // Replace an entry added less than five seconds ago.
                                history.remove(history.size() - 1);
                            }
                        }
                    }
                }

                if (!found) {
                    HistoryEntry entry = new HistoryEntry();
                    entry.date = now;
                    entry.ref = position;
                    history.add(entry);

                    // Trims the oldest entries from the front until the list fits the limit. With
                    // a limit of 3 and 4 entries, index 0 is removed.
                    while (history.size() > history.limit) {
                        history.remove(0);
                    }
                }

                // The position is shown even when no entry was added.
                trackScreenView(state.currentChapter, state.currentPosition);
            }
        }
    }

    public final void openEntry(int linkIndex, ApiRequestBuilder info) {
        // An index past the end opens an empty link.
        String link = info.entries != null && (linkIndex < ((ArrayList) info.entries).size()) ? (String) ((ArrayList) info.entries).get(linkIndex) : "";
        openLink(link, true);
    }

    public final void confirmCancelDownloads() {
        Translator translator = Translator.INSTANCE;
        MessageInfo messageInfo = new MessageInfo(translator.translate("Download_Cancel_Downloads"), translator.translate("Download_Cancel_Downloads_Confirm"));
        messageInfo.listener = new ActivityEventHandler(this, 5);
        messageInfo.useDefaultButtons();
        showMessage(messageInfo);
    }

    public final void updateMenuState() {
        super.invalidateOptionsMenu();

        PlayerPool playerPool = getCommonHelper();

        PlayerSlot activePlayer = playerPool.getSlot(playerPool.currentIndex);
        // Playback restarts if either the current slot or the pool holds a player.
        if ((activePlayer != null ? activePlayer.player : null) != null || playerPool.currentPlayer != null) {
            AudioPlayerFragment viewer = getBookViewer();
            if (viewer != null) {
                viewer.startPlayback();
            }
        }
    }

    public final void cancelSearch() {
        ChapterPopup search = this.activeSearch;
        if (search != null) {
            search.refresh();
        }

        AudioPlayerFragment viewer = getBookViewer();
        if (viewer != null) {
            viewer.getPrimaryPlayer();
            viewer.getSecondaryPlayer();
        }
    }

    public final void openPlanSetup(PlanSetup plan) {
        String planId = plan.title;
        PlanSetupFragment fragment = new PlanSetupFragment();
        Bundle extras = new Bundle();
        extras.putString("plan-id", planId);
        fragment.setArguments(extras);
        super.showPage(fragment, "Plan_Setup");
        currentPage = 82;
        this.onPageRefresh();
    }

    public final void playRadio() {
        AudioPlayerFragment viewer = getBookViewer();
        if (viewer != null) {
            viewer.pausePlayback();
        }

        final Fragment radioFragment = getSupportFragmentManager().findFragmentByTag("Radio");
        // Whatever is tagged "Radio" must be an ImageAudioFragment, or the cast throws
        // ClassCastException.
        ImageAudioFragment imageFragment = radioFragment != null ? (ImageAudioFragment) radioFragment : null;
        if (imageFragment != null) {
            imageFragment.stopRadio();
        }

        ContentsRegistry contentsScreens = (ContentsRegistry) getState().readerConfig.context;
        // With no contents screens configured, only the audio and radio are stopped.
        ContentsScreen firstScreen = contentsScreens.isEmpty() ? null : (ContentsScreen) contentsScreens.get(0);
        if (firstScreen != null) {
            showContentsScreen(firstScreen.contentsId);
        }
    }

    public final void loadChapter(String audioRefId, Object promptType, boolean onUpdatesPending) {
        AudioPlayerFragment bookViewer = getBookViewer();
        if (bookViewer != null) {
            BookPosition playerState = bookViewer.buildPlayerState();

            if (onUpdatesPending) {
                bookViewer.updateNotificationControls();
            }

            app.captions.MediaItem2 selectedAudio;
            if (StringUtils.isNotBlank(audioRefId)) {
                BookDocument document = playerState.document;
                AbstractCollection documentAudio;
                // The document's audio list is searched only when it is non-empty. Otherwise the
                // library is searched.
                if (document != null && (documentAudio = document.audioFormat) != null && !documentAudio.isEmpty()) {
                    if (document.audioFormat == null) {
                        document.audioFormat = new ResourceList(0);
                    }
                    selectedAudio = document.audioFormat.findEntry(audioRefId);
                } else {
                    selectedAudio = null;
                }
                // Fall back to the audio library when the document has no match: the audio lists
                // of the other documents of the same book collection.
                if (selectedAudio == null && playerState.model != null) {
                    for (Object other : playerState.model.sections) {
                        ResourceList audio = ((BookDocument) other).audioFormat;
                        if (audio != null && (selectedAudio = audio.findEntry(audioRefId)) != null) {
                            break;
                        }
                    }
                }
            } else {
                selectedAudio = null;
            }

            // Nothing is stopped or started unless an audio resource was resolved.
            if (selectedAudio != null) {
                PlayerPool playerPool = bookViewer.getAppSettings();
                if (playerPool != null) {
                    // The pool is stopped before the new file is looked up, so two files never
                    // play together.
                    playerPool.reset();
                }

                com.bumptech.glide.manager.s function = new com.bumptech.glide.manager.s(bookViewer, onUpdatesPending, promptType, 1);

                ResourceEntry entry = bookViewer.resolveAudioSource(selectedAudio);
                bookViewer.findAudioFile(new MediaItem2(playerState.document, entry, selectedAudio, null), function);
            }
        }
    }

    @Override
    public final int getFragmentContainerId() {
        return R.id.fragment;
    }

    public final void openContents() {
        if (getState().hasChapterContent()) {
            restoreFontPreferences();
            ContentsRegistry contentsScreens = (ContentsRegistry) getState().readerConfig.context;
            String id = (!contentsScreens.isEmpty() ? (ContentsScreen) contentsScreens.get(0) : null).contentsId;

            Fragment fragment = new ContentsFragment();
            Bundle extras = new Bundle();
            extras.putString("screen-id", id);
            fragment.setArguments(extras);

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // The contents fragment is added over the left container rather than replacing what is
            // there.
            transaction.add(R.id.fragment, fragment, "Contents");
            transaction.commit();

            // Marking the screen as contents makes later text-size changes go to the contents
            // size.
            currentPage = 51;
            getAppStats().push(51, id);
        }
    }

    public final void showScriptureReference(BookModel book, ScriptureReference ref, int requestId) {
        ReaderSession state = getState();
        if (ref != null) {
            String bookName = ref.book;
            // The prefix is resolved first, then the passed book, then the first book in
            // state.books that has the section. The first match wins.
            BookModel refBook = StringUtils.isNotBlank(ref.prefix) ? state.findBookByName(ref.prefix) : null;
            if ((refBook == null) && StringUtils.isNotBlank(ref.book)) {
                if ((book != null) && book.hasSection(bookName)) {
                    refBook = book;
                } else {
                    for (BookModel curBook : state.books) {
                        if (curBook.hasSection(bookName)) {
                            refBook = curBook;
                            break;
                        }
                    }
                }
            }
            BookDocument refSite = (refBook != null ? refBook.sections.findNamed(bookName) : null);

            if (refSite != null) {
                // The book is selected before the chapter is checked, so the selection changes
                // even when the chapter is invalid.
                setSelectedBook(refSite);

                final int sectionNo = ref.startChapter;
                boolean validChapter = false;
                // A book not read yet (or released when another was shown) has no chapters to check.
                getController().loadBookIfNeeded(refBook, refSite);
                List<Section> sections = refSite.getPages();
                if (sections != null) {
                    for (Section curSection : sections) {
                        // A chapter counts as valid only if some section's level equals the start
                        // chapter. Otherwise the reference is ignored.
                        if (curSection.level == sectionNo) {
                            validChapter = true;
                            break;
                        }
                    }
                }

                if (validChapter) {
                    final Section section = refSite.findPage(ref.startChapter);
                    // When an unmodified section still needs downloading, nothing is loaded or
                    // shown here. The original book, ref and requestId go to the download callback
                    // instead.
                    if ((section != null) && !section.modified && getController().getResourceLoader().isConfigured(refSite, refBook, section)) {
                        DataManager controller = getController();
                        controller.getResourceLoader().loadChapter(refBook, refSite, section, new PlatformCallback(this, book, ref, requestId));
                    }
                    else {
                        DataManager controller = getController();
                        controller.loadChapter(refBook, refSite, refSite.findPage(ref.startChapter), true);

                        // A requestId of 0 reads the normal display setting, 1 reads the popup
                        // setting, and any other value forces the viewer. Any setting other than
                        // "viewer" builds the popup below.
                        String viewMode = requestId == 0 ?
                                            getState().readerSettings.getSettings().getString("scripture-refs-display", "") :
                                            (requestId == 1 ?
                                                getState().readerSettings.getSettings().getString("scripture-refs-display-from-popup", "") :
                                                "viewer");
                        if (viewMode.equals("viewer")) {
                            // Opening a book other than the first panel's collapses the display to
                            // a single pane that holds only that book.
                            if (refBook != state.getFirstPanelBook()) {
                                getState().readerSettings.paneMode = PaneMode.SINGLE_PANE;

                                state.getPanels().clear();
                                state.getPanels().add(refBook);
                            }

                            getTextConfigHelper().refresh();
                            showPage(refBook, refSite, ref.startChapter, Integer.toString(ref.startVerse()), false);

                        } else {
                            HtmlRenderer textRenderer = getController().createReaderView();
                            textRenderer.selectorMode = true;
                            ApiRequestBuilder chapterNumbers = new ApiRequestBuilder(1);
                            textRenderer.begin();

                            // The popup head is written with a smaller text size.
                            ReaderSettings settings = textRenderer.settings;
                            int textSize = settings.landscapeTextSize;
                            // The cast truncates. A size of 20 becomes 18, and 15 becomes 13.
                            settings.setLandscapeTextSize((int) (textSize * 0.9));
                            textRenderer.writeHead(null, refBook, null);
                            // The size must be restored right after writeHead, or the rest of the
                            // rendering would keep the reduced size.
                            textRenderer.settings.setLandscapeTextSize(textSize);

                            StringBuilder report = new StringBuilder();
                            report.setLength(0);
                            textRenderer.footnoteIndex = 0;
                            chapterNumbers.clearAll();

                            BookDocument site = refBook.sections.findNamed(ref.book);
                            Section section1 = null;
                            if (site != null) {
                                section1 = site.findPage(ref.startChapter);
                            }
                            FontFaceList paraList = new FontFaceList();

                            if (section1 != null) {
                                Section section2 = null;

                                if (ref.endChapter > ref.startChapter) {
                                    // The first chapter is collected from the start verse through
                                    // its own last verse.
                                    int endVerse = StringUtils.parseDigitsInt(section1.lastVerse());
                                    int startVerse = ref.startVerse();
                                    section1.collectSection(paraList, textRenderer.getTextStyleCatalog(), startVerse, endVerse);

                                    // Add up to two following chapters until the end chapter is reached.
                                    int count = 1;
                                    boolean finished = false;
                                    section2 = section1;
                                    // count starts at 1 and the loop stops before 3, so at most
                                    // two chapters follow the first. A reference from chapter 3 to
                                    // chapter 7 collects chapters 3, 4 and 5 and stops without
                                    // reaching 7.
                                    while (!finished && (count < 3)) {
                                        Section section3 = null;
                                        if (section2 != null) {
                                            // The following chapter is found by its position in
                                            // site.pages, not by its number. The loop ends early
                                            // at the last page.
                                            int ind = site.pages.indexOf(section2);
                                            if (ind < (site.pages.size() - 1)) {
                                                section3 = (Section) site.pages.get(ind + 1);
                                            }
                                        }

                                        if (section3 != null) {
                                            // Only the end chapter is cut at the end verse.
                                            // Chapters in between are collected with verse bounds
                                            // 0 and 0.
                                            if (section3.level == ref.endChapter) {
                                                endVerse = ref.endVerse();
                                                section3.collectSection(paraList, textRenderer.getTextStyleCatalog(), 0, endVerse);
                                                finished = true;
                                            } else {
                                                section3.collectSection(paraList, textRenderer.getTextStyleCatalog(), 0, 0);
                                            }
                                            count++;
                                            section2 = section3;
                                        } else {
                                            break;
                                        }
                                    }
                                } else {
                                    int endVerse = ref.endVerse();
                                    // Without an end verse the popup holds only the start verse.
                                    // For example, 3:16 collects verses 16 to 16.
                                    if (endVerse <= 0) {
                                        endVerse = ref.startVerse();
                                    }
                                    int startVerse = ref.startVerse();
                                    section1.collectSection(paraList, textRenderer.getTextStyleCatalog(), startVerse, endVerse);
                                }

                                // Drop trailing headings and empty entries.
                                if (!paraList.isEmpty()) {
                                    ContentEntry item = (ContentEntry) paraList.get(paraList.size() - 1);
                                    AbstractCollection itemMarkup = textRenderer.getTextStyleCatalog().getElements(item.type);
                                    // Removes entries from the end until the last one has content
                                    // and is not a section heading. The check on an empty list
                                    // stops the loop before get(-1) is called.
                                    while (itemMarkup.contains(MarkerType.SECTION_HEADING) || !StringUtils.isNotBlank(item.content)) {
                                        paraList.remove(paraList.size() - 1);
                                        if (paraList.isEmpty()) {
                                            break;
                                        }
                                        item = (ContentEntry) paraList.get(paraList.size() - 1);
                                        itemMarkup = textRenderer.getTextStyleCatalog().getElements(item.type);
                                    }
                                }
                            }

                            report.append("<body class=\"");
                            report.append("scrpopup");
                            report.append("\">");

                            if (textRenderer.selectorMode) {
                                AbstractCollection links = chapterNumbers.ensureSongs();
                                links.add(ref);

                                // The link target is the reference's index in the collected list.
                                // The first reference gives href "L-0".
                                int index = links.size() - 1;
                                String styling = "icon-launch ";
                                // A layout-direction of 1 floats the icon left. Any other value
                                // floats it right.
                                styling = styling.concat(textRenderer.book.readerSettings.featureFlags.getInt(0, "layout-direction") == 1 ? "float-left" : "float-right");
                                textRenderer.writeLine(textRenderer.openBlockTag(styling, null));

                                styling = "<img src=\"" + textRenderer.imagePath(textRenderer.book.readerSettings.isNightTheme() ?  "ic_launch_24_white.png" : "ic_launch_24_black.png") + "\" />";
                                textRenderer.writeLine("<a href=\"L-" + index + "\">" + styling + "</a>");

                                textRenderer.writeLine("</div>");
                            }

                            report.append(textRenderer.renderBlock("ref", null, textRenderer.formatText(ReaderSession.formatReference(refBook, ref, true, true), chapterNumbers, null)));

                            // Spaces are removed before the literal "\s" tokens become spaces, so
                            // only those tokens remain as spaces. For example, "a b\sc" becomes
                            // "ab c" before Unicode escapes are unescaped.
                            textRenderer.allowedChars = StringUtils.unescapeUnicode(textRenderer.book.getPhraseEndChars(refBook, site).replace(" ", "").replace("\\s", " "));

                            if (!paraList.isEmpty()) {
                                textRenderer.renderItems(paraList, refBook, site, section1, report, chapterNumbers);
                            }

                            report.append("</body>");
                            textRenderer.writeLine(report.toString());
                            textRenderer.closeHtml();

                            String html = textRenderer.output.toString();
                            getTextConfigHelper().showFootnote(chapterNumbers, html, refBook);
                        }
                    }
                }
            }
        }
    }

    /**
     * Calls the superclass version directly, bypassing any override in this class or its
     * subclasses.
     */
    private void callSuperRefreshMenu() {
        super.invalidateOptionsMenu();
    }



    /**
     * Stops any audio, resets the shared ChapterPopup, builds the book selector (as HTML or as
     * native buttons) and shows it.
     */
    public final void populateBookSelector() {
        AudioPlayerFragment audioFragment = getBookViewer();
        if (audioFragment != null) {
            audioFragment.pausePlayback();
        }
        // A fragment tagged "Radio" is cast to ImageAudioFragment, so any other fragment type
        // under that tag throws ClassCastException.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("Radio");
        ImageAudioFragment imageAudioFragment;
        if (fragment != null) {
            imageAudioFragment = (ImageAudioFragment) fragment;
        } else {
            imageAudioFragment = null;
        }
        if (imageAudioFragment != null) {
            imageAudioFragment.stopPlayback();
        }
        ChapterPopup popup = getTextConfigHelper();
        BaseActivity activity = popup.context;
        ReaderSession session = popup.viewState;
        BaseActivity hostActivity = popup.context;
        // Clears all section and pager state left from a previously shown selector before new
        // sections are added.
        popup.sectionList.clear();
        popup.bookSection = null;
        popup.chapterSection = null;
        popup.verseSection = null;
        popup.viewPager = null;
        popup.currentBook = null;
        popup.lastPosition = 0;
        popup.refreshDone = false;
        popup.pendingRefresh = true;
        // The selectorOption feature flag chooses the HTML/web-view renderer. That branch returns
        // early and never builds the native button views below.
        boolean useWebView = ((AppApplication) hostActivity.getApplicationContext()).appState.readerSettings.selectorWebView.enabled;
        Translator translator = Translator.INSTANCE;
        if (useWebView) {
            // The book list is rendered as an HTML page inside a web view
            View view = ((LayoutInflater) activity.getSystemService("layout_inflater")).inflate(R.layout.grid_list, null);
            if (popup.webView != null) {
                popup.webView = null;
            }
            ViewGroup container = (LinearLayout) view.findViewById(R.id.footerContainer);
            container.removeAllViews();
            // Color.parseColor throws IllegalArgumentException if the footnote background value is
            // not a parseable color.
            int parseColor = Color.parseColor(session.readerSettings.getStyleValue("body.footnote", "background-color"));
            popup.webView = AppApplication.createWebView(activity, parseColor);
            // Width MATCH_PARENT; height 0 with weight 2, so the height comes from the weight
            // inside the container.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, 0, 2.0F);
            popup.webView.setLayoutParams(params);
            container.addView(popup.webView, 0);
            popup.webView.prepare();
            popup.webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            WebActionHandler actionHandler = new WebActionHandler(10, popup);
            popup.webView.setActionHandler(actionHandler);
            app.html.ReaderSettings htmlWriter = new app.html.ReaderSettings(session);
            int targetWidth = popup.isListMode() ? 250 : 400;
            // Target width is 250 dp for a list or 400 dp for a grid, limited to the available
            // width minus 20.
            int available = Math.min(AppUtils.getAvailableWidth(hostActivity) - 20, AppUtils.dpToPx(hostActivity, targetWidth));
            float density = activity.getResources().getDisplayMetrics().density;
            // Converts the pixel width to dp for the HTML. For example, 1000 px at density 2.5
            // gives (999.5 / 2.5) = 399.8, truncated to 399. A non-positive density yields 0.
            int widthDp = density > 0.0F ? (int) ((available - 0.5F) / density) : 0;
            BookModel model = session.getBookModel(session.currentChapter);
            htmlWriter.contentWidth = widthDp;
            ReaderSession readerSession = htmlWriter.session;
            ReaderSettings settings = readerSession.readerSettings;
            settings.getPresetName();
            readerSession.updateCustomLabels();
            htmlWriter.begin();
            htmlWriter.openHead();
            htmlWriter.writeCharset();
            htmlWriter.writeViewport();
            htmlWriter.openStyle();
            LanguageList themeColors = settings.fontRegistry;
            String presetName = settings.getPresetName();
            htmlWriter.writeFontFaces(settings.speechSettings, "", htmlWriter.output);
            boolean listMode = htmlWriter.listSelect;
            String styleName = listMode ? "ui.button.book-list" : "ui.button.book-grid";
            CssRule buttonRule = readerSession.readerSettings.mergeStyles(styleName, model, null);
            StyleBuffer groupStyle = settings.mergeStyles("ui.text.book-group-title", model, null);
            ViewerSettings defaultStyle = model.defaultStyle;
            if (listMode) {
                buttonRule.setDeclaration("text-align", defaultStyle.isRightToLeft() ? "right" : "left");
            } else {
                buttonRule.setDeclaration("text-align", "center");
            }
            // The button height is read before the declaration is removed. It is applied to the
            // table row instead of to each cell.
            int buttonHeight = app.html.ReaderSettings.readPageLimit(buttonRule, "height");
            buttonRule.removeDeclaration("height");
            app.html.ReaderSettings.readPageLimit(buttonRule, "width");
            String widthStyle = listMode ? "width: 100%; " : "";
            buttonRule.removeDeclaration("width");
            int padding;
            if (listMode) {
                padding = 6;
            } else {
                padding = 3;
            }
            // Padding is 6 px in list mode and 3 px in grid mode, applied to both the buttons and
            // the group titles.
            buttonRule.setDeclaration("padding", Integer.toString(padding) + "px");
            groupStyle.setDeclaration("padding", Integer.toString(padding) + "px");
            String bgColor = themeColors.getString("PopupBackgroundColor", settings.getPresetName());
            htmlWriter.writeLine("body { background-color: " + bgColor + "; }");
            // The CSS has no "sp" unit, so rendered sizes are rewritten as px.
            htmlWriter.writeLine("div.book-group { " + ((Declarations) groupStyle.declarations).render(themeColors, presetName, 1).replace("sp", "px") + "}");
            htmlWriter.writeLine("table { width: 100%; border-collapse: collapse; table-layout: fixed; }");
            // Borders use the popup background color, so the 4 px borders show as gaps between
            // cells.
            htmlWriter.writeLine(androidx.concurrent.futures.a_2.l("table, th, td { border: ", Integer.toString(4), "px solid ", bgColor,
                    "; }"));
            htmlWriter.writeLine("tr.book-row { height: " + Integer.toString(buttonHeight) + "px; }");
            htmlWriter.writeLine(androidx.concurrent.futures.a_2.l("td.book-item { ", widthStyle,
                    "vertical-align: middle; white-space: nowrap; text-overflow: ellipsis; ",
                    ((Declarations) buttonRule.declarations).render(themeColors, presetName, 1).replace("sp", "px"), "}"));
            htmlWriter.writeLine("td.book-item a { display: block; width: 100%; text-decoration: none; color: inherit; background-color: inherit; }");
            htmlWriter.writeLine("* { -webkit-tap-highlight-color: rgba(0, 0, 0, 0); }");
            htmlWriter.closeStyle();
            htmlWriter.closeHead();
            htmlWriter.writeLine("<body>");
            String presetName2 = settings.getPresetName();
            boolean rtl = defaultStyle.isRightToLeft();
            String styleName2 = listMode ? "ui.button.book-list" : "ui.button.book-grid";
            CssRule buttonRule2 = readerSession.readerSettings.mergeStyles(styleName2, model, null);
            int cellWidth;
            int columns;
            int cellHeight;
            if (listMode) {
                cellWidth = htmlWriter.contentWidth - 20;
                cellHeight = app.html.ReaderSettings.readPageLimit(buttonRule2, "height");
                columns = 1;
            } else {
                int itemWidth = app.html.ReaderSettings.readPageLimit(buttonRule2, "width");
                cellHeight = app.html.ReaderSettings.readPageLimit(buttonRule2, "height");
                cellWidth = itemWidth + 4;
                // Worked example: contentWidth 399 and itemWidth 60 give a cellWidth of 64 (4
                // added for the border), so (399 - 20) / 64 = 5 columns. The division is already
                // integer, so Math.floor changes nothing.
                columns = (int) Math.floor((htmlWriter.contentWidth - 20) / cellWidth);
            }
            int titleHeight = app.html.ReaderSettings.readPageLimit(settings.mergeStyles("ui.text.book-group-title", model, null), "height");
            // Worked example: 5 columns of 64 give 5 * 64 + 20 = 340. The height estimate starts
            // at 48 and grows per title and per row.
            htmlWriter.totalWidth = cellWidth * columns + 20;
            htmlWriter.totalHeight = 48;
            ArrayList books = model.sections;
            int size = books.size();
            String prevGroup = "";
            String rowHtml = "";
            int inTable = 0;
            int inRow = 0;
            int cellsInRow = 0;
            // Counts every book, including skipped glossaries, so the "B-n" link index is always
            // the book's position in model.sections and not its position among the rendered cells.
            int bookIndex = 0;
            int item = 0;
            while (item < size) {
                Object o = books.get(item);
                item++;
                BookDocument book = (BookDocument) o;
                boolean include;
                if (book.isGlossary()) {
                    include = htmlWriter.showGlossary;
                } else {
                    include = true;
                }
                if (include) {
                    if (htmlWriter.groupTitles) {
                        boolean groupChanged;
                        // A group change is either a non-blank group that differs from the
                        // previous one, or a blank group following a non-blank one. Consecutive
                        // blank groups stay in the same table with no title.
                        if (StringUtils.isNotBlank(book.group) && !prevGroup.equals(book.group)) {
                            groupChanged = true;
                        } else if (!StringUtils.isNotBlank(book.group) && StringUtils.isNotBlank(prevGroup)) {
                            groupChanged = true;
                        } else {
                            groupChanged = false;
                        }
                        if (groupChanged) {
                            if (inTable != 0) {
                                if (inRow != 0) {
                                    // Pads the open row with empty cells so every row has exactly
                                    // "columns" cells before the table closes. The table uses
                                    // fixed layout, so cell widths come from the column count.
                                    for (; cellsInRow < columns; cellsInRow++) {
                                        rowHtml = app.html.ReaderSettings.concatOrdered(rowHtml, "<td></td>", rtl);
                                    }
                                    htmlWriter.writeLine(rowHtml);
                                    htmlWriter.writeLine("</tr>");
                                    inRow = 0;
                                }
                                htmlWriter.writeLine("</table>");
                                inTable = 0;
                            }
                            prevGroup = book.group;
                            String groupTitle = BookDocument.bookGroupName(prevGroup);
                            String groupLabel;
                            if (StringUtils.isNotBlank(groupTitle)) {
                                groupLabel = translator.translate(groupTitle);
                            } else {
                                groupLabel = "";
                            }
                            htmlWriter.writeLine(htmlWriter.renderBlock("book-group", null, groupLabel));
                            htmlWriter.totalHeight += titleHeight;
                        }
                    }
                    if (inTable == 0) {
                        htmlWriter.writeLine("<table>");
                        inTable = 1;
                        inRow = 0;
                    }
                    if (inRow == 0) {
                        htmlWriter.writeLine("<tr class='book-row'>");
                        // Each row adds its height plus the 4 px border to the height estimate.
                        htmlWriter.totalHeight = cellHeight + 4 + htmlWriter.totalHeight;
                        rowHtml = "";
                        cellsInRow = 0;
                        inRow = 1;
                    }
                    String label;
                    if (listMode) {
                        label = book.displayTitle;
                        if (StringUtils.isBlank(label)) {
                            label = book.pageLabel;
                        }
                    } else {
                        label = book.separator;
                        if (StringUtils.isBlank(label)) {
                            label = book.pageLabel;
                        }
                    }
                    String cellStyle = androidx.concurrent.futures.a_2.k("direction: ", model.getStyle(book).isRightToLeft() ? "rtl" : "ltr", "; ");
                    if (!listMode && StringUtils.isNotBlank(book.heading)) {
                        cellStyle = cellStyle + "background-color: " + settings.themes.getString(book.heading, presetName2) + "; ";
                    }
                    rowHtml = app.html.ReaderSettings.concatOrdered(rowHtml,
                            androidx.concurrent.futures.a_2.l("<td class='book-item'",
                            StringUtils.isNotBlank(cellStyle) ? androidx.concurrent.futures.a_2.k(" style='", cellStyle, "'") : "", ">",
                            androidx.concurrent.futures.a_2.l("<a href=\"B-", Integer.toString(bookIndex), "\">", label, "</a>"),
                            "</td>"), rtl);
                    // A row is written as soon as it holds "columns" cells. A partly filled last
                    // row is padded and closed after the loop.
                    if (++cellsInRow == columns) {
                        htmlWriter.writeLine(rowHtml);
                        htmlWriter.writeLine("</tr>");
                        inRow = 0;
                    }
                }
                bookIndex++;
            }
            if (inTable != 0) {
                if (inRow != 0) {
                    for (; cellsInRow < columns; cellsInRow++) {
                        rowHtml = app.html.ReaderSettings.concatOrdered(rowHtml, "<td></td>", rtl);
                    }
                    htmlWriter.writeLine(rowHtml);
                    htmlWriter.writeLine("</tr>");
                }
                htmlWriter.writeLine("</table>");
            }
            htmlWriter.closeBody();
            htmlWriter.closeHtml();
            String html = htmlWriter.output.toString();
            popup.webView.loadHtml(html);
            // Gravity 5 (RIGHT) when the layout-direction preference is 1, otherwise 3 (LEFT).
            int gravity = (popup.getPreferences().featureFlags.getInt(0, "layout-direction") == 1 ? 1 : 0) != 0 ? 5 : 3;
            // totalWidth and totalHeight are in dp and are converted to pixels for the popup.
            popup.showAt(view, AppUtils.dpToPx(activity, htmlWriter.totalWidth), AppUtils.dpToPx(activity, htmlWriter.totalHeight), gravity);
            return;
        }
        Context context = activity;
        boolean listMode = popup.isListMode();
        popup.selectedIndex = 0;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService("layout_inflater");
        // With this setting the books, chapters and optionally verses are pager tabs. Otherwise
        // only the book grid is shown.
        if (popup.getPreferences().getSettings().getBoolean("show-chapter-selector-after-book")) {
            popup.contentView = inflater.inflate(R.layout.pager_list, null);
            popup.viewPager = (ViewPager) popup.contentView.findViewById(R.id.foo_pager);
            popup.bookSection = popup.addSection(popup.viewPager, "Selector_Book");
            popup.chapterSection = popup.addSection(popup.viewPager, "Selector_Chapter");
            if (popup.shouldShowVerseSelector(null)) {
                popup.verseSection = popup.addSection(popup.viewPager, "Selector_Verse");
            }
            popup.setupTabs();
        } else {
            popup.contentView = inflater.inflate(R.layout.grid_list, null);
            popup.bookSection = popup.addSection((ViewGroup) popup.contentView.findViewById(R.id.footerContainer), "Selector_Book");
        }
        BookDocument currentChapter = session.currentChapter;
        ReaderSettings settings = session.readerSettings;
        BookModel model = session.getBookModel(session.currentChapter);
        // margin is applied on every side of each cell, so a cell's stride is its width plus 2 *
        // margin.
        int margin = AppUtils.dpToPx(context, 2);
        int gap = AppUtils.dpToPx(context, 3);
        LinearLayout container = popup.bookSection.container;
        int targetWidth = popup.isListMode() ? 250 : 400;
        int available = Math.min(AppUtils.getAvailableWidth(hostActivity) - 20, AppUtils.dpToPx(hostActivity, targetWidth));
        int totalPadding = popup.getTotalPadding();
        String styleName = listMode ? "ui.button.book-list" : "ui.button.book-grid";
        CssRule buttonRule = settings.mergeStyles(styleName, model, null);
        ViewerSettings style = model.defaultStyle;
        ResourceList bookList = model.sections;
        int cellWidth;
        int cellStride;
        int columns;
        int cellHeight;
        int cellPadding;
        if (listMode) {
            cellHeight = popup.readDimension(buttonRule, "height", 50);
            cellPadding = AppUtils.dpToPx(context, 3) * 2;
            cellStride = available - totalPadding;
            cellWidth = cellStride - margin * 2;
            columns = 1;
        } else {
            cellHeight = popup.readDimension(buttonRule, "height", 50);
            cellWidth = popup.readDimension(buttonRule, "width", 50);
            cellPadding = AppUtils.dpToPx(context, 3);
            cellStride = margin * 2 + cellWidth;
            // Worked example: available 1000, totalPadding 40, cellWidth 150 and margin 5 give a
            // stride of 160, so 960 / 160 = 6 columns. Integer division already floors the result.
            columns = (int) Math.floor((available - totalPadding) / cellStride);
        }
        popup.buttonHeight = cellHeight;
        // Leaves 9 dp of the cell width for the button's inner spacing when ellipsizing.
        int textWidth = cellWidth - AppUtils.dpToPx(context, 9);
        int gapDouble = gap * 2;
        // Starts below totalPadding by two gaps. Titles and rows then add their heights plus
        // margins, so contentHeight minus totalPadding plus 2 * gap is the height of everything
        // placed so far.
        int contentHeight = totalPadding - gapDouble;
        int contentWidth = cellStride * columns + totalPadding;
        CssRule titleRule = settings.mergeStyles("ui.text.book-group-title", model, null);
        int titleHeight = popup.readDimension(titleRule, "height", 30);
        popup.rectsComputed = false;
        popup.pendingFlag = settings.settingsMap.getBoolean("book-show-glossary");
        String presetName = settings.getPresetName();
        session.updateCustomLabels();
        // Falls back to white (-1) when the background cannot be parsed, and to black (0xFF000000)
        // for the text color.
        int background = AppUtils.parseColorOrDefault(-1, settings.getStyleProperty(buttonRule, "background-color"));
        int textColor = AppUtils.parseColorOrDefault(-16777216, settings.getStyleProperty(buttonRule, "color"));
        Typeface typeface = FontUtils.INSTANCE.createTypeface(context, session, buttonRule);
        int fontSize = buttonRule.getIntDeclaration("font-size");
        int typefaceStyle = FontUtils.parseFontWeight(buttonRule);
        boolean showTitles = settings.settingsMap.getBoolean("book-group-titles");
        int size = bookList.size();
        int rtl = style.isRightToLeft() ? 1 : 0;
        int currentBackground = background;
        String lastGroup = "";
        String lastHeading = "";
        int cellsInRow = 0;
        ViewGroup currentRow = null;
        View lastButton = null;
        int titleAdded = 0;
        int rowOffset = 0;
        for (int i = 0; i < size; i++) {
            BookDocument book = (BookDocument) bookList.get(i);
            boolean isPlanNotes = book.isPlanNotes();
            // Plan notes are never listed. Glossaries are listed only when "book-show-glossary" is
            // set.
            boolean visible = !isPlanNotes;
            if (!isPlanNotes && book.isGlossary()) {
                visible = popup.pendingFlag;
            }
            if (visible) {
                // This override is only evaluated for books that are already visible, so it can
                // hide a book but never reveal a plan-notes book or a hidden glossary. The
                // computed visibility is passed as the fallback.
                visible = StringUtils.toBooleanOr(book.getVersionInfo().getString("show-in-book-selector", ""), visible);
            }
            if (visible) {
                // book.group and book.heading must be non-null here, because equals is called on
                // them.
                if (showTitles && !book.group.equals(lastGroup)) {
                    lastGroup = book.group;
                    String groupName = translator.translate(BookDocument.bookGroupName(lastGroup));
                    LinearLayout wrapper = new LinearLayout(context);
                    wrapper.setOrientation(0);
                    container.addView(wrapper);
                    TextView titleView = new TextView(context);
                    ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(-1, titleHeight);
                    params.setMargins(margin, margin, margin, margin);
                    titleView.setLayoutParams(params);
                    FontUtils.INSTANCE.applyTypeface(popup.settings, titleView, titleRule, hostActivity);
                    // 21 and 19 are CENTER_VERTICAL combined with RIGHT or LEFT.
                    titleView.setGravity(style.isRightToLeft() ? 21 : 19);
                    if (rtl != 0) {
                        groupName = androidx.concurrent.futures.a_2.j(" ", groupName);
                    }
                    titleView.setText(groupName);
                    wrapper.addView(titleView);
                    contentHeight = margin * 2 + titleHeight + contentHeight;
                    // Clearing the row forces the next visible book onto a new row below the
                    // title.
                    currentRow = null;
                    titleAdded = 1;
                }
                // In grid mode the background changes only when the heading changes. A blank
                // heading falls back to the button background, and an unparseable book color also
                // falls back to it.
                if (!book.heading.equals(lastHeading) && !listMode) {
                    lastHeading = book.heading;
                    if (StringUtils.isBlank(lastHeading)) {
                        currentBackground = background;
                    } else {
                        currentBackground = AppUtils.parseColorOrDefault(background, settings.themes.getString(book.heading, presetName));
                    }
                }
                // Starts a new row when there is none yet, when the last one is full, or after a
                // group title has reset currentRow. RTL rows are RelativeLayouts so that buttons
                // can be chained from the right edge.
                if (currentRow == null || cellsInRow == columns) {
                    if (rtl == 0) {
                        LinearLayout row = new LinearLayout(context);
                        row.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
                        row.setOrientation(0);
                        currentRow = row;
                    } else {
                        currentRow = new RelativeLayout(context);
                        currentRow.setLayoutParams(new RelativeLayout.LayoutParams(-1, -2));
                    }
                    container.addView(currentRow);
                    // Scroll offset of this row, excluding a group title placed just above it
                    rowOffset = contentHeight - totalPadding + gapDouble;
                    if (titleAdded != 0) {
                        rowOffset -= margin * 2 + titleHeight;
                    }
                    contentHeight = margin * 2 + cellHeight + contentHeight;
                    cellsInRow = 0;
                    lastButton = null;
                    titleAdded = 0;
                }
                // Records the offset of the row holding the current chapter's book. It is used at
                // the end to scroll the list to that row.
                if (book == currentChapter) {
                    popup.selectedIndex = rowOffset;
                }
                int cellWidthUsed;
                // In list mode with a chapter section the width is -1 (MATCH_PARENT). Otherwise
                // the computed cell width is used.
                if (!listMode || popup.chapterSection == null) {
                    cellWidthUsed = cellWidth;
                } else {
                    cellWidthUsed = -1;
                }
                BackgroundTrackingTextView button = popup.createButton(cellWidthUsed, cellHeight, margin, cellPadding, rtl);
                // Ids offset by 100 stay unique per book for the LEFT_OF rules. The tag carries
                // the book's index in model.sections as a string.
                button.setId(i + 100);
                button.setTag(Integer.toString(i));
                button.setBackgroundColor(currentBackground);
                button.setTextColor(textColor);
                button.setTypeface(typeface, typefaceStyle);
                // Unit 2 is sp.
                button.setTextSize(2, fontSize);
                String buttonText;
                if (listMode) {
                    button.setGravity(style.isRightToLeft() ? 21 : 19);
                    buttonText = book.displayTitle;
                    if (StringUtils.isBlank(buttonText)) {
                        buttonText = book.pageLabel;
                    }
                    if (style.isRightToLeft()) {
                        buttonText = androidx.concurrent.futures.a_2.j(" ", buttonText);
                    }
                    button.setText(buttonText);
                } else {
                    // The grid label falls back from separator to name to code. The HTML grid
                    // falls back from separator straight to code.
                    buttonText = book.separator;
                    if (StringUtils.isBlank(buttonText)) {
                        buttonText = book.displayTitle;
                    }
                    if (StringUtils.isBlank(buttonText)) {
                        buttonText = book.pageLabel;
                    }
                    button.setText(buttonText);
                    if (rtl != 0) {
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) button.getLayoutParams();
                        if (lastButton == null) {
                            // The first button in an RTL row aligns to the parent's right edge
                            // (ALIGN_PARENT_RIGHT). Each later one is placed left of the previous
                            // button (LEFT_OF), which relies on the unique ids set above.
                            layoutParams.addRule(11);
                        } else {
                            layoutParams.addRule(0, lastButton.getId());
                        }
                    }
                }
                if (!listMode) {
                    AppUtils.ellipsizeText(button, textWidth, false);
                    button.setOnTouchListener(new TouchListener(popup, 1));
                }
                button.setOnClickListener(new PopupMenuClickListener(popup, 2));
                currentRow.addView(button);
                popup.bookSection.items.add(button);
                lastButton = button;
                cellsInRow++;
            }
        }
        View selectorView = container;
        // With a pager, 48 dp is added to the height on top of the content rows.
        int totalHeight = popup.viewPager != null ? AppUtils.dpToPx(hostActivity, 48) + contentHeight : contentHeight;
        PlanTabHolder bookPage = popup.bookSection;
        // These two fields carry the section's pixel width and total height. They are read back
        // for the popup size below.
        bookPage.width = contentWidth;
        bookPage.height = totalHeight;
        selectorView.setBackgroundColor(popup.getBackgroundColor());
        selectorView.getViewTreeObserver().addOnGlobalLayoutListener(new PopupLayoutListener(1, popup));
        if (popup.chapterSection != null) {
            popup.buildChapterButtons(currentChapter);
        }
        if (popup.verseSection != null) {
            Section section = session.resolveCurrentPosition();
            if (section == null) {
                section = currentChapter.firstPage();
            }
            popup.lastPosition = section != null ? section.level : 0;
            popup.buildVerseButtons(currentChapter, section);
        }
        // The width starts from the book grid and widens to the chapter section's width, capped at
        // 97% of the available width.
        int width = popup.bookSection.width;
        if (popup.chapterSection != null) {
            int minWidth = Math.min((int) (AppUtils.getAvailableWidth(hostActivity) * 0.97), popup.chapterSection.width);
            if (minWidth > width) {
                width = minWidth;
            }
        }
        int defaultGravity;
        if (listMode) {
            int availableWidth = width - popup.getTotalPadding();
            defaultGravity = 3;
            // Re-ellipsizes list buttons to the final popup width, less 3 dp padding and 2 dp
            // margin on each side and a further 6 dp.
            int textAvail = availableWidth - AppUtils.dpToPx(context, 3) * 2 - AppUtils.dpToPx(context, 2) * 2 - AppUtils.dpToPx(context, 6);
            ArrayList items = popup.bookSection.items;
            int itemCount = items.size();
            int index = 0;
            while (index < itemCount) {
                Object next = items.get(index);
                index++;
                AppUtils.ellipsizeText((BackgroundTrackingTextView) next, textAvail, true);
            }
        } else {
            defaultGravity = 3;
        }
        int gravity = (popup.getPreferences().featureFlags.getInt(0, "layout-direction") == 1 ? 1 : 0) != 0 ? 5 : defaultGravity;
        popup.showAt(popup.contentView, width, popup.bookSection.height, gravity);
        // An offset of 0 means the current book is in the first row, so no scroll task is posted.
        // Otherwise the task runs on the main thread 100 ms after showAt.
        if (popup.selectedIndex > 0) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new GameTask(5, popup), 100L);
        }
    }

    /**
     * Does nothing when there is no current chapter. With a verse selector, chapters and verses
     * are pager tabs; otherwise only the chapter grid is shown.
     */
    public final void populateChapterSelector() {
        if (getState().currentChapter != null) {
            ChapterPopup popup = getTextConfigHelper();
            int layoutDirection = getLayoutDirection();
            ArrayList sections = popup.sectionList;
            BaseActivity activity = popup.context;
            sections.clear();
            popup.bookSection = null;
            popup.chapterSection = null;
            popup.verseSection = null;
            popup.viewPager = null;
            popup.currentBook = null;
            popup.lastPosition = 0;
            popup.refreshDone = false;
            popup.pendingRefresh = true;
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService("layout_inflater");
            ReaderSession session = popup.viewState;
            if (popup.shouldShowVerseSelector(session.currentChapter)) {
                popup.contentView = inflater.inflate(R.layout.pager_list, null);
                popup.viewPager = (ViewPager) popup.contentView.findViewById(R.id.foo_pager);
                popup.chapterSection = popup.addSection(popup.viewPager, "Selector_Chapter");
                popup.verseSection = popup.addSection(popup.viewPager, "Selector_Verse");
                popup.setupTabs();
            } else {
                popup.contentView = inflater.inflate(R.layout.grid_list, null);
                popup.chapterSection = popup.addSection((ViewGroup) popup.contentView.findViewById(R.id.footerContainer),
                        "Selector_Chapter");
            }
            BookDocument book = session.currentChapter;
            Section section = session.resolveCurrentPosition();
            if (section == null) {
                section = book.firstPage();
            }
            // The verse position falls back to the book's default section, and to 0 when there is
            // none.
            popup.lastPosition = section != null ? section.level : 0;
            popup.buildChapterButtons(book);
            if (popup.verseSection != null) {
                popup.buildVerseButtons(book, section);
            }
            // The popup width is the chapter grid's width, capped at 97% of the available width.
            int width = Math.min((int) (AppUtils.getAvailableWidth(activity) * 0.97), popup.chapterSection.width);
            int gravity = layoutDirection == 1 ? 5 : 3;
            popup.showAt(popup.contentView, width, popup.chapterSection.height, gravity);
        }
    }

    /**
     * A null book is ignored. The book is selected in the current model, then the book with the
     * same code is selected in every model that has one. This includes the current model, which
     * can receive a second selectPage call.
     */
    public final void setSelectedBook(BookDocument book) {
        if (book != null) {
            getController().loadBookIfNeeded(getState().getBookModel(book), book);
            String code = book.pageLabel;
            ArrayList models = getState().books;
            int size = models.size();
            int i = 0;
            while (i < size) {
                Object next = models.get(i);
                i++;
                BookModel model = (BookModel) next;
                BookDocument match = model.sections.findNamed(code);
                if (match != null) {
                    getController().loadBookIfNeeded(model, match);
                }
            }
        }
    }

    /**
     * Opens the book's page at the chapter and verse (web's links call it by this name).
     */
    public final void openChapter(BookModel book, BookDocument page, int pageNumber, String highlightId, boolean reset) {
        showPage(book, page, pageNumber, highlightId, reset);
    }

    /**
     * A chapter page has been laid out and shown (the quiz page's timer task calls it by this name).
     */
    public final void onPageDisplayed() {
        onPageReady();
    }

    /** The reading position last shown; onPageSelected keeps its reference current. */
    public final ReadingRecord lastRead = new ReadingRecord();

    /** Re-applies the app's colours to the activity's own views (action bar and drawer). */
    public final void refreshViews() {
        applyActionBarColor();
        applyDrawerTheme();
    }

    /** Gives the drawer and its menu the direction just set on the decor view. */
    public final void refreshLayoutDirection() {
        int direction = getLayoutDirection();
        if (drawerLayout != null) {
            drawerLayout.setLayoutDirection(direction);
        }
        if (navigationView != null) {
            navigationView.setLayoutDirection(direction);
        }
    }

    /** The toolbar's menu depends on the page, so it is rebuilt after each page change. */
    public final void refreshState() {
        supportInvalidateOptionsMenu();
    }

    /**
     * Where popups start: below the status bar and the toolbar. BasePopup also limits a popup's
     * height to the space below this offset.
     */
    public final int getPopupTopOffset() {
        return getStatusBarHeight() + (getSupportActionBar() != null ? getToolbarHeight() : 0);
    }

    /** The popups read the text settings, so the stored font preferences are applied first. */
    public final void prepareSettings() {
        restoreFontPreferences();
    }

    /** Lays the toolbar out again after its title or selectors changed. */
    public final void refreshToolbar() {
        if (toolbar != null) {
            toolbar.requestLayout();
        }
    }

    /** The toolbar items follow the drawer: both are rebuilt together. */
    public final void updateMenuItems() {
        supportInvalidateOptionsMenu();
    }

    /** Drawer items that depend on app features: sign-in (id 330) when user accounts are on. */
    public final void addExtraMenuItems() {
        if (isFeatureEnabled("user-accounts")) {
            Menu navigationMenu = navigationView.getMenu();
            navigationMenu.add(R.id.app_group, 330, 305, Translator.INSTANCE.translate("Account_Sign_In_Title"));
            navigationMenu.setGroupVisible(R.id.app_group, true);
        }
    }

    /**
     * Back from the system's notification settings (request 900): when notifications are now
     * allowed, the reminders are scheduled again.
     */
    public final void handleNotificationResult() {
        if (NotificationManagerCompat.from(this).areNotificationsEnabled()) {
            ((AppApplication) getApplicationContext()).getWebCache().refresh();
        }
    }

    /**
     * The app has no report screen of its own; the About page, which carries the app's contact
     * details, is shown instead.
     */
    public final void openReportScreen() {
        super.showPage(new AboutFragment(), "Fragment-About");
        onPageRefresh();
    }

    /** Clears the text selection in both panes of the reader. */
    public final void clearSelection() {
        AudioPlayerFragment viewer = getBookViewer();
        if (viewer != null) {
            ChapterFragment primary = viewer.getPrimaryPlayer();
            if (primary != null) {
                primary.clearSelection();
            }
            ChapterFragment secondary = viewer.getSecondaryPlayer();
            if (secondary != null) {
                secondary.clearSelection();
            }
        }
    }

    /** Work that must not go on in the background: the assistant's threads are stopped. */
    public final void releaseResources() {
        stopAiThreads();
    }

    /** The toolbar menu is not shown on the lock pages (calculator 5, falling blocks 11, snake 12). */
    public final boolean isMenuEnabled() {
        int page = currentPage;
        return page != 5 && page != 11 && page != 12;
    }

    /** Audio can be played from the toolbar when the reader shows a chapter that has audio. */
    public final boolean isAudioAvailable() {
        AudioPlayerFragment viewer = getBookViewer();
        return currentPage == 50 && viewer != null && viewer.shouldShowAudio();
    }

    /** Shows the current chapter again (asked for while the activity was in the background). */
    public final void reloadContent() {
        reloadCurrentChapter();
    }

    /** Back in the foreground: the audio timer countdown and the title are brought up to date. */
    public final void restoreState() {
        updateAudioTimer();
    }

    /** A link that arrived while the activity was paused, opened like any other link. */
    public final void openPendingLink(String link) {
        openLink(link, false);
    }

    /** Refreshes the contents screen, if it is the one showing, after the appearance changed. */
    public final void refreshContents() {
        ContentsFragment contents = getContentsFragment();
        if (contents != null) {
            contents.loadContents();
        }
    }

    /** Restyles the drawer: its colours, its menu font and the home icon. */
    public final void refreshNavigation() {
        applyDrawerTheme();
        applyMenuFont();
        applyHomeIcon();
    }

    /**
     * Opens a link taken from a page. An address with a scheme (http:, mailto:, tel: ...) goes to
     * the app that handles it; anything else is read as a Scripture reference and opened in the
     * reader. When fromPage is set, the position being left is first recorded in the history.
     */
    public final void openLink(String link, boolean fromPage) {
        if (StringUtils.isBlank(link)) {
            return;
        }
        if (fromPage) {
            recordHistory();
        }
        if (link.contains(":")) {
            openUri(link, Intent.ACTION_VIEW);
        } else {
            openRequestedPage(new ScriptureReference(link));
        }
    }

    /**
     * Closes the chapter popup and the text settings popup, if either is showing, before another
     * page (such as the note editor) takes the screen.
     */
    public final void hidePopups() {
        ChapterPopup[] popups = {activeSearch, textConfigPopup};
        for (ChapterPopup popup : popups) {
            if (popup != null && popup.popupWindow != null && popup.popupWindow.isShowing()) {
                popup.popupWindow.dismiss();
            }
        }
    }

    /** The language and Bible picker while it is open (showLanguageSelection); null once a Bible is picked. */
    public LanguagePickerFragment pickerFragment;

    /**
     * A Bible was picked and the layout screen is showing again: the picker's title is dropped
     * and the toolbar shows the layout screen's.
     */
    public final void onBookSelected() {
        pendingTitle = null;
        onPageRefresh();
    }

    /** Closes every screen shown on top of the first one (the whole back stack). */
    public final void popToRoot() {
        FragmentManager manager = getSupportFragmentManager();
        if (manager.getBackStackEntryCount() > 0) {
            manager.popBackStackImmediate(manager.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * The contents page finished loading: the toolbar menu is rebuilt, since its text size button
     * depends on the items of the contents screen.
     */
    public final void refreshContent() {
        supportInvalidateOptionsMenu();
    }
}
