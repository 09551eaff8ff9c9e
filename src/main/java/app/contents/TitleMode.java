/*
 * Title display choices, each tied to a setting string; byValue maps "app-name", "custom",
 * "screen" and "none" back to their constants.
 */
package app.contents;

import java.util.EnumSet;
import java.util.HashMap;

public enum TitleMode {
   APP_NAME("app-name"),
   CUSTOM_TITLE("custom"),
   SCREEN_TITLE("screen"),
   NO_TITLE("none");

   public static final HashMap byValue = new HashMap();
   public final String value;

   private TitleMode(String value) {
      this.value = value;
   }

   static {
      for (TitleMode s : EnumSet.allOf(TitleMode.class)) {
         byValue.put(s.value, s);
      }

   }
}
