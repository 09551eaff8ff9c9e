/*
 * Builds a screen that puts a verse and its reference onto a background image and saves or shares
 * the result. onCreateView reads the text, the reference and any saved settings from the arguments
 * into a CaptionStyle, builds tabbed slides of buttons, sliders and colour pickers, and ends by
 * calling renderPreview. renderPreview loads the background (from assets, from a file, or a black
 * 1080x1080 fallback) and either starts a Glide blur or calls renderImage directly. renderImage
 * applies the colour filter and draws the watermark and the text into outputBitmap. The text comes
 * from a cached WebView rendering when its settings key matches, and from drawScaledText
 * otherwise, while requestRender asks the WebView for a fresh one. Edits are written back into the
 * arguments through putSettings so that a recreated view starts from the same state.
 */
package app.reader;

import app.ui2.LayoutHolder;
import app.ui2.MultiPagerAdapter;
import app.ui2.ImagePickerAdapter;
import app.ui5.FontListAdapter;
import app.ui5.SeekBar;
import app.captions.Alignment;
import app.captions.CaptionPosition;
import app.captions.CaptionStyle;
import app.captions.LoadingIndicator;
import app.captions.Rect2;
import app.captions.ReadingState;
import app.captions.RecordList;
import app.captions.SettingsList;
import app.captions.SizeUnit;
import app.captions.StorageLocation2;
import app.captions.TextEffect;
import app.reader2.BookDocument;
import app.reader2.BookModel;
import app.reader2.ScriptureReference;
import app.ui4.BaseActivity;
import app.ui4.FileManager;
import app.ui4.FontUtils;
import app.fonts.FontFace;
import app.fonts.FontFaceList;
import app.util3.StringUtils;
import app.util3.Translator;
import app.network.AppUtils;
import app.network.MediaScanLogger;
import app.main.DataManager;
import app.settings2.FontScope;
import app.settings2.LayoutRenderer;
import app.settings2.WatermarkPosition;
import app.feed.ChapterShareManager;
import app.feed.LanguageListLoader;
import app.feed.ResourceTask;
import app.feed.TextFormat;
import app.ui.DelegatingCallback;
import app.ui.MediaExtractorsFactory;
import app.render.ContentRenderer;
import app.css.Declarations;
import app.notification.BaseNotificationBuilder;
import app.notification.NotificationBuilder;
import app.notifications.ReminderNotificationHelper;
import app.permissions.BooleanHolder;
import app.ui3.FastBlurTransformation;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.bririvan.zh.tov.bible.AppApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.renvaren.app.android.common.components.CustomViewPager;
import org.renvaren.app.android.common.components.CustomisedWebView;

/**
 * Editor for placing a verse on a background image. Output is built in layers: the source or
 * blurred image, then an optional colour filter, then the watermark, then the text. The text comes
 * either from the offscreen WebView renderer or, when no matching rendering exists, from
 * ContentRenderer.drawScaledText.
 */
public class TextOnImageFragment extends BaseReaderFragment {
  /**
   * newInstance stores the verse under both "text" and this key, but changeWordCase rewrites only
   * "text". The value here therefore keeps the unedited verse, which the lower-case button
   * consults to restore initial capitals.
   */
  private static final String KEY_ORIGINAL_TEXT = "original-text";
  private static final String KEY_REFERENCE_TEXT = "ref-text";

  // Render requests sent to the WebView renderer: the id of the last request and of the one still pending
  public int renderVersion = 0;
  /**
   * requestRender increments requestId for each script it sends and copies the new id into
   * pendingRequestId. While pendingRequestId is positive, throttled requests are parked in
   * queuedText and flushQueuedText does nothing. releaseWebRenderer and resetBitmaps set both
   * counters back to zero.
   */
  public int requestId = 0;
  public int pendingRequestId = 0;

  // Settings key of the last rendered bitmap
  public String lastSettingsKey = null;

  // Settings key of the last request sent to the WebView
  public String lastRequestedText = null;

  // Throttling of render requests while dragging
  public boolean throttled = false;

  /**
   * Holds just the newest key deferred by throttling, because each deferral overwrites it.
   * Intermediate settings seen during a fast drag are therefore never sent. lastRequestTime is the
   * uptime in milliseconds of the last script sent and is measured against the 40 ms window.
   */
  public String queuedText = null;
  public long lastRequestTime = 0L;
  /**
   * The delayed runnable posted by requestRender. While it is set, no second one is posted.
   * releaseWebRenderer and resetBitmaps remove it from the preview's queue and clear it.
   */
  public ImageViewRunnable pendingRender = null;

  /**
   * text is the verse as edited on screen, originalText is the verse as first supplied, and
   * refText is the reference line. A blank refText hides the reference slide.
   */
  public String text;
  public String originalText;
  public String refText;
  public ScriptureReference scriptureRef;
  public BookModel bookModel;
  public BookDocument bookDocument;
  public View rootView;
  public CaptionStyle style;
  public CaptionStyle previousStyle;
  /**
   * resetBitmaps recycles sourceBitmap, filteredBitmap and outputBitmap, but it only drops the
   * reference to fallbackBitmap without recycling it. renderedBitmap is released through
   * clearRenderedBitmap.
   */
  public Bitmap sourceBitmap;          // original background image
  public Bitmap fallbackBitmap;        // blurred background image
  public Bitmap filteredBitmap;        // brightness/contrast/saturation filter
  public Bitmap outputBitmap;          // background + watermark + text
  public Bitmap renderedBitmap;        // text rendered by the WebView renderer

  /**
   * renderImage loads this the first time a watermark path exists and keeps it across renders and
   * background changes. Only onDestroyView recycles it.
   */
  public Bitmap watermarkBitmap;

  // hue gradient (shared by text and highlight pickers)
  public Bitmap hueGradientBitmap;

  // text color picker
  public Bitmap textHueBitmap;
  public Bitmap textSatSource;    // 101x101: S left→right, V bottom→top
  public Bitmap textSatBitmap;
  /**
   * textHue is a hue in degrees from 0 to 360. It sets both the colour of the saturation/value
   * grid and the knob position on the hue bar. textDefaultSat stands in for the saturation when
   * the text colour has zero value (black), for which colorToHSV gives no usable saturation. With
   * Color.TRANSPARENT, which is 0, the knob then sits at the left edge.
   */
  public int textHue = 0;
  public float textDefaultSat = Color.TRANSPARENT;

  // highlight color picker
  public Bitmap highlightHueBitmap;
  public Bitmap highlightSatSource;
  public Bitmap highlightSatBitmap;
  /**
   * The highlight picker starts at hue 45. Its default saturation of 1.0 puts the knob at the
   * right edge when the highlight colour is black.
   */
  public int highlightHue = 45;
  public float highlightDefaultSat = 1.0F;

  /**
   * Stays null on devices where the system photo picker is not available, because it is registered
   * only in that case.
   */
  public ActivityResultLauncher photoPickerLauncher;

  /**
   * The upper end of the text-size slider, whose range is 3 to this value. renderImage replaces
   * the value of 13 once it has measured the largest size that fills 90% of the height.
   */
  public float lastTextSize = 13.0F;

  // Icons recolored in applyTheme()
  public final ArrayList<ImageView> tintedViews = new ArrayList<>();

  /**
   * These buttons stay null when the tab bar is missing, and the reference buttons also stay null
   * when there is no reference text. updateButtonStates therefore checks each one before tinting
   * it.
   */
  public ImageButton alignLeftButton;
  public ImageButton alignCenterButton;
  public ImageButton alignRightButton;
  public ImageButton boldButton;
  public ImageButton italicButton;
  public ImageButton refBoldButton;
  public ImageButton refItalicButton;
  public ImageButton noEffectButton;
  public ImageButton shadowButton;
  public ImageButton glowButton;
  public ImageButton upperButton;
  public ImageButton lowerButton;

  /**
   * Each slider reports progress from 0 to 100. setBarProgress and progressToValue map that
   * progress to each setting's own range, so a slider that was never built stays null and is
   * skipped by setBarColors.
   */
  public SeekBar textSizeBar;
  public SeekBar letterSpacingBar;
  public SeekBar lineSpacingBar;
  public SeekBar textWidthBar;
  public SeekBar textOpacityBar;
  public SeekBar highlightOpacityBar;
  public SeekBar shadowSizeBar;
  public TextView highlightLabel;
  public SeekBar brightnessBar;
  public SeekBar contrastBar;
  public SeekBar saturationBar;
  public SeekBar blurBar;
  public SeekBar refSizeBar;

  public ImageView previewView;
  public ImageView textHueView;
  public ImageView textSatView;
  public ImageView highlightHueView;
  public ImageView highlightSatView;

  /**
   * language is the font family loaded by reloadFont and handed to drawScaledText for both drawing
   * and measuring. lastRenderVersion takes either the value drawScaledText returns or the
   * renderVersion of the WebView bitmap drawn last.
   */
  public ImagePickerAdapter imageAdapter;
  public FontListAdapter fontListAdapter;
  public LanguageListLoader language;
  public int lastRenderVersion;

  /**
   * This is set to slides.size() right after the text colour slide is added, so it equals the
   * position of the highlight slide. With a fonts slide the order is background, fonts, size,
   * alignment, text colour, so the value is 5. Without a fonts slide it is 4.
   */
  public int highlightTabIndex = -1; // index of the highlight tab
  /**
   * Position of the tab now selected (TabSelectedListener); taps on the preview pick a highlight
   * region only while it is the highlight tab.
   */
  public int selectedTab = 0;
  /**
   * Counts words as findWordBounds does, so runs of spaces, zero-width spaces and newlines
   * separate words and punctuation belongs to the word. A value of -1 means that no word is
   * selected, and the case buttons then show as inactive.
   */
  public int wordIndex = -1; // index of the selected word in text
  public int wordLevel = 0;

  /**
   * The coordinates where the current touch on the preview began.
   */
  public float touchStartX = 0.0F;
  public float touchStartY = 0.0F;

  /**
   * Set while a pinch (ZoomGestureListener) is in progress; GestureListener ignores drags of the
   * text while it is set.
   */
  public boolean locked = false;

  /**
   * Set by TouchListener when the finger on the preview moved beyond the touch slop (or another
   * pointer joined), so the gesture does not count as a tap.
   */
  public boolean moved = false;

  /**
   * A long press on the preview; such a gesture does not count as a tap. Nothing sets it yet:
   * GestureListener has no long-press handling for this screen.
   */
  public boolean longPressed = false;

  /**
   * Whether the background is an image the user picked from the gallery. Choosing any background
   * in the image list clears it (ImagePickerHolder).
   */
  public boolean userImageLoaded = false;

  /**
   * Set when a stock background has been chosen; setModified then drops the old images so that
   * renderPreview loads the new one.
   */
  public boolean backgroundChanged = false;

  /**
   * renderRequested stops renderPreview from starting a second render while one is under way.
   * renderImage clears it when it finishes, and resetBitmaps clears it as well. needsRender makes
   * the next renderImage refit the text size and centre the text vertically before drawing.
   */
  public boolean renderRequested = false;
  public boolean needsRender = true;

  /**
   * Both detectors are created for the preview image. gestureDetector handles taps and drags of
   * the text, and scaleDetector handles pinches.
   */
  public GestureDetectorCompat gestureDetector;
  public ScaleGestureDetector scaleDetector;

  /**
   * Assigned in onAttach from the host activity.
   */
  public SelectedTextListener verseListener = null;

  /**
   * This is null whenever isSyncEnabled is false or when creating the renderer threw. All text
   * then comes from drawScaledText.
   */
  public MediaQuizManager webRenderer;

  /**
   * When a text area is set, the text may fill all of that area. Without one it is shrunk until it
   * uses at most 80% of the image height.
   */
  private static final float DISPLAY_MAX_HEIGHT = 100; // percent of the text area height
  private static final float RENDER_MAX_HEIGHT = 80;   // percent of the image height

  /* ------------------------------------------------------------------
  Set progress and bar colors of a slider */
  public static void setBarColors(SeekBar seeker, int barColor, int progressColor) {
    // Sliders that were never created are passed in as null and are skipped here.
    if (seeker != null) {
      seeker.setBarColor(barColor);
      seeker.setProgressColor(progressColor);
    }
  }

  /* ------------------------------------------------------------------
  Set slider progress (0-100) from a value in the range min..max */
  public static void setBarProgress(SeekBar seeker, float value, float min, float max) {
    // The mapping is linear and not clamped. For example, a value of 7 in the range 3 to 13 gives
    // (7 - 3) * 100 / 10 = 40, while a value outside the range yields progress below 0 or above
    // 100.
    seeker.setProgress((int) ((value - min) * 100.0F / (max - min)));
  }

  /* ------------------------------------------------------------------
  Apply upper or lower case to the selected word */
  public static void changeWordCase(TextOnImageFragment fragment, boolean upper) {
    // Nothing happens when no word is selected, when the text is blank, or when wordIndex is
    // beyond the last word (findWordBounds returns null). The case change uses the device locale.
    if (fragment.wordIndex >= 0 && !StringUtils.isBlank(fragment.text)) {
      String currentText = fragment.text;
      int[] bounds = findWordBounds(fragment.wordIndex, currentText);
      if (bounds != null) {
        String word = fragment.text.substring(bounds[0], bounds[1]);
        String changed;
        if (upper) {
          changed = word.toUpperCase(Locale.getDefault());
        } else {
          // On lower case, the word keeps an initial capital if the word at the same index in
          // originalText starts with one. For example, original "Lord" and current "LORD" become
          // "lord" and then "Lord". This relies on both texts having the same word count up to
          // that index.
          int index = fragment.wordIndex;
          changed = word.toLowerCase(Locale.getDefault());
          // Keep the initial capital if the word has one in the original text
          if (StringUtils.isNotBlank(changed) && StringUtils.isNotBlank(fragment.originalText)) {
            int[] originalBounds = findWordBounds(index, fragment.originalText);
            if (originalBounds != null) {
              String originalWord = fragment.originalText.substring(originalBounds[0], originalBounds[1]);
              if (StringUtils.isNotBlank(originalWord) && Character.isUpperCase(originalWord.charAt(0))) {
                changed = word.substring(0, 1).toUpperCase(Locale.getDefault()) + changed.substring(1);
              }
            }
          }
        }
        // The text is rebuilt only when the case actually changed. It is stored in the arguments
        // together with the style so that a recreated view shows it. Clearing renderedBitmap and
        // lastSettingsKey makes the next renderImage draw with drawScaledText until the WebView
        // returns a rendering of the new text.
        if (!word.equals(changed)) {
          fragment.text = fragment.text.substring(0, bounds[0]) + changed + fragment.text.substring(bounds[1]);
          Bundle arguments = fragment.getArguments();
          if (arguments != null) {
            arguments.putString("text", fragment.text);
            putSettings(arguments, fragment.style);
          }
          fragment.updateButtonStates();
          fragment.clearRenderedBitmap();
          fragment.renderVersion = 0;
          fragment.lastSettingsKey = null;
          fragment.renderPreview();
        }
      }
    }
  }

  /* ------------------------------------------------------------------
  Send the queued render request once no request is pending */
  public static void flushQueuedText(TextOnImageFragment fragment) {
    // The queue is emptied before sending, so a failed send does not retry. A key equal to
    // lastSettingsKey is dropped because that rendering is already shown.
    if (fragment.pendingRequestId <= 0 && !StringUtils.isBlank(fragment.queuedText)) {
      String queued = fragment.queuedText;
      fragment.queuedText = null;
      if (!queued.equals(fragment.lastSettingsKey)) {
        fragment.requestRender(queued);
      }
    }
  }

  /* ------------------------------------------------------------------
  Settings for the WebView renderer */
  public static JSONObject buildSettingsJson(CaptionStyle s) throws JSONException {
    // Builds the settings object that the WebView renderer receives. Several keys take their
    // values from fields with different names, for example xPercent from widthPercent,
    // textWidthPercent from fontSizePercent, lineSpacing from verticalOffset, letterSpacing from
    // shadowDepth and referenceBold from customPosition. A new setting must be added here, to the
    // renderKey in renderImage and to putSettings, or it will not reach the rendering or survive
    // recreation.
    JSONObject o = new JSONObject();
    o.put("imageWidth", s.videoWidth);
    o.put("imageHeight", s.videoHeight);
    o.put("xPercent", s.widthPercent);
    o.put("yPx", s.resolvedWidth());
    o.put("yUnit", s.widthUnit.name());
    o.put("verticalAlignment", s.position.name());
    o.put("textWidthPercent", s.fontSizePercent);
    o.put("hasTextArea", s.sizeOverridden);
    // Without a text area, the full image height is sent as the area height. The same choice sets
    // the height limit used when fitting the text in renderImage.
    o.put("textAreaHeightPx", s.sizeOverridden ? s.toPixels(s.edgeSize) : s.videoHeight);
    o.put("textAlignment", s.horizontalAlignment.name());
    o.put("lineSpacing", s.verticalOffset);
    o.put("lineSpacingUnit", s.offsetUnit.name());
    o.put("maxLines", s.rotation);
    o.put("textColor", s.textColor);
    o.put("textOpacity", s.textOpacity);
    o.put("highlightWordsColor", s.highlightColor);
    o.put("highlightWordsOpacity", s.highlightOpacity);
    JSONObject colorPositions = new JSONObject();
    // JSON object keys are strings, so each word position becomes its decimal string, for example
    // 3 becomes "3". The colour and opacity maps go into separate objects.
    for (Map.Entry entry : (Set<Map.Entry>) s.texts.entrySet()) {
      colorPositions.put(String.valueOf(entry.getKey()), entry.getValue());
    }
    o.put("highlightedWordColors", colorPositions);
    JSONObject opasityPositions = new JSONObject();
    for (Map.Entry entry : (Set<Map.Entry>) s.times.entrySet()) {
      opasityPositions.put(String.valueOf(entry.getKey()), entry.getValue());
    }
    o.put("highlightedWordOpacities", opasityPositions);
    o.put("textSizePx", s.maxLines());
    o.put("letterSpacing", s.shadowDepth);
    o.put("bold", s.bold);
    o.put("italic", s.italic);
    o.put("shadowEffect", s.effect.name());
    o.put("shadowSize", s.effectStrength);
    o.put("referenceDisplayed", s.visible);
    o.put("referenceBold", s.customPosition);
    o.put("referenceItalic", s.overlay);
    o.put("referenceTextSizePercent", s.backgroundOpacity);
    return o;
  }

  /* ------------------------------------------------------------------
  Fully saturated hue gradient 0..360, one pixel high */
  public static Bitmap createHueBitmap() {
    // There is one pixel per whole degree from 0 to 360 inclusive, so 361 pixels in all, and both
    // ends are red. The bitmap is drawn stretched across the width of the hue track.
    Bitmap bmp = Bitmap.createBitmap(361, 1, Bitmap.Config.ARGB_8888);
    int[] huePixels = new int[361];
    float[] hsvTmp = new float[3];
    hsvTmp[1] = 1.0F;
    hsvTmp[2] = 1.0F;
    int idx = 0;
    for (int h = 0; h <= 360; h++) {
      hsvTmp[0] = h;
      huePixels[idx] = Color.HSVToColor(hsvTmp);
      idx++;
    }
    bmp.setPixels(huePixels, 0, 361, 0, 0, 361, 1);
    return bmp;
  }

  /* ------------------------------------------------------------------
  Highlighted word colors as "position=color" pairs separated by ";" */
  public static String encodeHighlightColors(CaptionStyle style) {
    // Entries with a blank colour are left out. For example, the map {3: "#FF0000", 5: ""} gives
    // "3=#FF0000". onCreateView splits on ";" and then on the first "=", so a colour must not
    // contain ";".
    StringBuilder sb = new StringBuilder();
    for (Map.Entry entry : (Set<Map.Entry>) style.texts.entrySet()) {
      if (StringUtils.isNotBlank((String) entry.getValue())) {
        if (sb.length() > 0) {
          sb.append(';');
        }
        sb.append(entry.getKey());
        sb.append('=');
        sb.append((String) entry.getValue());
      }
    }
    return sb.toString();
  }

  /* ------------------------------------------------------------------
  Highlighted word opacities as "position=opacity" pairs separated by ";" */
  public static String encodeHighlightOpacities(CaptionStyle style) {
    // Unlike the colours, every opacity entry is written. When onCreateView reads them back, it
    // applies an opacity only to positions that also have a colour.
    StringBuilder sb = new StringBuilder();
    for (Map.Entry entry : (Set<Map.Entry>) style.times.entrySet()) {
      if (sb.length() > 0) {
        sb.append(';');
      }
      sb.append(entry.getKey());
      sb.append('=');
      sb.append(entry.getValue());
    }
    return sb.toString();
  }

  /* ------------------------------------------------------------------
  Read an enum value stored by name, falling back to the given value */
  public static Enum readEnum(Bundle args, String key, Enum fallback) {
    // Both a blank name and a name that is not a constant of the fallback's enum give the
    // fallback. The enum class comes from the fallback, so the fallback must not be null.
    String name = args.getString(key);
    if (StringUtils.isNotBlank(name)) {
      try {
        return Enum.valueOf(fallback.getDeclaringClass(), name);
      } catch (IllegalArgumentException e) {
        return fallback;
      }
    }
    return fallback;
  }

  /**
   * Reduces the face's fileName to its file name with StringUtils.getFileName, and returns "" when
   * the face or its file is missing. buildFontInfo then treats "" as "no separate file".
   */
  public static String fontFileName(FontFace fontFace) {
    if (fontFace != null && !StringUtils.isBlank(fontFace.fileName)) {
      return StringUtils.getFileName(fontFace.fileName);
    }
    return "";
  }

  /* ------------------------------------------------------------------
  Value in the range min..max for a slider progress (0-100) */
  public static float progressToValue(int progress, float min, float max) {
    // This is the inverse of setBarProgress. For example, progress 40 in the range 3 to 13 gives
    // 40 * 10 / 100 + 3 = 7.
    return progress * (max - min) / 100.0F + min;
  }

  /* ------------------------------------------------------------------
  Start and end of the word with the given index, or null if not found */
  public static int[] findWordBounds(int index, String s) {
    // Scans once and counts a word each time a separator follows non-separator characters. Leading
    // and repeated separators therefore never produce empty words. The bounds are start inclusive
    // and end exclusive.
    int pos = 0;
    int start = -1;
    int count = 0;
    int[] bounds;
    while (true) {
      if (pos >= s.length()) {
        bounds = null;
        break;
      }
      char ch = s.charAt(pos);
      if (ch != ' ' && ch != '\u200b' && ch != '\n') {
        if (start < 0) {
          start = pos;
        }
      } else if (start >= 0) {
        if (count == index) {
          bounds = new int[]{start, pos};
          break;
        }
        count++;
        start = -1;
      }
      pos++;
    }
    // Covers the last word when the text does not end with a separator. In "In the  beginning",
    // index 2 gives {8, 17}, which runs to the end of the string, and index 3 gives null.
    if (bounds == null && start >= 0 && count == index) {
      return new int[]{start, s.length()};
    }
    return bounds;
  }

  /* ------------------------------------------------------------------
  Create instances of the text-on-image fragment  */
  public static TextOnImageFragment newInstance(ScriptureReference reference, String text, String refText) {
    // The verse is stored twice so that later case edits to "text" leave the original untouched.
    // The reference is stored in its formatted form and is left out when null.
    TextOnImageFragment f = new TextOnImageFragment();
    Bundle args = new Bundle();
    args.putString("text", text);
    args.putString(KEY_ORIGINAL_TEXT, text);
    args.putString(KEY_REFERENCE_TEXT, refText);
    if (reference != null) {
      args.putString("reference", reference.format());
    }
    f.setArguments(args);
    return f;
  }

  /* ------------------------------------------------------------------
  Store the style settings in the arguments */
  public static void putSettings(Bundle out, CaptionStyle st) {
    // The "settings-supplied" flag makes onCreateView load these values instead of the layout
    // defaults, and every key written here is read back there. The text-size unit is stored, so a
    // size fitted as a percentage keeps its unit.
    out.putBoolean("settings-supplied", true);
    out.putFloat("settings-x", st.widthPercent);
    out.putFloat("settings-y", st.heightPercent);
    out.putString("settings-y-unit", st.widthUnit.name());
    out.putString("settings-vertical-alignment", st.position.name());
    out.putFloat("settings-text-width", st.fontSizePercent);
    out.putBoolean("settings-has-text-area", st.sizeOverridden);
    out.putFloat("settings-text-area-height", st.edgeSize);
    out.putString("settings-text-alignment", st.horizontalAlignment.name());
    out.putInt("settings-line-spacing", st.verticalOffset);
    out.putString("settings-line-spacing-unit", st.offsetUnit.name());
    out.putString("settings-text-color", st.textColor);
    out.putInt("settings-text-opacity", st.textOpacity);
    out.putString("settings-highlight-words-color", st.highlightColor);
    out.putInt("settings-highlight-words-opacity", st.highlightOpacity);
    out.putString("settings-highlighted-word-colors", encodeHighlightColors(st));
    out.putString("settings-highlighted-word-opacities", encodeHighlightOpacities(st));
    out.putFloat("settings-text-size", st.outlineSize);
    out.putString("settings-text-size-unit", st.outlineUnit.name());
    out.putBoolean("settings-reduce-text-size-to-fit", st.autoSize);
    out.putFloat("settings-letter-spacing", st.shadowDepth);
    out.putBoolean("settings-bold", st.bold);
    out.putBoolean("settings-italic", st.italic);
    out.putString("settings-shadow-effect", st.effect.name());
    out.putFloat("settings-shadow-size", st.effectStrength);
    out.putBoolean("settings-reference-displayed", st.visible);
    out.putBoolean("settings-reference-bold", st.customPosition);
    out.putBoolean("settings-reference-italic", st.overlay);
    out.putInt("settings-reference-text-size", st.backgroundOpacity);
    out.putString("settings-image-filename", st.fontFamily);
    out.putString("settings-image-location", st.source.name());
    out.putInt("settings-image-brightness", st.brightness);
    out.putInt("settings-image-contrast", st.contrast);
    out.putInt("settings-image-saturation", st.saturation);
    out.putInt("settings-image-blur", st.blur);
  }

  /* ------------------------------------------------------------------
  Release the offscreen WebView renderer and reset the request state */
  public final void releaseWebRenderer() {
    // The posted delayed render is removed first, so it cannot fire against a renderer that is
    // going away. Any exception from loading the blank page is swallowed so that detaching the
    // WebView and resetting the request state still take place.
    View preview = previewView;
    if (preview != null) {
      ImageViewRunnable pending = this.pendingRender;
      if (pending != null) {
        preview.removeCallbacks(pending);
      }
    }
    MediaQuizManager renderer = webRenderer;
    if (renderer != null) {
      CustomisedWebView webView = (CustomisedWebView) renderer.host;
      try {
        webView.loaded = false;
        webView.lastPosition = -1;
        webView.loadUrl("about:blank");
      } catch (Exception e) {
      }
      // Removing the WebView from its parent is needed because ensureWebRenderer creates a new one
      // inside rootView the next time.
      if (webView.getParent() instanceof ViewGroup) {
        ((ViewGroup) webView.getParent()).removeView(webView);
      }
      renderer.context = null;
      renderer.source = null;
      webRenderer = null;
    }
    clearRenderedBitmap();
    renderVersion = 0;
    requestId = 0;
    pendingRequestId = 0;
    lastSettingsKey = null;
    lastRequestedText = null;
    queuedText = null;
    lastRequestTime = 0L;
    this.pendingRender = null;
  }

  /* ------------------------------------------------------------------
  Ask the WebView renderer to render the text for the given settings key */
  public final void requestRender(String key) {
    // A key is skipped when it is already rendered (lastSettingsKey) or already sent and awaiting
    // its result (lastRequestedText). Repeated renders with unchanged settings therefore send
    // nothing.
    if (webRenderer != null && !key.equals(lastSettingsKey) && !key.equals(lastRequestedText)) {
      if (throttled) {
        // While a request is pending or the last one was less than 40 ms ago, queue the key
        if (pendingRequestId > 0) {
          queuedText = key;
          return;
        }
        long elapsed = SystemClock.uptimeMillis() - lastRequestTime;
        if (elapsed < 40L) {
          queuedText = key;
          long delay = 40L - elapsed;
          if (this.pendingRender != null) {
            return;
          }
          View preview = previewView;
          if (preview == null) {
            return;
          }
          preview.postDelayed(this.pendingRender = new ImageViewRunnable(this, 1), Math.max(1L, delay));
          return;
        }
      }
      // The new id is requestId + 1, both inside the request and as the counter value after it is
      // sent. If building the JSON throws, the string stays empty and no state changes, so the
      // same key can be requested again.
      String json = "";
      try {
        CaptionStyle currentStyle = style;
        JSONObject request = new JSONObject();
        request.put("requestId", requestId + 1);
        request.put("text", text);
        request.put("reference", refText);
        request.put("rtl", StringUtils.isRightToLeft(text));
        request.put("settings", buildSettingsJson(currentStyle));
        request.put("fontInfo", buildFontInfo(currentStyle));
        json = request.toString();
      } catch (JSONException e) {
      }
      if (!StringUtils.isBlank(json)) {
        int id = requestId + 1;
        requestId = id;
        pendingRequestId = id;
        lastRequestedText = key;
        lastRequestTime = SystemClock.uptimeMillis();
        MediaQuizManager renderer = webRenderer;
        renderer.context = new ReaderCallbacks(this);
        // The JSON is quoted into a JavaScript string literal. The script calls renderAsync and
        // reports its result through RendererBridge.onRenderResult, and it passes the request id
        // to onRenderError so that a failure can be matched to the request.
        String quoted = JSONObject.quote(json);
        String script = androidx.concurrent.futures.a_2.m(new StringBuilder("try {window.ABTextOnImageRenderer.renderAsync(")
            .append(quoted)
            .append(").then(function(__abToiResult) {RendererBridge.onRenderResult(__abToiResult);}).catch(function() {RendererBridge.onRenderError('")
            .append(id).append("');});} catch (e) {RendererBridge.onRenderError('"), "');}", String.valueOf(id));
        // When the renderer is not enabled, the script is stored in renderer.source instead of
        // being run. Each call overwrites it, so only the newest script is kept.
        if (renderer.enabled) {
          ((CustomisedWebView) renderer.host).runScript(script);
        } else {
          renderer.source = script;
        }
      }
    }
  }

  /* ------------------------------------------------------------------
  Color a tool button icon: active = sliderColor, inactive = gray */
  public final void setToolIcon(ImageButton button, int drawableRes, boolean active) {
    // Tints the drawable in the theme slider colour when active and gray when inactive.
    button.setImageDrawable(AppUtils.tintDrawable(ResourcesCompat.getDrawable(getResources(), drawableRes, null), active ? sliderColor() : Color.GRAY));
  }

  /* ------------------------------------------------------------------
  Update the active state of the tool buttons */
  public final void updateButtonStates() {
    // Each button is tinted from the style. The reference buttons use customPosition for bold and
    // overlay for italic, the same fields that putSettings stores as the reference flags.
    CaptionStyle currentStyle = style;
    if (alignLeftButton != null) {
      setToolIcon(alignLeftButton, 2131231005, currentStyle.horizontalAlignment == Alignment.LEFT);
    }
    if (alignCenterButton != null) {
      setToolIcon(alignCenterButton, 2131231004, currentStyle.horizontalAlignment == Alignment.CENTER);
    }
    if (alignRightButton != null) {
      setToolIcon(alignRightButton, 2131231006, currentStyle.horizontalAlignment == Alignment.RIGHT);
    }
    if (boldButton != null) {
      setToolIcon(boldButton, 2131231007, currentStyle.bold);
    }
    if (italicButton != null) {
      setToolIcon(italicButton, 2131231009, currentStyle.italic);
    }
    if (noEffectButton != null) {
      setToolIcon(noEffectButton, 2131231087, currentStyle.effect == TextEffect.NONE);
    }
    if (shadowButton != null) {
      setToolIcon(shadowButton, 2131231086, currentStyle.effect == TextEffect.SHADOW);
    }
    if (glowButton != null) {
      setToolIcon(glowButton, 2131231085, currentStyle.effect == TextEffect.GLOW);
    }
    if (refBoldButton != null) {
      setToolIcon(refBoldButton, 2131231007, currentStyle.customPosition);
    }
    if (refItalicButton != null) {
      setToolIcon(refItalicButton, 2131231009, currentStyle.overlay);
    }
    // Case buttons — highlight active case based on selected word
    String selectedWord = "";
    if (wordIndex >= 0 && StringUtils.isNotBlank(text)) {
      int[] bounds = findWordBounds(wordIndex, text);
      if (bounds != null) {
        selectedWord = text.substring(bounds[0], bounds[1]);
      }
    }
    if (upperButton != null) {
      // A word counts as upper or lower case only if its upper and lower forms differ, so "123"
      // leaves both buttons inactive. "LORD" activates upper, "lord" activates lower, and "Lord"
      // activates neither.
      boolean upper = StringUtils.isNotBlank(selectedWord)
          && !selectedWord.toUpperCase(Locale.getDefault()).equals(selectedWord.toLowerCase(Locale.getDefault()))
          && selectedWord.equals(selectedWord.toUpperCase(Locale.getDefault()));
      setToolIcon(upperButton, 2131231092, upper);
    }
    if (lowerButton != null) {
      boolean lower = StringUtils.isNotBlank(selectedWord)
          && !selectedWord.toUpperCase(Locale.getDefault()).equals(selectedWord.toLowerCase(Locale.getDefault()))
          && selectedWord.equals(selectedWord.toLowerCase(Locale.getDefault()));
      setToolIcon(lowerButton, 2131231029, lower);
    }
  }

  /* ------------------------------------------------------------------
  Load the font family for the style's typeface */
  public final void reloadFont() {
    // The family comes from style.title. Its result replaces language, which renderImage and
    // measureTextHeight pass to drawScaledText.
    String typeface = style.title;
    FontUtils fu = FontUtils.INSTANCE;
    Context context = getContext();
    language = fu.loadFontFamily(getBookContext(), context, typeface);
  }

  /* ------------------------------------------------------------------
  Set the text width, moving the text position to keep it in place */
  public final void setTextWidth(float width) {
    // The width is capped at 97 and at whatever is left to the right of the x position, and then
    // raised to at least 20. The minimum is applied last and wins: with x at 90, the cap of 10
    // becomes 20.
    width = Math.max(Math.min(width, Math.min(100.0F - style.widthPercent, 97.0F)), 20.0F);
    float xDiff = width - style.fontSizePercent;
    style.fontSizePercent = width;
    // The x position is moved to keep the text anchored and is never allowed below 0. Widening
    // from 40 to 60 at x 30 gives x 20 for ordinal 0 (half the change) and x 10 for ordinal 2 (the
    // whole change). For other ordinals x stays as it is.
    int ordinal = style.horizontalAlignment.ordinal();
    if (ordinal == 0) {
      style.widthPercent = Math.max(style.widthPercent - xDiff / 2.0F, 0.0F);
    } else if (ordinal == 2) {
      style.widthPercent = Math.max(style.widthPercent - xDiff, 0.0F);
    }
  }

  public final SeekBar addSliderRow(LinearLayout container, int icon) {
    // Uses 18 dp of left padding and 6 dp of top padding.
    return addSliderRowWithPadding(container, icon, dpToPx(18), dpToPx(6));
  }

  /* ------------------------------------------------------------------
  Add a row with an icon and a slider */
  public final SeekBar addSliderRowWithPadding(LinearLayout parent, int icon, int paddingLeft, int paddingTop) {
    // The icon is added to tintedViews so that refreshAppearance can recolour it. Each slider gets
    // its own ReaderCallbacks as change listener, and its layout weight of 1 makes it take the
    // width left after the 36 dp icon.
    LinearLayout row = new LinearLayout(getActivity());
    row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    row.setPadding(paddingLeft, paddingTop, dpToPx(18), 0);
    row.setOrientation(LinearLayout.HORIZONTAL);

    ImageView sliderImage = new ImageView(getActivity());
    sliderImage.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(36), LinearLayout.LayoutParams.MATCH_PARENT));
    sliderImage.setPadding(dpToPx(6), 0, dpToPx(6), 0);
    sliderImage.setImageResource(icon);
    sliderImage.setColorFilter(textColor());
    tintedViews.add(sliderImage);
    row.addView(sliderImage);

    SeekBar seeker = new SeekBar(getActivity());
    LinearLayout.LayoutParams seekerParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
    seekerParams.weight = 1.0F;
    seekerParams.setMargins(0, 0, 0, 0);
    seeker.setLayoutParams(seekerParams);
    seeker.setPadding(dpToPx(4), dpToPx(8), 0, dpToPx(8));
    seeker.setBarColor(themeColor(Color.LTGRAY, "SliderBarColor"));
    seeker.setProgressColor(sliderColor());
    seeker.setOnSeekBarChangeListener(new ReaderCallbacks(this));

    row.addView(seeker);
    parent.addView(row);
    return seeker;
  }

  /* ------------------------------------------------------------------
  Re-theme tabs, sliders, buttons and pickers */
  @Override
  public final void refreshAppearance() {
    // Does nothing before onCreateView has set rootView. The selected tab's icon takes the slider
    // colour and the others take #909090, matching how onCreateView colours them.
    View root = this.rootView;
    if (root != null) {
      TabLayout tabs = (TabLayout) root.findViewById(2131362459);
      if (tabs != null) {
        tabs.setSelectedTabIndicatorColor(sliderColor());
        tabs.setBackgroundColor(themeColor(Color.WHITE, "ImageTabsBackgroundColor"));
        for (int i = 0; i < tabs.getTabCount(); i++) {
          TabLayout.Tab tab = tabs.getTabAt(i);
          if (tab != null) {
            Drawable icon = tab.getIcon();
            if (icon != null) {
              int color = i == tabs.getSelectedTabPosition() ? sliderColor() : Color.parseColor("#909090");
              icon.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(color, BlendModeCompat.SRC_IN));
            }
          }
        }
      }

      int sliderBarColor = themeColor(Color.LTGRAY, "SliderBarColor");
      int progressColor = sliderColor();
      setBarColors(textSizeBar, sliderBarColor, progressColor);
      setBarColors(lineSpacingBar, sliderBarColor, progressColor);
      setBarColors(letterSpacingBar, sliderBarColor, progressColor);
      setBarColors(textOpacityBar, sliderBarColor, progressColor);
      setBarColors(highlightOpacityBar, sliderBarColor, progressColor);
      setBarColors(textWidthBar, sliderBarColor, progressColor);
      setBarColors(shadowSizeBar, sliderBarColor, progressColor);
      setBarColors(brightnessBar, sliderBarColor, progressColor);
      setBarColors(contrastBar, sliderBarColor, progressColor);
      setBarColors(saturationBar, sliderBarColor, progressColor);
      setBarColors(blurBar, sliderBarColor, progressColor);
      setBarColors(refSizeBar, sliderBarColor, progressColor);

      int iconColor = textColor();
      for (ImageView iv : tintedViews) {
        if (iv != null) {
          iv.setColorFilter(iconColor);
        }
      }

      updateButtonStates();

      if (imageAdapter != null) {
        imageAdapter.highlightColor = sliderColor();
        imageAdapter.notifyDataSetChanged();
      }

      if (fontListAdapter != null) {
        fontListAdapter.iconColor = sliderColor();
        fontListAdapter.textColor = themeColor(Color.BLACK, "TextColor");
        fontListAdapter.notifyDataSetChanged();
      }

      if (highlightLabel != null) {
        highlightLabel.setTextColor(textColor());
      }

      // Redraw the color pickers with the new theme colors
      if (textHueView != null && textHueView.getWidth() > 0) {
        drawTextHue();
      }
      if (textSatView != null && textSatView.getWidth() > 0 && textSatView.getHeight() > 0) {
        drawTextSaturation();
      }
      if (highlightHueView != null && highlightHueView.getWidth() > 0) {
        drawHighlightHue();
      }
      if (highlightSatView != null && highlightSatView.getWidth() > 0 && highlightSatView.getHeight() > 0) {
        drawHighlightSaturation();
      }
    }
  }

  /* ------------------------------------------------------------------
  Apply the text area of a background image, or remove the text area */
  public final void applyReadingState(ReadingState settings) {
    // Background records with a voice rectangle set a text area sized relative to the image.
    // Others clear the text area, so the text is positioned against the whole image. In both cases
    // the text is centred vertically.
    Rect2 rect = settings.voice;
    if (rect != null) {
      style.applyRelativeSize(rect);
      style.position = CaptionPosition.CENTER;
    } else {
      style.edgeSize = 0.0F;
      style.sizeOverridden = false;
      style.widthUnit = SizeUnit.PERCENT;
      style.heightPercent = 0.0F;
      style.position = CaptionPosition.CENTER;
    }
  }

  /**
   * Creates a button at its natural size. createIconButton then fixes it to a 48 dp square with 8
   * dp padding, and CENTER_INSIDE keeps the icon from scaling up.
   */
  public final ImageButton createButton(int icon) {
    ImageButton button = new ImageButton(getActivity());
    button.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    button.setImageResource(icon);
    return button;
  }

  public final ImageButton createIconButton(int icon) {
    ImageButton button = createButton(icon);
    int size = dpToPx(48);
    button.setLayoutParams(new LinearLayout.LayoutParams(size, size));
    button.setMinimumWidth(size);
    button.setMinimumHeight(size);
    button.setMaxWidth(size);
    button.setMaxHeight(size);
    button.setPadding(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8));
    button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    return button;
  }

  /**
   * Creates a full-width vertical container used as one tab slide, with its top padding given in
   * dp.
   */
  public final LinearLayout createRow(int topOffset) {
    LinearLayout row = new LinearLayout(getActivity());
    row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    row.setPadding(0, dpToPx(topOffset), 0, 0);
    row.setOrientation(LinearLayout.VERTICAL);
    return row;
  }

  /* ------------------------------------------------------------------
  Get font file info (file names, css family) for the WebView renderer */
  public final JSONObject buildFontInfo(CaptionStyle style) throws JSONException {
    // Faces are looked up only for a named family other than "system". If the best normal-weight
    // match belongs to another family, every face is dropped, so cssFamily and all file names are
    // sent as "" rather than a wrong font.
    String cssFamily = style.title;
    FontFaceList fontFaces = getConfig().speechSettings;

    FontFace regular = null;
    FontFace bold = null;
    FontFace italic = null;
    FontFace boldItalic = null;
    if (!StringUtils.isBlank(cssFamily) && !cssFamily.equalsIgnoreCase("system")) {
      regular = fontFaces.findBestMatch(cssFamily, "normal", "normal");
      if (regular != null && cssFamily.equalsIgnoreCase(regular.family)) {
        bold = fontFaces.findBestMatch(cssFamily, "bold", "normal");
        italic = fontFaces.findBestMatch(cssFamily, "normal", "italic");
        boldItalic = fontFaces.findBestMatch(cssFamily, "bold", "italic");
      } else {
        regular = null;
      }
    }

    String regularFile = fontFileName(regular);
    String boldFile = fontFileName(bold);
    String italicFile = fontFileName(italic);
    String boldItalicFile = fontFileName(boldItalic);

    // Dedupe: if other faces resolve to the regular file, leave them empty.
    if (StringUtils.isNotBlank(regularFile)) {
      if (regularFile.equalsIgnoreCase(boldFile)) {
        boldFile = "";
      }
      if (regularFile.equalsIgnoreCase(italicFile)) {
        italicFile = "";
      }
      if (regularFile.equalsIgnoreCase(boldItalicFile)) {
        boldItalicFile = "";
      }
    }

    JSONObject info = new JSONObject();
    info.put("cssFamily", regular != null ? cssFamily : "");
    info.put("regularFile", regularFile);
    info.put("boldFile", boldFile);
    info.put("italicFile", italicFile);
    info.put("boldItalicFile", boldItalicFile);

    // Text direction of the resolved font
    boolean rtl = false;
    if (regular != null) {
      // The flag is set only when the matched regular face declares the direction "rtl". Otherwise
      // it is false, and requestRender sends the text's own direction separately.
      String direction = ((Declarations) regular.declarations).getValue("direction");
      if (StringUtils.isNotBlank(direction) && direction.equals("rtl")) {
        rtl = true;
      }
    }
    info.put("rtl", rtl);
    return info;
  }

  /* ------------------------------------------------------------------
  Release the cached bitmaps */
  public final void resetBitmaps(boolean keepRendered) {
    // With keepRendered true, the WebView rendering, renderVersion and lastSettingsKey survive.
    // The next renderImage can then reuse them if the new output has the same size, as after
    // choosing a new background in setModified.
    if (sourceBitmap != null) {
      sourceBitmap.recycle();
      sourceBitmap = null;
    }
    fallbackBitmap = null;
    if (filteredBitmap != null) {
      filteredBitmap.recycle();
      filteredBitmap = null;
    }
    if (outputBitmap != null) {
      outputBitmap.recycle();
      outputBitmap = null;
    }
    View preview = previewView;
    if (preview != null) {
      ImageViewRunnable pending = this.pendingRender;
      if (pending != null) {
        preview.removeCallbacks(pending);
      }
    }
    if (!keepRendered) {
      clearRenderedBitmap();
      renderVersion = 0;
      lastSettingsKey = null;
    }
    // Request state is always reset, and any pending delayed render is cancelled above.
    // A render waiting for a blur of the dropped image is given up, so the next renderPreview runs.
    renderRequested = false;
    lastRequestedText = null;
    pendingRequestId = 0;
    queuedText = null;
    lastRequestTime = 0L;
    this.pendingRender = null;
  }

  /* ------------------------------------------------------------------
  Draw the filtered background, watermark and text onto the output bitmap */
  public final void renderImage(Bitmap bitmap) {
    // Does nothing unless renderRequested is set, which renderPreview does. When all four
    // adjustments are zero, sourceBitmap is drawn and the argument is ignored. Because blur is one
    // of the four, the argument is used only when filtering.
    if (this.renderRequested) {
      CaptionStyle fragmentStyle = style;
      Bitmap working;
      if (fragmentStyle.brightness == 0 && fragmentStyle.contrast == 0 && fragmentStyle.saturation == 0 && fragmentStyle.blur == 0) {
        working = sourceBitmap;
      } else {
        // The filter is rebuilt only when there is no previous style or when blur, brightness,
        // contrast or saturation changed. Edits to the text alone reuse filteredBitmap.
        // renderPreview sets previousStyle to null after loading a new source, which forces a
        // rebuild.
        if (previousStyle == null || fragmentStyle.blur != previousStyle.blur || fragmentStyle.brightness != previousStyle.brightness || fragmentStyle.contrast != previousStyle.contrast || fragmentStyle.saturation != previousStyle.saturation) {
          // Setting changed: clear old filter
          if (filteredBitmap != null) {
            filteredBitmap.recycle();
            filteredBitmap = null;
          }

          int effectiveContrast = fragmentStyle.contrast;
          int effectiveBrightness = fragmentStyle.brightness;
          int effectiveSaturation = fragmentStyle.saturation;
          // The filtered copy has the same size and config as the input, whether that is the
          // source or the blurred image.
          Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
          Canvas filterCanvas = new Canvas(result);
          Paint paint = new Paint();
          ColorMatrix cm = new ColorMatrix();

          // Brightness: uniform additive offset
          float b = Math.min(100.0F, Math.max(-100.0F, effectiveBrightness));
          if (b != 0.0F) {
            cm.postConcat(new ColorMatrix(new float[]{
              1.0F, 0.0F, 0.0F, 0.0F, b,
              0.0F, 1.0F, 0.0F, 0.0F, b,
              0.0F, 0.0F, 1.0F, 0.0F, b,
              0.0F, 0.0F, 0.0F, 1.0F, 0.0F,
              0.0F, 0.0F, 0.0F, 0.0F, 1.0F}));
          }

          // Contrast: scale around the midpoint; positive values follow the STEP_VALUES curve
          int c = (int) Math.min(100.0F, Math.max(-100.0F, effectiveContrast));
          if (c != 0) {
            float level;
            if (c < 0) {
              level = c / 100.0F * 127.0F + 127.0F;
            } else {
              float frac = c % 1;
              double[] steps = AppUtils.STEP_VALUES;
              float shaped;
              if (frac == 0.0F) {
                shaped = (float) steps[c];
              } else {
                float head = (1.0F - frac) * (float) steps[c];
                c++;
                shaped = (float) steps[c] * frac + head;
              }
              level = shaped * 127.0F + 127.0F;
            }
            // The scale is level / 127 and the offset is half of (127 - level).
            float scale = level / 127.0F;
            float t0 = (127.0F - level) * 0.5F;
            cm.postConcat(new ColorMatrix(new float[]{
              scale, 0.0F, 0.0F, 0.0F, t0, 0.0F, scale, 0.0F, 0.0F, t0, 0.0F, 0.0F, scale, 0.0F, t0,
              0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F}));
          }

          // Saturation: luminance-weighted saturation matrix, positive values amplified
          float sat = Math.min(100.0F, Math.max(-100.0F, effectiveSaturation));
          if (sat != 0.0F) {
            float factor = (sat > 0.0F ? sat * 3.0F : sat) / 100.0F + 1.0F;
            float inverse = 1.0F - factor;
            float sr = 0.3086F * inverse;
            float red = sr + factor;
            float sg = 0.6094F * inverse;
            float sb = inverse * 0.082F;
            float green = sg + factor;
            cm.postConcat(new ColorMatrix(new float[]{
              red, sg, sb, 0.0F, 0.0F, sr, green, sb, 0.0F, 0.0F, sr, sg, factor + sb, 0.0F, 0.0F, 0.0F,
              0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F}));
          }

          // postConcat applies each new matrix after the ones before it. The order is therefore
          // brightness, then contrast, then saturation.
          paint.setColorFilter(new ColorMatrixColorFilter(cm));
          filterCanvas.drawBitmap(bitmap, 0.0F, 0.0F, paint);
          filteredBitmap = result;
        }
        working = filteredBitmap;
      }

      // Create output bitmap if needed
      if (outputBitmap == null) {
        Bitmap.Config cfg = working.getConfig();
        if (cfg == null) {
          cfg = Bitmap.Config.ARGB_8888;
        }
        try {
          outputBitmap = Bitmap.createBitmap(working.getWidth(), working.getHeight(), cfg);
        } catch (OutOfMemoryError e) {
          // Fall back to a half-size RGB_565 bitmap
          cfg = Bitmap.Config.RGB_565;
          outputBitmap = Bitmap.createBitmap(working.getWidth() / 2, working.getHeight() / 2, cfg);
        }
      }
      Canvas canvas = new Canvas(outputBitmap);
      // Only the width is compared, because the half-size fallback is the only way the two sizes
      // differ here.
      if (working.getWidth() == outputBitmap.getWidth()) {
        canvas.drawBitmap(working, 0.0F, 0.0F, null);
      } else {
        // Different size: scale the image to fill the canvas.
        Rect dst = new Rect();
        dst.set(0, 0, outputBitmap.getWidth(), outputBitmap.getHeight());
        canvas.drawBitmap(working, null, dst, null);
      }
      // The style takes the output's pixel size. Text layout, the WebView settings and the render
      // key therefore all follow the actual bitmap, including the half-size fallback.
      int availableHeight = outputBitmap.getHeight();
      fragmentStyle.videoWidth = outputBitmap.getWidth();
      fragmentStyle.videoHeight = availableHeight;

      // Draw the watermark
      RecordList watermarkList = getConfig().assetNames.findTagByName("watermark");
      String watermarkPath = watermarkList != null && !watermarkList.isEmpty() ? ((ReadingState) watermarkList.get(0)).path : null;
      if (StringUtils.isNotBlank(watermarkPath)) {
        if (watermarkBitmap == null) {
          watermarkBitmap = AppUtils.loadAssetBitmap(getAssetManager(), watermarkPath);
        }
        SettingsList settings = getVerseSettings();
        int margin = settings.getInt("text-on-image-watermark-margin");
        int width = settings.getInt("text-on-image-watermark-width");
        String positionRaw = settings.getString("text-on-image-watermark-position", "");
        // A missing or unknown position name falls back to BOTTOM_RIGHT.
        WatermarkPosition position = positionRaw != null ? (WatermarkPosition) WatermarkPosition.byValue.get(positionRaw) : null;

        // Margin and width are percentages of the output. At 1080x1080 with width 20 and margin 3,
        // a 400x100 watermark becomes 216x54 at (32, 32). For ordinal 5 it moves to (832, 994).
        // Ordinal 0, and any ordinal not listed, keeps the margin from the top-left corner.
        int targetW = outputBitmap.getWidth() * width / 100;
        int targetH = (int) ((double) watermarkBitmap.getHeight() / watermarkBitmap.getWidth() * targetW);
        int canvasW = outputBitmap.getWidth();
        int canvasH = outputBitmap.getHeight();
        int wmX = canvasW * margin / 100;
        int wmY = margin * canvasH / 100;
        int ordinal = (position != null ? position : WatermarkPosition.BOTTOM_RIGHT).ordinal();
        if (ordinal == 1) {
          wmX = canvasW / 2 - targetW / 2;
        } else if (ordinal == 2) {
          wmX = canvasW - targetW - wmX;
        } else if (ordinal == 3) {
          wmY = canvasH - targetH - wmY;
        } else if (ordinal == 4) {
          wmX = canvasW / 2 - targetW / 2;
          wmY = canvasH - targetH - wmY;
        } else if (ordinal == 5) {
          wmX = canvasW - targetW - wmX;
          wmY = canvasH - targetH - wmY;
        }

        Rect wmDst = new Rect();
        wmDst.set(wmX, wmY, targetW + wmX, targetH + wmY);
        canvas.drawBitmap(watermarkBitmap, null, wmDst, null);
      }

      // With blank text, only the background and the watermark are drawn.
      if (StringUtils.isNotBlank(text)) {
        if (needsRender) {
          // Fit the text size to the available height
          boolean hasTextArea = fragmentStyle.sizeOverridden;
          int maxH = Math.max(1, hasTextArea ? fragmentStyle.toPixels(fragmentStyle.edgeSize) : availableHeight);
          float bottomH = hasTextArea ? DISPLAY_MAX_HEIGHT : RENDER_MAX_HEIGHT;
          float maxHeight = maxH;
          float hPct;
          for (hPct = measureTextHeight() * 100.0F / maxHeight; hPct > bottomH; hPct = measureTextHeight() * 100.0F / maxHeight) {
            float size = fragmentStyle.outlineSize;
            if (!(size > 3.0F)) {
              break;
            }
            float reduced = Math.max(3.0F, size - 0.5F);
            fragmentStyle.outlineUnit = SizeUnit.PERCENT;
            fragmentStyle.outlineSize = reduced;
          }

          // Find the largest size that still fits, used as the slider maximum
          float szPx = fragmentStyle.outlineSize;
          for (; hPct < 90.0F; hPct = measureTextHeight() * 100.0F / maxHeight) {
            float increased = fragmentStyle.outlineSize + 2.0F;
            fragmentStyle.outlineUnit = SizeUnit.PERCENT;
            fragmentStyle.outlineSize = increased;
          }

          lastTextSize = fragmentStyle.outlineSize;
          fragmentStyle.outlineUnit = SizeUnit.PERCENT;
          fragmentStyle.outlineSize = szPx;

          setBarProgress(textSizeBar, szPx, 3.0F, lastTextSize);

          // Without a text area, reset the vertical position
          if (!fragmentStyle.sizeOverridden) {
            fragmentStyle.widthUnit = SizeUnit.PERCENT;
            fragmentStyle.heightPercent = 0.0F;
          }
          fragmentStyle.position = CaptionPosition.CENTER;
        }

        // Called on each render, so turning sync on or off takes effect on the next render, which
        // creates or releases the WebView.
        ensureWebRenderer();
        String renderKey;
        // The key joins every value that affects the text image, including the output size, text
        // and reference. Any change to one of them gives a new key and a new WebView request. When
        // sync is off, the key is null and drawScaledText is always used.
        if (isSyncEnabled()) {
          renderKey = fragmentStyle.videoWidth + "|" + fragmentStyle.videoHeight + "|" + fragmentStyle.widthPercent + "|" + fragmentStyle.resolvedWidth() + "|" + fragmentStyle.widthUnit + "|" + fragmentStyle.position + "|" + fragmentStyle.fontSizePercent
              + "|" + fragmentStyle.horizontalAlignment + "|" + fragmentStyle.sizeOverridden + "|" + fragmentStyle.toPixels(fragmentStyle.edgeSize) + "|" + fragmentStyle.verticalOffset + "|" + fragmentStyle.offsetUnit + "|" + fragmentStyle.rotation
              + "|" + fragmentStyle.textColor + "|" + fragmentStyle.textOpacity + "|" + fragmentStyle.title + "|" + fragmentStyle.highlightColor + "|" + fragmentStyle.highlightOpacity + "|" + encodeHighlightColors(fragmentStyle) + "|"
              + encodeHighlightOpacities(fragmentStyle) + "|" + fragmentStyle.maxLines() + "|" + fragmentStyle.shadowDepth + "|" + fragmentStyle.bold + "|" + fragmentStyle.italic + "|" + fragmentStyle.effect + "|"
              + fragmentStyle.effectStrength + "|" + fragmentStyle.visible + "|" + fragmentStyle.customPosition + "|" + fragmentStyle.overlay + "|" + fragmentStyle.backgroundOpacity + "|" + text + "|" + refText;
        } else {
          renderKey = null;
        }
        // An exact match draws the cached WebView bitmap. A stale bitmap of the right size is
        // still drawn, so the preview does not jump, while a new rendering is requested. Otherwise
        // drawScaledText draws the text and, with sync on, a WebView rendering is requested.
        boolean hasRendered = renderKey != null && renderKey.equals(lastSettingsKey) && renderedBitmap != null && renderedBitmap.getWidth() == outputBitmap.getWidth() && renderedBitmap.getHeight() == outputBitmap.getHeight();
        boolean sizeMatches = renderKey != null && renderedBitmap != null && renderedBitmap.getWidth() == outputBitmap.getWidth() && renderedBitmap.getHeight() == outputBitmap.getHeight();
        if (hasRendered) {
          canvas.drawBitmap(renderedBitmap, 0.0F, 0.0F, null);
          lastRenderVersion = renderVersion;
        } else if (sizeMatches) {
          // Show the previous rendering until the new one arrives
          canvas.drawBitmap(renderedBitmap, 0.0F, 0.0F, null);
          lastRenderVersion = renderVersion;
          if (webRenderer != null) {
            requestRender(renderKey);
          }
        } else {
          DataManager coord = getPageCache();
          ContentRenderer resources = coord != null ? coord.getResourceHelper() : null;
          lastRenderVersion = ContentRenderer.drawScaledText(canvas, style, language, text, refText, null);
          if (renderKey != null && webRenderer != null) {
            requestRender(renderKey);
          }
        }
      }

      // Clearing renderRequested lets the next renderPreview start again. The style is copied into
      // previousStyle, so the next render can tell whether the filter needs rebuilding.
      needsRender = false;
      renderRequested = false;
      if (previousStyle == null) {
        previousStyle = new CaptionStyle();
      }
      previousStyle.copyFrom(fragmentStyle);

      final Activity fragActivity = getActivity();
      if (fragActivity != null) {
        fragActivity.runOnUiThread(new ImageViewRunnable(this, 0));
      }
    }
  }

  /* ------------------------------------------------------------------
  Pick a random background image if none is set */
  public final String pickBackgroundImage() {
    // A background is chosen only when none is set yet. It is drawn at random from the
    // "background" asset records and also applies that record's text area. With an empty list, the
    // blank name is returned and renderPreview falls back to a black image.
    if (!StringUtils.isNotBlank(style.fontFamily)) {
      RecordList list = getConfig().assetNames.findTagByName("background");
      if (!list.isEmpty()) {
        ReadingState background = (ReadingState) list.get(new Random().nextInt(list.size()));
        style.source = StorageLocation2.ASSETS;
        style.fontFamily = background.path;
        applyReadingState(background);
      }
    }

    return style.fontFamily;
  }

  /**
   * Reads the value for the key under the current preset from fontRegistry, and returns
   * defaultColor when the value cannot be parsed as a colour.
   */
  public final int themeColor(int defaultColor, String key) {
    return AppUtils.parseColorOrDefault(defaultColor, getConfig().fontRegistry.getString(key, getConfig().getPresetName()));
  }

  public final int textColor() {
    return themeColor(Color.DKGRAY, "TextColor");
  }

  public final int sliderColor() {
    return themeColor(Color.GRAY, "SliderProgressColor");
  }

  /* ------------------------------------------------------------------
  Measure the height of the text for the current style */
  public final int measureTextHeight() {
    // Requires outputBitmap, because the style is sized from it first. drawScaledText is called
    // without a canvas, and its result is what renderImage compares against the available height
    // when fitting the text size.
    style.videoWidth = outputBitmap.getWidth();
    style.videoHeight = outputBitmap.getHeight();
    DataManager coord = getPageCache();
    ContentRenderer resources = coord != null ? coord.getResourceHelper() : null;
    return ContentRenderer.drawScaledText(null, style, language, text, refText, null);
  }

  @Override
  public final void onAttach(Context context) {
    // The check runs only when the context is an Activity. Other contexts leave verseListener
    // null.
    super.onAttach(context);
    if (context instanceof Activity) {
      Activity activity = (Activity) context;
      // The host activity must implement SelectedTextListener; otherwise attaching fails with a
      // ClassCastException.
      try {
        verseListener = (SelectedTextListener) activity;
      } catch (ClassCastException e) {
        throw new ClassCastException(TextFormat.concat(activity, " must implement OnSelectedTextListener"));
      }
    }
  }

  @Override
  public final View onCreateView(LayoutInflater li, ViewGroup container, Bundle savedInstanceState) {
    // The arguments hold the verse, the original verse, the reference and optionally saved
    // settings. The reference string is parsed to find the book and its section, which supply the
    // layout defaults and fonts. Without arguments, those stay null.
    View root = rootView = li.inflate(2131558490, container, false);

    Bundle args = getArguments();
    if (args != null) {
      text = args.getString("text");
      originalText = args.getString(KEY_ORIGINAL_TEXT, text);
      refText = args.getString(KEY_REFERENCE_TEXT);
      String ref = args.getString("reference");
      scriptureRef = new ScriptureReference(ref);
      BookModel book = getBookContext().findBookByName(scriptureRef.prefix);
      bookModel = book;
      if (book != null) {
        bookDocument = book.sections.findNamed(scriptureRef.book);
      }
    }
    style = new CaptionStyle();
    LayoutRenderer.applyLayout(style, getConfig(), bookModel, bookDocument);
    // The colour is normalised to "#RRGGBB" with the alpha dropped, so "#80FFCC00" becomes
    // "#FFCC00" and an unparseable value becomes "#FFFFFF". The colour pickers and the render key
    // then see a single form.
    style.textColor = String.format("#%06X", Integer.valueOf(AppUtils.parseColorOrDefault(Color.WHITE, style.textColor) & 0xffffff));

    // If settings are supplied, use them instead of the defaults.
    boolean settingsSupplied = args != null && args.getBoolean("settings-supplied", false);
    // Each saved value replaces the layout default, which is also the fallback for a missing key.
    // For the enum keys, the vertical alignment falls back to NONE, the text alignment to CENTER
    // and the units to PERCENT.
    if (settingsSupplied) {
      style.widthPercent = args.getFloat("settings-x", style.widthPercent);
      SizeUnit yUnit = (SizeUnit) readEnum(args, "settings-y-unit", SizeUnit.PERCENT);
      float y = args.getFloat("settings-y", style.heightPercent);
      style.widthUnit = yUnit;
      style.heightPercent = y;
      style.position = (CaptionPosition) readEnum(args, "settings-vertical-alignment", CaptionPosition.NONE);
      style.fontSizePercent = args.getFloat("settings-text-width", style.fontSizePercent);
      // The text area is restored only when the saved flag is true. Otherwise the layout's own
      // text area, if any, stays in place.
      if (args.getBoolean("settings-has-text-area", false)) {
        style.edgeSize = args.getFloat("settings-text-area-height", style.edgeSize);
        style.sizeOverridden = true;
      }
      style.horizontalAlignment = (Alignment) readEnum(args, "settings-text-alignment", Alignment.CENTER);
      SizeUnit lineSpacingUnit = (SizeUnit) readEnum(args, "settings-line-spacing-unit", SizeUnit.PERCENT);
      int lineSpacing = args.getInt("settings-line-spacing", style.verticalOffset);
      style.offsetUnit = lineSpacingUnit;
      style.verticalOffset = lineSpacing;
      style.textColor = args.getString("settings-text-color", style.textColor);
      style.textOpacity = args.getInt("settings-text-opacity", style.textOpacity);
      style.highlightColor = args.getString("settings-highlight-words-color", style.highlightColor);
      style.highlightOpacity = args.getInt("settings-highlight-words-opacity", style.highlightOpacity);
      // Per-word highlight colors: "position=color" pairs separated by ";"
      String highlightedWordColors = args.getString("settings-highlighted-word-colors", "");
      if (!StringUtils.isBlank(highlightedWordColors)) {
        String[] parts = highlightedWordColors.split(";");
        for (String part : parts) {
          String[] kv = part.split("=", 2);
          if (kv.length == 2) {
            try {
              int position = Integer.parseInt(kv[0]);
              String color = kv[1];
              style.putText(position,
                  style.times.containsKey(Integer.valueOf(position))
                  ? ((Integer) style.times.get(Integer.valueOf(position))).intValue() : 100, color);
            } catch (NumberFormatException e) {
              // Skip malformed entries
            }
          }
        }
      }
      // Per-word highlight opacities: "position=opacity" pairs separated by ";"
      String highlightedWordOpacities = args.getString("settings-highlighted-word-opacities", "");
      // Colours are parsed first on purpose, because an opacity is applied only to a position that
      // already has a colour.
      if (!StringUtils.isBlank(highlightedWordOpacities)) {
        String[] parts = highlightedWordOpacities.split(";");
        for (String part : parts) {
          String[] kv = part.split("=", 2);
          if (kv.length == 2) {
            try {
              int position = Integer.parseInt(kv[0]);
              int opacity = Integer.parseInt(kv[1]);
              // Only apply opacity if there's already a color for this position.
              String existing = (String) style.texts.get(position);
              if (StringUtils.isNotBlank(existing)) {
                style.putText(position, opacity, existing);
              }
            } catch (NumberFormatException e) {
              // Skip malformed entries
            }
          }
        }
      }
      SizeUnit textSizeUnit = (SizeUnit) readEnum(args, "settings-text-size-unit", SizeUnit.PERCENT);
      float textSize = args.getFloat("settings-text-size", style.outlineSize);
      style.outlineUnit = textSizeUnit;
      style.outlineSize = textSize;
      style.autoSize = args.getBoolean("settings-reduce-text-size-to-fit", style.autoSize);
      style.shadowDepth = args.getFloat("settings-letter-spacing", style.shadowDepth);
      style.bold = args.getBoolean("settings-bold", style.bold);
      style.italic = args.getBoolean("settings-italic", style.italic);
      style.effect = (TextEffect) readEnum(args, "settings-shadow-effect", style.effect);
      style.effectStrength = args.getFloat("settings-shadow-size", style.effectStrength);
      style.visible = args.getBoolean("settings-reference-displayed", style.visible);
      style.customPosition = args.getBoolean("settings-reference-bold", style.customPosition);
      style.overlay = args.getBoolean("settings-reference-italic", style.overlay);
      style.backgroundOpacity = args.getInt("settings-reference-text-size", style.backgroundOpacity);
      style.brightness = args.getInt("settings-image-brightness", style.brightness);
      style.contrast = args.getInt("settings-image-contrast", style.contrast);
      style.saturation = args.getInt("settings-image-saturation", style.saturation);
      style.blur = args.getInt("settings-image-blur", style.blur);
      // The background is replaced only when a file name was saved. Otherwise pickBackgroundImage
      // chooses one at render time.
      String bg = args.getString("settings-image-filename");
      if (StringUtils.isNotBlank(bg)) {
        StorageLocation2 location = (StorageLocation2) readEnum(args, "settings-image-location", StorageLocation2.ASSETS);
        style.source = location;
        style.fontFamily = bg;
      }
    }
    boolean externalSettings = args != null && args.getBoolean("settings-external", false);
    // External callers get a fixed text size of 7% without shrinking. The flag is cleared in the
    // arguments, so a recreated view does not apply it again.
    if (externalSettings) {
      style.outlineUnit = SizeUnit.PERCENT;
      style.outlineSize = 7.0F;
      style.autoSize = false;
      // One-shot flag
      args.putBoolean("settings-external", false);
    }

    // A null previous style forces the first renderImage to build the filter.
    previousStyle = null;

    // Typeface from the book settings, otherwise the default font
    String typeFace;
    if (bookDocument != null && bookModel != null) {
      typeFace = bookModel.getFontName(bookDocument);
    } else {
      typeFace = null;
    }
    // The book's font is used when a book section is known. Otherwise the first family in the
    // reader's font settings is used, and reloadFont loads it.
    style.title = StringUtils.isBlank(typeFace) ? getBookContext().readerSettings.speechSettings.getFirstFamily() : typeFace;
    reloadFont();

    if (ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable(getContext())) {
      // The picker result is routed through DelegatingCallback. When the picker is unavailable, no
      // launcher is registered.
      photoPickerLauncher = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), new DelegatingCallback(2, this));
    }

    // Runs before the views are built, so a view recreated on the same instance starts with no
    // selected word, no gesture and no render in progress.
    setUpFragment();

    previewView = (ImageView) root.findViewById(2131362152);
    previewView.setAdjustViewBounds(true);
    // Touches on the preview reach both detectors created here through TouchListener.
    previewView.setOnTouchListener(new TouchListener(this, 3));
    gestureDetector = new GestureDetectorCompat(previewView.getContext(), new GestureListener(1, this));
    scaleDetector = new ScaleGestureDetector(previewView.getContext(), new ZoomGestureListener(2, this));
    final TabLayout tabs = (TabLayout) rootView.findViewById(2131362459);
    final CustomViewPager pager = (CustomViewPager) rootView.findViewById(2131362335);
    // Emptied before the slides add their slider icons, so a recreated view does not keep tinting
    // icons from the old one.
    tintedViews.clear();
    // Swiping is turned off, so slides change only through the tabs and drags on the sliders and
    // pickers are not taken as page swipes.
    pager.setSwipeable(false);

    if (tabs != null) {
      tabs.setTabMode(TabLayout.MODE_SCROLLABLE);
      tabs.setSelectedTabIndicatorHeight(dpToPx(4));
      tabs.setSelectedTabIndicatorColor(sliderColor());
      tabs.setBackgroundColor(themeColor(Color.WHITE, "ImageTabsBackgroundColor"));

      ArrayList<LayoutHolder> slides = new ArrayList<>();

      // Slide 1: Background -----------------------------------------------------------------

      LinearLayout slide1LL = createRow(0);
      LayoutHolder slide1 = new LayoutHolder(slide1LL);
      // The index of each slide holds the drawable later used as that slide's tab icon, so slide
      // order and tab icons stay paired.
      slide1.index = 2131231017;

      FragmentActivity activity = getActivity();
      if (activity != null) {
        final RecyclerView imageListView = new RecyclerView(activity);
        imageListView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        imageListView.setPadding(dpToPx(1), dpToPx(1), dpToPx(1), dpToPx(1));
        imageListView.setHasFixedSize(true);
        imageListView.setLayoutManager(new GridLayoutManager(getActivity(), 4));
        RecordList paletteItems = getConfig().assetNames.findTagByName("background");
        imageAdapter = new ImagePickerAdapter(getActivity(), getBookContext(), paletteItems);
        imageAdapter.highlightColor = sliderColor();
        imageAdapter.listener = new ReaderCallbacks(this);
        imageListView.setAdapter(imageAdapter);
        slide1LL.addView(imageListView);
        imageListView.setClipToPadding(false);
        ViewCompat.setOnApplyWindowInsetsListener(imageListView, new MediaExtractorsFactory(1));
        ViewCompat.requestApplyInsets(imageListView);
      }
      slides.add(slide1);

      FontFaceList fontFaceList = getBookContext().readerSettings.speechSettings;
      BookModel fontBook = bookModel;
      // The fonts slide is added only when more than one family is available, taken from the
      // book's collection or, without a book, from all families.
      if ((fontBook != null ? fontBook.collectFonts(bookDocument, fontFaceList) : fontFaceList.listFamilies()).size() > 1) {
        // Slide 2: Fonts -----------------------------------------------------------------------

        LinearLayout slide2LL = createRow(10);
        LayoutHolder slide2 = new LayoutHolder(slide2LL);
        slide2.index = 2131231003;

        FragmentActivity fontActivity = getActivity();
        if (fontActivity != null) {
          final RecyclerView fontListView = new RecyclerView(fontActivity);
          fontListView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
          fontListView.setHasFixedSize(true);
          fontListView.setLayoutManager(new LinearLayoutManager(fontActivity));
          ResourceTask resourceTask;
          // Fonts come from the book's selection, or from the section's own selection unless that
          // one defers to the book collection. When there is no book, or the scope is ALL_FONTS,
          // the adapter gets null instead of a list.
          if (bookModel != null) {
            if (bookDocument != null) {
              resourceTask = bookDocument.options;
              if ((FontScope) resourceTask.payload == FontScope.BOOK_COLLECTION_FONTS) {
                resourceTask = bookModel.fontSelection;
              }
            } else {
              resourceTask = bookModel.fontSelection;
            }
          } else {
            resourceTask = null;
          }
          ArrayList styles;
          if (resourceTask != null && (FontScope) resourceTask.payload != FontScope.ALL_FONTS) {
            FontFaceList faces = getBookContext().readerSettings.speechSettings;
            styles = bookModel != null ? bookModel.collectFonts(bookDocument, faces) : faces.listFamilies();
          } else {
            styles = null;
          }
          fontListAdapter = new FontListAdapter(fontListView, getActivity(), getBookContext(), styles);
          fontListAdapter.textColor = themeColor(Color.BLACK, "TextColor");
          fontListAdapter.iconColor = sliderColor();
          fontListAdapter.selectionListener = new ReaderCallbacks(this);
          fontListView.setAdapter(fontListAdapter);
          slide2LL.addView(fontListView);
          fontListView.setClipToPadding(false);
          ViewCompat.setOnApplyWindowInsetsListener(fontListView, new MediaExtractorsFactory(1));
          ViewCompat.requestApplyInsets(fontListView);
        }

        slides.add(slide2);
      }

      // Slide 3: Text Size-----------------------------------------------------------

      LinearLayout slide3LL = createRow(10);
      LayoutHolder slide3 = new LayoutHolder(slide3LL);
      slide3.index = 2131230955;

      {
        LinearLayout btnRow = new LinearLayout(getActivity());
        btnRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        btnRow.setGravity(Gravity.CENTER);

        boldButton = createButton(2131231007);
        btnRow.addView(boldButton);

        italicButton = createButton(2131231009);
        btnRow.addView(italicButton);

        // Each style button gets a StyleClickListener with its own code, from 0 to 11 across the
        // slides. Changing a code changes which action a button triggers.
        boldButton.setOnClickListener(new StyleClickListener(this, 7));
        italicButton.setOnClickListener(new StyleClickListener(this, 8));
        slide3LL.addView(btnRow);
      }

      textSizeBar = addSliderRow(slide3LL, 2131230955);
      letterSpacingBar = addSliderRow(slide3LL, 2131231028);

      slides.add(slide3);

      // Slide 4: Alignment -----------------------------------------------------------------

      LinearLayout slide4LL = createRow(10);
      LayoutHolder slide4 = new LayoutHolder(slide4LL);
      slide4.index = 2131231004;

      LinearLayout alignRow = new LinearLayout(getActivity());
      alignRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
      alignRow.setOrientation(LinearLayout.HORIZONTAL);
      alignRow.setGravity(Gravity.CENTER);
      alignRow.setLayoutDirection(View.LAYOUT_DIRECTION_LTR); // force visual order regardless of locale

      alignLeftButton = createButton(2131231005);
      alignRow.addView(alignLeftButton);

      alignCenterButton = createButton(2131231004);
      alignRow.addView(alignCenterButton);

      alignRightButton = createButton(2131231006);
      alignRow.addView(alignRightButton);

      alignLeftButton.setOnClickListener(new StyleClickListener(this, 9));
      alignCenterButton.setOnClickListener(new StyleClickListener(this, 10));
      alignRightButton.setOnClickListener(new StyleClickListener(this, 11));
      slide4LL.addView(alignRow);

      lineSpacingBar = addSliderRow(slide4LL, 2131231010);
      textWidthBar = addSliderRow(slide4LL, 2131231088);

      slides.add(slide4);

      // Slide 5: Text color ------------------------------------------------------------

      LinearLayout slide5LL = createRow(10);
      slide5LL.setOrientation(LinearLayout.HORIZONTAL);
      // The listener receives the slide's original padding, so insets are added to it rather than
      // replacing it.
      ViewCompat.setOnApplyWindowInsetsListener(slide5LL, new PaddingInsetsListener(
        slide5LL.getPaddingLeft(),
        slide5LL.getPaddingTop(),
        slide5LL.getPaddingRight(),
        slide5LL.getPaddingBottom(),
        1
      ));
      ViewCompat.requestApplyInsets(slide5LL);
      LayoutHolder slide5 = new LayoutHolder(slide5LL);
      slide5.index = 2131231008;

      // Left: saturation/value picker
      LinearLayout textPickerLeft = new LinearLayout(getActivity());
      textPickerLeft.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.9F));
      textPickerLeft.setPadding(dpToPx(18), dpToPx(6), dpToPx(6), dpToPx(12));
      textPickerLeft.setOrientation(LinearLayout.VERTICAL);
      slide5LL.addView(textPickerLeft);

      // Each picker container redraws its picker when its layout changes, using listener codes 0
      // to 3. The touch listeners on the pickers use codes 0, 1, 2 and 4, and code 3 belongs to
      // the preview.
      textPickerLeft.addOnLayoutChangeListener(new LayoutChangeListener(this, 0));
      textSatView = new ImageView(getActivity());
      textSatView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
      textSatView.setScaleType(ImageView.ScaleType.FIT_XY);
      textPickerLeft.addView(textSatView);
      textSatView.setOnTouchListener(new TouchListener(this, 0));

      // Right: hue bar + opacity
      LinearLayout textPickerRight = new LinearLayout(getActivity());
      textPickerRight.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.1F));
      textPickerRight.setPadding(0, dpToPx(8), dpToPx(10), 0);
      textPickerRight.setOrientation(LinearLayout.VERTICAL);
      slide5LL.addView(textPickerRight);

      textPickerRight.addOnLayoutChangeListener(new LayoutChangeListener(this, 1));
      textHueView = new ImageView(getActivity());
      textHueView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
      textHueView.setScaleType(ImageView.ScaleType.FIT_XY);
      textPickerRight.addView(textHueView);
      textHueView.setOnTouchListener(new TouchListener(this, 1));

      textOpacityBar = addSliderRowWithPadding(textPickerRight, 2131231042, dpToPx(4), dpToPx(12));

      slides.add(slide5);
      // Recorded before the highlight slide is added, so it equals that slide's tab position.
      highlightTabIndex = slides.size();

      // Slide 6: Highlight color ----------------------------------------------------------------

      LinearLayout slide6LL = createRow(10);
      ViewCompat.setOnApplyWindowInsetsListener(slide6LL, new PaddingInsetsListener(
        slide6LL.getPaddingLeft(),
        slide6LL.getPaddingTop(),
        slide6LL.getPaddingRight(),
        slide6LL.getPaddingBottom(),
        1
      ));
      ViewCompat.requestApplyInsets(slide6LL);

      LayoutHolder slide6 = new LayoutHolder(slide6LL);
      slide6.index = 2131231095;

      TextView label = new TextView(getActivity());
      label.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
      label.setPadding(dpToPx(18), dpToPx(4), dpToPx(18), dpToPx(2));
      label.setText(Translator.INSTANCE.translate("Text_On_Image_Highlight_Words"));
      label.setTextColor(textColor());
      label.setTextSize(13.0F);
      label.setGravity(Gravity.CENTER);
      slide6LL.addView(label);
      highlightLabel = label;

      // Horizontal row: left (saturation/value) + right (hue + opacity + case buttons)
      LinearLayout highlightRow = new LinearLayout(getActivity());
      highlightRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0F));
      highlightRow.setOrientation(LinearLayout.HORIZONTAL);
      slide6LL.addView(highlightRow);

      LinearLayout highlightPickerLeft = new LinearLayout(getActivity());
      highlightPickerLeft.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.9F));
      highlightPickerLeft.setPadding(dpToPx(18), dpToPx(6), dpToPx(6), dpToPx(12));
      highlightPickerLeft.setOrientation(LinearLayout.VERTICAL);
      highlightRow.addView(highlightPickerLeft);

      highlightPickerLeft.addOnLayoutChangeListener(new LayoutChangeListener(this, 2));
      highlightSatView = new ImageView(getActivity());
      highlightSatView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
      highlightSatView.setScaleType(ImageView.ScaleType.FIT_XY);
      highlightPickerLeft.addView(highlightSatView);
      highlightSatView.setOnTouchListener(new TouchListener(this, 2));

      LinearLayout highlightPickerRight = new LinearLayout(getActivity());
      highlightPickerRight.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.1F));
      highlightPickerRight.setPadding(0, dpToPx(8), dpToPx(10), 0);
      highlightPickerRight.setOrientation(LinearLayout.VERTICAL);
      highlightRow.addView(highlightPickerRight);

      highlightPickerRight.addOnLayoutChangeListener(new LayoutChangeListener(this, 3));
      highlightHueView = new ImageView(getActivity());
      highlightHueView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
      highlightHueView.setScaleType(ImageView.ScaleType.FIT_XY);
      highlightPickerRight.addView(highlightHueView);
      highlightHueView.setOnTouchListener(new TouchListener(this, 4));

      highlightOpacityBar = addSliderRowWithPadding(highlightPickerRight, 2131231042, dpToPx(4), dpToPx(12));

      // Case buttons
      {
        LinearLayout btnRow = new LinearLayout(getActivity());
        btnRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        btnRow.setPadding(dpToPx(36), 0, dpToPx(18), 0);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        btnRow.setGravity(Gravity.CENTER);

        upperButton = createIconButton(2131231092);
        btnRow.addView(upperButton);

        lowerButton = createIconButton(2131231029);
        btnRow.addView(lowerButton);

        upperButton.setOnClickListener(new StyleClickListener(this, 3));
        lowerButton.setOnClickListener(new StyleClickListener(this, 4));
        highlightPickerRight.addView(btnRow);
      }

      slides.add(slide6);

      // Slide 7: Text Effect & Size -------------------------------------------------------------------------------

      LinearLayout slide7LL = createRow(10);
      LayoutHolder slide7 = new LayoutHolder(slide7LL);
      slide7.index = 2131231086;

      // Horizontal row: Regular | Shadow | Glow
      LinearLayout effectRow = new LinearLayout(getActivity());
      effectRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
      effectRow.setOrientation(LinearLayout.HORIZONTAL);
      effectRow.setGravity(Gravity.CENTER);

      noEffectButton = createButton(2131231087);
      effectRow.addView(noEffectButton);

      shadowButton = createButton(2131231086);
      effectRow.addView(shadowButton);

      glowButton = createButton(2131231085);
      effectRow.addView(glowButton);

      noEffectButton.setOnClickListener(new StyleClickListener(this, 0));
      shadowButton.setOnClickListener(new StyleClickListener(this, 1));
      glowButton.setOnClickListener(new StyleClickListener(this, 2));
      slide7LL.addView(effectRow);

      shadowSizeBar = addSliderRow(slide7LL, 2131231096);

      slides.add(slide7);

      // Slide 8: Image adjustments -----------------------------------------------------------------

      LinearLayout slide8LL = createRow(10);
      LayoutHolder slide8 = new LayoutHolder(slide8LL);
      slide8.index = 2131230973;

      brightnessBar = addSliderRow(slide8LL, 2131230973);
      contrastBar = addSliderRow(slide8LL, 2131230992);
      saturationBar = addSliderRow(slide8LL, 2131231073);

      slides.add(slide8);

      // Slide 9: Blur -----------------------------------------------------------------------------------

      LinearLayout slide9LL = createRow(10);
      LayoutHolder slide9 = new LayoutHolder(slide9LL);
      slide9.index = 2131230968;

      blurBar = addSliderRow(slide9LL, 2131230968);
      slides.add(slide9);

      // Slide 10: Reference -----------------------------------------------------------------------------------

      if (StringUtils.isNotBlank(refText)) {
        LinearLayout slide10LL = createRow(10);
        LayoutHolder slide10 = new LayoutHolder(slide10LL);
        slide10.index = 2131231065;

        {
          LinearLayout refBtnRow = new LinearLayout(getActivity());
          refBtnRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
          refBtnRow.setOrientation(LinearLayout.HORIZONTAL);
          refBtnRow.setGravity(Gravity.CENTER);

          refBoldButton = createButton(2131231007);
          refBtnRow.addView(refBoldButton);

          refItalicButton = createButton(2131231009);
          refBtnRow.addView(refItalicButton);

          refBoldButton.setOnClickListener(new StyleClickListener(this, 5));
          refItalicButton.setOnClickListener(new StyleClickListener(this, 6));
          slide10LL.addView(refBtnRow);
        }

        refSizeBar = addSliderRow(slide10LL, 2131230955);
        slides.add(slide10);
      }

      // Set adapter and link tabs to pager
      MultiPagerAdapter adapter = new MultiPagerAdapter(1);
      adapter.items = slides;
      pager.setAdapter(adapter);
      pager.setOffscreenPageLimit(10); // keep all slides in memory

      // Creates one tab per slide in list order, which the icon loop below relies on when it reads
      // slides.get(i).
      tabs.setupWithViewPager(pager);

      // Set icons for each tab
      for (int i = 0; i < tabs.getTabCount(); i++) {
        TabLayout.Tab tab = tabs.getTabAt(i);
        if (tab != null) {
          tab.setIcon(slides.get(i).index);
          Drawable icon = tab.getIcon();
          if (icon != null) {
            // The first tab is the selected one when the pager opens, so it alone gets the slider
            // colour.
            int color = (i == 0) ? sliderColor() : Color.parseColor("#909090");
            icon.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(color, BlendModeCompat.SRC_IN));
          }
        }
      }

      tabs.addOnTabSelectedListener(new TabSelectedListener(this));
    }

    // --- Sync state onto slider / toggle-button views ---
    CaptionStyle fragmentStyle = style;

    updateButtonStates();

    // Each range here must match the one used when a slider's progress is turned back into a
    // value. The text size runs from 3 to lastTextSize, letter spacing and shadow from 0 to 0.2,
    // and line spacing from -20 to 100. Opacities run from 50 to 100, contrast from -80 to 80,
    // blur from 0 to 10, and the reference size from 40 to 100.
    if (textSizeBar != null) {
      setBarProgress(textSizeBar, fragmentStyle.outlineSize, 3.0F, lastTextSize);
    }
    if (letterSpacingBar != null) {
      setBarProgress(letterSpacingBar, fragmentStyle.shadowDepth, 0.0F, 0.2F);
    }
    if (lineSpacingBar != null) {
      setBarProgress(lineSpacingBar, fragmentStyle.verticalOffset, -20.0F, 100.0F);
    }
    if (textWidthBar != null) {
      setBarProgress(textWidthBar, style.fontSizePercent, 20.0F, 100.0F);
    }
    if (textOpacityBar != null) {
      setBarProgress(textOpacityBar, fragmentStyle.textOpacity, 50.0F, 100.0F);
    }
    if (highlightOpacityBar != null) {
      setBarProgress(highlightOpacityBar, fragmentStyle.highlightOpacity, 50.0F, 100.0F);
    }
    if (brightnessBar != null) {
      setBarProgress(brightnessBar, fragmentStyle.brightness, -100.0F, 100.0F);
    }
    if (contrastBar != null) {
      setBarProgress(contrastBar, fragmentStyle.contrast, -80.0F, 80.0F);
    }
    if (saturationBar != null) {
      setBarProgress(saturationBar, fragmentStyle.saturation, -100.0F, 100.0F);
    }
    if (blurBar != null) {
      setBarProgress(blurBar, fragmentStyle.blur, 0.0F, 10.0F);
    }
    if (shadowSizeBar != null) {
      setBarProgress(shadowSizeBar, fragmentStyle.effectStrength, 0.0F, 0.2F);
    }
    if (refSizeBar != null) {
      setBarProgress(refSizeBar, fragmentStyle.backgroundOpacity, 40.0F, 100.0F);
    }

    // The pickers are drawn once here if their views already have a size. Otherwise the
    // layout-change listeners draw them later.
    drawTextHue();
    drawTextSaturation();
    drawHighlightHue();
    drawHighlightSaturation();

    // Select the current typeface in the font list
    if (fontListAdapter != null) {
      String currentFont = fragmentStyle.title;
      fontListAdapter.selectedPosition = fontListAdapter.fonts.indexOf(currentFont);
      if (fontListAdapter.selectedPosition < 0) {
        fontListAdapter.selectedPosition = 0;
      }
      fontListAdapter.recyclerView.scrollToPosition(fontListAdapter.selectedPosition);

      // Use the selected font if the current typeface is not in the list
      String selected = "";
      int selectedIndex = fontListAdapter.selectedPosition;
      if (selectedIndex >= 0 && selectedIndex < fontListAdapter.fonts.size()) {
        selected = (String) fontListAdapter.fonts.get(fontListAdapter.selectedPosition);
      }
      if (StringUtils.isNotBlank(selected) && !selected.equals(fragmentStyle.title)) {
        fragmentStyle.title = selected;
        reloadFont();
      }
    }

    ensureWebRenderer();
    // Fit the text size on the first render unless settings were supplied
    needsRender = !settingsSupplied || externalSettings;

    // The space left is the viewport width minus the toolbar and 220 dp. When that is at least the
    // navigation bar height, the preview wraps its content. Otherwise the preview is fixed to the
    // computed value.
    int navBarH = getNavigationBarHeight();
    int previewH = getViewportWidth() - ((BaseActivity) getActivity()).getToolbarHeight() - dpToPx(220);
    int previewHeight = previewH >= navBarH ? LinearLayout.LayoutParams.WRAP_CONTENT : previewH;
    LinearLayout.LayoutParams pv2ParamsLL = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, previewHeight);
    previewView.setLayoutParams(pv2ParamsLL);

    renderPreview();
    return root;
  }

  @Override
  public final void onDestroyView() {
    // The renderer is released before the bitmaps, so no delayed request runs against recycled
    // images. The picker and watermark bitmaps are recycled here because resetBitmaps does not
    // touch them.
    releaseWebRenderer();
    resetBitmaps(false);
    if (watermarkBitmap != null) {
      watermarkBitmap.recycle();
      watermarkBitmap = null;
    }
    if (hueGradientBitmap != null) {
      hueGradientBitmap.recycle();
      hueGradientBitmap = null;
    }
    if (textHueBitmap != null) {
      textHueBitmap.recycle();
      textHueBitmap = null;
    }
    if (textSatSource != null) {
      textSatSource.recycle();
      textSatSource = null;
    }
    if (textSatBitmap != null) {
      textSatBitmap.recycle();
      textSatBitmap = null;
    }
    if (highlightHueBitmap != null) {
      highlightHueBitmap.recycle();
      highlightHueBitmap = null;
    }
    if (highlightSatSource != null) {
      highlightSatSource.recycle();
      highlightSatSource = null;
    }
    if (highlightSatBitmap != null) {
      highlightSatBitmap.recycle();
      highlightSatBitmap = null;
    }
    super.onDestroyView();
  }

  /* ------------------------------------------------------------------
  Create the WebView renderer if it is enabled, otherwise release it */
  public final void ensureWebRenderer() {
    // With sync off, any existing renderer is released, so turning the option off frees the
    // WebView. A failure while creating the renderer leaves it null, and the text then falls back
    // to drawScaledText.
    if (!isSyncEnabled()) {
      releaseWebRenderer();
      return;
    }
    if (webRenderer == null) {
      FragmentActivity act = getActivity();
      if (act != null && rootView instanceof ViewGroup) {
        try {
          webRenderer = new MediaQuizManager(act, (ViewGroup) rootView, createWebView(0));
        } catch (Exception e) {
          webRenderer = null;
        }
      }
    }
  }

  /* ------------------------------------------------------------------
  Save the image to the gallery (with a notification) or share it */
  public final void saveImage(int shareRequestCode) {
    // Request code 2 means share, and any other value means save to the gallery. The matching
    // permission prompt must both pass check and be granted by request before anything is written.
    int promptId;
    if (shareRequestCode == 2) {
      promptId = 205;
    } else {
      promptId = 204;
    }
    BooleanHolder permissions = createProgressDialog();
    if (permissions.check(promptId) && permissions.request(promptId)) {
      String imagePath = generateFileName("jpg", scriptureRef);
      Uri capturedUri;
      // From Android Q on, the image is inserted through MediaStore under a media folder, using a
      // name built from the reference. Earlier versions write the JPEG file directly and ask the
      // media scanner to index it. A failed write leaves the URI null, and then no share or
      // notification follows.
      if (FileManager.isAndroidQOrLater()) {
        // Save through MediaStore
        imagePath = buildFileBaseName(scriptureRef) + ".jpg";
        String relPath = AppUtils.joinPath(FileManager.getMediaFolder(imagePath), getBookContext().getDefaultValue());
        capturedUri = AppUtils.saveBitmapToMediaStore(getAppApplication(), outputBitmap, imagePath, relPath);
      } else {
        AppUtils.createDirectory(AppUtils.getParentDirectory(imagePath));
        if (AppUtils.saveBitmapToFile(imagePath, outputBitmap)) {
          capturedUri = getFileHelper().getFileUri(new File(imagePath));
          MediaScannerConnection.scanFile(getAppApplication(), new String[]{imagePath}, null, new MediaScanLogger());
        } else {
          capturedUri = null;
        }
      }
      if (capturedUri != null) {
        Translator t = Translator.INSTANCE;
        // Sharing sends the image stream together with the book's share text for the reference,
        // and skips the notification.
        if (shareRequestCode == 2) {
          // Share to external apps via system share sheet.
          ChapterShareManager sm = new ChapterShareManager(getActivity(), getAppStore());
          trackShareContent("image", scriptureRef);
          String shareText = getBookContext().getShareText(scriptureRef);
          sm.shareStream(t.translate("Share_Image"), capturedUri, shareText, "image/*", 904);
          return;
        }
        // Saved to gallery — show a notification
        Uri notificationUri = FileManager.isAndroidQOrLater() ? capturedUri : null;
        BaseNotificationBuilder nm = (ReminderNotificationHelper) getAppApplication().getWebCache();
        String desc = t.translate("Text_On_Image_Saved");
        String fileName = StringUtils.getFileName(imagePath);
        NotificationBuilder builder = new NotificationBuilder("channel-image", desc, fileName);
        builder.type = LoadingIndicator.PICTURE;
        builder.filePath = imagePath;
        builder.contentUri = notificationUri;
        nm.postNotification(30, nm.buildNotification(builder));
      }
    }
  }

  public final void exportImage(int requestCode) {
    // Hands the export for the request code to MediaExportHandler, with a new ReaderCallbacks for
    // the fragment.
    new MediaExportHandler(this, new ReaderCallbacks(this)).startExport(requestCode);
  }

  @Override
  public final int getFragmentType() {
    return 75;
  }

  /* ------------------------------------------------------------------
  Reset the per-view editing state before onCreateView builds the views */
  public final void setUpFragment() {
    // A recreated view starts with no word selected, the first tab shown, no gesture under way
    // and no render pending, so the first renderPreview is not ignored.
    wordIndex = -1;
    wordLevel = 0;
    selectedTab = 0;
    highlightTabIndex = -1;
    locked = false;
    moved = false;
    longPressed = false;
    renderRequested = false;
  }

  /* ------------------------------------------------------------------
  Mark the editing state as changed after a new background was chosen */
  public final void setModified(boolean modified) {
    if (modified) {
      // A different background makes the cached images stale: they are dropped (the WebView
      // rendering of the text is kept) and the next render fits the text again, as after a crop.
      if (backgroundChanged) {
        backgroundChanged = false;
        needsRender = true;
        resetBitmaps(true);
      }
      // The style is written back to the arguments so a recreated view shows the new choice.
      Bundle arguments = getArguments();
      if (arguments != null) {
        putSettings(arguments, style);
      }
    }
  }

  /**
   * Recycles the WebView rendering and sets it to null, so renderImage treats it as missing.
   */
  public final void clearRenderedBitmap() {
    if (renderedBitmap != null) {
      renderedBitmap.recycle();
      renderedBitmap = null;
    }
  }

  /* ------------------------------------------------------------------
  Draw hue bar for text color */
  public final void drawTextHue() {
    // Does nothing until the view has a width. The gradient spans the width minus 16 dp at each
    // side, with 6 dp margins above and below. The bitmap is created at the first width seen and
    // then reused.
    if (textHueView.getWidth() > 0) {
      int w = textHueView.getWidth();
      int h = dpToPx(36);
      if (hueGradientBitmap == null) {
        hueGradientBitmap = createHueBitmap();
      }
      int margin = dpToPx(6);
      int pad = dpToPx(16);

      if (textHueBitmap == null) {
        textHueBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
      }
      Canvas canvas = new Canvas(textHueBitmap);
      canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

      Rect dstRect = new Rect(pad, margin, w - pad, h - margin);
      canvas.drawBitmap(hueGradientBitmap, null, dstRect, null);

      // Knob: colored rectangle at hue position with outline
      int knobX = (int) (textHue / 360.0F * (w - pad * 2) + pad);
      Paint paint = new Paint();
      float[] hsv = new float[]{textHue, 1.0F, 1.0F};
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(Color.HSVToColor(hsv));
      RectF r = new RectF(knobX - dpToPx(6), dpToPx(3), dpToPx(6) + knobX, h - dpToPx(3));
      canvas.drawRoundRect(r, dpToPx(3), dpToPx(3), paint);
      paint.setStyle(Paint.Style.STROKE);
      paint.setColor(textColor());
      Context context = getContext();
      float density;
      if (context != null) {
        density = context.getResources().getDisplayMetrics().density;
      } else {
        density = 0.0F;
      }
      // A missing context gives a stroke width of 0, which Paint treats as a hairline.
      paint.setStrokeWidth(density > 0.0F ? 2.5F * density : 0.0F);
      canvas.drawRoundRect(r, dpToPx(3), dpToPx(3), paint);
      textHueView.setImageBitmap(textHueBitmap);
    }
  }

  /* ------------------------------------------------------------------
  Draw saturation/value square for text color */
  public final void drawTextSaturation() {
    // The 101x101 grid is rebuilt on every call, because the hue may have changed. Rows run from
    // value 1 at the top to 0 at the bottom, and columns run from saturation 0 at the left to 1 at
    // the right. It is then stretched into the view, inside an 8 dp margin.
    if (textSatView.getWidth() > 0 && textSatView.getHeight() > 0) {
      final int w = textSatView.getWidth();
      final int h = textSatView.getHeight();

      if (textSatSource == null) {
        textSatSource = Bitmap.createBitmap(101, 101, Bitmap.Config.ARGB_8888);
      }

      final float[] hsv = new float[3];
      // The knob follows the saturation and value of the current text colour, while the grid uses
      // textHue. Black has a value of 0, so the default saturation stands in for it.
      Color.colorToHSV(AppUtils.parseColorOrDefault(Color.WHITE, style.textColor), hsv);
      if (hsv[2] == 0.0F) {
        hsv[1] = textDefaultSat;
      }

      int hooverMargin = dpToPx(8);

      final int[] pixels = new int[101 * 101];
      int idx = 0;
      for (int v = 100; v >= 0; v--) {
        for (int s = 0; s <= 100; s++) {
          pixels[idx] = Color.HSVToColor(new float[]{textHue, s / 100.0F, v / 100.0F});
          idx++;
        }
      }
      textSatSource.setPixels(pixels, 0, 101, 0, 0, 101, 101);

      // The output bitmap is recreated only when the view size changes.
      if (textSatBitmap != null && (textSatBitmap.getWidth() != w || textSatBitmap.getHeight() != h)) {
        textSatBitmap.recycle();
        textSatBitmap = null;
      }
      if (textSatBitmap == null) {
        textSatBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
      }

      Canvas canvas = new Canvas(textSatBitmap);
      canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

      Rect dstRect = new Rect(hooverMargin, hooverMargin, w - hooverMargin, h - hooverMargin);
      canvas.drawBitmap(textSatSource, null, dstRect, null);

      float shiftedS = hsv[1];
      // White has saturation 0 and value 1, which puts the knob at the top-left corner. There it
      // is outlined in black, because the outline is black for saturation below 0.4 with value
      // above 0.6 and white otherwise.
      float hooverX = (int) (shiftedS * (w - hooverMargin * 2) + hooverMargin);
      float hooverY = (int) ((1.0F - hsv[2]) * (h - hooverMargin * 2) + hooverMargin);
      float hooverR = dpToPx(6);

      Paint paint = new Paint();
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(AppUtils.parseColorOrDefault(Color.WHITE, style.textColor));
      canvas.drawCircle(hooverX, hooverY, hooverR, paint);

      paint.setStyle(Paint.Style.STROKE);
      paint.setColor(hsv[1] < 0.4 && hsv[2] > 0.6 ? Color.BLACK : Color.WHITE);
      paint.setStrokeWidth(dpToPx(3));
      canvas.drawCircle(hooverX, hooverY, hooverR, paint);

      textSatView.setImageBitmap(textSatBitmap);
    }
  }

  /* ------------------------------------------------------------------
  Draw hue bar for highlight color */
  public final void drawHighlightHue() {
    // Works like drawTextHue but uses highlightHue and its own bitmap. The hue gradient is shared
    // between the two bars.
    if (highlightHueView != null && highlightHueView.getWidth() > 0) {
      int w = highlightHueView.getWidth();
      int h = dpToPx(36);
      if (hueGradientBitmap == null) {
        hueGradientBitmap = createHueBitmap();
      }
      int margin = dpToPx(6);
      int pad = dpToPx(16);

      if (highlightHueBitmap == null) {
        highlightHueBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
      }
      Canvas canvas = new Canvas(highlightHueBitmap);
      canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

      Rect dstRect = new Rect(pad, margin, w - pad, h - margin);
      canvas.drawBitmap(hueGradientBitmap, null, dstRect, null);

      int knobX = (int) (highlightHue / 360.0F * (w - pad * 2) + pad);
      Paint paint = new Paint();
      float[] hsv = new float[]{highlightHue, 1.0F, 1.0F};
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(Color.HSVToColor(hsv));
      RectF r = new RectF(knobX - dpToPx(6), dpToPx(3), dpToPx(6) + knobX, h - dpToPx(3));
      canvas.drawRoundRect(r, dpToPx(3), dpToPx(3), paint);
      paint.setStyle(Paint.Style.STROKE);
      paint.setColor(textColor());
      Context context = getContext();
      float density;
      if (context != null) {
        density = context.getResources().getDisplayMetrics().density;
      } else {
        density = 0.0F;
      }
      paint.setStrokeWidth(density > 0.0F ? 2.5F * density : 0.0F);
      canvas.drawRoundRect(r, dpToPx(3), dpToPx(3), paint);
      highlightHueView.setImageBitmap(highlightHueBitmap);
    }
  }

  /* ------------------------------------------------------------------
  Draw saturation/value square for highlight color */
  public final void drawHighlightSaturation() {
    // Works like drawTextSaturation for the highlight colour. An unparseable colour is treated as
    // yellow, and a black colour puts the knob at saturation 1.
    if (highlightSatView != null && highlightSatView.getWidth() > 0 && highlightSatView.getHeight() > 0) {
      int w = highlightSatView.getWidth();
      int h = highlightSatView.getHeight();

      if (highlightSatSource == null) {
        highlightSatSource = Bitmap.createBitmap(101, 101, Bitmap.Config.ARGB_8888);
      }

      float[] hsv = new float[3];
      Color.colorToHSV(AppUtils.parseColorOrDefault(Color.YELLOW, style.highlightColor), hsv);
      if (hsv[2] == 0.0F) {
        hsv[1] = highlightDefaultSat;
      }
      int hooverMargin = dpToPx(8);

      int[] pixels = new int[101 * 101];
      int idx = 0;
      for (int v = 100; v >= 0; v--) {
        for (int s = 0; s <= 100; s++) {
          pixels[idx] = Color.HSVToColor(new float[]{highlightHue, s / 100.0F, v / 100.0F});
          idx++;
        }
      }
      highlightSatSource.setPixels(pixels, 0, 101, 0, 0, 101, 101);

      if (highlightSatBitmap != null && (highlightSatBitmap.getWidth() != w || highlightSatBitmap.getHeight() != h)) {
        highlightSatBitmap.recycle();
        highlightSatBitmap = null;
      }
      if (highlightSatBitmap == null) {
        highlightSatBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
      }

      Canvas canvas = new Canvas(highlightSatBitmap);
      canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

      Rect dstRect = new Rect(hooverMargin, hooverMargin, w - hooverMargin, h - hooverMargin);
      canvas.drawBitmap(highlightSatSource, null, dstRect, null);

      float shiftedS = hsv[1];
      float hooverX = (int) (shiftedS * (w - hooverMargin * 2) + hooverMargin);
      float hooverY = (int) ((1.0F - hsv[2]) * (h - hooverMargin * 2) + hooverMargin);
      float hooverR = dpToPx(6);

      Paint paint = new Paint();
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(AppUtils.parseColorOrDefault(Color.YELLOW, style.highlightColor));
      canvas.drawCircle(hooverX, hooverY, hooverR, paint);

      paint.setStyle(Paint.Style.STROKE);
      paint.setColor(hsv[1] < 0.4 && hsv[2] > 0.6 ? Color.BLACK : Color.WHITE);
      paint.setStrokeWidth(dpToPx(3));
      canvas.drawCircle(hooverX, hooverY, hooverR, paint);

      highlightSatView.setImageBitmap(highlightSatBitmap);
    }
  }

  /* ------------------------------------------------------------------
  Load the background image, blur it with Glide if needed, then render */
  public final void renderPreview() {
    // A call made while a render is already pending is ignored, and the state is not rendered
    // twice. A new source image is loaded by location, with ordinal 0 meaning assets and ordinal 1
    // meaning a file path, and a black 1080x1080 image is used when loading fails.
    if (!renderRequested) {
      renderRequested = true;
      CaptionStyle fragmentStyle = style;

      if (sourceBitmap == null) {
        int ordinal = fragmentStyle.source.ordinal();
        if (ordinal == 0) {
          sourceBitmap = AppUtils.loadAssetBitmap(getAssetManager(), pickBackgroundImage());
        } else if (ordinal == 1) {
          sourceBitmap = BitmapFactory.decodeFile(pickBackgroundImage());
        }

        // Fallback: solid black image if no background loads
        if (sourceBitmap == null) {
          sourceBitmap = Bitmap.createBitmap(1080, 1080, Bitmap.Config.ARGB_8888);
          new Canvas(sourceBitmap).drawColor(Color.BLACK);
        }

        // Clearing previousStyle makes the new image get blurred and filtered, instead of reusing
        // results made from the old one.
        previousStyle = null;
      }

      if (sourceBitmap != null) {
        // The blur radius is the shorter side times blur / 200, clamped to between 1 and 50. A
        // 1080-pixel side at blur 5 gives 27. Glide runs the blur without disk caching, and
        // renderRequested stays set until the render started from its callback finishes.
        int effectiveBlur = Math.max(0, Math.min(100, fragmentStyle.blur));
        if (effectiveBlur > 0) {
          if (previousStyle == null || fragmentStyle.blur != previousStyle.blur) {
            int blurRadius = Math.max(1, Math.min(50,
              Math.round(Math.min(sourceBitmap.getWidth(), sourceBitmap.getHeight()) * effectiveBlur / 200.0F)));
            AppApplication application = getAppApplication();
            Glide.with(application).asBitmap().load(sourceBitmap)
                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE)).transform(new FastBlurTransformation(blurRadius))
                .listener(new BitmapLoadCallback(this)).submit();
            return;
          }
        }
        // When the blur setting is unchanged, the blurred image from the earlier Glide run is
        // reused without blurring again.
        if (fragmentStyle.blur > 0) {
          renderImage(fallbackBitmap);
          return;
        }
        renderImage(sourceBitmap);
      }
    }
  }
}
