/*
 * Holds one reference string in a public mutable field, which starts as null.
 */
package app.util3;

public final class ReadingRecord {
    public String reference;
}
