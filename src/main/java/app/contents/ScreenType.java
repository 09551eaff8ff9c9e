/*
 * Screen kinds that a link's location attribute can name; byValue maps each location string to its
 * constant, and NONE is a new item's default.
 */
package app.contents;

import java.util.EnumSet;
import java.util.HashMap;

public enum ScreenType {
   NONE("none"),
   ABOUT("about"),
   CHAT("chat"),
   DOCUMENT("document"),
   FEED("feed"),
   IMAGE("image"),
   LAYOUT("layout"),
   SETTINGS("settings"),
   PLANS("plans"),
   RADIO("radio"),
   WEBSITE("website");

   public static final HashMap byValue = new HashMap();
   public final String value;

   private ScreenType(String value) {
      this.value = value;
   }

   static {
      for (ScreenType t : EnumSet.allOf(ScreenType.class)) {
         byValue.put(t.value, t);
      }

   }
}
