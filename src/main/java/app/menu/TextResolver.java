/*
 * Holds a menu item's kind, config and three translation lists, and resolves display text from a
 * list.
 */
package app.menu;

import app.captions.RecordList;
import app.captions.TranslationList;

import app.util3.StringUtils;

public final class TextResolver {
    public MenuItemType kind;
    public RecordList config;
    public TranslationList primary;
    public TranslationList secondary;
    public TranslationList fallback;

    /**
     * Tries the requested option, then "default", then the first non-empty text, moving on
     * whenever a text is blank; a blank "fr" with a set "default" returns the default.
     */
    public static String resolveText(TranslationList translations, String defaultOption) {
        String text = translations.getTextFor(defaultOption);

        if (StringUtils.isBlank(text)) {
            text = translations.getTextFor("default");
        }

        if (StringUtils.isBlank(text)) {
            return translations.getFirstNonEmptyText();
        }

        return text;
    }
}
