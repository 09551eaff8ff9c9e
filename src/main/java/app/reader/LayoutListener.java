package app.reader;

/**
 * The host activity of the layout pages (layout fragments and LayoutListDialog hold it).
 */
public interface LayoutListener {
}
