/*
 * Holds a fixed key and a title that may be set later.
 */
package search;

public final class Label {

	public String title;

	public final String key;

	public Label(String key) {
		this.key = key;
	}

}
