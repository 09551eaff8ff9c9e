package app.selection;

/** The language a CurrentSelection stands for, by its code (e.g. "en", "pt-BR"). */
public final class LanguageCode {
    public final String code;

    public LanguageCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
