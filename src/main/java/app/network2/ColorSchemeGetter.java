package app.network2;

import java.util.function.Function;

import app.bible.model.BibleMetadata;
import app.bible.model.Language;
import app.books.export.LanguagePickerFragment;

/**
 * The selector picks the conversion. Values 0 and 1 read a Language, and every other value
 * (2 is the one built) reads BibleMetadata. An input of any other type throws ClassCastException.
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
      // Kinds 3 to 28 and the default were calls into private lambdas of material's
      // MaterialDynamicColors, which no caller builds and which have no public counterpart
      // (see the README); here every kind past 1 reads BibleMetadata as 2 does.
      default -> LanguagePickerFragment.displayName((BibleMetadata) object);
    };
  }
}
