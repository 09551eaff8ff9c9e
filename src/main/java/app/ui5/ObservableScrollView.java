package app.ui5;

import android.content.Context;
import android.widget.ScrollView;

import java.util.Map;

import app.reader.popup.ChapterPopup;
import app.reader.popup.PlanTabHolder;

/**
 * ScrollView that tells its listener's popup sections about scrolling.
 */
public final class ObservableScrollView extends ScrollView {
    public ScrollViewListener scrollViewListener;

    public ObservableScrollView(Context context) {
        super(context);
    }

    /**
     * The listener must be a ChapterPopup, or the cast throws. If several sections hold this view
     * as its scroll view, the last match, verse, wins. Horizontal-only scrolls change nothing. Each view
     * keyed in the section's cache gets its getBackColor() back.
     */
    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollViewListener != null) {
            ChapterPopup popup = (ChapterPopup)scrollViewListener;
            PlanTabHolder section = null;
            PlanTabHolder t2 = popup.bookSection;
            if(t2 != null && this == t2.scrollView) {
                section = t2;
            }
            t2 = popup.chapterSection;
            if(t2 != null && this == t2.scrollView) {
                section = t2;
            }
            t2 = popup.verseSection;
            if(t2 != null && this == t2.scrollView) {
                section = t2;
            }

            // Reset the background of the section's views after a vertical scroll
            if(section != null && t != oldt) {
                Map<BackgroundTrackingTextView, BackgroundTrackingTextView> cache = section.cache;
                for (Map.Entry<BackgroundTrackingTextView, BackgroundTrackingTextView> e : cache.entrySet()) {
                    BackgroundTrackingTextView toggler = e.getKey();
                    toggler.setBackgroundColor(toggler.getBackColor());
                }
            }
        }
    }

    public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

}
