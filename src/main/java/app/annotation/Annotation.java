/*
 * Holds one user annotation of an AnnotationType on a scripture reference and converts it to and
 * from a plain key-value map. loadFromMap reads the keys type, title, text, color, section, date,
 * ref and deleted, and toMap writes them back under the same keys. Both use the "yyyy-MM-dd
 * HH:mm:ss" date pattern, so a written map can be read again. toMap leaves out blank strings, an
 * absent date or reference, and a false deleted flag, so those fields come back from a re-read map
 * at their defaults.
 */
package app.annotation;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import app.reader2.ScriptureReference;
import app.util3.StringUtils;

public final class Annotation {

  public Date date;

  public ScriptureReference reference;
  public AnnotationType type;

  public String section;
  public String title;
  public String text;
  public boolean deleted = false;
  public String color; /* color code */
  public String label;


  public Annotation(AnnotationType type) {
    this.type = type;
  }

  public Annotation() {
  }


  /**
   * Returns the value under key only when it is a String; a missing key or a value of any other
   * type gives "", never null.
   */
  public static String getMapString(Map map, String key) {
    String result = "";
    Object tempValue = map.get(key);
    if (tempValue instanceof String) {
      result = (String) tempValue;
    }
    return result;
  }


  /**
   * Only keys present in the map overwrite a field, so this can update an existing annotation. A
   * present key whose value is not a String sets a string field to "", and an unknown type key
   * sets type to null, because fromKey returns null for it.
   */
  public void loadFromMap(Map annotationData) {

    if (annotationData.containsKey("type")) {
      type = AnnotationType.fromKey(getMapString(annotationData, "type"));
    }
    if (annotationData.containsKey("title")) {
      title = getMapString(annotationData, "title");
    }
    if (annotationData.containsKey("text")) {
      text = getMapString(annotationData, "text");
    }
    if (annotationData.containsKey("color")) {
      color = getMapString(annotationData, "color");
    }
    if (annotationData.containsKey("section")) {
      section = getMapString(annotationData, "section");
    }
    if (annotationData.containsKey("date")) {
      String dateStr = getMapString(annotationData, "date");
      Date timeStamp = null;
      if (StringUtils.isNotBlank(dateStr)) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        try {
          timeStamp = dateFormat.parse(dateStr);
        } catch (ParseException ignored) {
        }
      }
      // A blank or unparsable date leaves the previous date in place rather than clearing it.
      if (timeStamp != null) {
        this.date = timeStamp;
      }
    }
    if (annotationData.containsKey("ref")) {
      String refStr = getMapString(annotationData, "ref");
      if (StringUtils.isNotBlank(refStr)) {
        this.reference = new ScriptureReference(refStr);
      }
    }
    if (annotationData.containsKey("deleted")) {
      Object tempValue = annotationData.get("deleted");
      // deleted may arrive as a Boolean or as text; text is converted with false as the fallback.
      if (tempValue instanceof Boolean) {
        deleted = (boolean) tempValue;
      } else {
        deleted = StringUtils.toBooleanOr(getMapString(annotationData, "deleted"), false);
      }
    }
  }

  public boolean hasDate() {
    return date != null;
  }

  public boolean hasReference() {
    return reference != null;
  }

  public HashMap toMap() {
    HashMap annotationData = new HashMap();
    annotationData.put("type", type.code);
    if (StringUtils.isNotBlank(text)) {
      annotationData.put("text", text);
    }
    if (StringUtils.isNotBlank(title)) {
      annotationData.put("title", title);
    }
    if (hasDate()) {
      // A new SimpleDateFormat is made on each call because that class keeps mutable parsing state
      // and cannot be shared between threads.
      SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
      annotationData.put("date", dateFormat.format(date));
    }
    if (StringUtils.isNotBlank(color)) {
      annotationData.put("color", color);
    }
    if (hasReference()) {
      annotationData.put("ref", reference.format());
    }
    if (StringUtils.isNotBlank(section)) {
      annotationData.put("section", section);
    }
    if (deleted) {
      annotationData.put("deleted", deleted);
    }
    return annotationData;
  }
}
