/*
 * Sides and corners of a placement, each with a text label. LOOKUP maps labels to constants, and
 * fromLabel returns null for a label it does not know.
 */
package app.captions;

import java.util.EnumSet;
import java.util.HashMap;

public enum Edge {

  TOP("top"),
  LEFT("left"),
  RIGHT("right"),
  BOTTOM("bottom"),
  TOP_LEFT("top-left"),
  BOTTOM_LEFT("bottom-left"),
  TOP_RIGHT("top_right"),
  BOTTOM_RIGHT("bottom-right");

  public static final HashMap LOOKUP = new HashMap();
  static {
    for (Edge d : EnumSet.allOf(Edge.class)) {
      LOOKUP.put(d.label, d);
    }
    // TOP_RIGHT's own label uses an underscore, so this alias makes both "top_right" and
    // "top-right" resolve to it.
    LOOKUP.put("top-right", TOP_RIGHT);
  }

  public final String label;

  private Edge(String label) {
    this.label = label;
  }

  public static Edge fromLabel(String label) {
    return (Edge) LOOKUP.get(label);
  }

}
