/*
 * Gson-mapped book with its ids, titles, canon, chapter list and an optional intro Chapter. The
 * has* text checks use StringUtils.isNotBlank, while hasIntro only tests the intro for null.
 */
package app.bible.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import app.util3.StringUtils;

public class Book {

  @SerializedName("abbreviation")
  private String abbreviation;

  @SerializedName("canon")
  private String canon;

  @SerializedName("chapters")
  private List<Chapter> chapters;

  @SerializedName("full_title")
  private String fullTitle;

  /**
   * A string id, unlike the int id of BibleMetadata.
   */
  @SerializedName("id")
  private String id;

  /**
   * Uses the same Chapter type as the chapters list; it stays null when the JSON has no intro.
   */
  @SerializedName("intro")
  private Chapter intro;

  @SerializedName("title")
  private String title;

  public Book() {
    super();
  }

  public String getAbbreviation() {
    return abbreviation;
  }

  public String getCanon() {
    return canon;
  }

  public List<Chapter> getChapters() {
    return chapters;
  }

  public String getFullTitle() {
    return fullTitle;
  }

  public String getId() {
    return id;
  }

  public Chapter getIntro() {
    return intro;
  }

  public String getTitle() {
    return title;
  }

  public boolean hasAbbreviation() {
    return StringUtils.isNotBlank(getAbbreviation());
  }

  public boolean hasFullTitle() {
    return StringUtils.isNotBlank(getFullTitle());
  }

  public boolean hasIntro() {
    return getIntro() != null;
  }

  public boolean hasTitle() {
    return StringUtils.isNotBlank(getTitle());
  }

}
