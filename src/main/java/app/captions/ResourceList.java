package app.captions;

import app.reader2.BookDocument;
import app.util3.StringUtils;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * One list class for three element kinds chosen by mode. Only BOOK_DOCUMENT indexes on add; each
 * lookup method casts elements to its own kind.
 */
public class ResourceList extends ArrayList {

  public final int mode;
  public final HashMap byName;

  public static final int BOOK_DOCUMENT = 2;

  public ResourceList(int kind) {
    super();
    this.mode = kind;
    switch (mode) {
      case 1:
      case BOOK_DOCUMENT: {
        byName = new HashMap();
        break;
      }
      default: {
        byName = new HashMap();
        break;
      }
    }
  }

  /**
   * In BOOK_DOCUMENT mode both add overloads go through insertItem/addItem so byName stays in step
   * with the list.
   */
  @Override
  public void add(int index, Object element) {
    switch (mode) {
      case BOOK_DOCUMENT: {
        insertItem(index, (BookDocument) element);
        break;
      }
      default: {
        super.add(index, element);
        break;
      }
    }
  }

  @Override
  public boolean add(Object o) {
    switch (mode) {
      case BOOK_DOCUMENT: {
        addItem((BookDocument) o);
        return true;
      }
      default: {
        return super.add(o);
      }
    }
  }

  @Override
  public void clear() {
    switch (mode) {
      // Both the index and the list are emptied, or stale page labels would still resolve.
      case BOOK_DOCUMENT: {
        byName.clear();
        super.clear();
        break;
      }
      default: {
        byName.clear();
        super.clear();
        break;
      }
    }
  }

  // ----------------------------------------------------------------------
  // MediaItem2 methods
  // ----------------------------------------------------------------------

  // match by file name or title
  public MediaItem2 findEntry(String name) {
    // The URL-decoded name is the cache key; a blank name becomes "". A failed decode keeps the
    // raw name.
    MediaItem2 result;
    // check the cache first
    if (StringUtils.isNotBlank(name)) {
      try {
        name = URLDecoder.decode(name, "UTF-8");
      } catch (UnsupportedEncodingException e) {
        // keep the name undecoded
      }
    } else {
      name = "";
    }
    result = (MediaItem2) byName.get(name);
    if (result == null) {
      // fall back to a linear search and cache the result for next time
      final String baseName = StringUtils.getBaseName(name);
      for (Object o : this) {
        final MediaItem2 item = (MediaItem2) o;
        final String filename = StringUtils.getBaseName(item.fileName);
        if (StringUtils.isNotBlank(filename) && filename.equalsIgnoreCase(baseName)) {
          result = item;
          break;
        }
        final String title = StringUtils.getBaseName(item.title);
        if (StringUtils.isNotBlank(title) && title.equalsIgnoreCase(baseName)) {
          result = item;
          break;
        }
      }
      if (result != null) {
        byName.put(name, result);
      }
    }
    return result;
  }

  // ----------------------------------------------------------------------
  // BookDocument methods
  // ----------------------------------------------------------------------

  public void insertItem(int index, BookDocument item) {
    super.add(index, item);
    // put it in the HashMap for searches, uppercase for case-insensitive
    final String label = item.pageLabel;
    // Keys are uppercased, so pageLabel must be non-null. A duplicate label overwrites the entry,
    // so the map returns the last page added.
    byName.put(label.toUpperCase(), item);
  }

  public void addItem(BookDocument item) {
    super.add(item);
    // put it in the HashMap for searches, uppercase for case-insensitive
    final String label = item.pageLabel;
    byName.put(label.toUpperCase(), item);
  }

  // match by page label, ignoring case
  public BookDocument findNamed(String name) {
    BookDocument result = null;
    // check the cache first
    if (StringUtils.isNotBlank(name)) {
      // A blank name returns null without searching.
      result = (BookDocument) byName.get(name.toUpperCase());
      if (result == null) {
        // fall back to a linear search and cache the result for next time
        for (Object o : this) {
          final BookDocument page = (BookDocument) o;
          if (page.pageLabel.equalsIgnoreCase(name)) {
            result = page; // found match
            break;
          }
        }
        if (result != null) {
          byName.put(name.toUpperCase(), result);
        }
      }
    }
    return result;
  }

  // ----------------------------------------------------------------------
  // ResourceEntry methods
  // ----------------------------------------------------------------------

  public String getDefault() {
    // Returns the first primary entry's key, else the first entry's key, else "" on an empty list.
    ResourceEntry result = null;
    for (Object o : this) {
      final ResourceEntry item = (ResourceEntry) o;
      if (item.primary) {
        result = item;
        break;
      }
    }
    if (result != null) {
      return result.key;
    } else if (!isEmpty()) {
      // return the first child's key
      return ((ResourceEntry) this.get(0)).key;
    } else {
      return "";
    }
  }

  public ResourceEntry findById(String id) {
    ResourceEntry result = null;
    // check the cache first
    if (StringUtils.isNotBlank(id)) {
      // Unlike findNamed, ids match case-sensitively and are cached unchanged in the same byName
      // map.
      result = (ResourceEntry) byName.get(id);
      if (result == null) {
        // fall back to a linear search and cache the result for next time
        for (Object o : this) {
          final ResourceEntry entry = (ResourceEntry) o;
          if (StringUtils.isNotBlank(entry.key) && entry.key.equals(id)) {
            result = entry; // found match
            break;
          }
        }
        if (result != null) {
          byName.put(id, result);
        }
      }
    }
    return result;
  }

  public boolean hasDownloadAndStream() {
    boolean result = false;
    for (Object o : this) {
      final ResourceEntry child = (ResourceEntry) o;
      // a single entry must support both download and streaming
      if (child.capabilities.contains(PreloadMode.DOWNLOAD)
          && child.capabilities.contains(PreloadMode.STREAM)) {
        result = true;
        break;
      }
    }
    return result;
  }

}
