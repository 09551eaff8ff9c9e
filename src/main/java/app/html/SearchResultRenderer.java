package app.html;

import app.reader2.BookModel;
import app.reader2.ReaderSession;
import app.reader2.ReferenceWithText;
import app.reader2.ScriptureReference;
import app.feed.TextFormat;
import app.util3.StringUtils;

public final class SearchResultRenderer
  extends TextFormatter
{
   public final ReaderSession session;

   public SearchResultRenderer(ReaderSession session)
   {
      super(0);
      this.session = session;
   }

   public final String renderSearchResult(final ReferenceWithText entry,
                                          BookModel book,
                                          final int index)
   {
      BookModel entryBook = book;

      if (null != entry)
      {
         final ScriptureReference ref = entry.reference;

         // A reference prefix names a different book. If the session finds no book by that name,
         // the book passed in is still used.
         if (StringUtils.isNotBlank(ref.prefix))
         {
            BookModel otherBook = session.findBookByName(ref.prefix);

            if (null != otherBook)
            {
               entryBook = otherBook;
            }
         }
      }

      String bookId = entryBook.getBookId();
      StringBuilder sb;
      // The link target carries the result's position, so index 3 gives href "R-3".
      sb = new StringBuilder("<a class=\"search-result-link\" href=\"R-").
           append(Integer.toString(index)).
           append("\">");
      sb.append(openBlockTag("search-result-block", null));
      sb.append(renderBlock(classNameFor("search-result-reference", bookId, null),
                            null,
                            ReaderSession.formatReference(entryBook,
                                                          entry.reference,
                                                          true,
                                                          true)));

      String bookName = null;

      // A blank book name leaves it null, so classNameFor adds no book-name class for the context
      // block.
      if (StringUtils.isNotBlank(entry.reference.book))
      {
         bookName = entry.reference.book;
      }

      // The closing "</div></a>" ends the block opened above and then the anchor that wraps it.
      return TextFormat.appendAll(sb,
                                  renderBlock(classNameFor("search-result-context",
                                                           bookId,
                                                           bookName),
                                              null,
                                              entry.text),
                                  "</div></a>");
   }

   /**
    * The renderer is kept by SearchFragment and used again for each page of results: each page
    * starts from a fresh output, scratch buffer and audio list in the same format.
    */
   public final void resetState()
   {
      init(this.format);
      this.lastBlockClass = "";
   }

   /**
    * The writer's own lookups (translations, settings, embedded video addresses) read the searched
    * session, the one whose fonts and style rules the results page is written with.
    */
   public final void initStyles()
   {
      this.context = this.session;
   }
}
