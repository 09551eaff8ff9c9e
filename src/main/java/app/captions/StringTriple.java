package app.captions;

/**
 * Holds a tuple of three string elements.
 */
public final class StringTriple {

    /**
     * Fields are public and start null; no constructor sets them.
     */
    public String first;
    public String second;
    public String third;
}
