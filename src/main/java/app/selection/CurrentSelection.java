package app.selection;

import app.captions.TextDirection;
import app.captions.TranslationList;
import app.ui.MessageInfo;

/**
 * A selectable language or writing system of the configuration: its language (the key it is
 * found by), whether it is enabled and available, its text direction, the font family and size
 * (percent, 100 means no change) its text is shown in, and its display names and notes title.
 */
public final class CurrentSelection {
    public LanguageCode language;
    public boolean enabled = true;
    public boolean available = true;
    public TextDirection direction = TextDirection.LEFT_TO_RIGHT;
    public String fontFamily;
    public int percent = 100;
    public TranslationList names = new TranslationList();
    public MessageInfo info;

    public CurrentSelection(String code) {
        this.language = new LanguageCode(code);
    }

    /** The css font family, "system" when none is set. */
    public final String getFontFamily() {
        return fontFamily != null ? fontFamily : "system";
    }

    /** The writing system's types; null when none are set. Written joined by "|" as its type attribute. */
    public java.util.ArrayList<writingsystem.SelectionItem> types;
}
