/*
 * Wraps the "data" array of Book records; it is null when that key is absent.
 */
package app.bible.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BookList {

  @SerializedName("data")
  private List<Book> books;

  public BookList() {
    super();
  }

  public List<Book> getBooks() {
    return books;
  }

}
