/*
 * Mutable holder for caption display settings: visibility, size, text style, effects, placement
 * and the media dimensions they scale against. Percent sizes become pixels through toPixels
 * against videoHeight, so videoHeight must be set before maxLines or resolvedWidth return useful
 * values. Per-language caption text and its seek time live in two parallel maps that putText keeps
 * in step. copyFrom clones one style into another.
 */
package app.captions;

import app.util3.StringUtils;
import java.util.LinkedHashMap;

public final class CaptionStyle {

  // basic settings
  public boolean visible = true;
  public int backgroundOpacity = 75;
  public boolean customPosition = false;
  public boolean overlay = false;

  // style properties
  public SizeUnit widthUnit = SizeUnit.PERCENT;
  public int rotation = 0;
  public boolean bold = false;
  public boolean italic = false;

  // size
  public boolean autoSize = false;
  public float widthPercent = 10;
  public float heightPercent = 10;

  // text style
  public String textColor = "#FFFFFF";
  public int textOpacity = 100;
  public String fontFamily;
  public float outlineSize = 7;
  public SizeUnit outlineUnit = SizeUnit.PERCENT;
  public float shadowDepth = 0;
  public String outlineColor;

  // text effect
  public TextEffect effect = TextEffect.GLOW;
  public float effectStrength = 0.15f;

  // highlight style
  public String highlightColor = "#FFC107";
  public int highlightOpacity = 100;

  // text
  public LinkedHashMap texts = new LinkedHashMap();
  /**
   * Seek position for each language key that also appears in texts; putText adds and removes
   * entries in both maps together.
   */
  public LinkedHashMap times = new LinkedHashMap();

  // placement
  public CaptionPosition position = CaptionPosition.NONE;
  public float fontSizePercent = 80;
  /**
   * Filled from Rect2.height by applyRelativeSize, as a percentage.
   */
  public float edgeSize;
  /**
   * Set by applyRelativeSize and carried across by copyFrom.
   */
  public boolean sizeOverridden;
  public int verticalOffset = 0;
  public SizeUnit offsetUnit = SizeUnit.PERCENT;
  public Alignment horizontalAlignment = Alignment.CENTER;

  // media information
  public int videoWidth;
  /**
   * Base for every percent-to-pixel conversion; while it is 0, toPixels returns 0.
   */
  public int videoHeight;
  public int marginLeft = 0;
  public int marginRight = 0;
  public int marginTop = 0;
  public int marginBottom = 0;
  public StorageLocation2 source = StorageLocation2.ASSETS;
  public String sourceUrl = null;

  // Font family name of the text. copyFrom leaves it out, so a copy keeps its own font unless
  // the caller copies it (WebActionHandler does). fontFamily above holds the background image path.
  public String title;

  // Background effects of a text-on-image picture (TextOnImageFragment's filter and blur).
  public int brightness = 0;
  public int contrast = 0;
  public int saturation = 0;
  public int blur = 0;

  public CaptionStyle() {
  }

  // ----------------------------------------------------------------------
  // convenience methods
  // ----------------------------------------------------------------------

  public static boolean nearlyEqual(float a, float b) {
    // The 0.0005 tolerance absorbs float rounding: 10.0002 and 10.0 count as equal, but 10.001 and
    // 10.0 do not.
    return Math.abs(a - b) < 0.0005f;
  }

  /**
   * texts and times get fresh maps holding the same entries, so a later putText on either style
   * leaves the other style's maps unchanged.
   */
  public final void copyFrom(CaptionStyle other) {
    this.widthPercent = other.widthPercent;
    this.heightPercent = other.heightPercent;
    this.widthUnit = other.widthUnit;
    this.position = other.position;
    this.fontSizePercent = other.fontSizePercent;
    this.edgeSize = other.edgeSize;
    this.sizeOverridden = other.sizeOverridden;
    this.verticalOffset = other.verticalOffset;
    this.offsetUnit = other.offsetUnit;
    this.rotation = other.rotation;
    this.horizontalAlignment = other.horizontalAlignment;
    this.bold = other.bold;
    this.italic = other.italic;
    this.textColor = other.textColor;
    this.textOpacity = other.textOpacity;
    this.outlineSize = other.outlineSize;
    this.outlineUnit = other.outlineUnit;
    this.shadowDepth = other.shadowDepth;
    this.outlineColor = other.outlineColor;
    this.effect = other.effect;
    this.effectStrength = other.effectStrength;
    this.highlightColor = other.highlightColor;
    this.highlightOpacity = other.highlightOpacity;
    this.texts = new LinkedHashMap<>(other.texts);
    this.times = new LinkedHashMap<>(other.times);
    this.autoSize = other.autoSize;
    this.visible = other.visible;
    this.backgroundOpacity = other.backgroundOpacity;
    this.customPosition = other.customPosition;
    this.overlay = other.overlay;
    this.videoWidth = other.videoWidth;
    this.videoHeight = other.videoHeight;
    this.fontFamily = other.fontFamily;
    this.marginLeft = other.marginLeft;
    this.marginRight = other.marginRight;
    this.marginTop = other.marginTop;
    this.marginBottom = other.marginBottom;
    this.source = other.source;
    this.sourceUrl = other.sourceUrl;
    this.brightness = other.brightness;
    this.contrast = other.contrast;
    this.saturation = other.saturation;
    this.blur = other.blur;
  }

  public final int maxLines() {
    int maxLines;
    // Chooses by the ordinal of outlineUnit in SizeUnit. Ordinal 0 takes outlineSize as a whole
    // number, ordinal 1 scales it by videoHeight, and any other unit gives 0.
    switch (outlineUnit.ordinal()) {
      case 0: {
        maxLines = (int) outlineSize;
        break;
      }
      case 1: {
        // percent of the video height converted to pixels
        maxLines = toPixels(outlineSize);
        break;
      }
      default: {
        maxLines = 0;
        break;
      }
    }
    // The result is never below 1. For ordinal 1 with outlineSize 7 and videoHeight 1080,
    // 7*1080/100 = 75.6 truncates to 75. A videoHeight of 0 gives 0, which is raised to 1.
    return Math.max(1, maxLines);
  }

  public final int resolvedWidth() {
    int width;
    // Same ordinal switch, on widthUnit and reading heightPercent. Unlike maxLines there is no
    // floor, so an unknown unit gives 0. Example: heightPercent 10 at ordinal 1 with videoHeight
    // 720 gives 72.
    switch (widthUnit.ordinal()) {
      case 1: {
        // percent of the video height converted to pixels
        width = toPixels(heightPercent);
        break;
      }
      case 0: {
        width = (int) heightPercent;
        break;
      }
      default: {
        width = 0;
        break;
      }
    }
    return width;
  }

  public final void putText(int lang, int seek, String text) {
    // delete blank text
    if (StringUtils.isBlank(text)) {
      // Blank text drops the language from both maps, so texts and times always hold the same
      // keys.
      texts.remove(lang);
      times.remove(lang);
    } else {
      // Putting a language that is already present replaces its values but keeps its original
      // place in LinkedHashMap iteration order.
      texts.put(lang, text);
      times.put(lang, seek);
    }
  }

  /**
   * Each Rect2 component is scaled by 100: x to widthPercent, y to heightPercent, width to
   * fontSizePercent and height to edgeSize. For example, x 0.25 becomes 25. widthUnit is forced to
   * PERCENT and sizeOverridden is set. A null size changes nothing.
   */
  public final void applyRelativeSize(Rect2 size) {
    // apply fractional size values to this style as percentages
    if (size != null) {
      this.widthPercent = size.x * 100;
      this.widthUnit = SizeUnit.PERCENT;
      this.heightPercent = size.y * 100;
      this.fontSizePercent = size.width * 100;
      this.edgeSize = size.height * 100;
      this.sizeOverridden = true;
    }
  }

  public final int toPixels(float percent) {
    // convert percent of video height to pixels
    final int result = (int) ((percent * videoHeight) / 100);
    return result;
  }

}
