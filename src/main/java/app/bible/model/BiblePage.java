package app.bible.model;

import java.util.List;

/**
 * bibles reads null when unset; totalSize is a primitive and reads 0.
 */
public class BiblePage {

  @M.b("data")
  private List<BibleMetadata> bibles;

  @M.b("next_page_token")
  private String nextPageToken;

  @M.b("total_size")
  private int totalSize;

  public BiblePage() {
    super();
  }

  public List<BibleMetadata> getBibles() {
    return bibles;
  }

  public String getNextPageToken() {
    return nextPageToken;
  }

  public int getTotalSize() {
    return totalSize;
  }

}
