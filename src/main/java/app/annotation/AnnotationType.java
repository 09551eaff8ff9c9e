/*
 * Kinds of annotation, each with a long name and a short code; byKey maps both forms to the
 * constant, so fromKey accepts either and returns null for a null or unknown key.
 */
package app.annotation;

import java.util.EnumSet;
import java.util.HashMap;

public enum AnnotationType {
  NONE("none","0"),
  HIGHLIGHT("highlight","H"),
  NOTE("note","N"),
  BOOKMARK("bookmark","B");

  public static final HashMap<String, AnnotationType> byKey;

  static {
    byKey = new HashMap();
    for (AnnotationType state : EnumSet.allOf(AnnotationType.class)) {
      byKey.put(state.name, state);
      byKey.put(state.code, state);
    }
  }
  public final String name;
  public final String code;


  AnnotationType(String name, String code) {
    this.name = name;
    this.code = code;
  }

  public static AnnotationType fromKey(String key) {
    AnnotationType type = null;
    if (key != null) {
      type = byKey.get(key);
    }
    return type;
  }
}
