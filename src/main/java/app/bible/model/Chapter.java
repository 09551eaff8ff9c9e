package app.bible.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Also serves as a Book's intro; verses holds Verse items and reads null when unset.
 */
public class Chapter {

  @SerializedName("id")
  private String id;

  @SerializedName("passage_id")
  private String passageId;

  @SerializedName("title")
  private String title;

  @SerializedName("verses")
  private List<Verse> verses;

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

  public List<Verse> getVerses() {
    return verses;
  }

}
