/*
 * Where a caption sits: none, center, bottom or top. LOOKUP is filled once when the enum loads and
 * maps each lowercase label back to its constant.
 */
package app.captions;

import java.util.EnumSet;
import java.util.HashMap;

public enum CaptionPosition {

  NONE("none"),
  CENTER("center"),
  BOTTOM("bottom"),
  TOP("top");

  public static final HashMap LOOKUP = new HashMap();
  static {
    for (CaptionPosition d : EnumSet.allOf(CaptionPosition.class)) {
      LOOKUP.put(d.label, d);
    }
  }

  public final String label;

  private CaptionPosition(String label) {
    this.label = label;
  }

}
