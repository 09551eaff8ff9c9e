/*
 * One page of a paged Bible listing. It holds the Bible entries under "data", the token for asking
 * for the next page and the total_size count.
 */
package app.bible.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BiblePage {

  @SerializedName("data")
  private List<BibleMetadata> bibles;

  @SerializedName("next_page_token")
  private String nextPageToken;

  @SerializedName("total_size")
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
