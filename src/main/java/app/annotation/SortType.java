/*
 * Ways to order annotation lists, each with a string key; byKey maps each key back to its
 * constant, so "book" selects REFERENCE.
 */
package app.annotation;

import java.util.EnumSet;
import java.util.HashMap;

public enum SortType {
  NONE("none"),
  REFERENCE("book"),
  DATE_MODIFIED("date-modified"),
  COLOR("color");

  public static final HashMap<String, SortType> byKey;

  static {
    byKey = new HashMap();
    for (SortType state : EnumSet.allOf(SortType.class)) {
      byKey.put(state.key, state);
    }
  }
  public final String key;


  SortType(String key) {
    this.key = key;
  }
}
