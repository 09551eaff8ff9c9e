package app.html;

import static app.io.BaseHtmlWriter.LINE_SEPARATOR;

import app.io.BaseHtmlWriter;
import app.feed.TextFormat;
import app.media4.SourceList;
import app.captions.ResourceList;
import app.notes.SectionExtras;
import app.plan.ItemList;
import app.reader2.BookDocument;
import app.reader2.BookModel;
import app.reader2.PlaybackState;
import app.reader2.ReaderSession;
import app.reader2.Section;
import app.reader2.VerseLabel;
import app.settings2.CallerType;
import app.settings2.ReaderSettings;
import app.util3.StringUtils;
import app.util3.Translator;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Builds the per-page script block and the top navigation bar of the reader HTML. footnoteIndex,
 * audioStart and audioStop are fields, so their values carry over between calls.
 */
public final class HtmlRenderer extends BaseReaderFragment {

   public SourceList footnotes;
   public boolean linkCrossrefs;
   public boolean crossrefsInline;
   public String allowedChars;
   public ArrayList bookmarks;
   public String imageBaseHref;
   public String footerText;
   public int audioStart;
   public int audioStop;
   public BookModel currentBook = null;
   public Pattern keywordPattern = null;
   public int footnoteIndex;
   public final String nextBookLink;
   public final String nextChapterLink;
   public final String prevBookLink;
   public final String prevChapterLink;
   public final boolean showNavigation;
   public final ReaderSession book;
   public final ReaderSettings settings;

   public final void writePage(StringBuilder builder, BookModel book, BookDocument page, Section section)
   {
      BaseHtmlWriter.appendLine(builder, "");

      boolean usesHls = (section != null && section.progress != null &&
              section.progress.ensureNotes() != null &&
              section.progress.ensureNotes().usesHls());

      // hls.js is loaded as its own script tag, only when the footnotes or the section's notes
      // report HLS use. It comes before the inline script that calls Hls.
      if ((footnotes != null && footnotes.hasHlsOrGospel()) || usesHls)
      {
         builder.append("<script type=\"text/javascript\" src=\"https://cdn.jsdelivr.net/npm/hls.js@latest\"></script>");
         builder.append(LINE_SEPARATOR);
      }

      openScript(builder);
      builder.append("");
      builder.append(LINE_SEPARATOR);

      switch (readerType)
      {
      case BOOK:
         builder.append("function fade(element, startcolor, endcolor, finalcolor, time_elapsed) {");
         builder.append(LINE_SEPARATOR);
         builder.append("");
         builder.append(LINE_SEPARATOR);
         builder.append("    var steps = time_elapsed / 50;");
         builder.append(LINE_SEPARATOR);
         builder.append("    var red_change   = (startcolor[0] - endcolor[0]) / steps;");
         builder.append(LINE_SEPARATOR);
         builder.append("    var green_change = (startcolor[1] - endcolor[1]) / steps;");
         builder.append(LINE_SEPARATOR);
         builder.append("    var blue_change  = (startcolor[2] - endcolor[2]) / steps;");
         builder.append(LINE_SEPARATOR);
         builder.append("");
         builder.append(LINE_SEPARATOR);
         // currentcolor is the caller's startcolor array itself, so the fade changes that array in
         // place; pass a fresh array on each call. With time_elapsed 1000 there are 20 ticks of 50
         // ms. Fading blue from 0 to 255 subtracts -12.75 on each tick.
         builder.append("    var currentcolor = startcolor;");
         builder.append(LINE_SEPARATOR);
         builder.append("    var displaycolor = [0,0,0];");
         builder.append(LINE_SEPARATOR);
         builder.append("    var stepcount = 0;");
         builder.append(LINE_SEPARATOR);
         builder.append("");
         builder.append(LINE_SEPARATOR);
         builder.append("    var timer = setInterval(function(){");
         builder.append(LINE_SEPARATOR);
         builder.append("\t    currentcolor[0] -= red_change;");
         builder.append(LINE_SEPARATOR);
         builder.append("\t    currentcolor[1] -= green_change;");
         builder.append(LINE_SEPARATOR);
         builder.append("\t    currentcolor[2] -= blue_change;");
         builder.append(LINE_SEPARATOR);
         builder.append("");
         builder.append(LINE_SEPARATOR);
         builder.append("\t    displaycolor[0] = parseInt(currentcolor[0]);");
         builder.append(LINE_SEPARATOR);
         builder.append("\t    displaycolor[1] = parseInt(currentcolor[1]);");
         builder.append(LINE_SEPARATOR);
         builder.append("\t    displaycolor[2] = parseInt(currentcolor[2]);");
         builder.append(LINE_SEPARATOR);
         builder.append("");
         builder.append(LINE_SEPARATOR);
         builder.append("\t    element.style.backgroundColor = 'rgb(' + displaycolor.toString() + ')';");
         builder.append(LINE_SEPARATOR);
         builder.append("\t    stepcount += 1;");
         builder.append(LINE_SEPARATOR);
         builder.append("\t    if (stepcount >= steps) {");
         builder.append(LINE_SEPARATOR);
         builder.append("\t        element.style.backgroundColor = finalcolor;");
         builder.append(LINE_SEPARATOR);
         builder.append("\t        clearInterval(timer);");
         builder.append(LINE_SEPARATOR);
         builder.append("\t    }");
         builder.append(LINE_SEPARATOR);
         builder.append("\t}, 50);");
         builder.append(LINE_SEPARATOR);
         builder.append("}");
         builder.append(LINE_SEPARATOR);

         // The video helper functions are written only when the book has online videos.
         if (!this.book.onlineVideos.isEmpty())
         {
            builder.append("");
            builder.append(LINE_SEPARATOR);
            builder.append("function playOnlineVideo(id, url) {");
            builder.append(LINE_SEPARATOR);
            builder.append("    var el = document.getElementById(id);");
            builder.append(LINE_SEPARATOR);
            builder.append("    var htmlVideo = \"\";");
            builder.append(LINE_SEPARATOR);
            // .m3u8 URLs play through hls.js when it is supported, or through native HLS when
            // canPlayType accepts the type. Any other URL is embedded as an iframe. Date.now()
            // gives each new video element its own id.
            builder.append("    if (url.includes(\".m3u8\")) {");
            builder.append(LINE_SEPARATOR);
            builder.append("        var videoId = \"video-\" + Date.now();");
            builder.append(LINE_SEPARATOR);
            builder.append("        htmlVideo = \"<video id='\" + videoId + \"' controls></video>\";");
            builder.append(LINE_SEPARATOR);
            builder.append("        el.innerHTML = htmlVideo;");
            builder.append(LINE_SEPARATOR);
            builder.append("        var video = document.getElementById(videoId);");
            builder.append(LINE_SEPARATOR);
            builder.append("        if (Hls.isSupported()) {");
            builder.append(LINE_SEPARATOR);
            builder.append("            var hls = new Hls();");
            builder.append(LINE_SEPARATOR);
            builder.append("            hls.loadSource(url);");
            builder.append(LINE_SEPARATOR);
            builder.append("            hls.attachMedia(video);");
            builder.append(LINE_SEPARATOR);
            builder.append("            hls.on(Hls.Events.MANIFEST_PARSED, function() { video.play(); });");
            builder.append(LINE_SEPARATOR);
            builder.append("        }");
            builder.append(LINE_SEPARATOR);
            builder.append("        else if (video.canPlayType(\"application/vnd.apple.mpegurl\")) {");
            builder.append(LINE_SEPARATOR);
            builder.append("            video.src = url;");
            builder.append(LINE_SEPARATOR);
            builder.append("            video.addEventListener(\"canplay\", function() { video.play(); });");
            builder.append(LINE_SEPARATOR);
            builder.append("        }");
            builder.append(LINE_SEPARATOR);
            builder.append("    } else {");
            builder.append(LINE_SEPARATOR);
            builder.append("        htmlVideo = \"<iframe src=\\\"\" + url + \"\\\" \" +");
            builder.append(LINE_SEPARATOR);
            builder.append("            \"frameborder=\\\"0\\\" \" +");
            builder.append(LINE_SEPARATOR);
            builder.append("            \"referrerpolicy='strict-origin-when-cross-origin' \" +");
            builder.append(LINE_SEPARATOR);
            builder.append("            \"webkitallowfullscreen mozallowfullscreen allowfullscreen allow=\\\"autoplay\\\">\";");
            builder.append(LINE_SEPARATOR);
            builder.append("        el.innerHTML = htmlVideo;");
            builder.append(LINE_SEPARATOR);
            builder.append("    }");
            builder.append(LINE_SEPARATOR);
            builder.append("}");
            builder.append(LINE_SEPARATOR);

            builder.append("");
            builder.append(LINE_SEPARATOR);
            builder.append("function playVideoFile(id, filename) {");
            builder.append(LINE_SEPARATOR);
            builder.append("    var el = document.getElementById(id);");
            builder.append(LINE_SEPARATOR);
            builder.append("    var htmlVideo = \"<video controls autoplay>\";");
            builder.append(LINE_SEPARATOR);
            builder.append("    htmlVideo = htmlVideo + \"<source src=\\\"\" + filename + \"\\\" type=\\\"video/mp4\\\">\";");
            builder.append(LINE_SEPARATOR);
            builder.append("    htmlVideo = htmlVideo + \"</video>\";");
            builder.append(LINE_SEPARATOR);
            builder.append("    el.innerHTML = htmlVideo;");
            builder.append(LINE_SEPARATOR);
            builder.append("}");
            builder.append(LINE_SEPARATOR);

            builder.append("");
            builder.append(LINE_SEPARATOR);
            // resetVideo empties the container and does not use its url argument.
            builder.append("function resetVideo(id, url) {");
            builder.append(LINE_SEPARATOR);
            builder.append("    var el = document.getElementById(id);");
            builder.append(LINE_SEPARATOR);
            builder.append("    el.innerHTML = \"\";");
            builder.append(LINE_SEPARATOR);
            builder.append("}");
            builder.append(LINE_SEPARATOR);
         }

         break;
      case DOCUMENT:
         // DOCUMENT output needs both page and section. Without them, only the empty script
         // wrapper is written.
         if (page != null && section != null)
         {
            ItemList items = null;
            // getPageMedia may return null and the extras may be empty. In either case the timing
            // array and its window-load handler are not written.
            PlaybackState playback = page.getPageMedia(section);
            if (playback != null)
            {
               items = playback.getExtras();
            }

            if ((items != null) && !items.isEmpty())
            {
               builder.append("// Audio");
               builder.append(LINE_SEPARATOR);
               builder.append("$(window).load(function() {");
               builder.append(LINE_SEPARATOR);
               builder.append("");
               builder.append(LINE_SEPARATOR);
               builder.append("var pop = Popcorn(\"#audio\");");
               builder.append(LINE_SEPARATOR);
               builder.append("");
               builder.append(LINE_SEPARATOR);
               builder.append("var timings = [");
               builder.append(LINE_SEPARATOR);

               // -1 means no start has been seen yet. The first kept entry sets audioStart, and
               // each later one moves audioStop, so the pair spans from the first kept clip to the
               // last. Both are fields, so their values outlive this call.
               audioStart = -1;
               audioStop = 0;
               String HHMMSS, fromHHMMSS, toHHMMSS;
               boolean isSingleFile = page.isSingleFile();
               int i = 0;
               for (VerseLabel label : items)
               {
                  // In single-file mode only labels whose verse digits equal this section's level
                  // are kept. In all other cases every label is written.
                  if (!isSingleFile || (StringUtils.parseDigitsInt(label.verse) == section.level))
                  {
                     int start = label.chapter;
                     // An entry ends 250 before the next value in number. When number does not lie
                     // after start, the end is start plus 10000 instead. For chapter 12000 and
                     // number 15000 the end is 14750. For number 9000 it is 22000. Math.max keeps
                     // end from falling below start.
                     int end = (label.number > start) ? label.number - 250 : start + 10000;
                     end = Math.max(end, start);

                     if (isSingleFile)
                     {
                        if (audioStart < 0)
                           audioStart = start;
                        audioStop = end;
                     }

                     fromHHMMSS = formatSeconds(start);
                     toHHMMSS = formatSeconds(end);
                     // Any "=" in a label becomes "-" before the label is placed inside the quoted
                     // JavaScript string.
                     HHMMSS = TextFormat.join((("    { label: \"" + label.label().replace("=", "-")) + "\", start: "), fromHHMMSS, ", end: ");
                     HHMMSS = TextFormat.join(HHMMSS, toHHMMSS, " }");
                     i++;

                     if (i < items.size())
                        HHMMSS = TextFormat.append(HHMMSS, ",");
                     builder.append(HHMMSS);
                     builder.append(LINE_SEPARATOR);
                  }
               }

               builder.append("];");
               builder.append(LINE_SEPARATOR);
               builder.append("");
               builder.append(LINE_SEPARATOR);
               builder.append("initAudioTimings(pop, timings);");
               builder.append(LINE_SEPARATOR);
               builder.append("});");
               builder.append(LINE_SEPARATOR);

               builder.append("");
               builder.append(LINE_SEPARATOR);
            }

            builder.append("$(document).ready(function() {");
            builder.append(LINE_SEPARATOR);

            // These listeners keep playback inside startTime to stopTime. Playback that is ready
            // before startTime jumps forward to it. Passing stopTime pauses and rewinds to
            // startTime.
            if ((audioStart > 0) || page.isSingleFile())
            {
               builder.append("// Audio start and stop times");
               builder.append(LINE_SEPARATOR);
               builder.append((("var startTime = " + formatSeconds(audioStart)) + ";"));
               builder.append(LINE_SEPARATOR);
               builder.append((("var stopTime  = " + formatSeconds(audioStop)) + ";"));
               builder.append(LINE_SEPARATOR);
               builder.append("");
               builder.append(LINE_SEPARATOR);
               builder.append("var audio = document.getElementById(\"audio\");");
               builder.append(LINE_SEPARATOR);
               builder.append("audio.addEventListener('canplaythrough', function() {");
               builder.append(LINE_SEPARATOR);
               builder.append("   if (this.currentTime < startTime) {");
               builder.append(LINE_SEPARATOR);
               builder.append("      this.currentTime = startTime;");
               builder.append(LINE_SEPARATOR);
               builder.append("   }");
               builder.append(LINE_SEPARATOR);
               builder.append("});");
               builder.append(LINE_SEPARATOR);
               builder.append("");
               builder.append(LINE_SEPARATOR);
               builder.append("audio.addEventListener('timeupdate', function() {");
               builder.append(LINE_SEPARATOR);
               builder.append("   if (this.currentTime > stopTime) {");
               builder.append(LINE_SEPARATOR);
               builder.append("      this.pause();");
               builder.append(LINE_SEPARATOR);
               builder.append("      this.currentTime = startTime;");
               builder.append(LINE_SEPARATOR);
               builder.append("   }");
               builder.append(LINE_SEPARATOR);
               builder.append("});");
               builder.append(LINE_SEPARATOR);
               builder.append("");
               builder.append(LINE_SEPARATOR);
            }

            // section.progress is read without a null check, so this branch needs it set whenever
            // page and section are given.
            SectionExtras notes = section.progress;
            if (((notes.highlights != null) && !notes.highlights.isEmpty()) || (
               (notes.languages != null) && !notes.languages.isEmpty()) || (
                    (notes.bookmarks != null) && !notes.bookmarks.isEmpty()))
            {
               builder.append("");
               builder.append(LINE_SEPARATOR);
               builder.append("// Footnotes and Cross-references");
               builder.append(LINE_SEPARATOR);
               // Highlights and bookmarks both go to the footnotes target, with prefixes F and E.
               // Languages are written as cross-references with prefix X.
               if ((notes.highlights != null) && !notes.highlights.isEmpty())
               {
                  if (notes.highlights == null)
                     notes.highlights = new ArrayList<>();
                  appendFootnotes(builder, book, notes.highlights, "footnotes", "F");
               }

               if ((notes.bookmarks != null) && !notes.bookmarks.isEmpty())
               {
                  if (notes.bookmarks == null)
                     notes.bookmarks = new ArrayList<>();
                  appendFootnotes(builder, book, notes.bookmarks, "footnotes", "E");
               }

               if ((notes.languages != null) && !notes.languages.isEmpty())
               {
                  if (notes.languages == null)
                     notes.languages = new ArrayList<>();
                  appendFootnotes(builder, book, notes.languages, "crossrefs", "X");
               }
            }

            if ((notes.versions != null) && !notes.versions.isEmpty())
            {
               builder.append("");
               builder.append(LINE_SEPARATOR);
               builder.append("// Glossary entries");
               builder.append(LINE_SEPARATOR);
               if (notes.versions == null)
                  notes.versions = new ArrayList<>();
               appendFootnotes(builder, book, notes.versions, "glossary", "G");
            }

            builder.append("});");
            builder.append(LINE_SEPARATOR);

            String pageName = page.pageLabel;

            // -1 stays when the page name is not found. The increment below turns it into 0, and
            // turns a found index into a one-based number.
            int sectionIndex = -1;
            if (book.pageLayout != null)
            {
               // indexOf returns -1 when pageName is not among the layout's page names.
               sectionIndex = ((ArrayList) book.pageLayout.pageNames).indexOf(pageName);
            }
            else
            {
               ResourceList sections = book.sections;
               BookDocument sectionItem = sections.findNamed(pageName);
               if (sectionItem != null)
               {
                  // A hidden section has no slot of its own, so it takes the index of the section
                  // returned by getGroupSection. If that is null, the index stays -1.
                  if (!sectionItem.hiddenFlag)
                  {
                     sectionIndex = sections.indexOf(sectionItem);
                  }
                  else
                  {
                     sectionItem = book.getGroupSection(sectionItem);
                     if (sectionItem != null)
                     {
                        sectionIndex = sections.indexOf(sectionItem);
                     }
                  }
               }
            }

            String urlPrefix = book.imageMap.getPrefix();
            sectionIndex = sectionIndex + 1;
            StringBuilder chapters = new StringBuilder();

            List<Section> pageEntries = page.getVisiblePages();
            if (pageEntries != null)
            {
               // Collapse consecutive chapter numbers into ranges, splitting at the current chapter
               boolean inChapter = false;
               int currentStart = -1;
               int currentLevel = -1;

               Section target = page.secondPage();

               // Each entry is compared against currentLevel before currentLevel moves, so a range
               // that is written ends at the last consecutive level. With levels 1, 2, 3, 5, the
               // range 1 to 3 is written when 5 arrives, and a new run starts at 5.
               for (Section item : pageEntries)
               {
                  if (currentStart < 0)
                  {
                     currentStart = item.level;
                     currentLevel = item.level;
                  }
                  else if (item.level != (currentLevel + 1))
                  {
                     inChapter = true;
                  }
                  else
                  {
                     currentLevel = item.level;
                  }

                  // The target always closes the range it belongs to. With levels 1, 2, 5 and the
                  // target at 5, the range 1 to 2 is written first, then 5 to 5 on its own.
                  if (item == target)
                  {
                     if (inChapter)
                     {
                        appendVerseRange(chapters, currentStart, currentLevel);
                        currentStart = item.level;
                     }
                     currentLevel = item.level;
                     inChapter = true;
                  }

                  if (inChapter)
                  {
                     appendVerseRange(chapters, currentStart, currentLevel);
                     currentStart = item.level;
                     inChapter = false;
                  }

                  currentLevel = item.level;
               }
            }

            // With a blank prefix, found index 2 and page label "L", baseRef is "03-L-". The index
            // is made one-based and padded to two digits.
            String basePath = (StringUtils.isNotBlank(urlPrefix) ? TextFormat.append(urlPrefix, "-") : "")
                    + StringUtils.zeroPad(sectionIndex, 2) + "-" + page.pageLabel + "-";

            builder.append("");
            builder.append(LINE_SEPARATOR);
            builder.append("// Chapters");
            builder.append(LINE_SEPARATOR);
            // chapters, hasIntro and baseRef are top-level script variables. The chapter-selector
            // link from writeNavigation passes them to toggleChapterMenu, so that link depends on
            // this block being written.
            builder.append((("var chapters = [" + chapters) + "];"));
            builder.append(LINE_SEPARATOR);
            builder.append((("var hasIntro = " + (page.hasFrontMatter() ? "true;" : "false;"))));
            builder.append(LINE_SEPARATOR);
            builder.append((("var baseRef  = \"" + basePath) + "\";"));
            builder.append(LINE_SEPARATOR);
            builder.append("");
            builder.append(LINE_SEPARATOR);
         }

         break;
      default:
         break;
      }
      builder.append("");
      builder.append(LINE_SEPARATOR);
      closeScript(builder);
   }

   /**
    * The checks run in this order: a DOCUMENT reader is always "browser", then verse-by-verse
    * panes, then picture stories. Anything else is "single".
    */
   public final String viewMode(BookDocument page)
   {
      String mode = "single";
      if (readerType == ReaderType.DOCUMENT)
         mode = "browser";
      else if (settings.paneMode == PaneMode.VERSE_BY_VERSE)
         mode = "verse-by-verse";
      else if (BookDocument.isPictureStory(page))
         mode = "story";

      return mode;
   }

   /**
    * NUMERIC cycles through a to z using footnoteIndex: 0 gives "a", 25 gives "z", and 26 wraps
    * back to "a". NONE cycles through digits the same way, and returns "" when the list is null or
    * empty. UNDERLINE returns alphaChars. Any other caller keeps givenStr, except "+", which takes
    * the next letter. In that last case givenStr must not be null.
    */
   public final String nextLabel(String givenStr, CallerType caller, String alphaChars, ArrayList digits)
   {
      if (caller == null)
         caller = CallerType.DEFAULT;
      String str = givenStr;
      int i;

      switch (caller)
      {
         case NUMERIC:
            // The NUMERIC, NONE and "+" cases all advance the same footnoteIndex, so mixing them
            // shares one sequence.
            i = (footnoteIndex++ % 26);
            str = Character.toString((char)(i + 97));
            break;
         case UNDERLINE:
            str = alphaChars;
            break;
         case NONE:
            if (digits != null && !digits.isEmpty())
            {
               i = (footnoteIndex++ % digits.size());
               str = (String)digits.get(i);
            }
            else
            {
               str = "";
            }
            break;
         default:
            if (givenStr.equals("+"))
            {
               i = (footnoteIndex++ % 26);
               str = Character.toString((char)(i + 97));
            }
      }

      return str;
   }

   /**
    * The toolbar is written only when showNavigation is set. Items appear in this order: previous
    * book, previous chapter, book title, chapter, next chapter, next book.
    */
   public final void writeNavigation(StringBuilder builder, BookDocument page, Section section)
   {
      if (showNavigation)
      {
         builder.append("<div id=\"book-menu\"></div>");
         builder.append(LINE_SEPARATOR);
         builder.append("<div id=\"chapter-menu\"></div>");
         builder.append(LINE_SEPARATOR);
         builder.append(LINE_SEPARATOR);
         builder.append("<div id=\"toolbar-top\">");
         builder.append(LINE_SEPARATOR);

         String title = page.name;
         // Book buttons appear when either book link is non-blank. Chapter buttons also require a
         // page with more than one chapter.
         boolean showBookButtons = StringUtils.isNotBlank(prevBookLink) || StringUtils.isNotBlank(nextBookLink);
         boolean singleChapter = page.isSingleChapter();
         boolean showChapterButtons = !singleChapter
                 && (StringUtils.isNotBlank(prevChapterLink) || StringUtils.isNotBlank(nextChapterLink));

         builder.append("<div class=\"");
         builder.append("navigation-top");
         builder.append("\">");
         builder.append(LINE_SEPARATOR);

         Translator translator = Translator.INSTANCE;
         if (showBookButtons)
         {
            builder.append("  ");
            BaseHtmlWriter.appendSpan(builder, "button", "<a href='" + prevBookLink + "' title='"
                    + translator.translate("Navigation_Previous_Book") + "'>&nbsp;&lt;&lt;&nbsp;</a>");
            builder.append(LINE_SEPARATOR);
         }

         if (showChapterButtons)
         {
            builder.append("  ");
            BaseHtmlWriter.appendSpan(builder, "button", "<a href='" + prevChapterLink + "' title='"
                    + translator.translate("Navigation_Previous_Chapter") + "'>&nbsp;&nbsp;&lt;&nbsp;&nbsp;</a>");
            builder.append(LINE_SEPARATOR);
         }

         builder.append("  ");
         String bookLabel = "&nbsp;&nbsp;" + title + "&nbsp;&nbsp;";
         // The title opens the book menu only when book buttons are shown. Otherwise it is plain
         // text.
         if (showBookButtons)
         {
            builder.append("<span id=\"book-selector\"><a href=\"#\" onclick=\"toggleBookMenu(); return false;\">");
            builder.append(bookLabel);
            builder.append("</a></span>");
         }
         else
         {
            builder.append("<span id=\"book-selector\">");
            builder.append(bookLabel);
            builder.append("</span>");
         }
         builder.append(LINE_SEPARATOR);

         // Single-chapter pages get no chapter selector at all.
         if (section != null && !singleChapter)
         {
            // Intro sections show "i". Other sections show their label, or their level number when
            // the label is blank.
            String chapterLabel = "&nbsp;&nbsp;"
                    + (section.intro ? "i" : StringUtils.isNotBlank(section.label) ? section.label : Integer.toString(section.level))
                    + "&nbsp;&nbsp;";
            if (showChapterButtons)
            {
               builder.append("<span id=\"chapter-selector\"><a href=\"#\" onclick=\"toggleChapterMenu(chapters, hasIntro, baseRef); return false;\">");
               builder.append(chapterLabel);
               builder.append("</a></span>");
            }
            else
            {
               builder.append("<span id=\"chapter-selector\">");
               builder.append(chapterLabel);
               builder.append("</span>");
            }
            builder.append(LINE_SEPARATOR);
         }

         if (showChapterButtons)
         {
            builder.append("  ");
            BaseHtmlWriter.appendSpan(builder, "button", "<a href='" + nextChapterLink + "' title='"
                    + translator.translate("Navigation_Next_Chapter") + "'>&nbsp;&nbsp;&gt;&nbsp;&nbsp;</a>");
            builder.append(LINE_SEPARATOR);
         }

         if (showBookButtons)
         {
            builder.append("  ");
            BaseHtmlWriter.appendSpan(builder, "button", "<a href='" + nextBookLink + "' title='"
                    + translator.translate("Navigation_Next_Book") + "'>&nbsp;&gt;&gt;&nbsp;</a>");
            builder.append(LINE_SEPARATOR);
         }

         builder.append("</div>");
         builder.append(LINE_SEPARATOR);
         builder.append("</div>");
         builder.append(LINE_SEPARATOR);
         builder.append(LINE_SEPARATOR);
      }
   }
}
