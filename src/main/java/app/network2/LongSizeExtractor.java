/*
 * Gives a Language's speaking population as a long key; other inputs throw ClassCastException.
 */
package app.network2;

import java.util.function.ToLongFunction;

import app.bible.model.Language;

public final class LongSizeExtractor implements ToLongFunction {
  @Override
  public long applyAsLong(Object object) {
    return ((Language) object).getSpeakingPopulation();
  }
}
