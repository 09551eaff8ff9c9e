/*
 * A track's label, URL, insert position and scripture reference. Equality compares position, label
 * and URL but not source.
 */
package app.media4;

import app.reader2.ScriptureReference;
import app.util3.StringUtils;

public final class TrackEntry {
   public String label;
   public String url;
   public InsertPosition position;
   public ScriptureReference source;
   
   @Override
   public final boolean equals(Object obj) {
      if (this == obj) return true;
      if (obj instanceof TrackEntry) {
         TrackEntry entry = (TrackEntry) obj;
         boolean equals = position == entry.position && label.equals(entry.label);
         if (equals) {
            // Two blank URLs, such as null and "", count as equal; this entry's label must not be
            // null.
            if (StringUtils.isNotBlank(url)) equals = StringUtils.isNotBlank(entry.url) && url.equals(entry.url);
            else equals = !StringUtils.isNotBlank(entry.url);
         }
         return equals;
      }
      return false;
   }
}
