package app.bible.model;

import java.util.List;

/**
 * Also serves as a Book's intro; verses holds ChapterVerse items and reads null when unset.
 */
public class Chapter {

  @M.b("id")
  private String id;

  @M.b("passage_id")
  private String passageId;

  @M.b("title")
  private String title;

  @M.b("verses")
  private List<ChapterVerse> verses;

  public Chapter() {
    super();
  }

  public String getId() {
    return id;
  }

  public String getPassageId() {
    return passageId;
  }

  public String getTitle() {
    return title;
  }

  public List<ChapterVerse> getVerses() {
    return verses;
  }

}
