package app.reader;

import app.reader2.BookDocument;
import app.reader2.BookModel;
import app.reader2.Section;

/**
 * A place in the library: a document (chapter) of a book model, and a section (verse) in it.
 */
public class BookPosition {

  public BookDocument document;
  public BookModel model;
  public Section section;

  public BookPosition(BookDocument document, BookModel model, Section section) {
    this.document = document;
    this.model = model;
    this.section = section;
  }

  /**
   * True when the position is there and names a section.
   */
  public static boolean isValid(BookPosition position) {
    return position != null && position.section != null;
  }
}
