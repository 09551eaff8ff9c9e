/*
 * Dialog button kinds, each with a hyphenated text label. LOOKUP is filled once when the enum
 * loads and maps each label back to its constant.
 */
package app.captions;

import java.util.EnumSet;
import java.util.HashMap;

public enum DialogButton {

  OK("ok"),
  CANCEL("cancel"),
  YES("yes"),
  NO("no"),
  NO_THANKS("no-thanks"),
  CLOSE("close"),
  DELETE("delete"),
  SIGN_OUT("sign-out");

  public static final HashMap LOOKUP = new HashMap();
  static {
    for (DialogButton d : EnumSet.allOf(DialogButton.class)) {
      LOOKUP.put(d.label, d);
    }
  }

  public final String label;

  private DialogButton(String label) {
    this.label = label;
  }

}
