/*
 * Start and end offsets of a text span that createPage cuts out.
 */
package page.html;

public final class Range {
    public final int end;
    public final int start;

    public Range(int start, int end) {
        this.start = start;
        this.end = end;
    }
}
