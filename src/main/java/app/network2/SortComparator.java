/*
 * One Comparator whose kind picks the data compared: 0 compares strings, 1 theme flags by name
 * rank, 2 cache spans, 3 slow-motion segments by start, end and divisor, and any other kind
 * Doubles. The ReaderSettings constructor gives kind 1. Inputs are cast for each kind, so elements
 * of the wrong type throw ClassCastException.
 */
package app.network2;

import androidx.media3.datasource.cache.CacheSpan;
import androidx.media3.extractor.metadata.mp4.SlowMotionData;

import java.util.Comparator;

import app.settings2.ReaderSettings;
import app.theme.NamedFlag;

public final class SortComparator implements Comparator {
  public final int comparatorKind;

  public SortComparator(final int comparatorKind) {
    this.comparatorKind = comparatorKind;
  }

  public SortComparator(final ReaderSettings ignored) {
    this(1);
  }

  @Override
  public int compare(Object a, Object b) {
    return switch (comparatorKind) {
      case 0 -> ((String) a).compareTo((String) b);
      // Equal ranks compare as 0, so themes outside the table keep their relative order under a
      // stable sort.
      case 1 -> Integer.compare(themeRank(((NamedFlag) a).name), themeRank(((NamedFlag) b).name));
      // Least recently touched first, then by the spans' own order.
      case 2 -> ((CacheSpan) a).lastTouchTimestamp != ((CacheSpan) b).lastTouchTimestamp
              ? Long.compare(((CacheSpan) a).lastTouchTimestamp, ((CacheSpan) b).lastTouchTimestamp)
              : ((CacheSpan) a).compareTo((CacheSpan) b);
      case 3 -> SlowMotionData.Segment.BY_START_THEN_END_THEN_DIVISOR.compare((SlowMotionData.Segment) a, (SlowMotionData.Segment) b);
      default -> ((Double) a).compareTo((Double) b);
    };
  }

  // display order of the built-in color themes; any other theme sorts last
  private static int themeRank(String name) {
    return switch (name) {
      case "Normal" -> 1;
      case "Dark" -> 6;
      case "Rose" -> 3;
      case "Sage" -> 2;
      case "Sepia" -> 4;
      case "Charcoal" -> 5;
      default -> 100;
    };
  }
}
