/*
 * Forwards every touch on a popup view to ChapterPopup.highlightOnTouch, picking the section by
 * the mode fixed at construction, and never consumes the event.
 */
package app.reader.popup;

import android.view.MotionEvent;
import android.view.View;

public final class TouchListener implements View.OnTouchListener {

    public final ChapterPopup formPopup; // The owner
    public final int mode; // selects the section to highlight

    public TouchListener(ChapterPopup owner, int mode) {
        this.formPopup = owner;
        this.mode = mode;
    }

    /**
     * Respond to a touch event on this form
     */
    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        // Mode 0 picks verseSection and 1 picks bookSection; any other value, such as 2 or 7,
        // falls through to chapterSection.
        switch (mode) {
            case 0:
                ChapterPopup.highlightOnTouch(formPopup, event, formPopup.verseSection); break;
            case 1:
                ChapterPopup.highlightOnTouch(formPopup, event, formPopup.bookSection); break;
            default:
                ChapterPopup.highlightOnTouch(formPopup, event, formPopup.chapterSection); break;
        }
        // Returning false leaves the touch unconsumed, so the view still gets its normal handling.
        return false;
    }

}
