/*
 * Lists the marker shapes, keyed by hyphenated strings. BY_VALUE is filled at class load; it turns
 * "filled-circle" into FILLED_CIRCLE and returns null for any string not listed.
 */
package app.captions;

import java.util.EnumSet;
import java.util.HashMap;

public enum MarkerShape
{
   ARROW("arrow"),
   FILLED_CIRCLE("filled-circle"), // Solid fill circle
   OUTLINE_CIRCLE("outline-circle"); // Outline circle

   private MarkerShape( String value ) {
      this.value = value; }

   public static final HashMap<String, MarkerShape> BY_VALUE = new HashMap<String, MarkerShape>();
   public final String value;

   static {
      for ( MarkerShape s : EnumSet.allOf( MarkerShape.class ))
         BY_VALUE.put( s.value, s );
   }
}
