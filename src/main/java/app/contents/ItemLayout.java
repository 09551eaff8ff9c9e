/*
 * Image and text arrangements an item's layout attribute can select, with byValue for lookup by
 * string and hasImage and hasText telling which parts a layout shows.
 */
package app.contents;

import java.util.EnumSet;
import java.util.HashMap;

public enum ItemLayout {
   IMAGE_LEFT_TEXT_RIGHT("image-left-text-right"),
   IMAGE_RIGHT_TEXT_LEFT("image-right-text-left"),
   IMAGE_TOP_TEXT_BOTTOM("image-top-text-bottom"),
   TEXT_ONLY("text-only"),
   IMAGE_ONLY("image-only");

   public static final HashMap byValue = new HashMap();
   public final String value;

   private ItemLayout(String value) {
      this.value = value;
   }

   @Override
   public String toString() {
      return this.value;
   }

   /**
    * Every layout but TEXT_ONLY shows an image.
    */
   public boolean hasImage() {
      switch (this) {
         case IMAGE_LEFT_TEXT_RIGHT:
         case IMAGE_RIGHT_TEXT_LEFT:
         case IMAGE_TOP_TEXT_BOTTOM:
         case IMAGE_ONLY:
            return true;
         case TEXT_ONLY:
            return false;
         default:
            return false;
      }
   }

   /**
    * Every layout but IMAGE_ONLY shows text; both queries are true for the three mixed layouts.
    */
   public boolean hasText() {
      switch (this) {
         case IMAGE_LEFT_TEXT_RIGHT:
         case IMAGE_RIGHT_TEXT_LEFT:
         case IMAGE_TOP_TEXT_BOTTOM:
         case TEXT_ONLY:
            return true;
         default:
            return false;
      }
   }

   static {
      for (ItemLayout t : EnumSet.allOf(ItemLayout.class)) {
         byValue.put(t.value, t);
      }

   }
}
