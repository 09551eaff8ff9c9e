package app.popup;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.feed.TaggedCallback;
import app.network.AppUtils;
import app.reader2.ReaderSession;
import app.settings.SettingsProvider;
import app.settings2.ReaderSettings;
import app.ui4.BaseActivity;
import app.ui5.BackgroundTrackingTextView;
import app.ui5.SeekBar;

/** Base class for popup windows shown inside the hosting activity.
 *
 * Provides reusable helpers for creating slider rows and buttons, applies theme colors
 * and sizes popups based on the available screen space. */
public abstract class BasePopup {
    // Reference to the parent activity that hosts the popup window.
    public final BaseActivity context;
    // Settings provider used to read theme colors and layout preferences.
    public final SettingsProvider settings;
    // Popup window instance.
    public PopupWindow popupWindow = null;
    // Listener for tracking text configuration changes.
    public final BaseActivity listener;
    public TextView titleView;
    public TextView subtitleView;
    public int spacing;
    // Vertical offset of the popup window; also limits the height available to it.
    public int topOffset;

    /** Creates a new popup with the given activity context and settings provider. Throws a
     * ClassCastException mentioning OnTextConfigChangeListener if the activity cannot be used as listener.
     * @param context The activity that hosts this popup
     * @param instance Provider for reading user preferences */
    public BasePopup(BaseActivity context, ReaderSession instance) {
        this.context = context;
        this.settings = instance;
        try {listener = context;}
        catch (ClassCastException e) {throw new ClassCastException(context.toString() + " must implement OnTextConfigChangeListener");}
    }

    /** Creates a horizontal slider row with an icon on one side and a value label on the other.
     * Automatically handles LTR/RTL layout order. Applies themed colors (bar, progress, text).
     *
     * Row layout: [Icon] [  Slider  ] [Value Label] (LTR)
     *       or    [Value Label] [  Slider  ] [Icon] (RTL)
     *
     * The returned callback's payload is the SeekBar and its host is the value TextView, used for
     * updating the display when the slider changes.
     *
     * @param row The LinearLayout to which the row will be added
     * @param iconId Drawable resource ID for the icon
     * @param topPadding Top padding in pixels for this row
     * @return TaggedCallback with SeekBar payload and host TextView for updating the value display */
    public final TaggedCallback addSliderRow(LinearLayout row, int iconId, int topPadding) {
        int px2 = AppUtils.dpToPx(context, 2);
        int px3 = AppUtils.dpToPx(context, 3);
        int px6 = AppUtils.dpToPx(context, 6);
        int px8 = AppUtils.dpToPx(context, 8);
        int px10 = AppUtils.dpToPx(context, 10);
        int px36 = AppUtils.dpToPx(context, 36);
        LinearLayout rowContainer = new LinearLayout(context);
        rowContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        rowContainer.setPadding(px10, topPadding, px10, 0);
        rowContainer.setOrientation(LinearLayout.HORIZONTAL);
        ImageView iconView = new ImageView(context);
        // Fixed 36dp width with 6dp side padding leaves 24dp for the icon image.
        iconView.setLayoutParams(new LinearLayout.LayoutParams(px36, ViewGroup.LayoutParams.MATCH_PARENT));
        iconView.setPadding(px6, 0, px6, 0);
        iconView.setImageResource(iconId);
        iconView.setColorFilter(getColor(Color.DKGRAY, "TextColor"));
        SeekBar seekbar = new SeekBar(context);
        // Zero width with weight 1 makes the slider take all space left between the fixed-width
        // icon and the label.
        LinearLayout.LayoutParams seekbarParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        seekbarParams.weight = 1;
        seekbarParams.setMargins(0, 0, 0, 0);
        seekbar.setLayoutParams(seekbarParams);
        seekbar.setPadding(px2, px8, px2, px8);
        seekbar.setBarColor(getColor(Color.LTGRAY, "SliderBarColor"));
        seekbar.setProgressColor(getColor(Color.GRAY, "SliderProgressColor"));
        // The slider gets the same layout-direction flag that isRightToLeft reads, so its fill
        // direction matches the reversed row order.
        seekbar.setLayoutDirection(getPreferences().getSettings().getIntOr(0, "layout-direction"));
        TextView valueLabel = new TextView(context);
        ViewGroup.MarginLayoutParams valueParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        valueParams.setMargins(0, 0, 0, 0);
        valueLabel.setLayoutParams(valueParams);
        valueLabel.setGravity(Gravity.CENTER_VERTICAL);
        valueLabel.setPadding(px3, 0, px3, 0);
        valueLabel.setTextColor(getColor(Color.DKGRAY, "TextColor"));
        valueLabel.setText("");
        // Only the order children are added in changes; sizes and padding are the same in both
        // directions.
        if (isRightToLeft()) {
            rowContainer.addView(valueLabel);
            rowContainer.addView(seekbar);
            rowContainer.addView(iconView);
        }
        else {
            rowContainer.addView(iconView);
            rowContainer.addView(seekbar);
            rowContainer.addView(valueLabel);
        }
        row.addView(rowContainer);
        TaggedCallback result = new TaggedCallback(3, false);
        result.payload = seekbar;
        result.host = valueLabel;
        return result;
    }

    /** Refresh method. */
    public abstract void refresh();

    /** Creates a single-line, centered text button for popup menus. Supports both LinearLayout
     * and RelativeLayout parents.
     *
     * @param widthDp Width of the layout params
     * @param heightDp Height of the layout params
     * @param margin Margin on all sides
     * @param padding Text padding on all sides
     * @param layoutType 0 for LinearLayout, otherwise RelativeLayout
     * @return BackgroundTrackingTextView configured with the given layout */
    public final BackgroundTrackingTextView createButton(int widthDp, int heightDp, int margin, int padding, int layoutType) {
        BackgroundTrackingTextView button = new BackgroundTrackingTextView(context);
        // A value of 0 gives LinearLayout params and any other value gives RelativeLayout params;
        // the parent must match or its layout rejects them.
        ViewGroup.MarginLayoutParams layoutParams = (layoutType == 0) ?
            new LinearLayout.LayoutParams(widthDp, heightDp) :
            new RelativeLayout.LayoutParams(widthDp, heightDp);
        layoutParams.setMargins(margin, margin, margin, margin);
        button.setLayoutParams(layoutParams);
        button.setPadding(padding, padding, padding, padding);
        button.setSingleLine();
        button.setGravity(Gravity.CENTER);
        return button;
    }

    /** Updates the popup height dynamically. Calculates the space available below the top
     * offset, then constrains the height to fit while respecting the desired height if it's smaller. */
    public final void updateHeight(int desired) {
        // Does nothing when desired is zero or negative or no window is shown yet; the current
        // width is kept.
        if (desired > 0) {
            if (this.popupWindow != null) {
                int popupY = this.topOffset;
                // Available height is the space below topOffset minus a fixed 12; e.g. 1000
                // available with topOffset 200 gives 788, so a desired 900 is cut to 788.
                int available = AppUtils.getAvailableHeight(context) - popupY - 12;
                int actualHeight = Math.min(available, desired);
                this.popupWindow.update(this.popupWindow.getWidth(), actualHeight);
            }
        }
    }

    /** Updates the popup width and height dynamically. Calculates the space available below the top
     * offset, then constrains the height to fit while respecting the desired height if it's smaller. */
    public final void updateSize(int desiredWidth, int desiredHeight) {
        // Does nothing unless a window exists and both sizes are positive; the height is clamped
        // the same way as in updateHeight.
        if (popupWindow != null && desiredHeight > 0 && desiredWidth > 0) {
            int popupY = topOffset;
            int available = AppUtils.getAvailableHeight(context) - popupY - 12;
            int actualHeight = Math.min(available, desiredHeight);
            popupWindow.update(desiredWidth, actualHeight);
        }
    }

    /** Fetches a color value from the theme settings with a default fallback. Used for theming
     * popup UI elements (text color, slider colors, etc.). */
    public final int getColor(int defaultColor, String name) {
        // The cast relies on settings being the ReaderSession passed to the constructor.
        ReaderSettings readerSettings = ((ReaderSession) settings).readerSettings;
        // The theme value is read for the current preset; defaultColor is the fallback passed to
        // the parser.
        return AppUtils.parseColorOrDefault(defaultColor, readerSettings.fontRegistry.getString(name, readerSettings.getPresetName()));
    }

    /** Returns the current reader settings from the settings provider. */
    public final ReaderSettings getPreferences() {
        return ((ReaderSession) settings).readerSettings;
    }

    /** Fetches the popup background color from settings, with white as the default. */
    public final int getBackgroundColor() {
        return AppUtils.parseColorOrDefault(Color.WHITE, getPreferences().fontRegistry.getString("PopupBackgroundColor", getPreferences().getPresetName()));
    }

    /** Checks if the popup should use right-to-left layout. Reads the layout-direction
     * flag from settings and returns true if it's set to 1 (RTL mode). */
    public final boolean isRightToLeft() {
        // Only the value 1 means right-to-left; a missing flag reads as 0, which is left-to-right.
        return getPreferences().getSettings().getIntOr(0, "layout-direction") == 1;
    }

    /** Shows the content in a popup with the given width, limiting the height to the space
     * below the top offset. Right alignment places the popup against the right edge. */
    public final void showAt(View content, int width, int height, int horizontalAlign) {
        int popupY = topOffset;
        int availableHeight = AppUtils.getAvailableHeight(context) - popupY - 12;
        int actualHeight = Math.min(availableHeight, height);
        // The popup is drawn 6dp above topOffset, while the height limit is still measured from
        // topOffset itself.
        int wrapHeight = AppUtils.dpToPx(context, 6);
        // Only Gravity.RIGHT moves the popup; e.g. width 300 with 1080 available gives x 780. Any
        // other value gives x 0.
        showPopup(content, width, actualHeight, ((horizontalAlign == Gravity.RIGHT) ? AppUtils.getAvailableWidth(context) - width : 0), popupY - wrapHeight);
    }

    /** Creates a PopupWindow with the given dimensions, makes it dismissable by outside touches
     * and shows it at the given position relative to the top-left corner of the activity's content view. */
    public final void showPopup(View content, int width, int height, int x, int y) {
        PopupWindow popup = new PopupWindow(content, width, height);
        popup.setOutsideTouchable(true);
        // Setting a background drawable lets outside touches dismiss the window on older platform
        // versions; transparent keeps the content's own look.
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOnDismissListener(new PopupDismissListener(this));
        // Stored before showing so that updateHeight and updateSize act on this window.
        popupWindow = popup;
        // LEFT | TOP makes x and y offsets from the top-left corner of the content view.
        popup.showAtLocation(context.getContentView(), Gravity.LEFT | Gravity.TOP, x, y);
    }
}
