package app.captions;

import app.util3.StringUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

/**
 * byLanguage indexes entries by exact language. A null language is not indexed, and a duplicate
 * language overwrites the index, so the map returns the last one added while a scan finds the
 * first.
 */
public class TranslationList extends ArrayList {

  public static final int DEFAULT_INDEX = 0;

  public final HashMap byLanguage;

  public TranslationList() {
    super();
    byLanguage = new HashMap();
  }

  @Override
  public final void clear() {
    super.clear();
    if (byLanguage != null) {
      byLanguage.clear();
    }
  }

  // helper to create a translation with just a language and text
  public final Translation addTranslation(String language, String text) {
    final Translation result = new Translation();
    result.language = language;
    result.text = text;
    this.add(result);
    if (language != null) {
      byLanguage.put(language, result);
    }
    return result;
  }

  /**
   * An existing entry has its text replaced in place, keeping its position in the list.
   */
  public final Translation setOrAdd(String lang, String text) {
    Translation result;
    Translation existing = findTranslation(lang);
    if (existing == null) {
      result = addTranslation(lang, text);
    } else {
      existing.text = text;
      result = existing;
    }
    return result;
  }

  // returns the first text in the list
  public final String getFirstText() {
    String result = "";
    if (!isEmpty()) {
      // Returns "" only for an empty list; a first entry with null text returns null.
      result = ((Translation) this.get(0)).text;
    }
    return result;
  }

  // ----------------------------------------------------------------------
  // TranslationList methods
  // ----------------------------------------------------------------------

  // get first non-blank text
  public final String getFirstNonEmptyText() {
    String result = "";
    for (Object o : this) {
      final Translation t = (Translation) o;
      if (StringUtils.isNotBlank(t.text)) {
        result = t.text;
        break;
      }
    }
    return result;
  }

  public final String getTextFor(String lang) {
    // Returns null for an unknown language, whereas getTextOrDefault falls back.
    String result = null;

    Translation item = findTranslation(lang);
    if (item != null) {
      result = item.text;
    }
    return result;
  }

  @Override
  public final boolean equals(Object o) {
    // return true if containing the same languages with the same texts
    boolean same = false; // order independent
    if (o instanceof TranslationList) {
      final TranslationList other = (TranslationList) o;
      // check basics first
      boolean result = other.size() == size();
      if (result) {
        // check each item's keys and values
        for (Object item : this) {
          final Translation t = (Translation) item;
          Translation match = other.findTranslation(t.language);
          if (match == null || !Objects.equals(t.text, match.text)) {
            result = false; // not all item matched
            break;
          }
        }
        if (result) {
          same = true;
        }
      }
    }
    return same;
  }

  @Override
  public final int hashCode() {
    // order independent, consistent with equals
    return size();
  }

  // get text for language or the default language or the first non-blank text
  public final String getTextOrDefault(final String lang) {
    String result = "";
    final Translation match = findTranslation(lang);
    if (match != null) {
      result = match.text;
    } else {
      final Translation def = findTranslation("default");
      if (def != null) {
        result = def.text;
      } else {
        result = getFirstNonEmptyText();
      }
    }
    return result;
  }

  public final Translation findTranslation(String lang) {
    // returns the item for the specified key or null
    // recognizes variant names for default
    Translation result =
      lang != null ? (Translation) byLanguage.get(lang) : null;
    if (result == null) {
      for (final Object o : this) {
        final Translation t = (Translation) o;
        final String itemLang = t.language;
        // An item counts as default if its language is blank or "default" in any case. The
        // parameter counts only when null or exactly "default".
        final boolean itemIsDefault =
          StringUtils.isBlank(itemLang) || itemLang.equalsIgnoreCase("default");
        final boolean paramIsDefault =
          lang == null || lang.equals("default");
        if (itemIsDefault && paramIsDefault) {
          // return first default item
          result = t;
          break;
        } else if (!itemIsDefault && t.language.equals(lang)) {
          result = t;
          break;
        }
      }
    }
    return result;
  }

  public final boolean hasText() {
    boolean result = false;
    for (Object o : this) {
      final Translation t = (Translation) o;
      if (StringUtils.isNotBlank(t.text)) {
        result = true;
        break;
      }
    }
    return result;
  }

}
