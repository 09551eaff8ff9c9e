/*
 * Ties each pane layout to its string key, with a static key-to-constant table filled once when
 * the enum loads.
 */
package app.html;

import java.util.EnumSet;
import java.util.HashMap;

public enum PaneMode
{
   SINGLE_PANE("single"), TWO_PANE("two"), VERSE_BY_VERSE("verse-by-verse");
   public final String key;

   public final static HashMap<String,PaneMode> byKey = new HashMap<>();

   static
   {
      for (PaneMode mode : EnumSet.allOf(PaneMode.class))
      {
         byKey.put(mode.key, mode);
      }
   }

   private PaneMode(String key)
   {
      this.key = key;
   }

   public static PaneMode fromKey(String key)
   {
      // A null or unknown key gives null.
      return (key != null) ? byKey.get(key) : null;
   }
}
