package app.tags;

/**
 * Reads an HTML tag out of text.
 */
public final class TagText {

    /**
     * Returns the tag that starts at start, from its '<' through the next '>', or "" when no '>'
     * follows. For "a <b>c" and start 2 this gives "<b>".
     */
    public static String extractTag(int start, String text) {
        int end = text.indexOf('>', start);
        return end >= 0 ? text.substring(start, end + 1) : "";
    }
}
