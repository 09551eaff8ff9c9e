package app.ui5;

/**
 * Listener of an ObservableScrollView. The only implementer is ChapterPopup, which the view casts
 * to when it scrolls.
 */
public interface ScrollViewListener {
}
