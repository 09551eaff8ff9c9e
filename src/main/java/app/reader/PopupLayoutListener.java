package app.reader;

import android.view.ViewTreeObserver;

import app.reader.popup.ChapterPopup;
import app.reader.popup.PlanTabHolder;

/**
 * Layout callbacks by kind: 0 places an AudioPlayerFragment's pane separator again after each
 * layout, 1 fits a ChapterPopup to its chapter section once the chapter grid has
 * been laid out, then stops listening.
 */
public final class PopupLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public final int kind;
    public final Object target;

    public PopupLayoutListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onGlobalLayout() {
        switch (kind) {
            case 0:
                // Keeps listening: the pane separator is placed again after each layout of the
                // two-pane container.
                ((AudioPlayerFragment) target).updateSliderSize();
                break;
            case 1: {
                ChapterPopup popup = (ChapterPopup) target;
                PlanTabHolder chapters = popup.chapterSection;
                if (chapters != null) {
                    chapters.container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    popup.selectSection(chapters.index);
                }
                break;
            }
            default:
                break;
        }
    }
}
