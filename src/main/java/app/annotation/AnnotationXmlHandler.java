/*
 * Reads an annotation XML document through element start and end callbacks into the annotations
 * list, which the caller must set before parsing. An "annotations" element stores the book code,
 * book name and chapter. Each later "annotation" element creates an Annotation referring to that
 * chapter and appends it to the list at once. Its "text" and "title" child elements fill the
 * current annotation when they end, and the end of "annotation" clears current, so text elements
 * outside an annotation are dropped.
 */
package app.annotation;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.annotations.AnnotationList;
import app.reader2.ScriptureReference;
import app.util3.StringUtils;

import org.xml.sax.Attributes;

import xml.XmlElementHandler;

public final class AnnotationXmlHandler extends XmlElementHandler {

  public Annotation current;
  public AnnotationList annotations;//output
  public String bookCode;
  public String bookName;
  public int chapter;

  @Override
  public void onElementEnd(String name, String content) {
    if (name.equals("annotation")) {
      this.current = null;
    } else if (name.equals("text")) {
      if (current != null) {
        // Literal two-character backslash-n sequences in the stored text become real newlines.
        current.text = content.replaceAll("\\\\n", "\n");
      }
    } else if (name.equals("title")) {
      if (current != null) {
        current.title = content.replaceAll("\\\\n", "\n");
      }
    }
  }

  @Override
  public void onElementStart(String name, Attributes attributes) {
    if (name.equals("annotation")) {
      final String typeValue = attributes.getValue("type");
      // An annotation without a type attribute, or with an unknown type, creates nothing. Its text
      // and title are then ignored because current is null.
      if (typeValue != null) {
        final AnnotationType type = AnnotationType.fromKey(typeValue);
        if (type == null) {
          return;
        }
        this.current = new Annotation(type);
        final ScriptureReference ref = new ScriptureReference(bookCode, bookName, chapter);
        current.reference = ref;
        annotations.add(current);
        final String section = attributes.getValue("section");
        if (StringUtils.isNotBlank(section)) {
          current.section = section;
          // The section attribute is kept as given and also narrows the chapter reference to its
          // verses.
          current.reference.parseVerses(section);
        }

        // optional date attribute
        final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        final String tm = attributes.getValue("date");
        if (StringUtils.isNotBlank(tm)) {
          try {
            final Date timeStamp = dateFormat.parse(tm);
            if (timeStamp != null) {
              current.date = timeStamp;
            }
          } catch (ParseException ignores) {
          }
        }

        // Only highlights take a color, and a missing color attribute leaves the field null.
        switch (type) {
          case HIGHLIGHT:
            final String color = attributes.getValue("color");
            if (color != null) {
              current.color = color;
            }
            break;
        }
      }
    } else if (name.equals("annotations")) {
      bookCode = attributes.getValue("bc");
      bookName = attributes.getValue("book");
      chapter = StringUtils.parseDigitsInt(attributes.getValue("chapter"));
    }
  }
}
