package app.main;

import app.books.BookEntry;
import app.books.export.ExportListener;
import app.books.export.LanguagePickerFragment;
import app.books.export.LayoutInfoFragment;
import app.captions.LocalizedString;
import app.captions.ReadingState;
import app.captions.SettingsList;
import app.config.ContentsSettings;
import app.contents.ContentsScreen;
import app.contents.NavigationMode;
import app.contents.TitleMode;
import app.feed2.Channel;
import app.media2.AudioSettingsMenuListener;
import app.media4.SourceList;
import app.menu.MenuItemType;
import app.menu.TextResolver;
import app.plan.Plan;
import app.plans.PlanListener;
import app.radio.RadioStation;
import app.reader.AnnotationListener;
import app.reader.BackListener;
import app.reader.BackPressListener;
import app.reader.BookListener;
import app.reader.ChapterListener;
import app.reader.ColorListener;
import app.reader.ContentsFragment;
import app.reader.DownloadFragment;
import app.reader.FragmentDestroyedListener;
import app.reader.LayoutListener;
import app.reader.NavigationListener;
import app.reader.TextSizeListener;
import app.reader.ThemeListener;
import app.reader.ToolbarListener;
import app.reader.VerseListener;
import app.reader.popup.PopupListener;
import app.reader2.BookDocument;
import app.reader2.ReaderSession;
import app.reader2.Section;
import app.settings2.ReaderConfig;
import app.ui.BaseFragment;
import app.ui.BaseNavigationFragment;
import app.ui3.UiCallbacks;
import app.ui5.ReaderCallbacks;
import app.ui5.StateHolder;
import app.network.AppUtils;
import app.util3.StringUtils;
import app.util3.Translator;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.bririvan.zh.tov.bible.AppApplication;
import com.bririvan.zh.tov.bible.R;
import java.util.ArrayList;

import org.renvaren.app.android.common.components.CustomisedWebView;

/**
 * Abstract reader activity that rebuilds the toolbar title, the drawer indicator and the side
 * drawer menu for whichever page currentPage holds, and sets the window flags and system bar
 * colours.
 */
public abstract class BaseReaderActivity2 extends BaseReaderActivity
        implements FragmentDestroyedListener, StateHolder, ViewPager.OnPageChangeListener,
        BackListener, LayoutListener, AudioSettingsMenuListener, BaseFragment, BackPressListener,
        ToolbarListener, ThemeListener, TextSizeListener, UiCallbacks, ExportListener,
        NavigationView.OnNavigationItemSelectedListener, BookListener, ReaderCallbacks,
        PopupListener, NavigationListener, AnnotationListener, ChapterListener,
        VerseListener, ColorListener, PlanListener {
    public TextView titleView;
    public CustomisedWebView webView;
    public String contentTitle;
    public View contentView;
    public TextView subtitleView;
    public TextView actionTextView;
    public boolean stateFlag = false;
    public int currentMenuIndex = 0;
    public Plan currentPlan = null;
    public ReaderActivityHelper activityHelper = null;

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
            applyBarColors();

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
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.control_container);
                // If control_container holds no BaseNavigationFragment, currentPage stays 0. That
                // hits the default branch, and no title is set.
                currentPage = fragment != null && fragment instanceof BaseNavigationFragment
                        ? ((BaseNavigationFragment) fragment).getExtraBottomPadding() : 0;
            }

            String languageCode = getLanguageSettings().currentLanguage.getCode();
            String pageTitle = "";
            switch (currentPage) {
                case 1:
                    showScreenTitle("Menu_About");
                    break;
                case 2:
                    // The last query becomes the title only while search is still active.
                    // Otherwise the translated search label is shown.
                    setTitleText(getState().lastSearch != null && getState().isSearchActive()
                            ? getState().lastSearch.text : translator.translate("Menu_Search"), "ui.screen-title");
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
                    ArrayList documentsList = appState.books;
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
                    Channel currentFeed = appState.feeds.findChannel(feedId);
                    String currentFeedTitle = currentFeed != null ? currentFeed.title : pageTitle;
                    showScreenTitle(currentFeedTitle);
                    break;
                }
                case 10:
                    setTitleText(getState().getUiStrings().get("chat-standalone-app-bar-title").getText(languageCode),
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
                    LocalizedString addUserTitle = getState().translation.uiStrings.entries.find("Access_Add_User_Title");
                    setTitleText(addUserTitle != null ? addUserTitle.getDefaultText() : null, "ui.screen-title");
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
                        document = getState().currentDocument;
                    } else {
                        document = null;
                    }
                    if (document != null) {
                        prepareSelectors();
                        updateSelectors(document, getState() != null ? getState().currentSection : null);
                    }

                    boolean disregardBackPress;
                    // A true value swaps the drawer indicator for the back arrow. That happens in
                    // four cases: audio is playing with a plan screen on the stack, a song book is
                    // open on page 50 (page 53 excluded), the open document is visible while
                    // chapter content exists, or the contents use up-navigation.
                    if (getState().hasAudioPlayback() && getScreenStack().countOf(81) > 0) {
                        disregardBackPress = true;
                    } else if (document != null && document.isSongBook() && currentPage == 50) {
                        disregardBackPress = true;
                    } else if (getState().hasChapterContent()) {
                        if (document != null && document.visibleFlag) {
                            disregardBackPress = true;
                        } else {
                            String navigationMode = ((SettingsList) getState().contentsConfig.settings)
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
                    String titleStyleKey = getLanguageSettings().currentLanguage.getCode();
                    ContentsFragment contentsFragment = getContentsFragment();
                    ContentsScreen contentsScreen = contentsFragment != null ? contentsFragment.layout : null;

                    ContentsSettings contentsSettings = getState().contentsConfig;
                    LocalizedString displayName = getState().displayName;
                    String titleType = ((SettingsList) contentsSettings.settings).getString("title-type", "");
                    TitleMode titleMode = titleType != null ? (TitleMode) TitleMode.byValue.get(titleType) : null;
                    String headerTitle = pageTitle;
                    // Branches are keyed on the ordinal. Reordering the TitleMode constants
                    // changes which title is used. A missing or unknown title-type is treated as
                    // NO_TITLE, and any ordinal other than 0 to 2 leaves headerTitle at pageTitle.
                    switch ((titleMode == null ? TitleMode.NO_TITLE : titleMode).ordinal()) {
                        case 0:
                            headerTitle = displayName.getText(titleStyleKey);
                            break;
                        case 1:
                            headerTitle = ((LocalizedString) contentsSettings.title).getText(titleStyleKey);
                            break;
                        case 2:
                            headerTitle = contentsScreen != null ? contentsScreen.title.getText(titleStyleKey) : null;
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
                    boolean disregard = getScreenStack().countOf(51) > 1;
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
                    Plan plan = currentPlan;
                    if (plan != null) {
                        showScreenTitle(plan.title.getText(languageCode));
                    } else {
                        showScreenTitle("Menu_Plans");
                    }
                    break;
                }
                case 90: {
                    String rStation = getState().translation.radioConfig.getString("radio-station", "");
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

        if (getState().translation.hasBooks && isFeatureEnabled("user-accounts")) {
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

        boolean addBibles = ((SettingsList) getState().getBibleSettings().settings).getBoolean("add-bibles-in-app");
        boolean isMultiBible = getState().bibles.size() > 1;

        if (isFeatureEnabled("layout-config-change-nav-drawer-menu") && (addBibles || isMultiBible)) {
            MenuItem menuItem = navigationMenu.add(R.id.chapter_nav, 102, 102, translator.translate("Menu_Layout"));
            int iconResource = R.drawable.menu_formats;
            menuItem.setIcon(iconResource);
        }

        if (getState().translation.hasBooks && isFeatureEnabled("history")) {
            MenuItem menu400 = navigationMenu.add(R.id.chapter_sub_nav, 103, 103, translator.translate("Menu_History"));
            int iconResource = R.drawable.menu_history;
            menu400.setIcon(iconResource);
            // A group's visibility is switched on only when an item is actually added to it.
            navigationMenu.setGroupVisible(R.id.chapter_sub_nav, true);
        }

        if (getState().translation.hasBooks && getState().translation.hasFeature("has-verse-numbers")) {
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

        if (isFeatureEnabled("audio-download-manager") && getState().translation.hasFeature("has-downloadable-audio")) {
            // Ids 300, 310, 315 and 316 are sorted by their order values 301 to 304, not by id.
            MenuItem downloadIcon = navigationMenu.add(R.id.app_group, 310, 302, translator.translate("Menu_Downloads"));
            int iconResource = R.drawable.ic_download_manager;
            downloadIcon.setIcon(iconResource);
            navigationMenu.setGroupVisible(R.id.app_group, true);
        }

        if (session.hasPlans()) {
            MenuItem planIcon = navigationMenu.add(R.id.app_group, 315, 303, translator.translate("Menu_Plans"));
            int iconResource = R.drawable.menu_favourite;
            planIcon.setIcon(iconResource);
            navigationMenu.setGroupVisible(R.id.app_group, true);
        }

        SettingsList config = appState.onboarding.settings;
        // The onboarding item is shown by default. Only an explicit false value for the key hides
        // it.
        boolean show = config.hasKey("onboarding-show-in-navigation-drawer")
                ? config.getBoolean("onboarding-show-in-navigation-drawer") : true;
        if (!appState.onboarding.isEmpty() && show) {
            MenuItem planIcon = navigationMenu.add(R.id.app_group, 316, 304, translator.translate("Menu_Onboarding"));
            int iconResource = R.drawable.onboarding;
            planIcon.setIcon(iconResource);
            navigationMenu.setGroupVisible(R.id.app_group, true);
        }

        addExtraMenuItems();

        if (!getState().getMenuItems().isEmpty()) {
            MenuItem settingsIcon = navigationMenu.add(R.id.app_group_1, 400, 400, translator.translate("Menu_Settings"));
            int iconResource = R.drawable.menu_settings;
            settingsIcon.setIcon(iconResource);
        }

        // if the translation has adjustable text we want to have the Text Appearance button
        if (getState().translation.hasAdjustableText()) {
            MenuItem settingsItem = navigationMenu.add(R.id.app_group_1, 401, 401,
                    translator.translate("Menu_Text_Appearance"));
            int iconResource = R.drawable.ic_text_appearance;
            settingsItem.setIcon(iconResource);
        }

        // The group stays visible if at least one of its two items was added.
        navigationMenu.setGroupVisible(R.id.app_group_1,
                !getState().getMenuItems().isEmpty() || getState().translation.hasAdjustableText());

        ReaderConfig readerConfig = getReaderSettings();
        if (readerConfig != null) {
            for (int i3 = 0; i3 < readerConfig.menuItems.size(); i3++) {
                TextResolver menuBean = (TextResolver) readerConfig.menuItems.get(i3);

                // the search item is only shown when there is something to search
                if (menuBean.type == MenuItemType.SEARCH ? getState().hasLockedBooks() : true) {
                    String languageCode = getLanguageSettings().currentLanguage.getCode();
                    String title = TextResolver.getTitle(menuBean.titles, languageCode);
                    // The id comes from the position in the config list, so a skipped search item
                    // leaves a gap. The third config item (i3 = 2) gets id and order 1002.
                    int itemIndex = i3 + 1000;
                    MenuItem menuItem = navigationMenu.add(R.id.menu_overflow, itemIndex, itemIndex, title);

                    // now we add the individual images
                    if (!menuBean.icons.isEmpty()) {
                        int iconSize = AppUtils.dpToPx(this, 24);
                        // Picks the icon that best matches a 24dp square, measured in pixels for
                        // this screen density.
                        ReadingState readingState = menuBean.icons.findBestMatch(iconSize, iconSize);
                        // if we have no match we take the default icon
                        if (readingState == null) {
                            readingState = menuBean.icons.getFirst();
                        }
                        Bitmap bitmap = AppUtils.loadAssetBitmap(getAssets(), readingState.assetPath);
                        menuItem.setIcon(new BitmapDrawable(getResources(), bitmap));
                    }
                }
            }
        }

        if (StringUtils.isNotBlank(getAboutPage().getContent())) {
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
    public final void applySecurityFlags() {
        if (getReaderSettings() != null && getReaderSettings().settings.getBoolean("security-prevent-screenshots")) {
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
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.control_container);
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
            themeColor = AppUtils.parseColorOrDefault(Color.WHITE, getState().translation.getBackgroundColor());
        }
        contentView.setBackgroundColor(themeColor);
        getWindow().getDecorView().setBackgroundColor(themeColor);

        // The action bar colour falls back to black when the style value cannot be parsed.
        int barColor = AppUtils.parseColorOrDefault(Color.BLACK,
                getReaderSettings().getStyleValue("ui.bar.action", "background-color"));

        Window barWindow = getWindow();
        WindowInsetsControllerCompat insetsController =
                WindowCompat.getInsetsController(barWindow, barWindow.getDecorView());

        // A luminance above 0.5 means a light bar, so dark status bar icons are requested. A white
        // bar (luminance 1.0) gets dark icons, and a black bar (0.0) gets light ones.
        boolean isTopBarLight = ColorUtils.calculateLuminance(barColor) > 0.5;
        insetsController.setAppearanceLightStatusBars(isTopBarLight);

        Window window = getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            androidx.media3.exoplayer.source.mediaparser.a_2.u(window);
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
            BookDocument document = getState().currentDocument;

            if (BookDocument.isEmptyDocument(document)) {
                return false;
            }
            if (BookDocument.isQuiz(document)) {
                return true;
            }

            Section section = getState().getCurrentSection();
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

}
