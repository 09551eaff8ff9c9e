package app.reader.popup;

/**
 * The host activity of the chapter popup (ChapterPopup checks it at construction).
 */
public interface PopupListener {
}
