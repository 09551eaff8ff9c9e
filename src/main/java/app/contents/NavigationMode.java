/*
 * Two navigation modes, each tied to a setting string; byValue maps "up" and "menu" back to their
 * constants.
 */
package app.contents;

import java.util.EnumSet;
import java.util.HashMap;

public enum NavigationMode {
   UP_NAVIGATION("up"),
   MENU_NAVIGATION("menu");

   public static final HashMap byValue = new HashMap();
   public final String value;

   private NavigationMode(String value) {
      this.value = value;
   }

   static {
      for (NavigationMode s : EnumSet.allOf(NavigationMode.class)) {
         byValue.put(s.value, s);
      }

   }
}
