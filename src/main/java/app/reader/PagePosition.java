package app.reader;

/**
 * How far a chapter page had been scrolled, kept across a reload of the page: the vertical
 * position in pixels and the height of the page's content then, so that the position can be
 * scaled when the page comes back at another height (a new text size, say).
 */
public final class PagePosition {
    public final int scrollY;
    public final int contentHeight;

    public PagePosition(int scrollY, int contentHeight) {
        this.scrollY = scrollY;
        this.contentHeight = contentHeight;
    }

    /**
     * The position for a page whose content is now newHeight pixels tall.
     */
    public final int scaledTo(int newHeight) {
        if (contentHeight <= 0 || newHeight <= 0) {
            return scrollY;
        }
        return (int) ((long) scrollY * newHeight / contentHeight);
    }
}
