/*
 * Media source kinds, each with a short label. BY_LABEL is filled once in the static block and
 * maps each label back to its constant, for example "gospel" to GOSPEL_FILM.
 */
package app.media4;

import java.util.EnumSet;
import java.util.HashMap;

public enum MediaType2 {
   NONE("none"),
   MP4("mp4"),
   YOUTUBE("youtube"),
   VIMEO("vimeo"),
   JESUS("jesus"),
   GOSPEL_FILM("gospel"),
   
   DAILY_MOTION("daily"),
   HLS_PLAYLIST("hls"),
   
   OTHER("other"),
   ;
   
   public final String label;
   
   MediaType2(String label) {
      this.label = label;
   }
   
   public static final HashMap<String, MediaType2> BY_LABEL = new HashMap<>();
   static {
      for (MediaType2 type : EnumSet.allOf(MediaType2.class))
         BY_LABEL.put(type.label, type);
   }
}
