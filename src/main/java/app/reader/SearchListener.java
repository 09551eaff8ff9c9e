package app.reader;

/**
 * The host activity of the search page (SearchFragment checks it at attach time).
 */
public interface SearchListener {
}
