package app.captions;

/**
 * Holds a tuple of two string elements.
 */
public final class StringPair {

    /**
     * Fields are public and start null; no constructor sets them.
     */
    public String first;
    public String second;
}
