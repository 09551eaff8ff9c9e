/*
 * One language code paired with its text, an element of TranslationList.
 */
package app.captions;

public final class Translation {

  public String language;
  public String text; // translated content

  public Translation() {
  }

}
