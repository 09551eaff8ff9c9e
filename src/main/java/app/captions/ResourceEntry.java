/*
 * One resource, identified by key, with descriptive text, a ResourceType and a set of PreloadMode
 * capabilities. isDownloadable decides by type, and equals compares every field except key.
 */
package app.captions;

import java.util.EnumSet;
import java.util.HashSet;

public final class ResourceEntry {

  public final String key;
  public String title;
  public boolean primary;
  public ResourceType type;
  public final HashSet capabilities;
  public String author;
  public String description;
  public String url;
  public String thumbnail;

  public ResourceEntry(String key) {
    this.key = key;
    this.title = "";
    this.primary = false;
    this.type = ResourceType.NONE;
    this.capabilities = new HashSet();
    this.author = "";
    this.description = "";
    this.url = "";
    this.thumbnail = "";
  }

  public final boolean isDownloadable() {
    // DOWNLOAD and FOLDER types count on their own; NONE and ASSETS never count.
    boolean result =
      EnumSet.of(ResourceType.DOWNLOAD, ResourceType.FOLDER).contains(type);
    if (!result && type == ResourceType.FCBH) {
      // FCBH entries count only if they support download
      result = capabilities != null &&
        capabilities.contains(PreloadMode.DOWNLOAD);
    }
    return result;
  }

  @Override
  public final boolean equals(Object o) {
    boolean result = false;
    if (o instanceof ResourceEntry) {
      ResourceEntry other = ((ResourceEntry) o);
      // key is not compared, so two entries with different keys but matching fields are equal. The
      // constructor's empty strings keep these calls off null.
      result = other.title.equals(title) &&
        other.author.equals(author) &&
        other.description.equals(description) &&
        other.url.equals(url) &&
        other.thumbnail.equals(thumbnail) &&
        other.primary == primary &&
        other.capabilities.equals(capabilities) &&
        other.type == type;
    }
    return result;
  }

}
