/*
 * Provides the shared base for the app's screens. Pages are fragments swapped into a container
 * that a subclass supplies. A lock screen (a calculator or one of two games) can be laid over the
 * current page. handleRoute checks the session's access mode at entry. showCalculator and showGame
 * hide the current fragment and remember it and the page number, and restoreHomePage undoes both.
 * onStop and onUserLeaveHint mark relockPending, and onResume then shows the lock again. The lock
 * flags, the saved page and the hidden fragment's tag survive activity recreation through the
 * instance state. The class also defers permission results while paused, relays settings edits to
 * a script page, and themes the drawer and toolbar from session style values.
 */
package app.ui4;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.LayoutDirection;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;
import com.bririvan.zh.tov.bible.AppApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumSet;
import java.util.concurrent.TimeUnit;

import app.util.BooleanHolder;

import app.account.BackHandler;

import app.captions.AccessMode;
import app.captions.DialogButton;
import app.captions.DirectionSetting;
import app.captions.ReminderPolicy;
import app.captions.TranslationList;
import app.captions.UserPageStyles;

import app.feed.CallbackAdapter;
import app.feed.FeedFragment;
import app.feed.TaggedCallback;
import app.feed.TextFormat;

import fields.FormField;

import app.main.ActivityEventHandler;
import app.main.BaseReaderActivity2;

import app.markup.MarkupStyleMap;

import app.network.AppUtils;

import app.plan.Schedule;

import app.popup.LabelInfo;
import app.popup.SelectionListener;

import app.reader.ChapterFragment;
import app.reader2.ReaderSession;

import app.settings2.ReaderSettings;

import app.ui.ActivityListener;
import app.ui.BaseNavigationFragment;
import app.ui.CalculatorFragment;
import app.ui.CalculatorListener;
import app.ui.AddUserFragment;
import app.ui.GameFragment;
import app.ui.GameInfoFragment;
import app.ui.GameUpScreen;
import app.ui.MessageDialog;
import app.ui.MessageInfo;
import app.ui.NavigationListener;
import app.ui.PdfViewerFragment;
import app.ui.SettingsListFragment;
import app.ui.SettingsPage;
import app.ui.ShareAppFragment;

import app.ui5.CompletionCallback;
import app.ui5.FontSpan;
import app.ui5.LoadingDialog;
import app.ui5.ResultCallback;
import app.ui5.ValueCallback;

import app.util3.StringUtils;
import app.util3.Translator;

import app.selection.CurrentSelection;

/**
 * The defaults of getFragmentContainerId and getContentView return 0 and null, so every fragment
 * transaction here and ensureContentView work as intended only through a subclass override. Page
 * numbers used here are 5 for the calculator, 11 and 12 for the two games, 8 for a document, 9 for
 * a feed and 24 for registration.
 */
public abstract class BaseActivity extends AppCompatActivity
        implements ValueCallback, SelectionListener, ResultCallback, ActivityListener, CalculatorListener, NavigationListener, BackHandler, app.ui.GameListener {
    /**
     * Root of the session state; getSession and the methods built on it return null or do nothing
     * while this is null.
     */
    public ReaderSession appState = null;
    public Toolbar toolbar;
    public DrawerLayout drawerLayout;
    public NavigationView navigationView;
    /**
     * True once the lock screen has been passed. onKeyTyped sets it, and so does restoreHomePage
     * for the three lock modes. Showing a lock screen or relockOnBackground clears it, and
     * onSaveInstanceState saves it.
     */
    public boolean securityUnlocked;
    /**
     * Cleared when the registration form is shown, so a back handler reading it can refuse to
     * leave that page.
     */
    public boolean backEnabled = true;
    public ActivityDrawerToggle drawerToggle;
    /**
     * Set after a matching key sequence so later keys are ignored; showGame clears it.
     */
    public boolean pendingReset;
    /**
     * Set by relockOnBackground and consumed in onResume, which shows the lock screen again. While
     * it is set, restoreHomePage does not mark the lock as passed.
     */
    public boolean relockPending;
    /**
     * Keys typed on a game lock screen, trimmed in onKeyTyped to at most the length of the access
     * sequence.
     */
    public final StringBuilder inputBuffer = new StringBuilder();
    /**
     * The page fragment hidden under a lock screen, restored by restoreHomePage. Only its tag is
     * saved in the instance state, so after recreation this is null and the tag is used to find it
     * again.
     */
    public Fragment hiddenFragment;
    public String hiddenFragmentTag;
    /**
     * Page number shown before the lock screen, or 0 when none is recorded. restoreHomePage reads
     * it and resets it to 0.
     */
    public int savedPage = 0;
    /**
     * Only increases, so each back-stack entry from showPage gets a distinct name: tr-1, tr-2 and
     * so on.
     */
    public int backStackCounter = 0;
    /**
     * Last request given to handleRoute; a grant for permission request code 200 passes it back to
     * handleRoute.
     */
    public ActivityEventHandler pendingRequest;
    public LoadingDialog dialog;
    public int currentPage = 0;
    /**
     * Guards ensureContentView so the content view is set at most once per activity instance.
     */
    public boolean contentInflated = false;

    /**
     * Translates the title first. With a font, the whole translation gets a FontSpan and the
     * condensed title keeps the plain text; a null translation then gives an empty title. Without
     * a font, the translation is set as it is, null included. A null menu item is ignored.
     */
    public static void setMenuItemTitle(final MenuItem menuItem, final String title, final Typeface font) {
        if (menuItem != null) {
            final String value = Translator.INSTANCE.translate(title);
            if (font != null) {
                if (value != null) {
                    final SpannableString styledString = new SpannableString(value);
                    styledString.setSpan(new FontSpan(font), 0, styledString.length(), 0);
                    menuItem.setTitle(styledString);
                    menuItem.setTitleCondensed(value);
                } else {
                    menuItem.setTitle("");
                }
            } else {
                menuItem.setTitle(value);
            }
        }
    }

    /**
     * Leaves the lock screen and returns to the page it covered. A loading dialog is created
     * first, and it is dismissed here only when a saved page is restored.
     */
    public static void restoreHomePage(final BaseActivity activity) {
        activity.createDialog();
        final int page = activity.savedPage;
        activity.savedPage = 0;
        final UserPageStyles access = activity.getSession().accessSettings;
        if (access != null) {
            final AccessMode accessMode = access.mode;
            // Only the three lock-screen modes count as unlocked. While a relock is pending the
            // flag stays false, so a return from the background does not pass the lock.
            if ((accessMode == AccessMode.CALCULATOR || accessMode == AccessMode.FALLING_BLOCKS || accessMode == AccessMode.SNAKE) && !activity.relockPending) {
                activity.securityUnlocked = true;
            }
        }
        // One transaction removes every lock fragment and the registration form, whichever of them
        // are present.
        final FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        final Fragment calculator = activity.getSupportFragmentManager().findFragmentByTag("Fragment-Calculator");
        if (calculator != null) {
            transaction.remove(calculator);
        }
        final Fragment fallingBlocks = activity.getSupportFragmentManager().findFragmentByTag("Fragment-Falling-Blocks");
        if (fallingBlocks != null) {
            transaction.remove(fallingBlocks);
        }
        final Fragment snake = activity.getSupportFragmentManager().findFragmentByTag("Fragment-Snake");
        if (snake != null) {
            transaction.remove(snake);
        }
        final Fragment addUser = activity.getSupportFragmentManager().findFragmentByTag("Fragment-Users-Register");
        if (addUser != null) {
            transaction.remove(addUser);
        }

        // Falls back to finding the hidden page by its saved tag when the reference is missing or
        // the fragment is detached, as after recreation.
        Fragment hiddenFragment = activity.hiddenFragment;
        if ((hiddenFragment == null || !hiddenFragment.isAdded()) && StringUtils.isNotBlank(activity.hiddenFragmentTag)) {
            hiddenFragment = activity.getSupportFragmentManager().findFragmentByTag(activity.hiddenFragmentTag);
        }
        if (hiddenFragment != null && hiddenFragment.isAdded()) {
            transaction.show(hiddenFragment);
        }
        activity.hiddenFragment = null;
        activity.hiddenFragmentTag = null;
        // Allows committing after the state has been saved instead of throwing, though the change
        // can be lost if the activity is later restored from that state.
        transaction.commitAllowingStateLoss();
        if (activity.drawerLayout != null) {
            activity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
        // With a saved page, for example 9, the page number is set back, the page refreshed and
        // the dialog dismissed. With 0, only onPageReady runs.
        if (page != 0) {
            activity.setCurrentPage(page);
            activity.onPageRefresh();
            activity.dismissDialog();
        } else {
            activity.onPageReady();
        }
    }

    /**
     * Null when there is no session; otherwise the session's current font selection, which also
     * carries language, direction and size percent.
     */
    public final CurrentSelection getPageStyle() {
        final ReaderSettings settings = getSession();
        return settings != null ? settings.getCurrentFont() : null;
    }

    public int getExtraInset() {
        return 0;
    }

    /**
     * Created lazily once and kept on the application object, so every activity shares the same
     * instance.
     */
    public final com.google.gson.internal.e getSettingsCache() {
        final AppApplication app = (AppApplication) getApplicationContext();
        if (app.typeAdapters == null) {
            app.getApplicationContext();
            app.typeAdapters = new com.google.gson.internal.e(23);
        }
        return app.typeAdapters;
    }

    public View getContentView() {
        return null;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public final Schedule getAppStats() {
        return ((AppApplication) getApplicationContext()).eventBus;
    }

    public final MarkupStyleMap getPrefsStore() {
        return appState.readerSettings.featureFlags;
    }

    /**
     * Returns the application's shared preferences, or null when the application context is
     * missing.
     */
    public SharedPreferences getPreferences() {
        final AppApplication app = (AppApplication) getApplicationContext();
        return app != null ? app.getSharedPrefs() : null;
    }

    /**
     * Uses the top of the visible display frame, clamped at 0. When that is 0, it falls back to
     * the platform's status_bar_height dimension, and it returns 0 if that resource is absent too.
     */
    public final int getStatusBarHeight() {
        final Rect rect = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        int statusBarHeight = Math.max(rect.top, 0);
        if (statusBarHeight == 0) {
            final int statusBarHeightId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (statusBarHeightId > 0) {
                statusBarHeight = getResources().getDimensionPixelSize(statusBarHeightId);
            }
        }
        return statusBarHeight;
    }

    /**
     * Goes through the dispatcher so the callback registered in onCreate handles it, exactly as a
     * hardware back press would.
     */
    public final void goBack() {
        getOnBackPressedDispatcher().onBackPressed();
    }

    public boolean isCustomBackEnabled() {
        return false;
    }

    /**
     * Lock fragments are never recorded as the hidden page. Showing a lock screen while another is
     * up therefore keeps the original page as the one restoreHomePage brings back.
     */
    public final void hideCurrentFragment(final FragmentTransaction transaction) {
        final Fragment current = getSupportFragmentManager().findFragmentById(getFragmentContainerId());
        if (current != null) {
            final String tag = current.getTag();
            if (!"Fragment-Calculator".equals(tag) && !"Fragment-Falling-Blocks".equals(tag) && !"Fragment-Snake".equals(tag)) {
                transaction.hide(current);
                hiddenFragment = current;
                hiddenFragmentTag = current.getTag();
            }
        }
    }

    public int getFragmentContainerId() {
        return 0;
    }

    /**
     * Does nothing when createDialog has not yet run.
     */
    public void dismissDialog() {
        final Dialog dialog = this.dialog;
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public void onPageChanged() {
    }

    public final void checkDeviceCode() {
        final ReaderSettings settings = getSession();
        if (settings != null && settings.accessSettings.mode == AccessMode.CODE_REQUIRED) {
            getSettingsCache();
        }
    }

    public void onPermissionDenied(final int requestCode) {
    }

    /**
     * Request code 200 resumes the pending route. Code 203 asks the share fragment, if present, to
     * share the app file. Other codes are ignored.
     */
    public void onPermissionGranted(final int requestCode) {
        if (requestCode == 200) {
            handleRoute(pendingRequest);
        } else if (requestCode == 203) {
            final Fragment fragment = getSupportFragmentManager().findFragmentByTag("Fragment-Share");
            if (fragment != null) {
                ((ShareAppFragment) fragment).shareApkFile();
            }
        }
    }

    /**
     * Uses a plain commit, so it expects to run while the fragment manager's state is not yet
     * saved.
     */
    public final void removeSettingsList() {
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        final Fragment list = getSupportFragmentManager().findFragmentByTag("Fragment-Settings-List");
        if (list != null) {
            transaction.remove(list);
        }
        transaction.commit();
    }

    /**
     * Replaces the container's content and adds a uniquely named back-stack entry, so back returns
     * to the previous page. A nonzero value from the fragment's getExtraBottomPadding becomes the
     * current page number.
     */
    public void showPage(final BaseNavigationFragment fragment, final String tag) {
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(getFragmentContainerId(), fragment, tag);
        ++backStackCounter;
        transaction.addToBackStack("tr-" + backStackCounter);
        transaction.commit();
        final int page = fragment.getExtraBottomPadding();
        if (page != 0) {
            setCurrentPage(page);
        }
    }

    /**
     * Marks the lock to be shown again after the app leaves the foreground. This happens only when
     * relock-on-background is on and the mode is one of the three lock screens. For example, on
     * page 9 in calculator mode, relockPending becomes true and securityUnlocked false, and
     * onResume then shows the calculator.
     */
    public final void relockOnBackground() {
        UserPageStyles access = null;
        if (getSession() != null) {
            access = getSession().accessSettings;
        }
        final int page = getCurrentPage();
        // Pages 5, 11 and 12 are the lock screens themselves. Leaving one of them without having
        // unlocked sets nothing, since the lock is still showing.
        final boolean isSensitivePage = page == 5 || page == 11 || page == 12;
        if (access != null && access.host.getBoolean("relock-on-background")) {
            final AccessMode mode = access.mode;
            if (mode == AccessMode.CALCULATOR || mode == AccessMode.FALLING_BLOCKS || mode == AccessMode.SNAKE) {
                if (securityUnlocked || !isSensitivePage) {
                    // Skipped during rotation or other configuration changes and while finishing,
                    // so recreation does not relock.
                    if (!this.isChangingConfigurations() && !this.isFinishing()) {
                        securityUnlocked = false;
                        relockPending = true;
                    }
                }
            }
        }
    }

    public final void ensureContentView() {
        if (!contentInflated) {
            setContentView(getContentView());
            contentInflated = true;
        }
    }

    public void setCurrentPage(final int page) {
        currentPage = page;
    }

    /**
     * Shows the calculator lock over the current page. If relock-on-background is on, the window
     * is also kept out of recents previews: API 33 and later use
     * setRecentsScreenshotEnabled(false), and earlier versions use FLAG_SECURE, which also blocks
     * screenshots.
     */
    public final void showCalculator() {
        ensureContentView();
        final UserPageStyles access = getSession().accessSettings;
        if (access != null && access.host.getBoolean("relock-on-background")) {
            if (Build.VERSION.SDK_INT >= 33) {
                setRecentsScreenshotEnabled(false);
            } else {
                final Window window = getWindow();
                if (window != null) {
                    window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
                }
            }
        }

        // Any earlier calculator is removed, and the new one is added on top of the hidden page
        // instead of replacing it, so the page keeps its state for restoreHomePage.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        final String tag = "Fragment-Calculator";
        final Fragment previous = getSupportFragmentManager().findFragmentByTag(tag);
        if (previous != null) {
            transaction.remove(previous);
        }
        dismissDialog();

        final CalculatorFragment calculator = new CalculatorFragment();
        calculator.listener = this;
        hideCurrentFragment(transaction);
        transaction.add(getFragmentContainerId(), calculator, tag);
        transaction.commitAllowingStateLoss();

        final int page = getCurrentPage();
        // Records the page to return to, but never a lock page. Page 0 is recorded only when
        // nothing is saved yet. From page 9 savedPage becomes 9; a later lock shown from page 5,
        // or from page 0 with 9 saved, keeps 9.
        if (page != 5 && page != 11 && page != 12 && (page != 0 || savedPage == 0)) {
            savedPage = page;
        }
        securityUnlocked = false;
        setCurrentPage(5);
        onPageChanged();
        // The drawer is locked closed so it cannot open over the lock screen; restoreHomePage
        // unlocks it.
        if (drawerLayout != null) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    /**
     * Opens a feed with no selected item (index -1) and stores its id so the page can be found
     * again. Page 9 is then set explicitly, after any page number showPage may have applied.
     */
    public final void showFeed(final String id) {
        final FeedFragment feed = new FeedFragment();
        final Bundle bundle = new Bundle();
        bundle.putString("id", id);
        bundle.putInt("item-index", -1);
        feed.setArguments(bundle);
        getPrefsStore().put("current-feed-id", id);
        showPage(feed, "Fragment-Feed");
        setCurrentPage(9);
        getAppStats().push(9, id);
        onPageRefresh();
    }

    /**
     * A blank file name does nothing. The viewer activity class is looked up by name through the
     * application.
     */
    public final void showImageViewer(final String filename, final boolean cropMode) {
        if (StringUtils.isNotBlank(filename)) {
            final Intent intent = new Intent(this, ((AppApplication) getApplicationContext()).findActivityClass("ImageViewer"));
            final Bundle bundle = new Bundle();
            bundle.putString("image-filename", filename);
            bundle.putBoolean("fullscreen", cropMode);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    /**
     * Shows nothing unless the app is in the foreground (the enabled flag set in onResume, cleared
     * in onPause) and this activity is alive. A non-blank body is always logged on one line, with
     * newlines replaced by spaces.
     */
    public final void showMessage(final MessageInfo messageInfo) {
        final String content = messageInfo.body;
        final AppApplication app = (AppApplication) getApplicationContext();
        if (app.enabled && !isFinishing() && !isDestroyed()) {
            final String title = messageInfo.title;
            if (StringUtils.isNotBlank(content)) {
                final String body = content.replace('\n', ' ');
                Log.i("AB-Message", StringUtils.isNotBlank(title) ? TextFormat.concat(title, ": ", body) : body);
            }

            final String tag = "Fragment-Message";
            final Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
            final MessageDialog previous = fragment != null ? (MessageDialog) fragment : null;
            // DialogFragment.show commits the transaction, so it is skipped once the state is
            // saved, to avoid an exception; in that case the message is only logged. An earlier
            // message dialog is replaced, not stacked.
            if (!getSupportFragmentManager().isDestroyed() && !getSupportFragmentManager().isStateSaved()) {
                final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                if (previous != null) {
                    transaction.remove(previous);
                }
                final MessageDialog dialog = new MessageDialog();
                dialog.messageInfo = messageInfo;
                dialog.show(transaction, tag);
            }
        }
    }

    @Override
    public void onResult(final String key, final String name) {
    }

    /**
     * Opens a PDF page, stores its file name and sets page 8 after showPage.
     */
    public final void showDocument(final String filename) {
        final PdfViewerFragment pdf = new PdfViewerFragment();
        final Bundle bundle = new Bundle();
        bundle.putString("pdf-filename", filename);
        pdf.setArguments(bundle);
        getPrefsStore().put("current-document-filename", filename);
        showPage(pdf, "Fragment-Document");
        setCurrentPage(8);
        onPageRefresh();
    }

    /**
     * Called when a setting value is chosen: the list picker is closed, the value saved, and the
     * settings page's script view updated. Nothing is saved when the settings page is not present.
     */
    @Override
    public final void onValue(final FormField field) {
        removeSettingsList();
        final Fragment fragment = getSupportFragmentManager().findFragmentByTag("Fragment-Settings");
        final SettingsPage settings = fragment != null ? (SettingsPage) fragment : null;
        if (settings != null) {
            settings.getPageCache().savePreference(field);

            final String placeholder = field.placeholder;
            // A reminder's new time takes effect at once.
            if (placeholder.startsWith("daily-reminder") || placeholder.startsWith("verse-of-the-day")) {
                ((AppApplication) getApplicationContext()).getWebCache().refresh();
            }
            // These four settings affect the whole layout, so the settings page is rebuilt through
            // onWebViewReady instead of having one summary patched.
            if (placeholder.equals("interface-language") || placeholder.equals("app-layout-direction") || placeholder.equals("resize-keyboard") || placeholder.equals("color-theme")) {
                settings.onWebViewReady();
            } else {
                final int fieldIndex = settings.getAppStore().getFields().indexOf(field);

                final String summary;
                // The summary depends on the field type ordinal: 0 gives the translated selected
                // label, 1 the translated title or empty, 2 and 3 the raw selected key, and any
                // other type an empty string.
                switch (field.type.ordinal()) {
                    case 0:
                        summary = Translator.INSTANCE.translate(field.getSelectedLabel());
                        break;
                    case 2:
                        summary = field.selectedKey;
                        break;
                    case 1:
                        if (StringUtils.isNotBlank(field.title)) {
                            summary = Translator.INSTANCE.translate(field.title);
                        } else {
                            summary = "";
                        }
                        break;
                    case 3:
                        summary = field.selectedKey;
                        break;
                    default:
                        summary = "";
                }

                // For example, field 3 with summary Large gives changeSummary(3, 'Large'); quotes
                // and backslashes in the summary are escaped for the script string.
                final String command = "changeSummary(" + fieldIndex + ", " + "'" + ChapterFragment.escapeScriptString(summary) + "'" + ")";
                settings.webView.runScript(command);
            }

            // A language change also refreshes the current page, after the settings page has been
            // rebuilt.
            if (field.placeholder != null && field.placeholder.equals("interface-language")) {
                onPageRefresh();
            }
        }
    }

    /**
     * Replaces any earlier loading dialog reference without dismissing it.
     */
    public void createDialog() {
        dialog = LoadingDialog.createLoadingDialog(this);
    }

    @Override
    public void onSelect(final LabelInfo info) {
    }

    /**
     * Restores the lock state written by onSaveInstanceState. Only the hidden fragment's tag comes
     * back, so restoreHomePage must look the fragment up again. The back callback is bound to this
     * activity's lifecycle.
     */
    @Override
    public void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        if (bundle != null) {
            securityUnlocked = bundle.getBoolean("security-start-screen-unlocked", false);
            relockPending = bundle.getBoolean("relock-security-start-screen", false);
            savedPage = bundle.getInt("page-before-security-start-screen", 0);
            hiddenFragmentTag = bundle.getString("fragment-hidden-by-security-start-screen");
        }

        final ActivityBackCallback callback = new ActivityBackCallback(this);
        getOnBackPressedDispatcher().addCallback(this, callback);
        getSupportFragmentManager().addOnBackStackChangedListener(new androidx.preference.BackStackListener(1, this));
    }

    /**
     * The flag lives on the application, so while it is false showMessage shows nothing and
     * permission results are stored instead of handled.
     */
    @Override
    public void onPause() {
        super.onPause();
        ((AppApplication) getApplicationContext()).enabled = false;
    }

    /**
     * Only the first result is checked; 0 is PERMISSION_GRANTED. While paused, the request code is
     * stored on the application for onResume to deliver, and a later result of the same kind
     * overwrites an earlier one.
     */
    @Override
    public final void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == 0) {
            if (((AppApplication) this.getApplicationContext()).enabled) {
                onPermissionGranted(requestCode);
            } else {
                ((AppApplication) this.getApplicationContext()).startedCount = requestCode;
            }
        } else if (((AppApplication) this.getApplicationContext()).enabled) {
            onPermissionDenied(requestCode);
        } else {
            ((AppApplication) getApplicationContext()).stoppedCount = requestCode;
        }
    }

    /**
     * Delivers stored permission results first; only codes greater than 0 count, and each is reset
     * to 0 before delivery so it runs once.
     */
    @Override
    public void onResume() {
        super.onResume();
        final AppApplication app = (AppApplication) this.getApplicationContext();
        app.enabled = true;
        int endId = app.startedCount;
        if (endId > 0) {
            app.startedCount = 0;
            onPermissionGranted(endId);
        }
        endId = app.stoppedCount;
        if (endId > 0) {
            app.stoppedCount = 0;
            onPermissionDenied(endId);
        }
        // A pending relock shows the matching lock screen and is then cleared. For any other mode,
        // or with no access settings, the flag stays set.
        if (relockPending) {
            final UserPageStyles access = getSession().accessSettings;
            if (access != null) {
                final AccessMode mode = access.mode;
                if (mode == AccessMode.CALCULATOR) {
                    showCalculator();
                } else if (mode == AccessMode.FALLING_BLOCKS || mode == AccessMode.SNAKE) {
                    showGame(mode);
                } else {
                    return;
                }
                relockPending = false;
            }
        }
    }

    /**
     * Works like showCalculator for the two game locks. The snake mode uses GameUpScreen with page
     * 12 and the other mode GameInfoFragment with page 11. The typed-key buffer and pendingReset
     * are reset so onKeyTyped starts fresh.
     */
    public final void showGame(final AccessMode accessMode) {
        ensureContentView();
        final UserPageStyles access = getSession().accessSettings;
        if (access != null && access.host.getBoolean("relock-on-background")) {
            if (Build.VERSION.SDK_INT >= 33) {
                setRecentsScreenshotEnabled(false);
            } else {
                final Window window = getWindow();
                if (window != null) {
                    window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
                }
            }
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        final String tag = accessMode == AccessMode.SNAKE ? "Fragment-Snake" : "Fragment-Falling-Blocks";
        final Fragment previous = getSupportFragmentManager().findFragmentByTag(tag);
        if (previous != null) {
            transaction.remove(previous);
        }
        dismissDialog();

        final GameFragment game = accessMode == AccessMode.SNAKE ? new GameUpScreen() : new GameInfoFragment();
        hideCurrentFragment(transaction);
        transaction.add(getFragmentContainerId(), game, tag);
        transaction.commitAllowingStateLoss();

        final int page = getCurrentPage();
        if (page != 5 && page != 11 && page != 12 && (page != 0 || savedPage == 0)) {
            savedPage = page;
        }
        inputBuffer.setLength(0);
        pendingReset = false;
        securityUnlocked = false;
        setCurrentPage(accessMode == AccessMode.SNAKE ? 12 : 11);
        onPageChanged();
        if (drawerLayout != null) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    /**
     * Opens the picker for one setting, identified by its index in the session's field list; that
     * index is -1 if the field is not in the list. The callback receives the chosen value, usually
     * onValue.
     */
    public final void showSettingsList(final FormField field, final ValueCallback callback) {
        removeSettingsList();
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        getStatusBarHeight();
        int fieldIndex = appState.getFields().indexOf(field);

        final SettingsListFragment dialog = new SettingsListFragment();
        final Bundle bundle = new Bundle();
        bundle.putInt("setting-index", fieldIndex);
        dialog.setArguments(bundle);
        dialog.settingsStore = callback;
        dialog.show(transaction, "Fragment-Settings-List");
    }

    /**
     * Swaps the hamburger icon for the direction-aware home icon from applyHomeIcon.
     */
    public final void hideDrawerIndicator() {
        final ActionBarDrawerToggle drawerToggle = this.drawerToggle;
        if (drawerToggle != null) {
            drawerToggle.setDrawerIndicatorEnabled(false);
            applyHomeIcon();
        }
    }

    public final ReaderSettings getSession() {
         return appState != null ? appState.readerSettings : null;
    }

    /**
     * Returns false when no activity can handle the intent; other exceptions from parsing or
     * starting propagate.
     */
    public final boolean openUri(final String uri, final String action) {
        try {
            final Intent intent = new Intent(action);
            intent.setData(Uri.parse(uri));
            startActivity(intent);
            return true;
        } catch (ActivityNotFoundException ignored) {
        }
        return false;
    }

    public void onPageRefresh() {
    }

    /**
     * The lock state is written before the superclass saves fragment state, under the keys that
     * onCreate reads back.
     */
    @Override
    public final void onSaveInstanceState(@NonNull final Bundle bundle) {
        bundle.putBoolean("security-start-screen-unlocked", securityUnlocked);
        bundle.putBoolean("relock-security-start-screen", relockPending);
        bundle.putInt("page-before-security-start-screen", savedPage);
        bundle.putString("fragment-hidden-by-security-start-screen", hiddenFragmentTag);
        super.onSaveInstanceState(bundle);
    }

    /**
     * Both onStop and onUserLeaveHint call relockOnBackground; calling it twice leaves the same
     * flags set.
     */
    @Override
    public void onStop() {
        super.onStop();
        relockOnBackground();
    }

    @Override
    public final void onUserLeaveHint() {
        super.onUserLeaveHint();
        relockOnBackground();
    }

    /**
     * Reads drawer colours from session styles: a white background and black text and icons by
     * default. The same colour is used for checked, unchecked and default states, so selection
     * does not change item colour. The drawer arrow takes the action bar colour.
     */
    public final void applyDrawerTheme() {
        final ReaderSettings settings = getSession();
        if (settings != null) {
            navigationView.setBackgroundColor(AppUtils.parseColorOrDefault(Color.WHITE, settings.getStyleValue("ui.drawer", "background-color")));
            final int[][] states = new int[][]{new int[]{-android.R.attr.state_checked}, new int[]{android.R.attr.state_checked}, new int[0]};

            final int textColor = AppUtils.parseColorOrDefault(Color.BLACK, settings.getStyleValue("ui.drawer.item.text", "color"));
            final int[] textColors = new int[]{textColor, textColor, textColor};

            final int iconColor = AppUtils.parseColorOrDefault(Color.BLACK, settings.getStyleValue("ui.drawer.item.icon", "color"));
            final int[] iconColors = new int[]{iconColor, iconColor, iconColor};

            navigationView.setItemTextColor(new ColorStateList(states, textColors));
            navigationView.setItemIconTintList(new ColorStateList(states, iconColors));

            applyMenuFont();
            drawerToggle.getDrawerArrowDrawable().setColor(getActionBarColor());
        }
    }

    /**
     * The size scales a 14 base by the font percent; for example, 125 percent gives 14 * 125 / 100
     * = 17.5. At 100 percent or with no font, the size is 0, meaning no size override. Submenu
     * items are styled before their parent item.
     */
    public final void applyMenuFont() {
        final ReaderSettings settings = getSession();
        if (settings != null) {
            final Typeface font = FontUtils.INSTANCE.typefaceForSelector(appState, this, "ui.drawer.item.text");
            final CurrentSelection currentFont = settings.getCurrentFont();
            final float fontSize = (currentFont != null && currentFont.percent != 100) ? (float) ((14 * currentFont.percent) / 100.0) : 0;

            final Menu menu = navigationView.getMenu();
            for (int i = 0; i < menu.size(); ++i) {
                final MenuItem menuItem = menu.getItem(i);
                final Menu subMenu = menuItem.getSubMenu();
                if (subMenu != null && subMenu.size() > 0) {
                    for (int j = 0; j < subMenu.size(); ++j) {
                        applyMenuItemStyle(subMenu.getItem(j), font, fontSize);
                    }
                }
                applyMenuItemStyle(menuItem, font, fontSize);
            }
        }
    }

    /**
     * The icon resource is chosen by the layout direction from getLayoutDirection and tinted with
     * the action bar colour.
     */
    public final void applyHomeIcon() {
        if (drawerToggle != null) {
            final Drawable icon = AppUtils.getTintedDrawable(this, getLayoutDirection() == LayoutDirection.RTL ? 2131230964 : 2131230960, getActionBarColor());
            drawerToggle.setHomeAsUpIndicator(icon);
        }
    }

    /**
     * With a font or a positive size, the whole title is wrapped in a FontSpan that also grows
     * with text typed at its edges. Otherwise the title is set back as it is.
     */
    public final void applyMenuItemStyle(final MenuItem menuItem, final Typeface font, final float fontSize) {
        if (font != null || fontSize > 0) {
            final SpannableString styledString = new SpannableString(menuItem.getTitle());
            styledString.setSpan(new FontSpan(font, BaseActivity.this, fontSize), 0, styledString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            menuItem.setTitle(styledString);
        } else {
            menuItem.setTitle(menuItem.getTitle());
        }
    }

    public void onAfterRestore() {
    }

    public void onPageLoaded(int pageNumber) {
    }

    public void onPageHidden(int pageNumber) {
    }

    /**
     * Keeps a reference to the toolbar in addition to installing it.
     */
    @Override
    public final void setSupportActionBar(@Nullable final Toolbar toolbar) {
        super.setSupportActionBar(toolbar);
        this.toolbar = toolbar;
    }

    public void onPageReady() {
    }

    /**
     * Applies the session's access mode at entry and then, only if access was granted, hands the
     * request's deep link to its activity. Access is granted for mode ordinal 0, or in the
     * registration mode when the user is already registered or the form is skipped. Without a
     * session nothing happens, and the request is not handled.
     */
    public final void handleRoute(final ActivityEventHandler request) {
        final ReaderSettings settings = getSession();
        pendingRequest = request;
        if (settings != null) {
            final UserPageStyles access = settings.accessSettings;
            final AccessMode mode = access.mode;
            getSettingsCache();
            boolean hasAccess = true;
            // Cases follow the declaration order of AccessMode
            switch (mode.ordinal()) {
                case 0:
                    break;
                case 1: {
                    getSettingsCache();
                    TranslationList messages = getSession().accessSettings.settings.getTranslations("Access_Permission_Denied");
                    final String message = messages != null ? messages.getTextOrDefault(getPageStyle().language.getCode()) : "Error: message missing for access denied";

                    getSettingsCache();
                    final String encoded = message.replaceAll("%device-id%", "");
                    showConfirm(appState.getDefaultValue(), encoded, new ActivityFinisher(this));
                    hasAccess = false;
                    break;
                }
                case 2: {
                    checkDeviceCode();
                    final String deviceNotFoundMessage = "Device ID not found";
                    showConfirm(appState.getDefaultValue(), deviceNotFoundMessage, new ActivityFinisher(this));
                    hasAccess = false;
                    break;
                }
                case 3:
                    showCalculator();
                    hasAccess = false;
                    break;
                case 4:
                case 5:
                    showGame(access.mode);
                    hasAccess = false;
                    break;
                // Registration mode: a stored user id means the user is registered and access is
                // granted.
                case 6: {
                    final String id = getPreferences().getString("registered-user-id", "");
                    if (StringUtils.isNotBlank(id)) {
                        Log.i("AB-Register", "User already registered");
                        break;
                    }

                    boolean skip = false;
                    final String date = getPreferences().getString("registration-skip-date", "");
                    if (StringUtils.isNotBlank(date)) {
                        // A stored skip date applies a policy read from register-skip-action, with
                        // every-time as the default. Policy ordinal 1 always skips the form.
                        // Policy ordinal 2 skips it while fewer whole days than register-skip-days
                        // (default 3) have passed. Any other policy shows the form.
                        final String mappedAction = getSession().accessSettings.host.getString("register-skip-action", "every-time");
                        if (StringUtils.isNotBlank(mappedAction)) {
                            final ReminderPolicy action = mappedAction != null ? (ReminderPolicy) ReminderPolicy.BY_VALUE.get(mappedAction) : null;
                            if (action != null) {
                                if (action.ordinal() == 1) {
                                    skip = true;
                                } else if (action.ordinal() == 2) {
                                    try {
                                        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                                        final Date skipDate = format.parse(date);
                                        if (skipDate != null) {
                                            final Date today = new Date();
                                            final long diff = today.getTime() - skipDate.getTime();
                                            // The days are truncated: two days after the skip
                                            // date, 2 < 3 and the form is skipped; on the third
                                            // day, 3 is not below 3 and the form appears. A date
                                            // that fails to parse is logged and the form is shown.
                                            final long days = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
                                            if (days < getSession().accessSettings.host.getIntOr(3, "register-skip-days")) {
                                                skip = true;
                                            }
                                        }
                                    } catch (ParseException ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                        }
                    }

                    if (skip) {
                        break;
                    }

                    // The registration form covers the page: the action bar is hidden, back is
                    // disabled and the drawer is locked, and the form gets an ActivityFinisher.
                    ensureContentView();

                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    final String tag = "Fragment-Users-Register";
                    final Fragment previous = getSupportFragmentManager().findFragmentByTag(tag);
                    if (previous != null) {
                        transaction.remove(previous);
                    }
                    dismissDialog();

                    final AddUserFragment fragment = new AddUserFragment();
                    fragment.pageId = 24;
                    fragment.activityFinisher = new ActivityFinisher(this);
                    transaction.add(getFragmentContainerId(), fragment, tag);
                    transaction.commitAllowingStateLoss();
                    setCurrentPage(24);
                    onPageChanged();

                    final ActionBar bar = this.getSupportActionBar();
                    if (bar != null) {
                        bar.hide();
                    }
                    backEnabled = false;
                    if (drawerLayout != null) {
                        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    }

                    hasAccess = false;
                    break;
                }
                default:
                    hasAccess = false;
                    break;
            }

            // Mode 2 requests pass through a TaggedCallback; any other mode passes the activity's
            // saved state through a CallbackAdapter.
            if (request != null) {
                switch (request.mode) {
                    case 2:
                        if (hasAccess) {
                            final TaggedCallback tc = new TaggedCallback(10, request);
                            request.activity.handleDeepLink(tc);
                        }
                        break;
                    default:
                        if (hasAccess) {
                            final BaseReaderActivity2 activity = request.activity;
                            final Bundle b = activity.savedState;
                            activity.handleDeepLink(new CallbackAdapter(4, activity, b, false));
                        }
                        break;
                }
            }
        }
    }

    /**
     * Setting ordinal 1 forces RTL and ordinal 2 follows the current font's direction. Ordinal 3
     * uses getExtraInset, which is 0 here. Ordinal 0 or an unknown id gives 0 (LTR). The result is
     * also stored as a string under layout-direction whenever a session exists.
     */
    public final int getLayoutDirection() {
        int layoutDirection = 0;
        final ReaderSettings settings = getSession();
        if (settings != null) {
            final String id = settings.getSettings().getString("app-layout-direction", "");
            DirectionSetting setting = id != null ? (DirectionSetting) DirectionSetting.lookup.get(id) : null;
            if (setting != null) {
                switch (setting.ordinal()) {
                    case 1:
                        layoutDirection = LayoutDirection.RTL;
                        break;
                    case 2:
                        final CurrentSelection pageStyle = settings.getCurrentFont();
                        if (pageStyle != null && pageStyle.direction.isRightToLeft()) {
                            layoutDirection = LayoutDirection.RTL;
                        }
                        break;
                    case 3:
                        layoutDirection = getExtraInset();
                        break;
                }
            }
            settings.featureFlags.put("layout-direction", Integer.toString(layoutDirection));
        }
        return layoutDirection;
    }

    /**
     * Shows a message with only an OK button; the callback is wrapped so it runs when the dialog
     * is answered. Like showMessage, it shows nothing while paused.
     */
    public final void showConfirm(final String title, final String content, final CompletionCallback completed) {
        final MessageInfo info = new MessageInfo(title, content);
        info.buttons = EnumSet.of(DialogButton.OK);
        info.listener = new BooleanHolder(completed);
        showMessage(info);
    }

    /**
     * Hides the soft keyboard from the view that has focus, if any.
     */
    public final void hideKeyboard() {
        final View view = getCurrentFocus();
        if (view != null) {
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Routes the legacy back call through the dispatcher so the callbacks registered in onCreate
     * stay in charge.
     */
    @Override
    public final void onBackPressed() {
        getOnBackPressedDispatcher().onBackPressed();
    }

    /**
     * A height of 0 means the action bar has not been measured yet, so the theme's actionBarSize
     * is converted to pixels instead; the result stays 0 if that attribute does not resolve.
     */
    public final int getToolbarHeight() {
        int actionBarHeight = getSupportActionBar().getHeight();
        if (actionBarHeight == 0) {
            final TypedValue tv = new TypedValue();
            if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
            }
        }
        return actionBarHeight;
    }

    /**
     * White when there is no session or the style value cannot be parsed.
     */
    public final int getActionBarColor() {
        final ReaderSettings settings = getSession();
        final String actionBarColor = settings != null ? settings.getStyleValue("ui.bar.action", "color") : null;
        return AppUtils.parseColorOrDefault(Color.WHITE, actionBarColor);
    }

    /**
     * A key pressed in the lock-screen game. The keys typed since the game was shown gather in
     * inputBuffer; when they end with the stored "game-access-sequence" the lock screen is passed,
     * as the calculator does with "calc-code". A blank sequence never unlocks.
     */
    @Override
    public void onKeyTyped(char key) {
        final ReaderSettings settings = getSession();
        final UserPageStyles access = settings != null ? settings.accessSettings : null;
        if (access == null || pendingReset) {
            return;
        }
        final String sequence = access.host.getString("game-access-sequence", "");
        if (StringUtils.isBlank(sequence)) {
            return;
        }
        // Keys are upper-cased and the comparison ignores case, so the sequence matches in either
        // case. For a sequence ABC and keys x, a, b, c, the buffer becomes XABC, is trimmed to ABC
        // and matches.
        inputBuffer.append(Character.toUpperCase(key));
        // Only the last keys can still match, so the buffer never grows past the sequence length.
        if (inputBuffer.length() > sequence.length()) {
            inputBuffer.delete(0, inputBuffer.length() - sequence.length());
        }
        if (inputBuffer.toString().equalsIgnoreCase(sequence)) {
            // pendingReset keeps further keys from unlocking twice until showGame clears it.
            pendingReset = true;
            inputBuffer.setLength(0);
            securityUnlocked = true;
            // The follow-up task runs on the main thread 400 ms after the match, with this
            // activity and mode 0.
            new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(new ActivityModeTask(this, 0), 400L);
        }
    }
}
