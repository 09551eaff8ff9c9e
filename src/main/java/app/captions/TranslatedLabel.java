/*
 * A label's text per language, plus prefix, suffix, an optional pattern and an enabled flag.
 * Non-blank constructor text is stored under the "default" language.
 */
package app.captions;

import app.util3.StringUtils;
import java.util.regex.Pattern;

public final class TranslatedLabel {

  public boolean enabled;
  public final TranslationList translations;
  public Pattern pattern = null;
  public String prefix;
  public String suffix;

  public TranslatedLabel(final String text) {
    this.translations = new TranslationList();
    if (StringUtils.isNotBlank(text)) {
      this.translations.addTranslation("default", text);
    }
    this.prefix = "";
    this.suffix = "";
    this.enabled = true;
  }

}
