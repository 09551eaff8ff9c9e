/*
 * Ordered list of contents items that keeps ids unique without regard to case: both add overloads
 * rename an incoming item whose id is blank or already present to the lowest unused positive
 * number, writing the new id back into the item itself.
 */
package app.contents;

import app.util3.StringUtils;

import java.util.ArrayList;
import java.util.Objects;

public final class ContentsItemList extends ArrayList {
   // Adds the item, assigning the first free numeric id if its id is blank or already taken
   public boolean addWithUniqueId(ContentsItem item) {
      if (StringUtils.isNotBlank(item.id) && this.findById(item.id) == null) {
         return super.add(item);
      } else {
         int num = 1;

         String val;
         // Tries "1", "2" and so on in turn; with ids "1" and "2" present, the item becomes "3".
         for(val = Integer.toString(num); this.findById(val) != null; val = Integer.toString(num)) {
            ++num;
         }

         item.id = val;
         return super.add(item);
      }
   }

   @Override
   public void add(int index, Object obj) {
      ContentsItem item = (ContentsItem)obj;
      // Same renumbering as addWithUniqueId, then inserts at index instead of appending.
      if (!StringUtils.isNotBlank(item.id) || this.findById(item.id) != null) {
         int num = 1;

         String val;
         for(val = Integer.toString(num); this.findById(val) != null; val = Integer.toString(num)) {
            ++num;
         }

         item.id = val;
      }

      super.add(index, item);
   }

   public ContentsItem findById(String id) {
      for (Object obj : this) {
         ContentsItem item = (ContentsItem)obj;
         // Ids match without case, so "Intro" and "intro" count as the same id.
         if (item.id.equalsIgnoreCase(id)) {
            return item;
         }
      }

      return null;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      } else if (obj == null) {
         return false;
      } else if (this.getClass() != obj.getClass()) {
         return false;
      } else {
         ContentsItemList rhs = (ContentsItemList)obj;
         // Equality is order-sensitive, comparing items pairwise with ContentsItem.equals.
         if (this.size() != rhs.size()) {
            return false;
         } else {
            for(int i = 0; i < this.size(); ++i) {
               if (!Objects.equals((ContentsItem)this.get(i), (ContentsItem)rhs.get(i))) {
                  return false;
               }
            }

            return true;
         }
      }
   }

   @Override
   public boolean add(Object obj) {
      return this.addWithUniqueId((ContentsItem)obj);
   }
}
