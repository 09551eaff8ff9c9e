package app.bible.model;

import java.util.List;

import app.util3.StringUtils;

/**
 * id is a String here, unlike the int id in BibleMetadata.
 */
public class Book {

  @M.b("abbreviation")
  private String abbreviation;

  @M.b("canon")
  private String canon;

  @M.b("chapters")
  private List<Chapter> chapters;

  @M.b("full_title")
  private String fullTitle;

  @M.b("id")
  private String id;

  @M.b("intro")
  private Chapter intro;

  @M.b("title")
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

  /**
   * A null test only, unlike the text checks that use StringUtils.isNotBlank; an intro with no
   * verses still counts.
   */
  public boolean hasIntro() {
    return getIntro() != null;
  }

  public boolean hasTitle() {
    return StringUtils.isNotBlank(getTitle());
  }

}
