package app.markup;

import app.captions.ElementStyle;
import app.captions.ValueMode;
import app.css.StyleType;
import app.feed.TextFormat;
import app.quiz.Answer;
import app.quiz.Quiz;
import app.quiz.QuizQuestion;
import app.quiz.ScoreBand;
import app.reader2.BookDocument;
import app.reader2.BookType;
import app.reader2.ContentEntry;
import app.reader2.ReaderSession;
import app.reader2.Section;
import app.reader2.SidebarBlock;
import app.util3.Clock;
import app.util3.StringUtils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * PageParser organizes plain lines of text into pages, text blocks and
 * a variety of content elements.
 */
public final class PageParser {

   /**
    * The parser maintains the context of the document currently being parsed
    * in order to parse individual elements as appropriate for the type of
    * document.
    */
   public final ReaderSession context;
   
   /** The markup element pattern. */
   private static final Pattern tagPattern = Pattern.compile( "\\\\([a-z1-9]+\\*?)" );

   /** Create a parser that operates within the given session. */
   public PageParser( ReaderSession context ) {
      this.context = context;
      }

   /** The current page having text and other content appended to it. */
   public Section page;

   /** The current question to which answers are added as they are parsed. */
   public QuizQuestion question = null;

   /** The current answer being composed with details that are presently parsed. */
   public Answer answer = null;
   
   /** The current text or other element to which following text is appended. */
   public ContentEntry element = null;

   /** The current sidebar note to which nested elements are added. */
   public SidebarBlock sidebar = null;

   /**
    * Add an answer line to the question. An image line attaches to the
    * preceding answer when that answer has no image yet.
    * <p>
    * @param question  The question receiving the answer, may be null.
    * @param answer    The preceding answer, may be null.
    * @param text      The answer text, link or image.
    * @param correct   True for a right answer, false for a wrong one.
    * @return  The answer that was added or updated.
    */
   public static Answer addAnswer( QuizQuestion question, Answer answer, String text, boolean correct ) {
      // With no question, nothing is added and the given answer is returned unchanged.
      if( question != null ) {
         // This test runs before the link test, so an image line after an answer that has no image
         // always fills that image. An image line after an answer that already has one starts its
         // own image-only answer.
         if( TextFormat.isImagePath( text ) && ( answer != null )
          && !StringUtils.isNotBlank( answer.image )) {
            answer.image = text;
            return answer;
            }
         if( TextFormat.isLinkType( TextFormat.getFileType( text ))) {
            // Link and image answers have empty text and become the new preceding answer.
            Answer link_answer = new Answer( "", correct );
            question.items.add( link_answer );
            link_answer.link = text;
            return link_answer;
            }
         if( TextFormat.isImagePath( text )) {
            Answer image_answer = new Answer( "", correct );
            question.items.add( image_answer );
            image_answer.image = text;
            return image_answer;
            }
         answer = new Answer( text, correct );
         question.items.add( answer );
         }
      return answer;
      }

   /**
    * Add the deferred elements to the page and empty the list.
    * Nothing happens while there is no page.
    */
   public static void flushPending( Section page, ArrayList< ContentEntry > pending ) {
      // With no page, the pending list is kept so a later call can still add the entries.
      if( page != null ) {
         for( ContentEntry entry : pending )
            page.addEntry( entry );
         pending.clear();
         }
      }

   /**
    * Parse through the lines of the text file to build the contents of each
    * page. A paragraph mark or other line begins a new content element.
    * <p>
    * @param line_list     The entire content of the document.
    * @param doc           The Book document that pages are added to.
    * @param current_page  The page to continue appending content to.
    */
   public void parse( List< String > line_list, BookDocument doc, Section current_page ) {
      MarkupEntry entry;
      EnumSet< MarkerType > markers;
      boolean char_style;
      boolean is_intro;
      boolean intro_section = false;
      String markup_text;
      String chapter_name;
      String mark = "";

      int pos, pos2, lim;
      boolean first_line = true;
      ArrayList< ContentEntry > element_list = new ArrayList<>();

      MarkupStyleMap styles = context.readerSettings.tagRules;
      page = current_page;
      question = null;
      answer = null;
      element = null;
      sidebar = null;
      doc.visiblePages = null;

      for( String text : line_list ) {
         // A byte order mark is only looked for on the first line.
         if( first_line ) {
            // Skip optional UTF byte order mark in the file header
            if( text.startsWith( "\ufeff" ))
               text = text.substring( 1 );
            first_line = false;
            }
         // Only lines starting with a backslash are markup; every other line is plain text.
         if( text.startsWith( "\\" )) {
            pos = text.indexOf( " " );
            if( pos > 0 ) {
               markup_text = text.substring( 1, pos );
               // Skips the backslash, the tag and the one space after it. For "\p Some text" the
               // tag is "p", so pos is 3 and the text is "Some text".
               pos = markup_text.length() + 2;
               lim = text.length();

               // Check the markers that are followed by a number or name
               char_style = ( BookDocument.isQuiz( doc ))
                          ? markup_text.equalsIgnoreCase( "sc" )
                          : ( markup_text.equals( "c" ) || markup_text.equals( "v" )
                           || markup_text.equals( "page" ));

               // Extract the number or name and the text after it
               if( char_style ) {
                  // Extra spaces before and after the number or name are dropped. "\c  12  Title"
                  // gives mark "12" and text "Title"; "\c" followed only by spaces gives an empty
                  // mark and empty text.
                  while(( pos < lim ) && ( text.charAt( pos ) == ' ' ))
                     ++pos;
                  pos2 = pos;
                  while(( pos2 < lim ) && ( text.charAt( pos2 ) != ' ' ))
                     ++pos2;
                  mark = text.substring( pos, pos2 );
                  pos = pos2;
                  while(( pos < lim ) && ( text.charAt( pos ) == ' ' ))
                     ++pos;
                  text = text.substring( pos );
                  }
               else {
                  // A line that ends in the space after its tag gives empty text.
                  text = ( pos <= lim ) ? text.substring( pos ) : "";

                  // Inline and character styles stay within the text
                  entry = styles.findEntry( markup_text );
                  // An entry's element set decides first; the style type decides only when there
                  // is no element set.
                  char_style = ( entry != null )
                          && (( entry.elements != null )
                           ? entry.elements.contains( MarkerType.INLINE )
                           : ( entry.style == StyleType.CHARACTER_STYLE ));

                  // Inline styles and starred tags are rebuilt into the text with a single space
                  // and the tag is cleared. The line then falls through to the plain-text branch
                  // and is appended to the current element, not started as a new one.
                  if( char_style || markup_text.contains( "*" )) {
                     text = "\\" + markup_text + " " + text;
                     markup_text = "";
                     }
                  mark = "";
                  }
               }
            else { // Single element markup
               // A tag with no space after it is a bare marker with no text and no mark.
               markup_text = text.substring( 1 );
               mark = "";
               text = "";
               }
            }
         else
            markup_text = "";

         // A blank tag means plain text, which is appended to the current element at the bottom of
         // the loop.
         if( StringUtils.isNotBlank( markup_text )) {
            // Find the markup element to decide how to build the document
            markers = MarkupEntry.elementsOf( styles.findEntry( markup_text ));

            // An introduction marker starts with the letter i
            is_intro = (( markup_text.charAt( 0 ) == 'i' )
                     && ( markers.contains( MarkerType.INTRODUCTION )));
            // Once set, this stays true for the rest of this call, even after body markup.
            if( is_intro )
               intro_section = true;

            // Start the first page when body text follows the introduction
            if( intro_section
            && ( this.page == null ) && !doc.hasPages() && !is_intro
            && ( markers.contains( MarkerType.PARAGRAPH )
             || markers.contains( MarkerType.SECTION_HEADING )
             || markers.contains( MarkerType.VERSE_NUMBER )
             || markers.contains( MarkerType.POETRY )
             || markers.contains( MarkerType.LIST ))) {
               // A body element after the introduction, with no page yet, starts page "1". The
               // hasPages test keeps this from happening more than once.
               this.page = doc.getOrCreatePageByName( chapter_name = "1" );
               this.page.modified = true;
               // A page that already has a chapter entry gets no second one. The U+200F
               // right-to-left mark is removed from every stored chapter name or mark.
               if( !this.page.hasChapterName())
                  this.page.addEntry( new ContentEntry( "c",
                        chapter_name.replace( "\u200f", "" ), "" ));
               }

            // Process the chapter name here when a chapter element is new.
            if( markup_text.equals( "c" )) {
               // In a quiz document "c" takes no number, so the mark is empty here and the page is
               // named "".
               chapter_name = mark;
               this.page = doc.getOrCreatePageByName( chapter_name );
               this.page.modified = true;
               // Any pending headings are placed before the chapter entry on the new page.
               flushPending( this.page, element_list ); // Add any deferred section headings

               this.page.addEntry( this.element = new ContentEntry( markup_text,
                     ( chapter_name != null ) ? chapter_name.replace( "\u200f", "" ) : null,
                     text ));
               }
            else if( markup_text.equals( "cp" )) {
               // A page title before any page exists is ignored. A "cl" line before the first page
               // sets the document extra; after that it is handled like any other element.
               if( this.page != null )
                  this.page.title = text;
               }
            else if( markup_text.equals( "cl" ) && ( this.page == null ))
               doc.pageExtra = text;
            else if( !is_intro && ( !intro_section || doc.hasPages())) {
               // Paragraph elements are checked before the sidebar test, so they go to the page
               // even while a sidebar is open.
               if( markers.contains( MarkerType.PARAGRAPH )) {
                  // Start a new chapter page if missing
                  if( this.page == null ) {
                     this.page = doc.getOrCreatePageByName( chapter_name = "1" );
                     this.page.modified = true;
                     if( !this.page.hasChapterName())
                        this.page.addEntry( new ContentEntry( "c",
                              chapter_name.replace( "\u200f", "" ), "" ));
                     }

                  // Add any deferred section headings before next paragraph
                  flushPending( this.page, element_list );

                  this.page.addEntry( this.element = new ContentEntry( markup_text,
                        ( mark != null ) ? mark.replace( "\u200f", "" ) : null, text ));
                  }
               else if( !markers.contains( MarkerType.SIDEBAR ) && ( sidebar == null )) {

                  // Handle markup within a picture story
                  if( markers.contains( MarkerType.STORY )) {
                     // Any story marker switches the whole document to a picture story.
                     doc.type = BookType.PICTURE_STORY;

                     if( markup_text.equals( "page" )) {
                        // "page" takes a name, so each \page line selects or creates the page with
                        // that name.
                        this.page = doc.getOrCreatePageByName( mark );
                        this.page.modified = true;
                        }

                     // The image shown on the page is only set once
                     else if( markup_text.equals( "img" )) {
                        if( this.page != null ) {
                           // Only the first non-blank image line sets the label. The page is
                           // marked unnumbered only when a label was actually set.
                           if( !StringUtils.isNotBlank( this.page.label ))
                              if( StringUtils.isNotBlank( this.page.label = text.trim() ))
                                 this.page.numbered = false;
                           }
                        }
                     else if( markup_text.equals( "imgms" )) {
                        if( this.page != null ) {
                           // A page without a layout gets a fresh style before margins or padding
                           // are read from it.
                           if( !this.page.hasLayout())
                              this.page.styleSheet = new ElementStyle();
                           // The first "imgms" line wins; later ones leave the margin as it is.
                           if( this.page.styleSheet.margin == null ) {
                              this.page.styleSheet.margin = ElementStyle.parseRect(
                                    text.trim());
                              this.page.styleSheet.mode = ValueMode.CUSTOM;
                              }
                           }
                        }
                     else if( markup_text.equals( "imgme" )) {
                        if( this.page != null ) {
                           if( !this.page.hasLayout())
                              this.page.styleSheet = new ElementStyle();
                           // As with margins, only the first "imgme" line sets padding.
                           if( this.page.styleSheet.padding == null ) {
                              this.page.styleSheet.padding = ElementStyle.parseRect(
                                    text.trim());
                              this.page.styleSheet.mode = ValueMode.CUSTOM;
                              }
                           }
                        }
                     }

                  // Collect any adjacent headings before a paragraph appears.
                  else if( markers.contains( MarkerType.SECTION_HEADING )) {
                     // Headings wait in the list until the next paragraph, chapter or other body
                     // element. Because this.element points to the waiting heading, following
                     // plain lines are still appended to it.
                     element_list.add( this.element
                           = new ContentEntry( markup_text, mark, text ));
                     }

                  // Comment marks are ignored
                  else if( !markers.contains( MarkerType.COMMENT )) {
                     if(( markers.contains( MarkerType.MAJOR_TITLE ))
                     && ( markers.contains( MarkerType.ENDING ))) {
                        // Major titles that end a section are deferred the same way as headings.
                        element_list.add( this.element = new ContentEntry( markup_text, "", text ));
                        }
                     else if( markers.contains( MarkerType.ID )
                           || markers.contains( MarkerType.BOOK_HEADER )
                           || markers.contains( MarkerType.MAJOR_TITLE )) {
                        // The current page is passed as it is, which may be null.
                        this.element = doc.addElement( this.page, markup_text, markers, text );
                        }
                     else if( markers.contains( MarkerType.NOTES )) {
                        // Notes markup only changes the document type; its text is not stored.
                        doc.type = BookType.PLAN_NOTES;
                        }

                     // =============================================
                     // Format quiz tags in a quiz document here
                     // =============================================

                     else if( markers.contains( MarkerType.QUIZ )
                           || doc.isQuizMode()) {
                        Quiz quiz = doc.getLayoutCache();

                        if( this.page == null ) {
                           // Quiz markup with no page yet creates a page named "".
                           this.page = doc.getOrCreatePageByName( "" );
                           this.page.modified = true;
                           }

                        if( markup_text.equalsIgnoreCase( "quiz" )) {
                           doc.type = BookType.QUIZ;
                           }
                        else if( markup_text.equalsIgnoreCase( "qn" ))
                           doc.displayTitle = text;
                        else if( markup_text.equalsIgnoreCase( "qs" ))
                           doc.separator = text;
                        else if( markup_text.equalsIgnoreCase( "qu" )) {
                           // A "qu" line while the current question has no answers attaches a
                           // link, image or caption to that question instead of starting a new
                           // one. A later caption line replaces an earlier one.
                           if(( question != null ) && question.items.isEmpty()) {
                              // A line before any answer adds a link, image or caption
                              if( text != null ) {
                                 String caption = text.trim();
                                 if( TextFormat.isLinkType( TextFormat.getFileType( caption )))
                                    question.link = caption;
                                 else if( TextFormat.isImagePath( caption ))
                                    question.image = caption;
                                 else
                                    question.caption = caption;
                                 }
                              }
                           else { // Adds a new question to the list
                              quiz.questions.add( question
                                  = new QuizQuestion( text ));
                              // Question order counts from 1 in the order the questions are added.
                              question.order = quiz.questions.size();
                              }
                           // Cleared so that an image line under a new question cannot attach to
                           // an answer of the previous question.
                           answer = null;
                           }
                        else if( markup_text.equalsIgnoreCase( "ac" )) {
                           // The attempt count for the preceding question
                           if( question != null )
                              question.attempts = StringUtils.parseDigitsInt( text );
                           }
                        else if( markup_text.equalsIgnoreCase( "ar" )) {
                           answer = addAnswer( question, answer, text, true );
                           }
                        else if( markup_text.equalsIgnoreCase( "aw" )) {
                           answer = addAnswer( question, answer, text, false );
                           }
                        // An explanation goes to the question or to the preceding answer
                        else if( markup_text.equalsIgnoreCase( "ae" )) {
                           if( question != null ) {
                              boolean is_image = TextFormat.isImagePath( text );
                              if( answer != null ) {
                                 // pos holds the answer count here. With answers A then "ae", A
                                 // gets the hint. With A, B then "ae", the question gets the
                                 // label. Once any answer has a hint, each later explanation goes
                                 // to the answer just before it.
                                 pos = question.items.size();
                                 boolean found = false;
                                 if( is_image ) {
                                    for( Answer ans : (List< Answer >) question.items )
                                       if( StringUtils.isNotBlank( ans.feedback )) {
                                          found = true;
                                          break;
                                          }
                                    }
                                 else
                                    for( Answer ans : (List< Answer >) question.items )
                                       if( StringUtils.isNotBlank( ans.hint )) {
                                          found = true;
                                          break;
                                          }

                                 // Image explanations use feedback and the question hint; text
                                 // explanations use the answer hint and the question label.
                                 if(( pos == 1 ) || found ) {
                                    if( is_image )
                                       answer.feedback = text;
                                    else
                                       answer.hint = text;
                                    }
                                 else {
                                    if( is_image )
                                       question.hint = text;
                                    else
                                       question.label = text;
                                    }
                                 }
                              else {
                                 if( is_image )
                                    question.hint = text;
                                 else
                                    question.label = text;
                                 }
                              }
                           }
                        // Quiz score page messages
                        else if( markup_text.equalsIgnoreCase( "sb" ))
                           quiz.settings.putValue(
                                       "score-page-message-before" , text );
                        else if( markup_text.equalsIgnoreCase( "sa" ))
                           quiz.settings.putValue(
                                       "score-page-message-after" , text );
                        // A score range such as 50-100 followed by its message
                        else if( markup_text.equalsIgnoreCase( "sc" )) {
                           // With no range or no match, the band is added as 0 to 0.
                           String range = StringUtils.isNotBlank( mark ) ? mark.trim() : "";
                           String upper = null;
                           pos = 0;
                           lim = 0;
                           if( StringUtils.isNotBlank( range )) {
                              // Accept an en dash between the two scores
                              range = Clock.normalizeDigits( range.replace( "\u2013", "-" ));
                              // Group 1 is the lower score and group 4 the optional upper score.
                              // Either score may end in one word character, and an optional U+200F
                              // mark may come before the "-" or "," separator. "50–100" becomes 50
                              // to 100; "75" becomes 75 to 75.
                              Matcher scores_regex = Pattern.compile(
                                    "(\\d+(\\w?))(?:\\u200F?([\\-,])(\\d+(\\w?)))?" ).matcher( range );
                              if( scores_regex.find()) {
                                 pos = StringUtils.parseFirstInt( scores_regex.group( 1 ));
                                 upper = scores_regex.group( 4 );
                                 lim = StringUtils.parseFirstInt( upper );
                                 }
                              }
                           if( pos >= 0 ) {
                              // Leave any missing upper score equal to the lower one
                              if( !StringUtils.isNotBlank( upper ) || !StringUtils.isNotBlank( upper ))
                                 lim = pos;

                              quiz.results.add( new ScoreBand(
                                    text, pos, lim ));
                              }
                           }
                        else if( markup_text.equalsIgnoreCase( "ra" ))
                           quiz.pending.add( text );
                        else if( markup_text.equalsIgnoreCase( "wa" )) {
                           quiz.groups.add( text );
                           }
                        // Set the pass mark only if not yet present.
                        else if( markup_text.equalsIgnoreCase( "pm" )) {
                           if( !StringUtils.isNotBlank(
                                 quiz.settings.getString( "pass-mark", "" )))
                              quiz.settings.putValue( "pass-mark", text );
                           }
                        } // end quiz level
                     else {
                        // Start a new chapter page if missing
                        if( this.page == null ) {
                           this.page = doc.getOrCreatePageByName( chapter_name = "1" );
                           this.page.modified = true;
                           if( !this.page.hasChapterName())
                              this.page.addEntry( new ContentEntry( "c",
                                    chapter_name.replace( "\u200f", "" ), "" ));
                           }

                        flushPending( this.page, element_list ); // Add any deferred section headings

                        this.page.addEntry( this.element = new ContentEntry( markup_text,
                              ( mark != null ) ? mark.replace( "\u200f", "" ) : null, text ));
                        }
                     }
                  }

               // Sidebar boxes and their contents
               else if( markup_text.equalsIgnoreCase( "esb" )) { // enter sidebar
                  // A sidebar opened before any page is ignored, and the following lines are not
                  // collected into it.
                  if( this.page != null ) {
                     sidebar = new SidebarBlock( text );
                     this.page.getEntries().add( sidebar );
                     }
                  }
               else if( markup_text.equalsIgnoreCase( "esbe" )) // end sidebar
                  sidebar = null;
               else if( sidebar != null ) {
                  // While a sidebar is open, all non-paragraph markup goes into it until "esbe".
                  // Sidebar markers that arrive with no sidebar open are dropped.
                  if( markup_text.equalsIgnoreCase( "ms" ))
                     sidebar.content2 = text;
                  else // element within sidebar box
                     sidebar.sidebar.add( this.element = new ContentEntry( markup_text,
                           ( mark != null ) ? mark.replace( "\u200f", "" ) : null, text ));
                  }
               }
            else if( doc.hasPages()) {
               // Introduction markup after pages exist is added through the document, not to the
               // introduction.
               flushPending( this.page, element_list );
               this.element = doc.addElement( this.page, markup_text, markers, text );
               }
            else {
               // Introduction elements before the first page
               Section intro = doc.getIntroPage();
               // Before any page exists, introduction markup is collected in the document's
               // introduction section.
               intro.addEntry( this.element = new ContentEntry( markup_text,
                     ( mark != null ) ? mark.replace( "\u200f", "" ) : null, text ));
               }
            } // end markup
         else if(( this.element != null ) && StringUtils.isNotBlank( text )) {
            // Append following text to the current element
            this.element.appendContent( text );
            // Any continuation text marks the current page as unnumbered.
            if( this.page != null )
               this.page.numbered = false;
            }
         }

      // Headings left at the end go to the last page. With no page, they are not added anywhere.
      flushPending( this.page, element_list ); // Add any deferred section headings
   }
}
