/*
 * Adapts a MediaItem2 to BookEntry by reading and writing its url, title and image. item must be
 * set before any call. hasUrl is true only for a non-blank url.
 */
package app.media4;

import app.util3.BookEntry;
import app.util3.StringUtils;

public final class MediaItemAdapter extends BookEntry {
   public MediaItem2 item;

   @Override
   public String getUrl() {
      return item.url;
   }

   @Override
   public void setUrl(String url) {
      item.url = url;
   }

   @Override
   public String getTitle() {
      return item.title;
   }

   @Override
   public String getImage() {
      return item.image;
   }

   @Override
   public boolean hasUrl() {
      return StringUtils.isNotBlank(item.url);
   }
}
