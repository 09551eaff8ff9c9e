/*
 * Left-to-right or right-to-left text direction, parsed from labels by fromLabel, which never
 * returns null.
 */
package app.captions;

import java.util.EnumSet;
import java.util.HashMap;

public enum TextDirection {

  LEFT_TO_RIGHT("LTR"), // left-to-right (e.g., English, Spanish, etc.) - default
  RIGHT_TO_LEFT("RTL"); // right-to-left (e.g., Arabic, Hebrew, etc.)

  public static final HashMap lookup = new HashMap();
  static {
    for(TextDirection d : EnumSet.allOf(TextDirection.class)) {
      lookup.put(d.label, d);
    }
  }

  public final String label;

  private TextDirection(String label) {
    this.label = label;
  }

  public static TextDirection fromLabel(String label) {
    // case sensitive
    TextDirection result = null;
    if (label != null) {
      result = (TextDirection) lookup.get(label);
    }
    // Fallback after an exact miss: "rtl" in any case gives RIGHT_TO_LEFT, while null, a lowercase
    // "ltr" or any other text gives LEFT_TO_RIGHT.
    if (result == null) {
      // case insensitive
      if (label != null && label.equalsIgnoreCase("rtl")) {
        result = RIGHT_TO_LEFT;
      } else {
        result = LEFT_TO_RIGHT;
      }
    }
    return result;
  }

  public final boolean isRightToLeft() {
    return label.equals("RTL");
  }

}
