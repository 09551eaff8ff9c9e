package app.reader;

/**
 * The host activity of the contents page (ContentsFragment checks it at attach time).
 */
public interface ContentsMenuListener {
}
