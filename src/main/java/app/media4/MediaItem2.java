/*
 * Holds a media item's descriptive fields. Its static helpers sort a URL into a MediaType2 by
 * substring and rewrite it as an embeddable player URL. toEmbedUrl first calls detectProvider,
 * then applies the rewrite for that type. It returns the input unchanged when no rule exists or
 * the pattern fails.
 */
package app.media4;

import app.captions.SettingsList;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static app.util3.StringUtils.isNotBlank;
import static java.util.regex.Pattern.compile;

public final class MediaItem2 {
   public String name;
   public String author;
   public String description;
   public String title;
   public String url;
   public String image;
   public String sourceUrl;
   public String mimeType;
   public boolean hidden;
   public TrackList tracks;
   
   /**
    * Checks run in order and the first match wins, so a vimeo URL ending in .mp4 gives VIMEO. Only
    * the last two checks ignore case, and null or blank input gives NONE.
    */
   public static MediaType2 detectProvider(String url) {
      MediaType2 type = MediaType2.NONE;
      if (isNotBlank(url)) {
         if (url.contains("youtube") || url.contains("youtu.be")) type = MediaType2.YOUTUBE;
         
         else if (url.contains("vimeo")) type = MediaType2.VIMEO;
         
         else if (url.contains("api.arclight.org")) type = MediaType2.JESUS;
         
         else if (url.contains("dbt.io")) type = MediaType2.GOSPEL_FILM;
         
         else if (url.toLowerCase().endsWith(".mp4")) type = MediaType2.MP4;
         
         else if (url.toLowerCase().contains(".m3u8")) type = MediaType2.HLS_PLAYLIST;
      }
      return type;
   }
   
   public static String toEmbedUrl(String link, boolean autoStart, SettingsList settings) {
      switch (detectProvider(link)) {
         
         case YOUTUBE: {
            // Takes the id from the v parameter of a watch URL; only the https scheme matches.
            Pattern p = compile("https://(?:www\\.)?youtube\\.(?:\\w+)/watch\\?v=([a-zA-Z0-9-_]+)(&.+)*");
            Matcher m = p.matcher(link);
            String id = "";
            if (m.find()) id = m.group(1);
            else {
               // short youtu.be form
               p = compile("https://(?:www\\.)?youtu\\.be/([a-zA-Z0-9-_]+)(&.+)*");
               m = p.matcher(link);
               if (m.find()) id = m.group(1);
            }
            
            // When neither pattern yields an id, the original link is returned as it was.
            if (isNotBlank(id)) {
               link = "https://www.youtube.com/embed/" + id;
               if (autoStart) link += "?autoplay=1";
               
               boolean related = settings != null && settings.getBoolean("video-youtube-related-same-channel");
               // rel=0 joins with & after autoplay=1 and with ? otherwise; without autostart the
               // result ends in /embed/ID?rel=0.
               if (related) link += (autoStart ? "&" : "?") + "rel=0";
            }
            break;
         }
         
         case VIMEO: {
            // Group 2 is the numeric video id; group 1 only matches the domain suffix.
            Matcher m = compile("https://(?:www\\.)?vimeo\\.(\\w+)/([0-9]+)").matcher(link);
            if (m.find()) {
               link = "https://player.vimeo.com/video/" + m.group(2);
               
               if (autoStart) link += "?autoplay=1";
            }
            break;
         }
         case JESUS: {
            // The player options are appended once; a link already containing playerStyle is left
            // alone.
            if (!link.contains("playerStyle")) link = link.concat("&playerStyle=default&player=bc.vanilla5");
            break;
         }
         
         case DAILY_MOTION: {
            Matcher m = compile("https?://dai\\.ly/(.+)").matcher(link);
            if (m.find()) {
               link = "https://www.dailymotion.com/embed/video/" + m.group(1);
            }
            break;
         }
         
         default:
            break;
      }
      
      return link;
   }
}
