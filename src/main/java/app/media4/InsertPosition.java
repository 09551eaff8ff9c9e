/*
 * Four insertion positions, each with a lowercase label. BY_LABEL maps each label back to its
 * constant: "top" gives TOP, and an unknown label gives null.
 */
package app.media4;

import java.util.EnumSet;
import java.util.HashMap;

public enum InsertPosition {
   BEFORE("before"),
   AFTER("after"),
   TOP("top"),
   BOTTOM("bottom")
   ;
   
   InsertPosition(String label) {
      this.label = label;
   }
   
   public final String label;
   
   public static final HashMap<String, InsertPosition> BY_LABEL = new HashMap<>();
   static {
      for (InsertPosition position : EnumSet.allOf(InsertPosition.class)) {
         BY_LABEL.put(position.label, position);
      }
   }
}
