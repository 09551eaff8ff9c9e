/*
 * Mutable state for one content tab: the constructor sets the title, creates a new TranslationList
 * and a RecordList given "tab", and starts the tab showing the image, placed inline.
 */
package app.settings2;

import app.captions.LayoutMode;
import app.captions.RecordList;
import app.captions.TranslationList;

public final class ContentTab {
    public String title;
    public final TranslationList history;
    public final RecordList tabPage;
    public ImageTextMode imageTextMode; // Whether the image, the text, or both are displayed.
    public LayoutMode placement;
    /**
     * The constructor does not set this, so it starts at 0 until a caller assigns it.
     */
    public int position;

    public ContentTab(String title) {
        this.title = title;
        history = new TranslationList();
        tabPage = new RecordList("tab");
        imageTextMode = ImageTextMode.IMAGE;
        placement = LayoutMode.INLINE;
    }
}
