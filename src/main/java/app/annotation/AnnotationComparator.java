/*
 * Orders annotations for display by the criterion in sortType, using the session in book to place
 * references in reading order. Both fields must be set before use, and book is read only for
 * REFERENCE sorting. COLOR compares the parsed color codes and DATE_MODIFIED puts the newest
 * first, with undated annotations last. REFERENCE orders by the section's position in its book,
 * then by start chapter, then by start verse. NONE and ties return 0, which keeps the input order
 * under a stable sort.
 */
package app.annotation;

import java.util.Comparator;

import app.captions.ResourceList;
import app.reader2.BookDocument;
import app.reader2.BookModel;
import app.reader2.ReaderSession;
import app.reader2.ScriptureReference;
import app.util3.StringUtils;

public final class AnnotationComparator implements Comparator {

  public SortType sortType;
  public ReaderSession book;

  //implements the sort functions
  @Override
  public int compare(Object sortA, Object sortB) {
    Annotation notesA = (Annotation) sortA;
    Annotation notesB = (Annotation) sortB;
    int result = 0;
    switch (sortType) {
      case NONE:
        break;
      case COLOR: {
        // Both colors go through parseDigitsInt, and the result is 1, -1 or 0 by numeric order
        // rather than string order.
        if (StringUtils.parseDigitsInt(notesA.color) > StringUtils.parseDigitsInt(notesB.color)) {
          result = 1;
        } else if (StringUtils.parseDigitsInt(notesA.color) < StringUtils.parseDigitsInt(notesB.color)) {
          result = -1;
        }
      }
      break;
      case DATE_MODIFIED: {
        if (notesA.hasDate() && notesB.hasDate()) {
          // newest first
          if (notesA.date.after(notesB.date)) {
            result = -1;
          } else if (notesA.date.before(notesB.date)) {
            result = 1;
          }
        } else {
          // annotations with a date come before those without
          if (notesA.hasDate()) {
            result = -1;
          } else if (notesB.hasDate()) {
            result = 1;
          }
        }
      }
      break;
      case REFERENCE: {
        // If either annotation has no reference, the result stays 0 and the pair compares as
        // equal.
        if (notesA.hasReference() && notesB.hasReference()) {
          final ScriptureReference a = notesA.reference;
          final ScriptureReference b = notesB.reference;
          // position of each referenced section within its book
          int sectionIndexA = -1;
          // An unknown book name or section name leaves the index at -1, so such references sort
          // before every reference that resolves.
          String bookA = a.prefix;
          BookModel bookModelA = book.findBookByName(bookA);
          if (bookModelA != null) {
            ResourceList bookMapA = bookModelA.sections;
            String referenceA = a.book;
            BookDocument mappedSectionA = bookMapA.findNamed(referenceA);
            if (mappedSectionA != null) {
              if (mappedSectionA.hiddenFlag) {
                // is group member
                mappedSectionA = bookModelA.getGroupSection(mappedSectionA);
              }
              if (mappedSectionA != null) {
                // A hidden member is ranked by its group section's index; for example, a member
                // whose group sits at index 3 sorts as 3.
                sectionIndexA = bookMapA.indexOf(mappedSectionA);
              }
            }
          }
          int sectionIndexB = -1;
          String bookB = b.prefix;
          BookModel bookModelB = book.findBookByName(bookB);
          if (bookModelB != null) {
            ResourceList bookMapB = bookModelB.sections;
            String referenceB = b.book;
            BookDocument mappedSectionB = bookMapB.findNamed(referenceB);
            if (mappedSectionB != null) {
              if (mappedSectionB.hiddenFlag) {
                // is group member
                mappedSectionB = bookModelB.getGroupSection(mappedSectionB);
              }
              if (mappedSectionB != null) {
                sectionIndexB = bookMapB.indexOf(mappedSectionB);
              }
            }
          }
          // compare section position, then chapter, then verse
          if (sectionIndexA > sectionIndexB) {
            result = 1;
          } else if (sectionIndexA < sectionIndexB) {
            result = -1;
          } else {
            // Example: sections 2 and 2 with chapters 5 and 3 give 1, so A sorts after B.
            if (a.startChapter > b.startChapter) {
              result = 1;
            } else if (a.startChapter < b.startChapter) {
              result = -1;
            } else {
              if (a.startVerse() > b.startVerse()) {
                result = 1;
              } else if (a.startVerse() < b.startVerse()) {
                result = -1;
              }
            }
          }
        }
      }
      break;
    }
    return result;
  }
}
