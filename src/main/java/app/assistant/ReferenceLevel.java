/*
 * Three reference granularities with lowercase labels; byLabel maps each label back to its
 * constant and is filled once when the enum loads.
 */
package app.assistant;

import java.util.EnumSet;
import java.util.HashMap;

public enum ReferenceLevel {
   CHAPTER("chapter"), VERSE("verse"), VERSES("verses");

   public final String label;
   public static final HashMap byLabel = new HashMap();

   static {
      EnumSet<ReferenceLevel> set = EnumSet.allOf(ReferenceLevel.class);
      for (ReferenceLevel level : set) {
         byLabel.put(level.label, level);
      }
   }

   // constructor

   ReferenceLevel(String aLabel) {
      label = aLabel;
   }
}
