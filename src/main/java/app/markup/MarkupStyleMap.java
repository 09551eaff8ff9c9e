/*
 * Stores MarkupEntry objects via addEntry and string settings via putBoolean in one raw map. Each
 * getter casts what it reads to the type it expects and falls back to its supplied default.
 */
package app.markup;

import java.util.EnumSet;
import java.util.HashMap;

import app.css.StyleType;
import app.util3.StringUtils;

public final class MarkupStyleMap extends HashMap {
  public static final int DEFAULT_INDEX;
  static { DEFAULT_INDEX = 0; }

  public void addEntry(String key, StyleType style, EnumSet elements) {
    MarkupEntry entry = new MarkupEntry();
    // The entry is stored before its fields are filled; the map holds the same object, so the
    // later assignments still show through it.
    this.put(key, entry);
    entry.style = style;
    entry.elements = elements;
  }

  public boolean getBoolean(String key, boolean specimen) {
    String value = (String) get(key);
    // Only the exact text "true" is true. Any other non-blank value is false, and blank or absent
    // uses the default.
    if (StringUtils.isNotBlank(value)) return value.equals("true");
    else return specimen;
  }

  public MarkupEntry findEntry(String key) {
    MarkupEntry entry = (MarkupEntry) get(key);
    if (entry == null) {
      // Fall back to the key with its digits replaced by '#', and cache the result.
      entry = (MarkupEntry) get(key.replaceAll("[0-9]", "#"));
      if (entry != null) put(key, entry);
    }
    return entry;
  }

  public int getInt(int index, String key) {
    String value = (String) get(key);
    // Integer.parseInt throws NumberFormatException for non-numeric text. A blank or absent value
    // returns the index argument as the default.
    if (StringUtils.isNotBlank(value)) return Integer.parseInt(value);
    else return index;
  }

  public EnumSet getElements(String key) {
    return MarkupEntry.elementsOf(findEntry(key));
  }

  public String getString(String key, String specimen) {
    String value = (String) get(key);
    // Unlike getBoolean, an empty string is returned as is; only a missing key gives the default.
    if (value == null) return specimen;
    else return value;
  }

  public void putBoolean(String key, boolean value) {
    put(key, StringUtils.booleanToString(value));
  }
}
