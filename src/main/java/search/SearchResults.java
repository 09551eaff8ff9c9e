package search;

import java.util.ArrayList;

/**
 * Represents results of a search
 */
public final class SearchResults {

	/**
	 * Matched terms and the references built from them
	 */
	public final ArrayList matches, snippets;

	/**
	 * Starts false, and complete has no initializer, so it also starts false.
	 */
	public boolean cancelled = false;

	public boolean complete;

	/**
	 * Creates a set of search results
	 */
	public SearchResults() {
		// Both raw lists stay the same objects for the life of the results; only their contents
		// change.
		matches = new ArrayList();
		snippets = new ArrayList();
	}

}
