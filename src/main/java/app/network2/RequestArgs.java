/*
 * Carries a book document, its book model and a section together in final fields; the constructor
 * takes the document first.
 */
package app.network2;

import app.reader2.BookDocument;
import app.reader2.BookModel;
import app.reader2.Section;

public final class RequestArgs {
  public final BookModel labels;

  public final BookDocument settings;
  public final Section request;

  public RequestArgs(BookDocument settings, BookModel labels, Section request) {
    this.labels = labels;
    this.settings = settings;
    this.request = request;
  }
}
