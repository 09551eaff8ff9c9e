package app.main;

import app.ui.PinFragment;
import app.ui.ShareAppFragment;
import app.ui.UiCallbacks;

import app.reader.ThemeListener;
import app.reader.VerseListener;
import app.reader.TextSizeListener;
import app.reader.ChapterListener;
import app.reader.AnnotationListener;
import app.reader.ColorListener;
import app.reader.BackPressListener;
import app.reader.ToolbarListener;
import app.reader.DownloadFragment;
import app.reader.LayoutListener;
import app.reader.HistoryFragment;
import app.reader.SearchFragment;
import app.reader.NavigationListener;
import app.reader.SettingsFragment;
import app.reader.AiChatFragment;
import app.reader.AboutFragment;
import app.reader.AnnotationsFragment;
import app.reader.BackListener;
import app.ui5.ReaderCallbacks;
import app.reader.onFragmentDestroyedListener;

import app.account.AccountFragment;
import app.annotation.AnnotationType;
import app.captions.TranslationList;
import app.dialogs.DialogHelper;
import app.links.LinkCallbacks;
import app.media.MediaCallbacks;
import app.menu.TextResolver;
import app.notification.BaseNotificationBuilder;
import app.notifications.ReminderNotificationHelper;
import app.panels.PanelCallbacks;
import app.permissions.PermissionHelper;
import app.plan.Schedule;
import app.reader2.BookDocument;
import app.reader2.BookModel;
import app.reader2.ReaderSession;
import app.reader2.ScriptureReference;
import app.reminders.ReminderCallbacks;
import app.storage.AppPreferences;
import app.storage.FileUtils;
import app.sync.SyncCallbacks;
import app.ui4.ActivityDrawerToggle;
import app.util3.Permission;
import app.util3.ScheduleEntry;
import app.util3.StringUtils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.view.GravityCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.bririvan.zh.tov.bible.AppApplication;
import com.bririvan.zh.tov.bible.R;
import java.util.ArrayList;
import java.util.HashMap;

import org.renvaren.app.android.common.components.CustomisedWebView;

import app.ui5.StateHolder;
import app.ui5.ViewCallbacks;

/**
 * Abstract reader activity that acts as the listener for its fragments, pager, drawer and
 * callbacks. It keeps the UI state those callbacks share.
 */
public abstract class BaseReaderActivity2 extends app.main.BaseReaderActivity
        implements
        onFragmentDestroyedListener,
        StateHolder,
        ViewPager.OnPageChangeListener,
        BackListener,
        ReaderCallbacks,
        PanelCallbacks,
        UiCallbacks,
        BackPressListener,
        ToolbarListener,
        ThemeListener,
        TextSizeListener,
        LinkCallbacks,
        MediaCallbacks,
        NavigationView.OnNavigationItemSelectedListener,
        LayoutListener,
        ViewCallbacks,
        SyncCallbacks,
        NavigationListener,
        AnnotationListener,
        ChapterListener,
        VerseListener,
        ColorListener,
        ReminderCallbacks
{
    public TextView textView;
    public Bundle savedState;
    public CustomisedWebView webView;
    public String selectedImagePath;
    public String readAloudCapability;
    public boolean audioStartupFlag;
    public View contentView;
    public boolean hasStarted = false;
    public EventReceiver receiver = null;
    /**
     * Bound to the main looper, so posted tasks such as audioTimerTask run on the UI thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public AudioTimerTask audioTimerTask = null;
    public final HashMap<String,Object> parameters = new HashMap<String,Object>();

    /**
     * True only when reminders exist, notifications are not usable and the asked-flag preference
     * is still false. With no session or no reminders it is always false.
     */
    public final boolean shouldAskNotificationPermission() {
        ReaderSession readerSession = this.session;
        if (readerSession != null && !readerSession.getReminders().isEmpty()) {
            BaseNotificationBuilder notificationBuilder = new ReminderNotificationHelper(this, readerSession);
            Context context = notificationBuilder.context;
            // Before API 24 the app-wide notification switch is not checked and counts as on. The
            // POST_NOTIFICATIONS grant is still required on every version.
            boolean notificationsAllowed = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? NotificationManagerCompat.from(context).areNotificationsEnabled() : true)
                    && PermissionHelper.isGranted(context, Permission.POST_NOTIFICATIONS);
            // Ask only when notifications are blocked and the user has not been asked yet
            if (!notificationsAllowed
                    && !((AppPreferences) getAppPreferences()).getBoolean("ask-notitification-permission", false)) {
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
                            selectedImagePath = getController().getImageHelper().importImage(selectedImage);
                        } else {
                            selectedImagePath = FileUtils.getPath(this, selectedImage);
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
        // A fresh start passes null, so the superclass restores no stale fragment state.
        super.onCreate(isRestoringState() ? savedInstanceState : null);

		// Fresh start: load the library in the background
		if (!isRestoringState()) {
            // hasStarted is set only on a fresh start. Later it controls audioStartupFlag and
            // whether savedState is kept.
            hasStarted = true;
            super.onCreateAppState();
			Log.d("AB-MainActivity", "Loading library...");
            StartupTask task = new StartupTask(this);
            task.execute();
		}

        contentView = getLayoutInflater().inflate(R.layout.activity_main, null);
        drawerLayout = contentView.findViewById(R.id.drawer_layout);
        navigationView = contentView.findViewById(R.id.navigation_view);
        drawerToggle = new ActivityDrawerToggle(this, drawerLayout, R.string.open, R.string.close);
        drawerToggle.getDrawerArrowDrawable().setColor(getThemeColor());
        setupHomeIcon();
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
            TextResolver resourceText = (TextResolver) getState().config.clientMenuItems.get(index);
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
                if (StringUtils.isNotEmpty(text)) {
                    String originalReference = null;
                    BookModel book = getState().getCurrentBook();
                    String bookId = (book != null) ? book.getId() : "";
                    // A null current chapter is reset first, so the saved label and the restored
                    // page have a chapter to use.
                    if (getState().currentChapter == null) {
                        resetToDefaultPage();
                    }
                    BookDocument chapter = getState().currentChapter;
                    originalReference = (chapter != null) ? chapter.pageLabel : "";
                    getState().config.properties.put("saved-current-ref", bookId+"|"+originalReference);
                    ScriptureReference reference = new ScriptureReference(text);
                    openRequestedPage(reference);
                    return true;
                } else {
                    String savedRef = getState().config.properties.getValue("saved-current-ref", "");
                    if (StringUtils.isNotEmpty(savedRef)) {
                        getState().config.properties.remove("saved-current-ref");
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
                // current transactionId.
                getConfig().properties.put("transaction-pin", "tr-" + transactionId);
                onPageRefresh();
            }
            break;

            case 100:
                if (StringUtils.isNotEmpty(text)) {
                    showContentsScreen(text);
                } else {
                    if (page != 51) {
                        showDefaultContents();
                    }
                }
                break;

            case 101:
                if (getState().isSearchAvailable()) {
                    // Every search starts with an empty result list. A type-2 entry is added to
                    // the schedule before the search screen opens.
                    getState().searchResults = new ArrayList<>();
                    Schedule schedule = getSchedule();
                    ScheduleEntry entry = new ScheduleEntry();
                    entry.type = 2;
                    schedule.entries.add(entry);
                    super.showPage(new SearchFragment(), "Search");
                    onPageRefresh();
                }
                break;

            case 102:
				showPlans();
                break;

            case 103:
                super.showPage(new HistoryFragment(), "History");
                onPageRefresh();
                break;

            case 200: {
                DialogHelper helper = getDialogHelper();
                AnnotationsFragment fragment = AnnotationsFragment.newInstance(AnnotationType.BOOKMARK);
                // The page is shown through the activity held by the dialog helper. The cast means
                // that activity must be a BaseReaderActivity2.
                BaseReaderActivity2 activity = (BaseReaderActivity2) helper.activity;
                activity.superShowPage(fragment, "Annotation_Bookmarks");
                activity.currentPage = 60;
                activity.onPageRefresh();
            }
            break;

            case 201: {
                DialogHelper helper = getDialogHelper();
                AnnotationsFragment fragment = AnnotationsFragment.newInstance(AnnotationType.NOTE);
                BaseReaderActivity2 activity = (BaseReaderActivity2) helper.activity;
                activity.superShowPage(fragment, "Annotation_Notes");
                activity.currentPage = 62;
                activity.onPageRefresh();
            }
            break;

            case 202: {
                DialogHelper helper = getDialogHelper();
                AnnotationsFragment fragment = AnnotationsFragment.newInstance(AnnotationType.HIGHLIGHT);
                BaseReaderActivity2 activity = (BaseReaderActivity2) helper.activity;
                activity.superShowPage(fragment, "Annotation_Highlights");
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
                openBookViewer(text);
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
                if (page != 80) {
                    playRadio();
                }
                break;

            case 316:
                Intent intent = new Intent(BaseReaderActivity2.this, ((AppApplication) getApplicationContext()).c("Onboarding"));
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
    	        if ((index >= 0) && (index < (getState().config.menuItems.size()))) {
    	            TextResolver resourceText = (TextResolver) getState().config.menuItems.get(index);
    	            switch (resourceText.kind.ordinal()) {
                        case 2:
                        {
                            // Open the store page, falling back to the web page
                            Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + session.packageId));
                            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                            try {
                                startActivity(goToMarket);
                            } catch (ActivityNotFoundException e) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + session.packageId)));
                            }
                        }
                        break;

                        case 7:
						{
							String userLang = getLocaleSettings().language.getCode();
							String url = TextResolver.resolveText(resourceText.secondary, userLang);
							String facebookId = TextResolver.resolveText(resourceText.fallback, getLocaleSettings().language.getCode());

							// The Facebook app link is tried first. The plain URL opens when there
							// is no id or when openUri returns false.
							if (StringUtils.isNotEmpty(facebookId)) {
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
							String userLang = getLocaleSettings().language.getCode();
							String url = TextResolver.resolveText(resourceText.secondary, userLang);
							// The trimmed URL text itself is used as the Telegram domain and is
							// encoded before it goes into the query.
							String telegramId = StringUtils.nullToEmpty(url).trim();

							if (StringUtils.isNotEmpty(telegramId)) {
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
                            openBookViewer(TextResolver.resolveText(resourceText.secondary, "default"));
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
							String userLang = getLocaleSettings().language.getCode();
							String url = TextResolver.resolveText(resourceText.secondary, userLang);
                            Log.i("AB-MenuItem", "Link: "+url);

                            if (url.toLowerCase().startsWith("tel:")) {
                                openUri(url, Intent.ACTION_DIAL);
                            } else {
                                if (StringUtils.isNotEmpty(url)) {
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
            post(new AndroidTask(BaseReaderActivity2.this, 2));
        }
	}

}
