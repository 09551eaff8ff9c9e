/*
 * A raw ArrayList used as a bag for several unrelated record kinds: form fields, page marks, popup
 * menu items, tags, key/anchor/value triples, annotations, account records, user fields, channels
 * and named flags. Each add helper builds one kind of record. Each find helper casts every element
 * to the kind it expects, so a list must hold only that kind when it is searched. Most lookups are
 * linear scans that return the first match in list order, or null.
 */
package app.annotations;

import app.annotation.Annotation;
import app.annotation.AnnotationType;
import app.captions.AccountRecord;
import app.captions.RecordList;
import app.captions.StringTriple;
import app.feed2.Channel;
import app.popup.ImageInfo;
import app.theme.NamedFlag;
import app.users.UserField;
import app.util3.PageMark;
import app.util3.StringUtils;
import fields.FieldType;
import fields.FormField;

import java.util.ArrayList;
import java.util.Date;

@SuppressWarnings ("rawtypes")
public final class AnnotationList extends ArrayList {
  // Returns the added field so the caller can fill in its other properties.
  public final FormField addRange (FieldType type) {
    var field = new FormField ();
    field.type = type;
    add (field);
    return field;
  }

  public final void addPageMark (int page) {
    var mark = new PageMark ();
    mark.page = page;
    add (mark);
  }

  /** A popup menu item: its action id (kept in width), icon resource (kept in height) and title. */
  public final void addTextNote (int id, int iconRes, String info) {
    var text = new ImageInfo ();
    text.height = iconRes;
    text.width = id;
    text.text = info;
    add (text);
  }

  public final void addTag (String label) {
    var record = new RecordList (label);
    add (record);
  }

  // Inserts or updates by the pair of key and anchor, where a null anchor matches only a null
  // anchor; an existing entry keeps its position and just gets the new value.
  public final void putValue (String key, String anchor, String value) {
    var triple = findEntry (key, anchor);
    if (triple == null) {
      triple = new StringTriple ();
      triple.first = key;
      triple.second = anchor;
      triple.third = value;
      add (triple);
    } else {
      triple.third = value;
    }
  }

  // An entry with no date matches any date. Only NOTE entries whose non-null section equals the
  // argument qualify, and the first one in list order wins. Dates match to the second, as the
  // store keeps them, so a note listed from the store finds the note still held in memory.
  public final Annotation findNote (String section, Date date) {
    var type = AnnotationType.NOTE;
    for (var object : this) {
      var annotation = (Annotation) object;
      var isMatch =
        !annotation.hasDate () || date != null && annotation.date.getTime () / 1000 == date.getTime () / 1000;
      if (annotation.type != type) continue;
      if (!isMatch) continue;
      if (annotation.section != null && annotation.section.equals (section)) return annotation;
    }
    return null;
  }

  // Returns null rather than an empty list when nothing matches; entries with a null section are
  // skipped.
  public final AnnotationList findAllOfType (String section, AnnotationType type) {
    AnnotationList result = null;
    for (var object : this) {
      var annotation = (Annotation) object;
      if (annotation.type != type) continue;
      if (annotation.section == null) continue;
      if (!annotation.section.equals (section)) continue;
      if (result == null) result = new AnnotationList ();
      result.add (annotation);
    }
    return result;
  }

  // Matches the label ignoring case; each record's label must be non-null.
  public final AccountRecord findByKey (String key) {
    for (var object : this) {
      var record = (AccountRecord) object;
      if (record.label.equalsIgnoreCase (key)) return record;
    }
    return null;
  }

  public final RecordList findTagByName (String name) {
    for (var object : this) {
      var record = (RecordList) object;
      if (record.name.equals (name)) return record;
    }
    return null;
  }

  public final UserField findItem (String text) {
    for (var object : this) {
      var field = (UserField) object;
      if (field.key.equals (text)) return field;
    }
    return null;
  }

  // Records with a blank title are skipped, so a blank title argument finds nothing.
  public final Channel findByValue (String title) {
    for (var object : this) {
      var channel = (Channel) object;
      if (StringUtils.isNotBlank (channel.title) && channel.title.equals (title))
        return channel;
    }
    return null;
  }

  // Case-insensitive; the argument must be non-null because equalsIgnoreCase is called on it,
  // while a flag with a null name simply does not match.
  public final NamedFlag findByTitle (String title) {
    for (var object : this) {
      var flag = (NamedFlag) object;
      if (title.equalsIgnoreCase (flag.name)) return flag;
    }
    return null;
  }

  public final Annotation findHighlight (String from) {
    var type = AnnotationType.HIGHLIGHT;
    for (var object : this) {
      var annotation = (Annotation) object;
      if (annotation.type != type) continue;
      if (annotation.section == null) continue;
      if (annotation.section.equals (from)) return annotation;
    }
    return null;
  }

  // The first argument must equal the entry's first string exactly and must be non-null; the
  // second matches when both are null or both are equal. Example: ("k", null) finds ("k", null)
  // but not ("k", "a").
  public final StringTriple findEntry (String lowerBound, String upperBound) {
    for (var element : this) {
      var triple = (StringTriple) element;
      var path1 = triple.first;
      var path2 = triple.second;
      var bothEmpty = upperBound == null && path2 == null;
      var bothFilled = upperBound != null && path2 != null;
      var hasEqual = bothFilled && upperBound.equals (path2);
      if (!lowerBound.equals (path1)) continue;
      if (bothEmpty || hasEqual)
        return triple;
    }
    return null;
  }

  public final String getValue (String lowerBound) {
    var triple = findEntry (lowerBound, null);
    if (triple != null) return triple.third;
    return null;
  }

  // Returns the mark with the highest page; on a tie the earliest in list order wins, because only
  // a strictly greater page replaces it. Returns null when the list is empty.
  public final PageMark getLatestBookmark () {
    if (!isEmpty ()) {
      var mark = (PageMark) get (0);
      for (var object : this) {
        var item = (PageMark) object;
        if (item.page > mark.page) mark = item;
      }
      return mark;
    }
    return null;
  }

  // Collects the matches first and removes them with one removeAll, so the list is not changed
  // while it is being iterated; a blank section removes nothing and returns an empty list.
  public final AnnotationList removeAllOfType (String section, AnnotationType type) {
    var result = new AnnotationList ();
    if (StringUtils.isNotBlank (section))
      for (var object : this) {
        var item = (Annotation) object;
        if (item.type != type) continue;
        if (item.section == null) continue;
        if (!item.section.equals (section)) continue;
        result.add (item);
      }
    removeAll (result);
    return result;
  }
}
