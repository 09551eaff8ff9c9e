/*
 * Audio or video media kind with a text label. LOOKUP maps labels back to constants, and isVideo
 * tests for VIDEO by identity.
 */
package app.captions;

import java.util.EnumSet;
import java.util.HashMap;

public enum MediaType2 {

  AUDIO("audio"),
  VIDEO("video");

  public static final HashMap LOOKUP = new HashMap();
  static {
    for (MediaType2 d : EnumSet.allOf(MediaType2.class)) {
      LOOKUP.put(d.label, d);
    }
  }

  public final String label;

  private MediaType2(String label) {
    this.label = label;
  }

  public final boolean isVideo() {
    return this == VIDEO;
  }

}
