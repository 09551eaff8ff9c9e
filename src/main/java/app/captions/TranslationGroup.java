/*
 * Gives a TranslationList a name that LanguageList.findGroup matches, falling back to ignoring
 * case.
 */
package app.captions;

// a named list of translations
public final class TranslationGroup {

  public String name;
  public final TranslationList translations;

  public TranslationGroup(String label) {
    this.name = label;
    this.translations = new TranslationList();
  }
}
