/*
 * A raw ArrayList that holds either DownloadItem or MediaItem2 elements. The selection and source
 * methods cast each element to DownloadItem. The lookup and type checks cast to MediaItem2. A list
 * of the other type throws ClassCastException.
 */
package app.media4;

import java.util.ArrayList;

import app.download.ui.DownloadItem;
import app.reader2.BookModel;
import app.util3.StringUtils;

public final class SourceList extends ArrayList {
   public final int capacity;
   
   public SourceList() {
      capacity = 1;
   }
   
   public SourceList(int capacity) {
      this.capacity = capacity;
   }
   
   public BookModel getPrimarySource() {
      // A capacity of 1 (the no-argument default) or an empty list gives null; otherwise the first
      // element's group is returned.
      if (capacity != 1 && !isEmpty()) {
         return ((DownloadItem) get(0)).group;
      }
      return null;
   }
   
   public SourceList filterEnabled() {
      SourceList list = new SourceList(capacity);
      for (Object o : this) {
         DownloadItem item = (DownloadItem) o;
         // Keeps only items that are both checkable and selected; the copy keeps this list's
         // capacity.
         if (item.checkable && item.selected)
            list.add(item);
      }
      return list;
   }
   
   public MediaItem2 findByName(String value) {
      for (Object o : this) {
         MediaItem2 item = (MediaItem2) o;
         // Matches case-insensitively on the name, the title's file name or sourceUrl, skipping
         // blank fields. The first match wins, and null means no match.
         if (StringUtils.isNotBlank(item.name) && item.name.equalsIgnoreCase(value) ||
               StringUtils.isNotBlank(item.title) && StringUtils.getFileName(item.title).equalsIgnoreCase(value) ||
               StringUtils.isNotBlank(item.sourceUrl) && item.sourceUrl.equalsIgnoreCase(value)) return item;
      }
      return null;
   }
   
   public boolean hasHlsOrGospel() {
      for (Object o : this) {
         MediaItem2 item = (MediaItem2) o;
         if (MediaItem2.detectProvider(item.sourceUrl) == MediaType2.HLS_PLAYLIST ||
               MediaItem2.detectProvider(item.sourceUrl) == MediaType2.GOSPEL_FILM) return true;
      }
      return false;
   }
   
   public boolean hasFlaggedTrack() {
      // Unlike filterEnabled, this ignores checkable.
      for (Object o : this) if (((DownloadItem) o).selected) return true;
      return false;
   }

   /**
    * The download items the user has ticked, copied before the selection is cleared.
    */
   public SourceList snapshot() {
      return filterEnabled();
   }

   /**
    * The book the listed downloads belong to.
    */
   public BookModel getBookModel() {
      return getPrimarySource();
   }
}
