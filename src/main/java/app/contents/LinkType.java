/*
 * Kinds of link an item can carry, keyed by the XML type string through byValue; NONE is the
 * default for a new item.
 */
package app.contents;

import java.util.EnumSet;
import java.util.HashMap;

public enum LinkType {
   NONE("none"),
   LINK_TO_SCREEN("screen"),
   LINK_TO_REFERENCE("reference"),
   LINK_TO_OTHER("other");

   public static final HashMap byValue = new HashMap();
   public final String value;

   private LinkType(String value) {
      this.value = value;
   }

   static {
      for (LinkType t : EnumSet.allOf(LinkType.class)) {
         byValue.put(t.value, t);
      }

   }
}
