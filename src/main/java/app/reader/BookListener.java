package app.reader;

/**
 * The host activity that reloads books for a reader page (BaseReaderFragment).
 */
public interface BookListener {
}
