/*
 * Mutable state for one rendered view: the current book, chapter and verse, display options, and
 * the counters and open-element flags that rendering code reads and updates through public fields.
 * Nothing in the class resets these values, so code that reuses an instance sees whatever earlier
 * rendering left behind, including counter-driven ids from nextId.
 */
package app.html;

import app.captions.RecordList;
import app.media4.SourceList;
import app.plan.ItemList;
import app.reader2.BookDocument;
import app.reader2.BookModel;
import app.reader2.DisplayLevel;
import app.reader2.Section;
import app.settings2.ChapterNumberStyle;

import java.util.ArrayList;

/**
 * Book, chapter and verse being shown, plus the flags and counters used while rendering them.
 */
public final class ViewState
{
   public BookModel book;
   public BookDocument chapter;
   public Section verse;

   public final ArrayList   linkedItems = new ArrayList();
   public final ArrayList   notices = new ArrayList();
   public final ArrayList   extras = new ArrayList();
   public String            bookName;
   public RecordList        style;
   public boolean           expanded;
   public ItemList          results;
   public SourceList        fontSet;
   public ChapterNumberStyle styleSheet;

   /**
    * All show flags start false except showVerseNumbers, which starts true.
    */
   public boolean           showHeadings = false;
   public boolean           showFootnotes = false;
   public boolean           showCrossRefs = false;
   public boolean           showImages = false;
   public boolean           showAudio = false;
   public boolean           showVideo = false;


   public boolean           showVerseNumbers = true;

   public int columns = 1;
   public int        counter = 0,
                     depth = 0;
   public boolean    compact = false,
                     wrapped = false;
   public String     languageTag = "",
                     fontName    = "",
                     subtitle    = "",
                     prefix      = "",
                     suffix      = "";
   public int        lineCount = 0;
   public DisplayLevel displayLevel = DisplayLevel.NONE;
   public String     query        = "";
   public boolean    dirty        = false;

   /**
    * Every string in this group starts empty except allowedChars, which starts null.
    */
   public String     verseNumber   = "",
                     verseId       = "",
                     chapterNumber = "",
                     pendingHtml   = "",
                     pendingPrefix = "",
                     annotatedVerse = "",
                     labelPrefix   = "",
                     heading       = "",
                     allowedChars;
   public int        paragraphCount = 0,
                     verseCount     = 0,
                     labelIndex     = 0;
   public boolean    paragraphOpen  = false,
                     spanOpen       = false,
                     resourceOpen   = false,
                     blockOpen      = false,
                     blockDivOpen   = false,
                     lineOpen       = false,
                     pendingBreak   = false,
                     pendingHeading = false,
                     spaceBefore    = false,
                     topSpacing     = false,
                     sectionPending = false,
                     planProgressShown = false,
                     verseByVerse   = false,
                     verseLayoutOne = false;
   public final ArrayList<String>  listOpenTags = new ArrayList<>();
   public final ArrayList<Integer> listCounters = new ArrayList<>();
   public final ArrayList          seenTags     = new ArrayList();

   public final String nextId()
   {
      // Returns the name for the current counter value and then advances it, so consecutive calls
      // get the names for 0, 1, 2 and so on until counter is changed elsewhere.
      String s = ItemList.letterName(counter);
      ++counter;
      return s;
   }

   /**
    * @return true if there are results
    */
   public final boolean hasResults()
   {
      // False both when no result list is set and when it is empty.
      return (results != null) && !results.isEmpty();
   }

   /**
    * Leaves book, chapter and verse null for the caller to fill in.
    */
   public ViewState()
   {
   }

   public ViewState(BookDocument chapter, BookModel book, Section verse)
   {
      // Only the three position fields are set here; every other field keeps its declared default.
      this.book = book;
      this.chapter = chapter;
      this.verse = verse;
   }
}
