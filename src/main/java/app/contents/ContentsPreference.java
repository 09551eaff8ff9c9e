/*
 * Two contents preference values, each tied to a setting string; byValue maps the strings
 * "contents" and "previous" back to their constants.
 */
package app.contents;

import java.util.EnumSet;
import java.util.HashMap;

public enum ContentsPreference {
   ALWAYS_SHOW_CONTENTS("contents"),
   GO_TO_PREVIOUS_REFERENCE("previous");

   public static final HashMap byValue = new HashMap();
   public final String value;

   private ContentsPreference(String value) {
      this.value = value;
   }

   static {
      for (ContentsPreference s : EnumSet.allOf(ContentsPreference.class)) {
         byValue.put(s.value, s);
      }

   }
}
