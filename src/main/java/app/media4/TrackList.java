/*
 * A list of TrackEntry whose equality first compares sizes, then each pair in order with
 * TrackEntry.equals. The same entries in another order are therefore unequal.
 */
package app.media4;

import java.util.ArrayList;

public final class TrackList extends ArrayList<TrackEntry> {
   @Override
   public final boolean equals(Object obj) {
      if (this == obj) return true;
      if (obj instanceof TrackList) {
         TrackList list = (TrackList) obj;
         if (list.size() == size()) {
            int i = 0;
            for (TrackEntry entry : this)
               if (!entry.equals(list.get(i++)))
                  return false;
            return true;
         }
         return false;
      }
      return false;
   }
}
