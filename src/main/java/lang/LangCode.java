package lang;

/** A language: its code, ISO code and name. */
public class LangCode {
    public String code;
    public String isoCode;
    public String name;
}
