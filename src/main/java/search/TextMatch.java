package search;

/**
 * Holds a piece of text and an offset.
 */
public final class TextMatch {

	public String text;

	public int offset;

	public TextMatch(String text, int offset) {
		this.text = text;
		this.offset = offset;
	}

}
