package search;

/**
 * Holds a piece of text and an offset; they start as null and 0.
 */
public final class TextMatch {

	public String text;

	public int offset;

}
