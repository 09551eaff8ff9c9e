/*
 * Gson-mapped verse with its id, reference and content text; Chapter keeps a list of these as its
 * verses.
 */
package app.bible.model;

import com.google.gson.annotations.SerializedName;

public class Verse {

  @SerializedName("content")
  private String content;

  @SerializedName("id")
  private String id;

  @SerializedName("reference")
  private String reference;

  public Verse() {
    super();
  }

  public String getContent() {
    return content;
  }

  public String getId() {
    return id;
  }

  public String getReference() {
    return reference;
  }
}
