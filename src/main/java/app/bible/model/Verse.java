package app.bible.model;

/**
 * All three fields are strings and read null when unset.
 */
public class Verse {

  @M.b("content")
  private String content;

  @M.b("id")
  private String id;

  @M.b("reference")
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
