package app.segments;

/**
 * A piece of a chapter's text under the key of its timing label, such as "3", "3a" or "s1".
 */
public final class Segment {
    public final String key;
    public String text;

    public Segment(String key, String text) {
        this.key = key;
        this.text = text;
    }
}
