package app.bible.model;

/**
 * Either name may be null when unset; neither falls back to the other.
 */
public class AddressComponent {

    @M.b("long_name")
    private String longName;

    @M.b("short_name")
    private String shortName;

    public AddressComponent() {
        super();
    }

    public String getLongName() {
        return longName;
    }

    public String getShortName() {
        return shortName;
    }
}
