/*
 * Parses a tag's raw attribute text into a list of MarkupAttribute name/value pairs and looks them
 * up by name. When no name="value" pairs are found, the whole trimmed text becomes the single
 * value of an attribute named after the tag.
 */
package app.markup;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.util3.StringUtils;

public final class AttributeList extends ArrayList {
  public String tagName;
  public AttributeList(String raw) { parse(raw, null); }

  public AttributeList(String raw, String tagName) { parse(raw, tagName); }

  /**
   * Linear scan that returns the first match, so with duplicate names the earliest one wins.
   */
  public final MarkupAttribute findAttribute(String name) {
    for (MarkupAttribute attribute: (ArrayList<MarkupAttribute>) this)
      if (attribute.name.equals(name)) return attribute;
    return null;
  }

  public final String getValueOrEmpty(String name) {
    MarkupAttribute attribute = findAttribute(name);
    if (attribute != null) return attribute.value;
    else return "";
  }

  public final String getValueOrNull(String name) {
    MarkupAttribute attribute = findAttribute(name);
    if (attribute != null) return attribute.value;
    else return null;
  }

  public final boolean hasAttribute(String name) {
    return findAttribute(name) != null;
  }

  /**
   * Appends to the list without clearing it. Blank raw text adds nothing.
   */
  public final void parse(String raw, String tagName) {
    String name, value;
    MarkupAttribute attribute;
    this.tagName = tagName;
    if (StringUtils.isNotBlank(raw)) {
      // Names are lowercase letters, colons and hyphens. The lazy value stops at the next quote,
      // so values cannot contain a double quote. For example, class="x" id-ref="7" yields two
      // attributes.
      Pattern pattern = Pattern.compile("\\s*([a-z:-]+)=\"(.*?)\"");
      Matcher matcher = pattern.matcher(raw.trim());
      while (matcher.find()) {
        name = matcher.group(1);
        value = matcher.group(2);
        attribute = new MarkupAttribute();
        attribute.name = name;
        attribute.value = value;
        this.add(attribute);
      }
      // No name="value" pairs: treat the whole text as the value of the tag's attribute.
      if (this.isEmpty() && StringUtils.isNotBlank(tagName)) {
        name = this.tagName;
        value = raw.trim();
        attribute = new MarkupAttribute();
        attribute.name = name;
        attribute.value = value;
        this.add(attribute);
      }
    }
  }
}
