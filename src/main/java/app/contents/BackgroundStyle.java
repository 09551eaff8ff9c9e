/*
 * Lists the styles an item's background or padding attribute can select; byValue maps each
 * attribute string to its constant and is filled when the class loads.
 */
package app.contents;

import java.util.EnumSet;
import java.util.HashMap;

public enum BackgroundStyle {
   DEFAULT("default"),
   CUSTOM("custom"),
   NONE("none");

   public static final HashMap byValue = new HashMap();
   public final String value;

   private BackgroundStyle(String value) {
      this.value = value;
   }

   @Override
   public String toString() {
      return this.value;
   }

   static {
      for (BackgroundStyle s : EnumSet.allOf(BackgroundStyle.class)) {
         byValue.put(s.value, s);
      }

   }
}
