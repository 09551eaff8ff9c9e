/*
 * Kinds of resource source, each with a word label and a one-letter code. LOOKUP holds both forms,
 * so "d" and "download" each give DOWNLOAD.
 */
package app.captions;

import java.util.EnumSet;
import java.util.HashMap;

public enum ResourceType {

  NONE("none", "n"),
  ASSETS("assets", "a"),
  FOLDER("folder", "f"),
  DOWNLOAD("download", "d"),
  FCBH("fcbh", "h");

  public static final HashMap LOOKUP = new HashMap();
  static {
    for (ResourceType d : EnumSet.allOf(ResourceType.class)) {
      LOOKUP.put(d.label, d);
      LOOKUP.put(d.code, d);
    }
  }

  public final String label;
  public final String code;

  private ResourceType(String label, String code) {
    this.label = label;
    this.code = code;
  }

}
