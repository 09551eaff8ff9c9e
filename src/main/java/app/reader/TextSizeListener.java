package app.reader;

/**
 * The host activity of the book pager (BookPagerFragment checks it at attach time).
 */
public interface TextSizeListener {
}
