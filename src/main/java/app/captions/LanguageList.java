/*
 * Ordered list of named entries with a HashMap by name for quick lookup, working in one of two
 * modes chosen at construction. STRING_STRING mode holds KeyValueList entries and makes cache a
 * HashMap; other modes set cache to the String "en". Lookups try the exact name in byName first,
 * then scan the list ignoring case.
 */
package app.captions;

import app.theme.KeyValueList;
import app.util3.StringUtils;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public final class LanguageList extends ArrayList {

  public final HashMap byName;
  /**
   * Holds either a HashMap or a String. addLanguage, and clear outside TRANSLATION mode, cast it
   * to HashMap, so they expect the STRING_STRING form.
   */
  public Serializable cache;
  public final int mode;

  public static final int STRING_STRING = 1;
  public static final int TRANSLATION = 0;

  public LanguageList(int kind) {
    super();
    this.mode = kind;
    switch (mode) {
      case STRING_STRING: {
        byName = new HashMap();
        cache = new HashMap();
        break;
      }
      case TRANSLATION:
      default: {
        cache = "en";
        TranslationList empty = new TranslationList();
        byName = new HashMap();
        break;
      }
    }
  }

  @Override
  public final void clear() {
    switch (mode) {
      case TRANSLATION: {
        super.clear();
        byName.clear();
        break;
      }
      case STRING_STRING:
      default: {
        super.clear();
        byName.clear();
        ((HashMap) cache).clear();
        break;
      }
    }
  }

  public KeyValueList addLanguage(String name) {
    final KeyValueList child = new KeyValueList(name);
    this.add(child);
    byName.put(name, child);
    ((HashMap) cache).clear();
    return child;
  }

  public String getString(String name, String key) {
    String result = "";
    KeyValueList existing = findLanguage(name);
    if (existing != null) {
      // Returns "" when no language matches; otherwise returns whatever the KeyValueList gives for
      // key.
      result = existing.getValue(key);
    }
    return result;
  }

  public KeyValueList findLanguage(String name) {
    KeyValueList result = null;
    // A blank or null name returns null. A language added as "French" and looked up as "french"
    // misses byName and comes from the scan; scan hits are not cached.
    if (StringUtils.isNotBlank(name)) {
      result = (KeyValueList) byName.get(name);
      if (result == null) {
        for (Object o : this) {
          final KeyValueList child = (KeyValueList) o;
          if (name.equalsIgnoreCase(child.name)) {
            result = child; // found match
            break;
          }
        }
      }
    }
    return result;
  }

  // ----------------------------------------------------------------------
  // TranslationGroup methods
  // ----------------------------------------------------------------------

  public TranslationList getTranslations(String name) {
    TranslationList result = null;
    TranslationGroup group = findGroup(name);
    if (group != null) {
      result = group.translations;
    }
    return result;
  }

  /**
   * Elements are cast to TranslationGroup, so this suits only a list built from groups. A null
   * name never matches in the scan.
   */
  public TranslationGroup findGroup(String name) {
    TranslationGroup result = (TranslationGroup) byName.get(name);
    if (result == null) {
      for (Object o : this) {
        final TranslationGroup child = (TranslationGroup) o;
        if (child.name.equalsIgnoreCase(name)) {
          result = child; // found match
          break;
        }
      }
    }
    return result;
  }

  public void removeGroup(String name) {
    TranslationGroup group = findGroup(name);
    if (group != null) {
      this.remove(group);
      // The byName entry removed is the one under the name as passed, which can differ in case
      // from the group's own name.
      byName.remove(name);
    }
  }

}
