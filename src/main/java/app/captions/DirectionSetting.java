/*
 * Direction choices: fixed left-to-right or right-to-left, or taken from the interface language or
 * from the text. lookup maps each label back to its constant.
 */
package app.captions;

import java.util.EnumSet;
import java.util.HashMap;

public enum DirectionSetting {

  LEFT_TO_RIGHT("ltr"),
  RIGHT_TO_LEFT("rtl"),
  FROM_INTERFACE_LANGUAGE("interface-language"),
  FROM_TEXT("text");

  public static final HashMap lookup = new HashMap();
  static {
    for(DirectionSetting d : EnumSet.allOf(DirectionSetting.class)) {
      lookup.put(d.label, d);
    }
  }

  public final String label;

  private DirectionSetting(String label) {
    this.label = label;
  }

}
