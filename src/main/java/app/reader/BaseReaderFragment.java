/*
 * Base fragment for reader screens. It reads the shared reader session from the application once
 * and keeps it. It draws theme-tinted border images, loaded from assets and cached per image path,
 * preset and pane, around the content. It also builds the search input buttons from settings,
 * prepares audio and decides whether audio may download, logs share events, and names export
 * files. Borders need `addTopBorderRow` and `addBottomBorderRow` to create the views before
 * `applyBorders` runs. `applyBorders` goes through `loadBorderImage`, which tints each image with
 * `tintBorderDrawable` and `replaceColor` and sizes it with `applyImageSize`. The host activity
 * must implement the listener interfaces checked in `onAttach`.
 */
package app.reader;

import app.analytics.AnalyticsTracker;
import app.captions.Edge;
import app.captions.ItemBucket;
import app.captions.Orientation;
import app.captions.PlacementItem;
import app.captions.PlacementList;
import app.captions.DownloadPolicy;
import app.captions.ResourceEntry;
import app.captions.StringPair;
import app.permissions.BooleanHolder;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.bririvan.zh.tov.bible.AppApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.renvaren.app.lib.common.ai.AIManager;
import org.renvaren.app.lib.common.analytics.AnalyticsEventBase;
import org.renvaren.app.lib.common.analytics.AnalyticsEventShareContent;

import app.ui.NavigationListener;
import app.ui.BaseNavigationFragment;
import app.ui.ClickHandler;
import app.ui4.BaseActivity;
import app.ui4.FileManager;
import app.ui4.FontUtils;
import app.ui5.BackgroundTrackingTextView;
import app.ui5.ItemActionListener;
import app.ui5.LoadingDialog;
import app.reader2.BookDocument;
import app.reader2.BookModel;
import app.reader2.PlaybackState;
import app.reader2.ReaderSession;
import app.reader2.ScriptureReference;
import app.reader2.Section;
import app.settings.SettingsProvider;
import app.settings2.ReaderSettings;
import app.settings2.ViewerSettings;
import app.feed.CallbackAdapter;
import app.feed.TextFormat;
import app.main.DataManager;
import app.media.AudioEngine;
import app.media.AudioState;
import app.media2.AudioDownloadManager;
import app.media2.MediaItem2;
import app.media2.PlayerPool;
import app.media2.PlayerSlot;
import app.html.PaneMode;
import app.menu.MenuItemType;
import app.util3.StringUtils;
import app.network.AppUtils;
import app.theme.ThemeUtils;
import app.fonts.FeatureFlags;
import app.keyboard.KeyboardMap;

/**
 * Subclasses turn on border and search features by overriding `isSearchEnabled`,
 * `useCompactSearch` and `getFragmentType`. Most getters return null or a neutral value while the
 * fragment has no activity or application.
 */
public abstract class BaseReaderFragment extends BaseNavigationFragment {
    /**
     * The border views are created by `addTopBorderRow` and `addBottomBorderRow` and filled by
     * `loadBorderImage`. A view that was never assigned stays null, and `loadBorderImage` skips
     * that edge.
     */
    public ImageView topBorder;
    public ImageView bottomLeftCorner;
    /**
     * Holds the `StringPair` of each search button, in the same order as `searchButtonViews`, so
     * the same index pairs a button's data with its view.
     */
    public ArrayList searchButtonItems;
    /**
     * Selects the pane: 0 is the first pane and anything else the second. It picks the pane
     * background in two-pane mode and is part of the border image cache key.
     */
    public int paneIndex;
    public LoadingDialog loadingDialog;
    /**
     * Null until `buildSearchButtons` has created buttons. `refreshSearchButtons` does nothing
     * while it is null.
     */
    public ArrayList searchButtonViews;
    public Typeface searchTypeface;
    public ImageView topLeftCorner;
    public ImageView topRightCorner;
    public ImageView leftBorder;
    public ImageView rightBorder;
    public ImageView bottomBorder;
    public ImageView bottomRightCorner;
    /**
     * Filled lazily by `getBookContext`. `getLibraryStore` and `getCurrentSection` read this field
     * directly, so they return null until `getBookContext`, `hasReaderState` or `getConfig` has
     * run once.
     */
    public ReaderSession readerState;
    public FragmentDestroyedListener fragmentListener;
    public BookListener reloadListener;

    /**
     * Starts with no dialog, no search buttons, no search typeface and the first pane.
     */
    public BaseReaderFragment() {
        this.loadingDialog = null;
        this.searchButtonViews = null;
        this.searchTypeface = null;
        this.paneIndex = 0;
    }

    /**
     * Replaces the current selection with `text` and puts the caret right after it. Example:
     * "abcd" with selection 1..3 and text "X" gives "aXd" with the caret at 2. It assumes a real
     * selection with start not after end, because substring fails on a negative index.
     */
    public static void insertTextAtCursor(String text, EditText editText) {
        String currentText = editText.getText().toString();
        int cursorPos = editText.getSelectionStart();
        String newText = currentText.substring(0, cursorPos) + text + currentText.substring(editText.getSelectionEnd());
        editText.setText(newText);
        editText.setSelection(cursorPos + text.length());
    }

    /**
     * Null-safe, so callers can toggle border views that were never created.
     */
    public static void setImageVisibility(ImageView imageView, int visibility) {
        if (imageView != null) {
            imageView.setVisibility(visibility);
        }
    }

    /**
     * Sets the view's size from the drawable's intrinsic pixels and returns the params it applied.
     * Mode 1 scales the height, mode 2 the width and mode 3 both. Mode 4 scales the width and
     * keeps the aspect ratio. Mode 5 sets the height to `value` as given. Any other mode leaves
     * the params unchanged but still reapplies them. Results are cut to int.
     */
    public static ViewGroup.LayoutParams applyImageSize(ImageView imageView, Drawable drawable, int sizeMode, float fixedWidth, float fixedHeight, int value) {
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        switch (sizeMode) {
            case 1:
                params.height = (int) (drawable.getIntrinsicHeight() * fixedHeight);
                break;
            case 2:
                params.width = (int) (drawable.getIntrinsicWidth() * fixedWidth);
                break;
            case 3:
                params.width = (int) (drawable.getIntrinsicWidth() * fixedWidth);
                params.height = (int) (drawable.getIntrinsicHeight() * fixedHeight);
                break;
            // Example: a 40x20 drawable with fixedWidth 1.5 gives width 60. The ratio is 2.0, so
            // the height is 30.
            case 4:
                float fixedWidth2 = (float) drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight();
                params.width = (int) (drawable.getIntrinsicWidth() * fixedWidth);
                params.height = (int) (params.width / fixedWidth2);
                break;
            case 5:
                params.height = value;
                break;
        }
        imageView.setLayoutParams(params);
        return params;
    }

    /**
     * Recolors matching pixels in place, so the bitmap must be mutable. `setPixel` throws on an
     * immutable bitmap, which is why `tintBorderDrawable` passes a mutable copy.
     */
    public static void replaceColor(Bitmap bitmap, int colorToReplace, int newColor, int tolerance) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                int pixelColor = bitmap.getPixel(x, y);
                // A tolerance of 0 or less needs an exact ARGB match. Otherwise both colors must
                // have nonzero alpha, and each RGB channel must be within the tolerance while the
                // pixel's own alpha is ignored. Example: with tolerance 20 and white as the
                // target, (240,250,255) matches because the channel gaps are 15, 5 and 0. A
                // matching pixel becomes `newColor` in full, alpha included.
                boolean matches = tolerance <= 0
                        ? pixelColor == colorToReplace
                        : pixelColor >> 24 != 0
                        && colorToReplace >> 24 != 0
                        && Math.abs(Color.red(pixelColor) - Color.red(colorToReplace)) <= tolerance
                        && Math.abs(Color.green(pixelColor) - Color.green(colorToReplace)) <= tolerance
                        && Math.abs(Color.blue(pixelColor) - Color.blue(colorToReplace)) <= tolerance;
                if (matches) {
                    bitmap.setPixel(x, y, newColor);
                }
            }
        }
    }

    /**
     * Returns null when there is no document, and only then asks the document for the section's
     * media.
     */
    public static PlaybackState findItem(BookDocument document, Section section) {
        return document != null ? document.getPageMedia(section) : null;
    }

    /**
     * Returns the activity's available height from `AppUtils`, not a width, or 0 when detached.
     * `applyBorders` divides by the placement size with this value.
     */
    public final int getViewportWidth() {
        BaseActivity activityApplication = (BaseActivity) getActivity();
        return activityApplication != null ? AppUtils.getAvailableHeight(activityApplication) : 0;
    }

    /**
     * The base class returns false, which turns off `applyBorders` until a subclass overrides
     * this.
     */
    public boolean isSearchEnabled() {
        return false;
    }

    /**
     * The kind of screen; each screen that needs telling apart returns its own number.
     */
    public int getFragmentType() {
        return 0;
    }

    /** The page number the activity tracks for this screen is its kind. */
    @Override
    public int getExtraBottomPadding() {
        return getFragmentType();
    }

    /**
     * Skips the call when there is no dialog, the fragment is detached, or the activity is already
     * destroyed, so no dialog is dismissed from a window that is gone.
     */
    public final void dismissLoadingDialog() {
        Activity activity;
        if (loadingDialog == null || (activity = (BaseActivity) getActivity()) == null || activity.isDestroyed()) {
            return;
        }
        loadingDialog.dismiss();
    }

    @Override
    public final boolean shouldShowItem(MenuItemType item) {
        // Only the menu entries with ordinals 5, 11 and 13 depend on the reader session's content.
        // Every other item always shows.
        switch (item.ordinal()) {
            case 5:
                return getBookContext().hasChapterContent();
            case 11:
                return getBookContext().hasHighlights();
            case 13:
                return getBookContext().hasLockedBooks();
            default:
                return true;
        }
    }

    /**
     * Right-to-left only when the "layout-direction" flag is 1. A missing flag reads as 0, which
     * means left-to-right.
     */
    public final boolean isRtlLayout() {
        return getConfig().featureFlags.getInt(0, "layout-direction") == 1;
    }

    /**
     * Maps the "audio-download-mode" setting to a `DownloadPolicy`. An unknown or empty value
     * gives no policy and so false.
     */
    public final boolean shouldDownloadAudio() {
        DownloadPolicy audioDownloadMode = null;
        String value = getConfig().getSettings().getString("audio-download-mode", "");
        if (value != null) {
            audioDownloadMode = (DownloadPolicy) DownloadPolicy.BY_VALUE.get(value);
        }
        if (audioDownloadMode == null) {
            return false;
        }
        // Policy ordinal 1 always allows the download. Ordinal 2 allows it only on Wi-Fi. Every
        // other policy refuses it.
        switch (audioDownloadMode.ordinal()) {
            case 1:
                return true;
            case 2:
                boolean isWifiAvailable = false;
                // When detached there is no context to ask for connectivity, so the answer is no
                // download.
                if (getContext() == null) {
                    return false;
                }
                ConnectivityManager connectivityManager = (ConnectivityManager) requireContext().getSystemService("connectivity");
                if (connectivityManager == null) {
                    return false;
                }
                // From API 23 the active network must use Wi-Fi transport and have the internet
                // and validated capabilities (1, 12 and 16 in `NetworkCapabilities`). Older
                // releases only check that the active `NetworkInfo` is connected and of type
                // Wi-Fi.
                if (Build.VERSION.SDK_INT >= 23) {
                    Network network = connectivityManager.getActiveNetwork();
                    if (network == null) {
                        return false;
                    }
                    NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
                    if (networkCapabilities != null && networkCapabilities.hasTransport(1) && networkCapabilities.hasCapability(12) && networkCapabilities.hasCapability(16)) {
                        isWifiAvailable = true;
                    }
                } else {
                    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                    if (networkInfo != null) {
                        if (networkInfo.isConnected()) {
                            if (networkInfo.getType() == 1) {
                                isWifiAvailable = true;
                            }
                        }
                    }
                }
                return isWifiAvailable;
        }
        return false;
    }

    /**
     * A square screen counts as landscape here, because height <= width. `isPortrait` uses a
     * strict > instead, so exactly one of the two is true while attached, and both are false when
     * detached.
     */
    @Override
    public final boolean isLandscape() {
        BaseActivity activityApplication = (BaseActivity) getActivity();
        return activityApplication != null && AppUtils.getScreenHeight(activityApplication) <= AppUtils.getScreenWidth(activityApplication);
    }

    /**
     * Reads the enabled flag from the application's reader speech settings. Without an application
     * it is false.
     */
    public final boolean isSyncEnabled() {
        AppApplication application = getAppApplication();
        return application != null && ((FeatureFlags) application.appState.readerSettings.speechSettings.name).enabled;
    }

    /**
     * Also fills `readerState` as a side effect of calling `getBookContext`.
     */
    public final boolean hasReaderState() {
        return getBookContext() != null;
    }

    /**
     * The base class uses scrolling rows of search buttons. Returning true switches
     * `buildSearchButtons` to the right-aligned compact rows.
     */
    public boolean useCompactSearch() {
        return false;
    }

    public final boolean isPortrait() {
        BaseActivity activityApplication = (BaseActivity) getActivity();
        return activityApplication != null && AppUtils.getScreenHeight(activityApplication) > AppUtils.getScreenWidth(activityApplication);
    }

    public final boolean hasSelectedKb() {
        BookModel librarySource = getBookContext().getFirstPanelBook();
        if (librarySource == null) {
            return false;
        }
        boolean hasMultipleSources = StringUtils.isNotBlank(librarySource.defaultStyle.suffix);
        if (!hasMultipleSources) {
            return false;
        }
        getPreferenceManager().getClass();
        return false;
    }

    /**
     * Loads the border image for one edge into its view and returns the layout params applied. It
     * returns null when no image fits the edge, when the edge has no view, or when the image could
     * not be sized.
     */
    public final ViewGroup.LayoutParams loadBorderImage(Edge edge, int sizeMode, float fixedWidth, float fixedHeight, int value) {
        // Border images are set per orientation, so rotating the screen can pick a different image
        // for the same edge.
        Orientation orientation = isPortrait() ? Orientation.PORTRAIT : Orientation.LANDSCAPE;

        // Try to find a matching image
        PlacementItem border = null;
        // Takes the first placement whose edge and anchor both match. Later duplicates are
        // ignored.
        ArrayList images = getBookContext().readerSettings.getExtras();
        for (Object entry : images) {
            PlacementItem image = (PlacementItem) entry;
            if (image.edge == edge && image.anchor == orientation) {
                border = image;
                break;
            }
        }

        String imagePath = border != null ? border.path : "";
        boolean rtl = isRtlLayout();
        ImageView view;
        // In right-to-left layouts the left and right borders swap views, and so do the corners,
        // so a "left" image always sits on the reading-start side.
        switch (edge.ordinal()) {
            case 0:
                view = topBorder;
                break;
            case 1:
                view = rtl ? rightBorder : leftBorder;
                break;
            case 2:
                view = rtl ? leftBorder : rightBorder;
                break;
            case 3:
                view = bottomBorder;
                break;
            case 4:
                view = rtl ? topRightCorner : topLeftCorner;
                break;
            case 5:
                view = rtl ? bottomRightCorner : bottomLeftCorner;
                break;
            case 6:
                view = rtl ? topLeftCorner : topRightCorner;
                break;
            case 7:
                view = rtl ? bottomLeftCorner : bottomRightCorner;
                break;
            default:
                view = null;
                break;
        }
        // Both a blank path and a missing view end the call before any asset or cache access.
        if (!StringUtils.isNotBlank(imagePath) || view == null) {
            return null;
        }
        // The preset name and pane index are appended to the path, so the same asset gets its own
        // tinted drawable for each theme preset and each pane.
        String cacheKey = androidx.concurrent.futures.a_2.o(imagePath, "_").append(getConfig().getPresetName()).append("_").append(this.paneIndex).toString();
        DataManager pageCache = getPageCache();
        // The cache map is created on first use. A hit reuses the tinted drawable and only
        // reapplies the size, which skips both decoding and pixel recoloring.
        if (pageCache.pendingMap == null) {
            pageCache.pendingMap = new HashMap<>();
        }
        Drawable cachedDrawable = (Drawable) pageCache.pendingMap.get(cacheKey);
        if (cachedDrawable != null) {
            ViewGroup.LayoutParams params = applyImageSize(view, cachedDrawable, sizeMode, fixedWidth, fixedHeight, value);
            view.setBackground(cachedDrawable);
            return params;
        }
        ViewGroup.LayoutParams params = null;
        // Opens the asset, tints it, sizes the view and caches the result. The inner catch closes
        // the stream, records any close failure as suppressed, and rethrows the first error.
        try {
            InputStream ins = getAssetManager().open(imagePath);
            try {
                // `tintBorderDrawable` expects a `BitmapDrawable`, because it casts the decoded
                // drawable to get the bitmap.
                BitmapDrawable drawable = tintBorderDrawable(Drawable.createFromStream(ins, null));
                params = applyImageSize(view, drawable, sizeMode, fixedWidth, fixedHeight, value);
                view.setBackground(drawable);
                DataManager cache = getPageCache();
                if (cache.pendingMap == null) {
                    cache.pendingMap = new HashMap<>();
                }
                cache.pendingMap.put(cacheKey, drawable);
            } catch (Throwable loadError) {
                if (ins != null) {
                    try {
                        ins.close();
                    } catch (Throwable closeError) {
                        loadError.addSuppressed(closeError);
                    }
                }

                throw loadError;
            }
            if (ins != null) {
                ins.close();
            }
            return params;
        } catch (IOException e) {
            Log.e("Images", "Failed to load border image: " + e.getMessage());
            return params;
        }
    }

    /**
     * Works only when `isSearchEnabled` is true, and only on views created by the border-row
     * methods. Each corner is sized first, because the straight top and bottom edges take the
     * corner's resulting height (mode 5) so the strip lines up with its corners.
     */
    public final void applyBorders() {
        if (this.isSearchEnabled()) {
            PlacementList placementList = this.getConfig().getExtras();
            float horizontalScale;
            float leftHorizontalScale;
            // Portrait with a taller-than-wide placement: the horizontal scale is available width
            // / placement width. Example: 1080 / 540 gives 2.0, so a 20 px wide corner becomes 40
            // px. Otherwise the available width is divided by the placement height.
            if (this.isPortrait() && placementList.width < placementList.height) {
                BaseActivity rightHorizontalScale = (BaseActivity) this.getActivity();
                leftHorizontalScale = (float) (rightHorizontalScale != null ? AppUtils.getAvailableWidth(rightHorizontalScale) : 0);
                horizontalScale = leftHorizontalScale / (float) placementList.width;
                leftHorizontalScale = (float) this.getViewportWidth();
                leftHorizontalScale /= (float) placementList.height;
            } else {
                BaseActivity leftBorderParams = (BaseActivity) this.getActivity();
                horizontalScale = (float) (leftBorderParams != null ? AppUtils.getAvailableWidth(leftBorderParams) : 0);
                horizontalScale /= (float) placementList.height;
                leftHorizontalScale = (float) this.getViewportWidth() / (float) placementList.width;
            }

            ViewGroup.LayoutParams cornerParams = this.loadBorderImage(Edge.TOP_LEFT, 4, horizontalScale, 0.0F, 0);
            if (cornerParams != null) {
                this.loadBorderImage(Edge.TOP, 5, 0.0F, 0.0F, cornerParams.height);
            }

            this.loadBorderImage(Edge.TOP_RIGHT, 4, horizontalScale, 0.0F, 0);
            // The side borders use mode 2, which scales only the width. The second scale passed
            // here does not affect their size.
            this.loadBorderImage(Edge.LEFT, 2, horizontalScale, leftHorizontalScale, 0);
            this.loadBorderImage(Edge.RIGHT, 2, horizontalScale, leftHorizontalScale, 0);
            cornerParams = this.loadBorderImage(Edge.BOTTOM_LEFT, 4, horizontalScale, 0.0F, 0);
            if (cornerParams != null) {
                this.loadBorderImage(Edge.BOTTOM, 5, 0.0F, 0.0F, cornerParams.height);
            }

            this.loadBorderImage(Edge.BOTTOM_RIGHT, 4, horizontalScale, 0.0F, 0);
        }
    }

    public void onSearchTextChanged(String filterText) {
    }

    /**
     * Logs and builds a share event only when a reference is given and analytics are enabled in
     * the settings. Book collection, book plus chapter, and verses are each added only when
     * present.
     */
    public final void trackShareContent(String contentType, ScriptureReference ref) {
        SettingsProvider appData = this.getAppStore();
        if (ref != null && ((ReaderSession) appData).readerSettings.analytics.enabled) {
            Log.i("AB-Analytics", "TrackShareContent: type=" + contentType + ", ref=" + ref.format());
            AnalyticsEventBase event = new AnalyticsEventShareContent();
            event.withAttribute("contentType", contentType);
            if (StringUtils.isNotBlank(ref.prefix)) {
                event.withAttribute("bookCol", ref.prefix);
            }

            if (StringUtils.isNotBlank(ref.book)) {
                event.withAttribute("bookId", ref.book);
                event.withAttribute("chapter", Integer.toString(ref.startChapter));
            }

            if (ref.hasVerses()) {
                event.withAttribute("verse", ref.formatVerses());
            }

            AnalyticsTracker tracker = this.getAppApplication().analyticsTracker;
            if (tracker.isActive()) {
                Iterator iterator = ((HashMap) tracker.providers).values().iterator();
                if (iterator.hasNext()) {
                    iterator.next().getClass();
                }
            }

        }
    }

    /**
     * Builds a full-width, wrap-height horizontal row of corner, edge and corner. The corners wrap
     * their content, and the middle edge has width 0 with weight 1, so it fills whatever space the
     * corners leave.
     */
    public final void addBottomBorderRow(LinearLayout container) {
        LinearLayout horizontal = new LinearLayout(this.getActivity());
        horizontal.setOrientation(0);
        horizontal.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        this.bottomLeftCorner = this.createBorderImageView(0.0F, -2);
        horizontal.addView(this.bottomLeftCorner);
        this.bottomBorder = this.createBorderImageView(1.0F, 0);
        horizontal.addView(this.bottomBorder);
        this.bottomRightCorner = this.createBorderImageView(0.0F, -2);
        horizontal.addView(this.bottomRightCorner);
        container.addView(horizontal);
    }

    /**
     * Same layout as the bottom row. It must run before `applyBorders`, or the top views are null
     * and their images are skipped.
     */
    public final void addTopBorderRow(LinearLayout container) {
        LinearLayout horizontal = new LinearLayout(this.getActivity());
        horizontal.setOrientation(0);
        horizontal.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        this.topLeftCorner = this.createBorderImageView(0.0F, -2);
        horizontal.addView(this.topLeftCorner);
        this.topBorder = this.createBorderImageView(1.0F, 0);
        horizontal.addView(this.topBorder);
        this.topRightCorner = this.createBorderImageView(0.0F, -2);
        horizontal.addView(this.topRightCorner);
        container.addView(horizontal);
    }

    /**
     * Builds the buttons only into an empty container, so later calls just restyle the existing
     * buttons. The typeface is recomputed on every call, even when there are no button groups or
     * no container.
     */
    public final void buildSearchButtons(LinearLayout container) {
        ArrayList buttonItems = this.getBookContext().readerSettings.inputButtons;
        boolean useCompactSearch = this.useCompactSearch();
        this.searchTypeface = FontUtils.INSTANCE.typefaceForStyleName(this.getBookContext(), this.getAppApplication(), "ui.search.buttons");
        if (buttonItems != null && container != null) {
            int buttonMargin = this.dpToPx(2);
            int buttonPadding = this.dpToPx(1);
            // Button size in dp comes from the first integer in the style's width and height
            // values. A missing or non-positive number falls back to 30 x 35 dp before conversion
            // to pixels.
            String widthValue = this.getConfig().getRawStyleValue("ui.search.buttons", "width");
            int widthDp = StringUtils.parseFirstInt(widthValue);
            widthDp = this.dpToPx(widthDp > 0 ? widthDp : 30);
            String heightValue = this.getConfig().getRawStyleValue("ui.search.buttons", "height");
            int heightDp = StringUtils.parseFirstInt(heightValue);
            heightDp = this.dpToPx(heightDp > 0 ? heightDp : 35);
            // Forces left-to-right on the container so the right-aligned compact layout and the
            // button order do not flip in RTL locales.
            ViewCompat.setLayoutDirection(container, 0);
            if (container.getChildCount() == 0) {
                this.searchButtonItems = new ArrayList();
                this.searchButtonViews = new ArrayList();
                // IDs start at 1 and keep rising across all groups. That keeps them unique within
                // the container, which the `LEFT_OF` rules depend on.
                int nextId = 1;

                for (Object buttonItem : buttonItems) {
                    ItemBucket item = (ItemBucket) buttonItem;
                    ViewGroup currentRow;
                    // Scrolling mode gives each group its own horizontally scrollable row. Compact
                    // mode uses a full-width `RelativeLayout` row.
                    if (!useCompactSearch) {
                        HorizontalScrollView scrollView = new HorizontalScrollView(this.getActivity());
                        scrollView.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
                        container.addView(scrollView);
                        LinearLayout row = new LinearLayout(this.getActivity());
                        currentRow = row;
                        row.setOrientation(0);
                        scrollView.addView(currentRow);
                    } else {
                        RelativeLayout row = new RelativeLayout(this.getActivity());
                        RelativeLayout.LayoutParams rowParams = new RelativeLayout.LayoutParams(-1, -2);
                        row.setLayoutParams(rowParams);
                        container.addView(row);
                        currentRow = row;
                    }

                    View lastButton = null;

                    for (Object buttonPair : item.items) {
                        StringPair pair = (StringPair) buttonPair;
                        BackgroundTrackingTextView button = new BackgroundTrackingTextView(this.getActivity());
                        ViewGroup.MarginLayoutParams layoutParams;
                        if (!useCompactSearch) {
                            layoutParams = new LinearLayout.LayoutParams(widthDp, heightDp);
                            layoutParams.setMargins(buttonMargin, buttonMargin, buttonMargin, buttonMargin);
                        } else {
                            layoutParams = new RelativeLayout.LayoutParams(widthDp, heightDp);
                            layoutParams.setMargins(buttonMargin, buttonMargin, buttonMargin, buttonMargin);
                        }

                        button.setLayoutParams(layoutParams);
                        button.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
                        button.setSingleLine();
                        button.setGravity(Gravity.CENTER);
                        applyTextStyle(this.getBookContext(), button, "search-input-buttons", this.searchTypeface);
                        // The label is `pair.second` after its escaped Unicode sequences are
                        // turned into characters.
                        String unescapedText = StringUtils.unescapeUnicode(pair.second);
                        button.setText(unescapedText);
                        button.setId(nextId++);
                        // In compact mode the first button aligns to the parent's right edge and
                        // each next one sits left of the one before. The buttons therefore read
                        // from right to left, starting at the right edge.
                        if (useCompactSearch) {
                            layoutParams = (RelativeLayout.LayoutParams) button.getLayoutParams();
                            if (lastButton == null) {
                                ((RelativeLayout.LayoutParams) layoutParams).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            } else {
                                ((RelativeLayout.LayoutParams) layoutParams).addRule(RelativeLayout.LEFT_OF, lastButton.getId());
                            }
                        }

                        currentRow.addView(button);
                        button.setOnClickListener(new ClickHandler(4, this));
                        // Both lists are appended at the same time, so a button's index in one
                        // list is its index in the other.
                        this.searchButtonItems.add(pair);
                        this.searchButtonViews.add(button);
                        lastButton = button;
                    }
                }
            }

            // Applies the "ui.search.buttons" style to every button, after the
            // "search-input-buttons" style each new button got at creation.
            this.refreshSearchButtons();
        }
    }

    /**
     * Recolors a border bitmap for the current theme preset. It works on a mutable ARGB_8888 copy
     * so that `replaceColor` can write pixels.
     */
    public final BitmapDrawable tintBorderDrawable(Drawable drawable) {
        String presetName = this.getConfig().getPresetName();
        Bitmap originalBitmap = ((BitmapDrawable) drawable).getBitmap();
        Bitmap bitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
        int CUSTOM_WHITE = Color.rgb(197, 198, 199);
        // Sepia: near-white pixels (tolerance 20) become the background, and near-black pixels
        // become the preset text color, which defaults to black.
        if (presetName.equals("Sepia")) {
            replaceColor(bitmap, -1, this.getBackgroundColor(), 20);
            replaceColor(bitmap, -16777216, AppUtils.parseColorOrDefault(-16777216, this.getConfig().fontRegistry.getString("TextColor", presetName)), 20);
        } else if (ThemeUtils.isDarkTheme(presetName)) {
            replaceColor(bitmap, -1, CUSTOM_WHITE, 20);
            replaceColor(bitmap, -16777216, AppUtils.parseColorOrDefault(-1, this.getConfig().fontRegistry.getString("TextColor", presetName)), 20);
            replaceColor(bitmap, CUSTOM_WHITE, this.getBackgroundColor(), 0);
        } else {
            replaceColor(bitmap, -1, this.getBackgroundColor(), 20);
        }

        return new BitmapDrawable(this.getResources(), bitmap);
    }

    /**
     * The `height` argument becomes the view's width, while the height always matches the parent.
     * The row callers pass weight 0 for corners and 1 for the stretching edge. `FIT_XY` stretches
     * the image to fill the view.
     */
    public final ImageView createBorderImageView(float weight, int height) {
        ImageView imageView = new ImageView(this.getActivity());
        LinearLayout.LayoutParams params;
        if (weight >= 0.0F) {
            params = new LinearLayout.LayoutParams(height, -1, weight);
        } else {
            params = new LinearLayout.LayoutParams(height, -1);
        }

        imageView.setLayoutParams(params);
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        return imageView;
    }

    /**
     * Plays the primary timing of the media. Resource type ordinal 1 copies a bundled asset to a
     * temp file first. Ordinals 2 to 4 play a stored file or look it up in the background. Any
     * other type does nothing.
     */
    public final void loadContent(PlaybackState media, ItemActionListener listener) {
        app.captions.MediaItem2 item = media.getPrimaryTiming();
        ResourceEntry resource = resolveAudioSource(item);
        MediaItem2 audioItem = new MediaItem2(getLibraryStore(), resource, item, null);
        switch (resource.type.ordinal()) {
            case 1:
                // The copy always goes to "input.<ext>" in the temp media folder, with the
                // extension taken from `fileName`, so each copy overwrites the previous one. The
                // asset is looked up by title, or by `fileName` when the title is blank.
                String tempFilePath = AppUtils.joinPath(this.getTempMediaDir(), "input." + StringUtils.getExtension(item.fileName));
                String fileName = StringUtils.isNotBlank(item.title) ? item.title : item.fileName;

                // Copy the asset into the temporary media folder
                FileOutputStream fos = null;
                InputStream in = null;
                try {
                    in = this.getAppApplication().getAssets().open(AppUtils.resolveAssetPath(getContext(), fileName, "audio"));
                    AppUtils.createDirectory(AppUtils.getParentDirectory(tempFilePath));
                    File file = new File(tempFilePath);
                    fos = new FileOutputStream(file);
                    byte[] buffer = new byte[1024];

                    int bytesRead;
                    while ((bytesRead = in.read(buffer)) != -1) {
                        fos.write(buffer, 0, bytesRead);
                    }
                } catch (IOException ex) {
                    Log.e("AB-FileUtils", "Failed to copy file");
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException ignored) {
                        }
                    }
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException ignored) {
                        }
                    }
                }

                audioItem.settings.mimeType = tempFilePath;
                listener.onItemPlayed(audioItem);
                return;
            case 2:
            case 3:
            case 4:
                // A selected item whose stored path already exists plays at once. Otherwise
                // `FindFileTask` runs asynchronously and passes the item to the listener itself.
                if (item.selected && AppUtils.fileExists(item.mimeType)) {
                    listener.onItemPlayed(audioItem);
                    return;
                }

                (new FindFileTask(this, audioItem, listener)).execute(new String[0]);
                return;
            default:
                return;
        }
    }

    /**
     * Reapplies the current search style and typeface to every created button, for example after a
     * theme change. It does nothing before any buttons exist.
     */
    public final void refreshSearchButtons() {
        if (this.searchButtonViews != null) {
            for (Object view : this.searchButtonViews) {
                TextView textView = (TextView) view;
                applyTextStyle(this.getBookContext(), textView, "ui.search.buttons", this.searchTypeface);
            }
        }

    }

    public final AIManager getAiManager() {
        AppApplication appApp = this.getAppApplication();
        return appApp != null ? appApp.getAiManager() : null;
    }

    /**
     * Reports `AudioState.OFF` when there is no player pool, for example while detached.
     */
    public final AudioState getAudioMode() {
        PlayerPool appSettings = this.getAppSettings();
        return appSettings != null ? appSettings.getState() : AudioState.OFF;
    }

    public final PlayerPool getAppSettings() {
        AppApplication appApp = this.getAppApplication();
        return appApp != null ? appApp.logger : null;
    }

    /**
     * Parses the pane or screen background color. A missing or unparsable value falls back to
     * white (-1).
     */
    public int getBackgroundColor() {
        return AppUtils.parseColorOrDefault(-1, this.getBackgroundColorName());
    }

    /**
     * In two-pane mode `paneIndex` picks the style key "ui.pane1" or "ui.pane2". Otherwise
     * "ui.background" is used.
     */
    public final String getBackgroundColorName() {
        String backgroundType = "ui.background";
        if (this.getConfig().paneMode == PaneMode.TWO_PANE) {
            backgroundType = this.paneIndex == 0 ? "ui.pane1" : "ui.pane2";
        }

        return this.getConfig().getStyleValue(backgroundType, "background-color");
    }

    /**
     * Fetches the application's shared session once and keeps it. While the application is
     * unavailable it returns null, and the next call tries again.
     */
    public final ReaderSession getBookContext() {
        if (readerState == null) {
            readerState = (this.getAppApplication() != null) ? this.getAppApplication().sharedState : null;
        }
        return readerState;
    }

    /**
     * Returns null when there is no reader session.
     */
    public final ReaderSettings getConfig() {
        return this.hasReaderState() ? this.readerState.readerSettings : null;
    }

    /**
     * Reads the cached session without loading it, so it stays null until `getBookContext` has
     * run.
     */
    public final BookDocument getLibraryStore() {
        ReaderSession session = this.readerState;
        return session != null ? session.currentChapter : null;
    }

    public final Section getCurrentSection() {
        ReaderSession session = this.readerState;
        return session != null ? session.resolveCurrentPosition() : null;
    }

    /**
     * The host activity must implement all three listener interfaces, or attaching fails with a
     * `ClassCastException` that names the activity. A context that is not an activity leaves the
     * listeners unset.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Verify that the host activity implements the callback interfaces
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                this.fragmentListener = (FragmentDestroyedListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(TextFormat.concat(activity, " must implement OnFragmentDestroyedListener"));
            }

            try {
                this.reloadListener = (BookListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(TextFormat.concat(activity, " must implement OnNeedToReloadLibraryListener"));
            }

            try {
                this.navigationListener = (NavigationListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(TextFormat.concat(activity, " must implement OnBottomNavigationMenuListener"));
            }

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        FragmentDestroyedListener fragmentListener = this.fragmentListener;
        if (fragmentListener != null) {
            fragmentListener.getClass();
        }
    }

    /**
     * Returns the application's speech helper, which also holds the border image cache used by
     * `loadBorderImage`. Without an application it returns null.
     */
    public final DataManager getPageCache() {
        AppApplication appApp = this.getAppApplication();
        return appApp != null ? appApp.getSpeechHelper() : null;
    }

    public final FileManager getFileHelper() {
        DataManager speechHelper = this.getPageCache();
        return speechHelper != null ? speechHelper.getFileManager() : null;
    }

    public final void selectMatchingKb() {
        BookModel lib = this.getBookContext().getFirstPanelBook();
        if (lib != null) {
            ViewerSettings style = lib.defaultStyle;
            if (StringUtils.isNotBlank(style.suffix)) {
                String kbId = style.suffix;

                for (Object entry : this.getConfig().fallbackFonts) {
                    String value = (String) ((KeyboardMap) entry).get("kbId");
                    if (value == null) {
                        value = "";
                    }

                    if (value.equals(kbId)) {
                        return;
                    }
                }
            }
        }

    }

    public final CallbackAdapter getPreferenceManager() {
        return this.getAppApplication().getSessionClient();
    }

    /**
     * Returns the activity's available width from `AppUtils`, or 0 when detached.
     */
    @Override
    public final int getNavigationBarHeight() {
        BaseActivity act = (BaseActivity) this.getActivity();
        return act != null ? AppUtils.getAvailableWidth(act) : 0;
    }

    public final AudioDownloadManager getCacheStore() {
        DataManager speechHelper = this.getPageCache();
        return speechHelper != null ? speechHelper.getContentManager() : null;
    }

    /**
     * Uses the app-specific external files folder, or internal storage when that is missing, with
     * "temp/media" below it. Without an application it returns null.
     */
    public final String getTempMediaDir() {
        AppApplication appApp = this.getAppApplication();
        if (appApp != null) {
            File filesDir = appApp.getExternalFilesDir(null);
            File tempFileDir = filesDir != null ? filesDir : appApp.getFilesDir();
            return AppUtils.buildPath(tempFileDir.getAbsolutePath(), new String[]{"temp", "media"});
        } else {
            return null;
        }
    }

    /**
     * Finds a free file name in the writable folder. Example: if "Name.txt" exists, it tries "Name
     * (1).txt", then "Name (2).txt", and so on until one is free.
     */
    public final String generateFileName(String extension, ScriptureReference ref) {
        String fileName = this.buildFileBaseName(ref);
        String filePath = AppUtils.joinPath(this.getFileHelper().getWritableFilePath(this.getAppStore().getDefaultValue()), fileName + "." + extension);
        int dupCount = 0;
        while (AppUtils.fileExists(filePath)) {
            filePath = AppUtils.joinPath(this.getFileHelper().getWritableFilePath(this.getAppStore().getDefaultValue()), fileName + " (" + ++dupCount + ")." + extension);
        }
        return filePath;
    }

    /**
     * Builds an export name from the reference. When the book and section resolve, it uses the
     * section title (its separator, or the page label if that is blank) with spaces turned into
     * underscores. Then "_", the start chapter, "_" and the formatted verses are appended.
     */
    public final String buildFileBaseName(ScriptureReference ref) {
        Calendar now = Calendar.getInstance();
        BookModel book = this.getBookContext().findBookByName(ref.prefix);
        BookDocument section = book != null ? book.sections.findNamed(ref.book) : null;
        if (section != null) {
            String sectionTitle = (StringUtils.isBlank(section.separator) ? section.pageLabel : section.separator).replace(" ", "_");
            return androidx.concurrent.futures.a_2.o(sectionTitle, "_").append(Integer.toString(ref.startChapter)).append("_").append(ref.formatVerses()).toString();
        } else {
            // With no matching section it falls back to a timestamp. Locale.US keeps the digits
            // ASCII whatever the device language.
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
            return format.format(now.getTime());
        }
    }

    public final BooleanHolder createProgressDialog() {
        return new BooleanHolder(this.getActivity());
    }

    /**
     * Returns the player in the pool's current slot. It is null when there is no pool or that slot
     * is empty.
     */
    public final AudioEngine getSearchFilter() {
        PlayerPool appSettings = this.getAppSettings();
        if (appSettings != null) {
            PlayerSlot slot = appSettings.getSlot(appSettings.currentIndex);
            if (slot != null) {
                return slot.player;
            }
        }

        return null;
    }


}
