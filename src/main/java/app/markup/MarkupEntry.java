/*
 * Pairs a style with marker elements. elementsOf substitutes an empty MarkerType set when the
 * entry or its set is null.
 */
package app.markup;

import java.util.EnumSet;

import app.css.StyleType;

public final class MarkupEntry {
  public EnumSet elements;
  public StyleType style;
  public static EnumSet elementsOf(MarkupEntry entry) {
    if (entry != null) {
      EnumSet elements = entry.elements;
      if (elements != null) return elements;
      else return EnumSet.noneOf(MarkerType.class);
    } else return EnumSet.noneOf(MarkerType.class);
  }
}
