package app.bible.model;

import java.util.List;

/**
 * books reads null when unset, so check it before iterating.
 */
public class BookList {

  @M.b("data")
  private List<Book> books;

  public BookList() {
    super();
  }

  public List<Book> getBooks() {
    return books;
  }

}
