package app.util3;

import app.captions.LanguageList;
import app.captions.TranslationList;
import app.ui.MessageInfo;

public enum Translator {
    INSTANCE;

    public LanguageList bundle;

    public final String translate(String key) {
        // With no bundle, lookup returns "" regardless of language.
        return lookup(key, bundle != null ? (String) bundle.cache : "");
    }

    /**
     * Looks up the text for key in lang, then in the base language of a regional tag,
     * then the entry's first non-empty text; falls back to the key itself when no entry exists.
     */
    public final String lookup(String key, String lang) {
        String text;
        // A missing bundle, a null language or a key failing isNotBlank gives "", not the key.
        if (bundle == null || lang == null || !StringUtils.isNotBlank(key)) {
            return "";
        }
        final TranslationList t1 = bundle.getTranslations(key);
        text = t1 != null ? t1.getTextFor(lang) : null;
        // Only a tag containing '-' gets a second attempt, keyed by m.body (the tag's first piece).
        if (text == null && lang.contains("-")) {
            MessageInfo m = new MessageInfo(lang);
            if (StringUtils.isNotBlank((String) m.listener)) {
                var lang1 = bundle.getTranslations(key);
                text = lang1 != null ? lang1.getTextFor(m.body != null ? m.body : "") : null;
            }
        }
        if (text == null) {
            TranslationList t2 = bundle.getTranslations(key);
            if (t2 != null) {
                text = t2.getFirstNonEmptyText();
                // An entry with no text at all yields "" rather than the key.
                if (text == null) {
                    text = "";
                }
            } else {
                // The key itself is returned only when no entry exists.
                text = key;
            }
        }
        // Turns the two-character sequence backslash-n stored in texts into a real newline.
        return text.replace("\\n", "\n");
    }

    public final String format(String key, Object... args) {
        return StringUtils.safeFormat(null, translate(key), args);
    }
}
