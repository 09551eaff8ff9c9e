/*
 * Kinds of contents item, each with the string used by the type attribute; byValue maps those
 * strings back to constants and toString returns the string, so a value round-trips through
 * byValue.
 */
package app.contents;

import java.util.EnumSet;
import java.util.HashMap;

public enum ItemType {
   DEFAULT("default"),
   HEADING("heading"),
   CAROUSEL("carousel"),
   GRID("grid"),
   FEED("feed"),
   VIDEO("video"),
   VERSE_OF_THE_DAY("verse-of-the-day");

   public static final HashMap byValue = new HashMap();
   public final String value;

   private ItemType(String value) {
      this.value = value;
   }

   @Override
   public String toString() {
      return this.value;
   }

   static {
      for (ItemType t : EnumSet.allOf(ItemType.class)) {
         byValue.put(t.value, t);
      }

   }
}
