package app.network2;

import com.google.android.material.color.utilities.DynamicScheme;
import com.google.android.material.color.utilities.MaterialDynamicColors;

import java.util.function.Function;

import app.bible.model.BibleMetadata;
import app.bible.model.Language;
import app.books.export.LanguagePickerFragment;

/**
 * The selector picks the conversion. Values 0 and 1 read a Language, 2 reads BibleMetadata, and
 * every other value reads a DynamicScheme. An input of any other type throws ClassCastException.
 */
public final class ColorSchemeGetter implements Function {
  public final int selector;

  public ColorSchemeGetter(final int selector) {
    this.selector = selector;
  }

  /**
   * The argument is ignored; this always selects 2.
   */
  public ColorSchemeGetter(final LanguagePickerFragment ignored) {
    this.selector = 2;
  }

  @Override
  public Object apply(Object object) {
    return switch (selector) {
      case 0 -> ((Language) object).getDisplayName();
      case 1 -> ((Language) object).getId();
      case 2 -> LanguagePickerFragment.displayName((BibleMetadata) object);
      case 3 -> MaterialDynamicColors.m1((DynamicScheme) object);
      case 4 -> MaterialDynamicColors.b2((DynamicScheme) object);
      case 5 -> MaterialDynamicColors.M((DynamicScheme) object);
      case 6 -> MaterialDynamicColors.k((DynamicScheme) object);
      case 7 -> MaterialDynamicColors.m((DynamicScheme) object);
      case 8 -> MaterialDynamicColors.o0((DynamicScheme) object);
      case 9 -> MaterialDynamicColors.r((DynamicScheme) object);
      case 10 -> MaterialDynamicColors.e((DynamicScheme) object);
      case 11 -> MaterialDynamicColors.F((DynamicScheme) object);
      case 12 -> MaterialDynamicColors.c0((DynamicScheme) object);
      case 13 -> MaterialDynamicColors.f0((DynamicScheme) object);
      case 14 -> MaterialDynamicColors.G0((DynamicScheme) object);
      case 15 -> MaterialDynamicColors.i((DynamicScheme) object);
      case 16 -> MaterialDynamicColors.F0((DynamicScheme) object);
      case 17 -> MaterialDynamicColors.e2((DynamicScheme) object);
      case 18 -> MaterialDynamicColors.D0((DynamicScheme) object);
      case 19 -> MaterialDynamicColors.V((DynamicScheme) object);
      case 20 -> MaterialDynamicColors.a2((DynamicScheme) object);
      case 21 -> MaterialDynamicColors.s0((DynamicScheme) object);
      case 22 -> MaterialDynamicColors.o((DynamicScheme) object);
      case 23 -> MaterialDynamicColors.s1((DynamicScheme) object);
      case 24 -> MaterialDynamicColors.T1((DynamicScheme) object);
      case 25 -> MaterialDynamicColors.h0((DynamicScheme) object);
      case 26 -> MaterialDynamicColors.A0((DynamicScheme) object);
      case 27 -> MaterialDynamicColors.Y((DynamicScheme) object);
      case 28 -> MaterialDynamicColors.W0((DynamicScheme) object);
      // Any selector outside 0 to 28, including negatives, lands here.
      default -> MaterialDynamicColors.H((DynamicScheme) object);
    };
  }
}
