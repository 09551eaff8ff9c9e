/*
 * Base for screens with a configurable navigation bar whose items, icons and colours come from the
 * reader settings. populateBottomBar creates the bar view, fills it from styleOverrides through
 * populateNavigation, colours it with applyBarColors and requests insets. When the fragment is in
 * landscape and the main container holds a nav_com view, the bar is a vertical LinearLayout of
 * ImageButtons; otherwise it is a BottomNavigationView. onConfigurationChanged rebuilds the bar
 * the same way and keeps selectedItemId and barVisible. Settings come through a chain from the
 * Activity to AppApplication.appState, then the ReaderSession, then readerSettings; most getters
 * in that chain return null once the fragment is detached. The remaining helpers post UI work to
 * the main thread, queue audio on an AudioEngine and convert dp to pixels.
 */
package app.ui;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.google.android.material.snackbar.Snackbar;
import com.bririvan.zh.tov.bible.AppApplication;
import com.bririvan.zh.tov.bible.R;

import java.util.ArrayList;

import org.renvaren.app.android.common.components.CustomisedWebView;

import app.feed.DispatchRunnable;
import app.main.BaseReaderActivity2;
import app.media.AudioEngine;
import app.menu.MenuItemType;
import app.menu.TextResolver;
import app.markup.MarkupStyleMap;
import app.captions.MediaItem2;
import app.captions.MediaType2;
import app.captions.ReadingState;
import app.captions.ResourceEntry;
import app.captions.ResourceType;
import app.captions.SettingsList;
import app.network.AppUtils;
import app.reader2.ReaderSession;
import app.settings.SettingsProvider;
import app.settings2.ReaderSettings;
import app.ui4.BaseActivity;
import app.ui4.FontUtils;
import app.util3.StringUtils;

public abstract class BaseNavigationFragment extends Fragment implements NavigationBarView.OnItemSelectedListener {

    /**
     * The current bar, either a NavigationBarView or a LinearLayout of ImageButtons; null until
     * populateBottomBar runs, and hasBar only tests this field.
     */
    public ViewGroup bottomBar;

    /**
     * A 4dp gradient strip held at index 0 of the bottom-bar container; ensureTopDivider creates
     * it lazily.
     */
    public View topDivider;
    /**
     * The requested visibility, which onConfigurationChanged reapplies to the rebuilt bar.
     */
    public boolean barVisible = false;

    /**
     * Receives item selections; onNavigationItemSelected casts it to BaseReaderActivity2, so any
     * other implementation throws ClassCastException.
     */
    public NavigationListener navigationListener;

    /**
     * Only appears in the logDebug tag.
     */
    public int instanceId;
    /**
     * Id of the selected item, which is 5000 plus the item's position in styleOverrides; 0 means
     * no selection.
     */
    public int selectedItemId = 0;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Escapes a string for use inside a double-quoted JavaScript string literal.
     */
    public static String escapeForJavaScript(String value) {
        if (value == null) {
            return "";
        }
        // Backslashes are doubled first so that the backslashes added for quotes and newlines are
        // not doubled again; carriage returns are dropped. For input a"b followed by a newline,
        // the result is a, backslash, quote, b, backslash, n.
        return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "").replace("\n", "\\n");
    }

    /**
     * Sets barVisible only when a bar exists and the fragment is attached, then posts
     * VisibilityToggler with argument 1 (hideBar passes 0); exceptions from posting are swallowed.
     */
    public final void showBarIfAttached() {
        Activity activity = this.getActivity();
        if (this.hasBar() && activity != null) {
            try {
                barVisible = true;

                activity.runOnUiThread(new VisibilityToggler(this, 1));
            } catch (Exception ignored) {}
        }
    }

    /**
     * ensureTopDivider adds to getBottomBarContainer, so a subclass calling this must return a
     * non-null container.
     */
    public void showTopDivider() {

        this.ensureTopDivider();

        if (topDivider != null) {
            topDivider.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Unlike showBarIfAttached, this clears barVisible even with no bar or Activity, so a later
     * rotation rebuilds the bar hidden.
     */
    public final void hideBar() {
        Activity activity = this.getActivity();
        barVisible = false;
        if (this.hasBar() && activity != null) {
            try {
                activity.runOnUiThread(new VisibilityToggler(this, 0));
            } catch (Exception ignored) {}
        }
    }

    /**
     * Hides the divider when no other child of the bottom container is visible, and stops at the
     * first visible sibling; the container must be non-null whenever a divider exists.
     */
    public final void hideTopDividerIfEmpty() {
        if (topDivider == null) return;
        ViewGroup container = getBottomBarContainer();
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child != topDivider && child.getVisibility() == View.VISIBLE) {
                return;
            }
        }
        topDivider.setVisibility(View.GONE);
    }

    /**
     * Does nothing for a null field or a detached fragment.
     */
    public final void hideKeyboard(EditText editText) {
        if (editText != null) {
            Activity activity = this.getActivity();
            if (activity != null) {
                InputMethodManager inputMethodManager =
                        (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                }
            }
        }
    }

    /**
     * Makes the framework dispatch insets again from the main container so that inset listeners
     * rerun after the bar changes.
     */
    public final void requestInsets() {
        ViewGroup rootLayout = getMainContainer();
        if (rootLayout != null) {
            ViewCompat.requestApplyInsets(rootLayout);
        }
    }

    /**
     * Hook run by refreshAppearance after applyBarColors; it is empty in the base.
     */
    public void onBarStyleApplied() {}

    public final void setupInsetsListener(View targetView) {
        ViewCompat.setOnApplyWindowInsetsListener(targetView, new InsetsPaddingListener2(this));
    }

    /**
     * These defaults add no extra padding, and getInsetBottom keeps the view's current bottom
     * padding whatever the insets are; subclasses override them.
     */
    public int getExtraBottomPadding() { return 0; }

    public int getInsetBottom(View view, WindowInsetsCompat insets) {
        return view.getPaddingBottom();
    }

    /**
     * Filter used by populateNavigation; the base accepts every item kind.
     */
    public boolean shouldShowItem(MenuItemType type) { return true; }

    /**
     * Stores the id before delegating, so it is kept even when there is no listener. In that case
     * false is returned, and NavigationBarView then does not show the item as selected.
     */
    @Override
    public final boolean onNavigationItemSelected(@NonNull MenuItem item) {
        selectedItemId = item.getItemId();
        NavigationListener listener = navigationListener;
        if (listener != null) {
            return ((BaseReaderActivity2) listener).onNavigationItemSelected(item);
        }
        return false;
    }

    //region Theming

    public final void applyBarColors() {
        if (bottomBar == null) return;

        // The bar background comes from the ui.bottom-navigation.bar rule, and Color.TRANSPARENT
        // is passed as the default.
        int barBg = this.getThemeColor(Color.TRANSPARENT, "ui.bottom-navigation.bar", "background-color");
        bottomBar.setBackgroundColor(barBg);

        BaseActivity activity = (BaseActivity) this.getActivity();
        if (activity != null) {
            Window window = activity.getWindow();
            // The system navigation bar is tinted to match only below API 35.
            if (Build.VERSION.SDK_INT < 35) {
                window.setNavigationBarColor(barBg);
            }
            if (Build.VERSION.SDK_INT >= 29) {
                androidx.media3.exoplayer.source.mediaparser.Api29Calls.u(window);
            }

            Window barWindow = activity.getWindow();
            if (Build.VERSION.SDK_INT >= 29) {
                androidx.media3.exoplayer.source.mediaparser.Api29Calls.u(barWindow);
            }
            // setAppearanceLightNavigationBars(true) asks for dark icons on a light bar. White
            // (luminance 1.0) sets it; black (0.0) clears it.
            boolean lightIcons = ColorUtils.calculateLuminance(barBg) > 0.5;
            WindowInsetsControllerCompat insetsController =
                    WindowCompat.getInsetsController(barWindow, barWindow.getDecorView());
            insetsController.setAppearanceLightNavigationBars(lightIcons);
        }
        // The first state set matches selected items and the empty second set matches everything
        // else; ColorStateList takes the first match, so the empty set must stay last.
        int[][] stateSelected = new int[][]{
                new int[]{ android.R.attr.state_selected },
                new int[]{}
        };

        // Icon colours default to dark grey for normal items and black for the selected item when
        // the style values are missing.
        int iconNormal = AppUtils.parseColorOrDefault(Color.DKGRAY,
                getSettings().getStyleValue("ui.bottom-navigation.item.icon", "color"));
        int iconSelected = AppUtils.parseColorOrDefault(Color.BLACK,
                getSettings().getStyleValue("ui.bottom-navigation.item.icon.selected", "color"));

        ColorStateList iconTint = new ColorStateList(stateSelected, new int[]{ iconSelected, iconNormal });

        boolean isNavigationView = bottomBar instanceof NavigationBarView;

        if (isNavigationView) {
            ((NavigationBarView) bottomBar).setItemIconTintList(iconTint);

        } else if (bottomBar instanceof LinearLayout) {
            // A button row has no built-in selection, so each ImageButton is tinted by hand. A
            // button counts as selected when its MenuItemImpl tag carries selectedItemId.
            ViewGroup barLayout = (ViewGroup) bottomBar;
            for (int i = 0; i < barLayout.getChildCount(); i++) {
                View child = barLayout.getChildAt(i);
                if (child instanceof ImageButton) {
                    Object tag = child.getTag();
                    boolean selected = tag instanceof MenuItemImpl
                            && ((MenuItemImpl) tag).itemId == selectedItemId;
                    int color = selected ? iconSelected : iconNormal;
                    ((ImageButton) child).setColorFilter(color);
                    child.setSelected(selected);
                }
            }
        }

        // Text colours only reach a NavigationBarView, because row buttons carry their label only
        // as a content description.
        int textNormal = AppUtils.parseColorOrDefault(Color.DKGRAY,
                getSettings().getStyleValue("ui.bottom-navigation.item.text", "color"));
        int textSelected = AppUtils.parseColorOrDefault(Color.BLACK,
                getSettings().getStyleValue("ui.bottom-navigation.item.text.selected", "color"));

        ColorStateList textTint = new ColorStateList(stateSelected, new int[]{ textSelected, textNormal });
        if (isNavigationView) {
            ((NavigationBarView) bottomBar).setItemTextColor(textTint);
        }

        // The divider is recoloured as well; a null divider is ignored.
        applyGradientBackground(topDivider);
    }

    //endregion

    //region Bar Setup

    public final void populateNavigation(ViewGroup container, MenuItemType scopeType, String scopeKey, int fallbackItemId) {

        // Clears the container, then adds one menu item or button per eligible styleOverrides
        // entry, and finally sets selectedItemId to the matched id or to 0.
        boolean isNavigationView = container instanceof NavigationBarView;

        if (isNavigationView) {
            ((NavigationBarView) container).getMenu().clear();

        } else if (container instanceof LinearLayout) {
            ((LinearLayout) container).removeAllViews();
        }

        // A raw list whose entries are cast to TextResolver one by one.
        ArrayList overrides = getSettings().styleOverrides;

        int matchedId    = 0;
        int index        = 0;
        // Only list positions 0 to 4 are eligible. An entry rejected by shouldShowItem still uses
        // up its position and id, so if entry 0 is hidden, entry 1 keeps id 5001.
        int maxItems     = 5;

        for (int i = 0; i < overrides.size(); i++) {
            TextResolver def = (TextResolver) overrides.get(i);

            // Only the first entries of the list are considered, hidden ones still count.
            if (index < maxItems && this.shouldShowItem(def.kind)) {

                // Labels are resolved in the language of the current font.
                String   locale = getSettings().getCurrentFont().language.getCode();
                String   label  = TextResolver.resolveText(def.primary, locale);
                // Ids depend only on list position, so they stay stable across rebuilds, and
                // onConfigurationChanged can pass the old selectedItemId back as fallbackItemId.
                int      itemId = 5000 + index;

                BitmapDrawable drawable = null;
                // The icon is optional: with an empty config, the item gets a null drawable.
                if (!def.config.isEmpty()) {

                    // Looks up the icon variant for 24dp in pixels and falls back to findLatest
                    // when no size matches.
                    int     sizePx    = dpToPx(24);
                    ReadingState resolved = def.config.findByIds(sizePx, sizePx);
                    if (resolved == null) {
                        resolved = def.config.findLatest();
                    }
                    Bitmap  bitmap    = AppUtils.loadAssetBitmap(getAssetManager(), resolved.path);
                    drawable = new BitmapDrawable(getResources(), bitmap);
                }

                if (isNavigationView) {
                    ((NavigationBarView) container).getMenu()
                            .add(0, itemId, 0, label)
                            .setIcon(drawable);

                } else if (container instanceof LinearLayout) {
                    // Landscape buttons are 56dp squares with 12dp padding on each side, which
                    // leaves 32dp for the icon. The tag carries id, label and drawable for
                    // ClickHandler and applyBarColors.
                    LinearLayout row  = (LinearLayout) container;
                    ImageButton  btn  = new ImageButton(getActivity());
                    btn.setLayoutParams(new LinearLayout.LayoutParams(
                            dpToPx(56), dpToPx(56)));
                    btn.setImageDrawable(drawable);
                    btn.setContentDescription(label);
                    btn.setScaleType(ImageView.ScaleType.CENTER);
                    btn.setPadding(dpToPx(12), dpToPx(12),
                            dpToPx(12), dpToPx(12));
                    btn.setBackgroundColor(Color.TRANSPARENT);
                    btn.setTag(new MenuItemImpl(itemId, label, drawable));
                    btn.setOnClickListener(new ClickHandler(0, this));
                    row.addView(btn);
                }

                // An explicit fallbackItemId wins. With fallback 0, an entry matches when its kind
                // equals scopeType and either its secondary text, resolved with "default", equals
                // scopeKey, or scopeKey is blank and the entry has no secondary text. A later
                // match overwrites an earlier one.
                if (fallbackItemId == itemId) {
                    matchedId = itemId;
                } else if (fallbackItemId == 0
                        && scopeType == def.kind
                        && ((def.secondary.hasText()
                        && scopeKey != null
                        && scopeKey.equals(TextResolver.resolveText(def.secondary, "default")))
                        || (StringUtils.isBlank(scopeKey)
                        && !def.secondary.hasText()))) {
                    matchedId = itemId;
                }
            }

            index++;
        }

        // With no match, the group is made non-exclusive for a moment so that each item can be
        // unchecked on its own, and exclusivity is then restored.
        if (matchedId > 0) {
            if (isNavigationView) {
                ((NavigationBarView) container).setSelectedItemId(matchedId);
            }
            selectedItemId = matchedId;

        } else {
            if (isNavigationView) {
                NavigationBarView nb = (NavigationBarView) container;
                nb.getMenu().setGroupCheckable(0, true, false);
                for (int i = 0; i < nb.getMenu().size(); i++) {
                    nb.getMenu().getItem(i).setChecked(false);
                }
                nb.getMenu().setGroupCheckable(0, true, true);
            }
            selectedItemId = 0;
        }
    }

    public final void populateBottomBar(MenuItemType scopeType, String scopeKey) {

        // Nothing is built unless styleOverrides has entries and is enabled.
        if (getSettings().styleOverrides.isEmpty() || !getSettings().styleOverrides.enabled) return;

        // The parent is the nav_com view in landscape layouts that contain one, and otherwise the
        // bottom container; the method stops if that parent or the Activity is missing.
        ViewGroup container = null;
        if (this.hasLandscapeContainer()) {
            ViewGroup rootLayout = getMainContainer();
            if (rootLayout != null) {
                container = rootLayout.findViewById(R.id.nav_com);
            }
        } else {
            container = getBottomBarContainer();
        }

        FragmentActivity act = getActivity();
        if (container == null || act == null) return;

        ViewGroup newBar = this.createBarView(act);

        container.addView(newBar);

        // Fallback 0 lets scopeType and scopeKey choose the initial selection.
        this.populateNavigation(newBar, scopeType, scopeKey, 0);

        // The listener is attached after populating, so setSelectedItemId during population does
        // not call onNavigationItemSelected.
        if (newBar instanceof NavigationBarView) {
            ((NavigationBarView) newBar).setOnItemSelectedListener(this);
        }

        bottomBar  = newBar;
        barVisible = true;

        // Runs after bottomBar is assigned because applyBarColors reads that field.
        this.applyBarColors();

        this.requestInsets();

        // In landscape the divider is hidden unless something else in the bottom container is
        // visible; in portrait it is shown above the bar.
        if (this.hasLandscapeContainer()) {
            this.hideTopDividerIfEmpty();
        } else {
            this.showTopDivider();
        }
    }

    /**
     * Layout hooks that return null in the base. ensureTopDivider and hideTopDividerIfEmpty use
     * the bottom container without a null check.
     */
    public LinearLayout getBottomBarContainer() { return null; }

    public LinearLayout getMainContainer() { return null; }

    public final Typeface getTypeface(SettingsProvider appState, String targetKey) {

        return FontUtils.INSTANCE.typefaceForSelector(appState, getContext(), targetKey);
    }

    /**
     * Applies the selector font, then the text colour (grey by default) and a background with a
     * 5px corner radius (white by default). The 1px stroke uses the fill colour, so no separate
     * border shows.
     */
    public static void applyTextStyle(ReaderSession appState, TextView target, String cssClass, Typeface baseTypeface) {
        FontUtils.applySelectorStyle(appState, target, cssClass, baseTypeface);

        ReaderSettings settings = appState.readerSettings;
        int textColor = AppUtils.parseColorOrDefault(Color.GRAY, settings.getStyleValue(cssClass, "color"));
        target.setTextColor(textColor);

        int bgColor = AppUtils.parseColorOrDefault(Color.WHITE,
                settings.getStyleValue(cssClass, "background-color"));
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(bgColor);
        shape.setCornerRadius(5f);
        shape.setStroke(1, bgColor);
        target.setBackground(shape);
    }

    public final ViewGroup createBarView(@NonNull FragmentActivity activity) {

        ViewGroup barView;

        // Landscape gets a vertical column with wrap width for nav_com. Portrait gets a full-width
        // BottomNavigationView that always shows labels and uses the same text style for active
        // and inactive items, so the selected label does not change size. Both layouts animate
        // changes to their children.
        if (this.hasLandscapeContainer()) {
            LinearLayout layout = new LinearLayout(activity);
            layout.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setLayoutTransition(new LayoutTransition());
            barView = layout;

        } else {
            BottomNavigationView bnv = new BottomNavigationView(activity);
            bnv.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            bnv.setLabelVisibilityMode(BottomNavigationView.LABEL_VISIBILITY_LABELED);
            bnv.setItemTextAppearanceInactive(R.style.tov_fa_normal_text);
            bnv.setItemTextAppearanceActive(R.style.tov_fa_normal_text);
            bnv.setItemTextAppearanceActiveBoldEnabled(false);
            bnv.setLayoutTransition(new LayoutTransition());
            barView = bnv;
        }

        return barView;
    }

    public final void ensureTopDivider() {
        // Created once and inserted as the first child so that it sits above the bar.
        if (topDivider != null) return;

        View divider = new View(this.getActivity());
        ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, this.dpToPx(4));
        params.setMargins(0, 0, 0, 0);
        divider.setLayoutParams(params);
        divider.setPadding(0, 0, 0, 0);

        getBottomBarContainer().addView(divider, 0);
        topDivider = divider;

        this.applyGradientBackground(divider);
    }

    public final void applyGradientBackground(View target) {
        if (target == null) return;

        // The gradient runs from the ui.background colour at the top to the preset's
        // ToolbarShadowColor at the bottom. Both must be valid colour strings, since
        // Color.parseColor throws IllegalArgumentException otherwise.
        String  colorDarkToken = "ToolbarShadowColor";
        int[] colors = new int[]{
                Color.parseColor(getSettings().getStyleValue("ui.background", "background-color")),
                Color.parseColor(getSettings().fontRegistry.getString(colorDarkToken, getSettings().getPresetName()))
        };

        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        gradient.setDither(true);
        target.setBackground(gradient);
    }

    //endregion

    //region Orientation

    public boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * True only in landscape when the main container includes a nav_com view; this choice decides
     * the bar type and its parent everywhere in this class.
     */
    public final boolean hasLandscapeContainer() {
        return isLandscape() && this.getMainContainer() != null
                && this.getMainContainer().findViewById(R.id.nav_com) != null;
    }

    public final void lockPortrait() {
        Activity activity = this.getActivity();
        if (activity != null) {
            // SENSOR_PORTRAIT still allows both portrait directions.
            activity.setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            Log.i("Orientation", "Screen orientation locked to Portrait");
        }
    }

    public final void unlockOrientation() {
        Activity activity = this.getActivity();
        if (activity != null) {
            // UNSPECIFIED hands the orientation choice back to the system.
            activity.setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            Log.i("Orientation", "Screen orientation unlocked");
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        FragmentActivity activity = this.getActivity();

        // Picks the parent for the new orientation the same way populateBottomBar does.
        ViewGroup container = null;
        if (this.hasLandscapeContainer()) {
            ViewGroup rootLayout = getMainContainer();
            if (rootLayout != null) {
                container = rootLayout.findViewById(R.id.nav_com);
            }
        } else {
            container = getBottomBarContainer();
        }

        // Rebuilds only if a bar already existed. The old bar is removed when its parent is a
        // LinearLayout and is replaced by a view of the type the new orientation needs.
        if (bottomBar != null && activity != null && container != null) {

            ViewParent parent = bottomBar.getParent();
            if (parent instanceof LinearLayout) {
                ((LinearLayout) parent).removeView(bottomBar);
            }
            ViewGroup newBar = this.createBarView(activity);

            container.addView(newBar);
            // Passing selectedItemId as the fallback reselects the same id, which stays valid
            // because ids come from list positions.
            this.populateNavigation(newBar, null, "", selectedItemId);

            if (newBar instanceof NavigationBarView) {
                ((NavigationBarView) newBar).setOnItemSelectedListener(this);
            }
            newBar.setVisibility(barVisible ? View.VISIBLE : View.GONE);
            bottomBar = newBar;
            this.applyBarColors();
            this.requestInsets();
            if (barVisible) {
                if (this.hasLandscapeContainer()) {
                    this.hideTopDividerIfEmpty();
                } else {
                    this.showTopDivider();
                }
            }
        }
        // Insets are requested even when no rebuild happened.
        this.requestInsets();
    }

    public final void setOrientationOnUi(int orientation) {
        BaseActivity activity = (BaseActivity) this.getActivity();
        if (activity != null) {
            activity.runOnUiThread(new DelayedTask(activity, orientation, 0));
        }
    }

    //endregion

    //region Utilities

    public final AssetManager getAssetManager() {
        Activity activity = this.getActivity();
        if (activity != null) {
            return activity.getAssets();
        }
        return null;
    }

    /**
     * The audio key-value store is the settings' featureFlags map; prepareAudio resets
     * audio-download-needed in it.
     */
    public final MarkupStyleMap getAudioStore() {
        ReaderSettings settings = this.getSettings();
        if (settings != null) {
            return settings.featureFlags;
        }
        return null;
    }

    public final AppApplication getAppApplication() {
        Context context = this.getActivity();
        if (context != null) {
            return (AppApplication) context.getApplicationContext();
        }
        return null;
    }

    public final SettingsProvider getAppStore() {
        AppApplication app = this.getAppApplication();
        if (app != null) {
            return app.appState;
        }
        return null;
    }

    public final ReaderSettings getSettings() {
        SettingsProvider appState = this.getAppStore();
        if (appState != null) {
            // Requires appState to be a ReaderSession; any other SettingsProvider throws
            // ClassCastException here.
            return ((ReaderSession) appState).readerSettings;
        }
        return null;
    }

    public final SettingsList getVerseSettings() {
        ReaderSettings settings = this.getSettings();
        if (settings != null) {
            return settings.getSettings();
        }
        return null;
    }

    public final void postBarAction(MessageInfo action) {
        BaseActivity activity = (BaseActivity) this.getActivity();
        if (activity != null) {
            // Both post methods send a DeferredAction with the Activity and the action; they
            // differ only in the last argument, 1 here and 0 in postBarActionDeferred.
            activity.runOnUiThread(new DeferredAction(activity, action, 1));
        }
    }

    public final void postBarActionDeferred(MessageInfo barAction) {
        BaseActivity activity = (BaseActivity) this.getActivity();
        if (activity != null) {
            activity.runOnUiThread(new DeferredAction(activity, barAction, 0));
        }
    }

    public final void logDebug(String message) {
        // For a subclass named Foo with instanceId 3, the tag is AB-Foo-3.
        String tag = "AB-" + this.getClass().getSimpleName() + "-" + instanceId;
        Log.d(tag, message);
    }

    public final boolean isActivityActive() {
        BaseActivity activity = (BaseActivity) this.getActivity();
        // Active means attached, with the Activity's backEnabled flag set.
        return activity != null && activity.backEnabled;
    }

    public final int getThemeColor(int defaultColor, String cssClass, String property) {
        // Unlike the neighbouring getters, this does no null check, so it needs an attached
        // fragment.
        ReaderSession appState = (ReaderSession) this.getAppStore();
        String cssValue  = appState.readerSettings.getStyleValue(cssClass, property);
        return AppUtils.parseColorOrDefault(defaultColor, cssValue);
    }

    public final boolean hasFeature(String key) {
        SettingsProvider appState = getAppStore();
        if (appState != null) {
            // The value comes from settingsMap; the result is false when detached.
            return ((ReaderSession) appState).readerSettings.settingsMap.getBoolean(key);
        }
        return false;
    }

    public final boolean hasBar() {
        return bottomBar != null;
    }

    public final int prepareAudio(MediaItem2 mediaItem, AudioEngine audioEngine) {

        // The result is 2 only when the branch for ordinals 2 to 4 finds an unselected item
        // without stream access; every other path, including a null item, gives 1. A result of 1
        // with an engine that is not ready shows an error.
        int result;
        if (mediaItem != null) {
            ResourceEntry source = this.resolveAudioSource(mediaItem);
            // The title is preferred and the file name is the fallback; the label names the asset
            // file or the final segment of the stream URL.
            String label = StringUtils.isNotBlank(mediaItem.title)
                    ? mediaItem.title : mediaItem.fileName;

            boolean success = false;
            // The flag is reset before every attempt.
            this.getAudioStore().putBoolean("audio-download-needed", false);

            // A null source counts as ASSETS. The switch uses ordinal rather than the constant, so
            // reordering ResourceType changes which branch runs.
            ResourceType sourceType = source != null ? source.type : ResourceType.ASSETS;
            switch (sourceType.ordinal()) {
                case 1:
                    // Ordinal 1 resolves the label with the "audio" argument and loads it through
                    // the AssetManager. A failure shows an error, but the result is still 1.
                    String path = AppUtils.resolveAssetPath(this.getContext(), label, "audio");
                    success = audioEngine.load(this.getAssetManager(), path);
                    if (!success) {
                        this.showErrorOnUi("Failed to open audio file: ");
                    }
                    result = 1;
                    break;

                case 2:
                case 3:
                case 4:
                    result = 2;
                    if (mediaItem.selected) {
                        String contentUri = mediaItem.mimeType;
                        if (StringUtils.isNotBlank(contentUri)) {
                            this.getContext();
                            Player player = audioEngine.player;
                            if (player != null) {
                                String scheme = !contentUri.startsWith("content://")
                                        ? "file://" + contentUri : contentUri;

                                MediaItem mediaItemObj = MediaItem.fromUri(Uri.parse(scheme));

                                player.addMediaItem(mediaItemObj);

                                success = true;
                            }
                            if (!success) {
                                this.showErrorOnUi("Failed to prepare audio file");
                            }
                        }
                        result = 1;
                    } else {
                        // An unselected item streams only when the store allows stream access for
                        // this source and audio. Otherwise nothing is queued and the result stays
                        // 2.
                        if (this.getAppStore().usesStreamAccess(source, MediaType2.AUDIO)) {

                            Log.i("AB-Audio", "Preparing audio file for streaming: "
                                    + StringUtils.getFileName(label));

                            // Without a stream URL, build one from the download location.
                            if (!StringUtils.isNotBlank(mediaItem.description)) {
                                // Only DOWNLOAD sources build a URL. A slash is added when the
                                // base lacks a trailing one, the label follows, and spaces become
                                // %20. The URL is stored in mediaItem.description, so later calls
                                // skip this step.
                                if (source.type == ResourceType.DOWNLOAD) {
                                    String baseUrl = source.description;
                                    mediaItem.description = androidx.concurrent.futures.a_2.n(baseUrl)
                                            .append(baseUrl.endsWith("/") ? "" : "/")
                                            .append(label)
                                            .toString().replaceAll(" ", "%20");
                                }
                            }

                            String description = mediaItem.description;

                            Log.d("AB-Audio", "Stream URL: " + description);

                            Player player = audioEngine.player;
                            if (player != null) {

                                MediaItem mediaItemObj = MediaItem.fromUri(Uri.parse(description));

                                player.addMediaItem(mediaItemObj);

                                success = true;
                            }
                            result = 1;
                        }
                    }
                    break;

                default:
                    result = 1;
                    break;
            }
            // Priority is set and prepare is called only after a successful load or queueing.
            if (success) {
                audioEngine.setPriority(mediaItem.priority);
                // The queued media is prepared; the engine's onPrepared callback follows.
                audioEngine.prepare();
            }
        } else {
            result = 1;
        }
        if (result == 1 && !audioEngine.isReady()) {
            this.showErrorOnUi("Failed to prepare audio file");
            return 1;
        }
        return result;
    }

    public final void showError(String message) {
        Activity activity = this.getActivity();
        if (activity != null) {
            View rootView = activity.findViewById(android.R.id.content);
            // Shows a short Snackbar anchored to the Activity's content root.
            Snackbar.make(rootView, message, Snackbar.LENGTH_SHORT).show();
        }
    }

    public final void showErrorOnUi(String message) {
        Activity activity = this.getActivity();
        if (activity != null) {
            // This and the next three helpers post their runnable on the UI thread and do nothing
            // when the fragment is detached.
            activity.runOnUiThread(new com.google.common.util.concurrent.z_2(1, this, message, false));
        }
    }

    public final void showMessageOnUi(String message) {
        BaseActivity activity = (BaseActivity) this.getActivity();
        if (activity != null) {
            activity.runOnUiThread(new DualDispatchRunnable(activity, message, 0));
        }
    }

    public final void showDialogOnUi(String title, String message) {
        BaseActivity activity = (BaseActivity) this.getActivity();
        if (activity != null) {
            activity.runOnUiThread(new DispatchRunnable(1, title, activity, message));
        }
    }

    public final void refreshActivityUi() {
        BaseActivity activity = (BaseActivity) this.getActivity();
        if (activity != null) {
            activity.runOnUiThread(new app.ui.DispatchRunnable(0, activity));
        }
    }

    public final int dpToPx(int dpValue) {
        // Passes the current Activity to AppUtils, and that Activity is null once the fragment is
        // detached.
        return AppUtils.dpToPx(this.getActivity(), dpValue);
    }

    public final CustomisedWebView createWebView(int contentId) {
        AppApplication application = this.getAppApplication();
        FragmentActivity activity = this.getActivity();
        // Delegates to AppApplication.createWebView with the Activity and contentId.
        return AppApplication.createWebView(activity, contentId);
    }

    public int getNavigationBarHeight() {
        return AppUtils.getScreenWidth(this.getActivity());
    }

    /**
     * Finds the ResourceEntry for the item; getAppStore is not null-checked, so the fragment must
     * be attached.
     */
    public final ResourceEntry resolveAudioSource(MediaItem2 mediaItem) { return this.getAppStore().findBook(mediaItem); }

    //endregion

    /**
     * Called on every navigation fragment when the theme or text appearance changes
     * (BaseReaderActivity2.onAfterRestore). Screens that draw with theme colours override it
     * (TextOnImageFragment does); the base redraws its own bottom bar, then the subclass restyles
     * itself in onBarStyleApplied.
     */
    public void refreshAppearance() {
        // applyBarColors returns early when no bar exists, but onBarStyleApplied still runs.
        applyBarColors();
        onBarStyleApplied();
    }
}
