/*
 * Holds one page number in a public mutable field, which starts at zero.
 */
package app.util3;

public final class PageMark {
    public int page;
}
