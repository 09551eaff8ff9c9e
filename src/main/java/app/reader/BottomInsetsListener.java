/*
 * Moves the previous and next buttons up by the navigation bar inset, reduced or set to zero
 * according to the parent AudioPlayerFragment's bar state. The offset is worked out first and then
 * added to each button's base margin stored in ChapterFragment, so those base margins must be set
 * before insets arrive.
 */
package app.reader;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;

import app.feed.ChapterShareManager;

/** Keeps the previous and next buttons above the navigation bar unless the parent fragment's bars already cover it. */
public final class BottomInsetsListener implements OnApplyWindowInsetsListener {

    public final ChapterFragment chapterFragment;

    public BottomInsetsListener(ChapterFragment chapterFragment) {
        this.chapterFragment = chapterFragment;
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        // The offset starts at the full navigation bar height and stays unchanged when the parent
        // is not an AudioPlayerFragment.
        int bottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
        ChapterFragment chapterFragment = this.chapterFragment;
        Fragment parentFragment = chapterFragment.getParentFragment();
        AudioPlayerFragment fragment = parentFragment instanceof AudioPlayerFragment ? (AudioPlayerFragment) parentFragment : null;
        int i = 0;
        if (fragment != null) {
            // When the player is not fullscreen and its controls are hidden, the offset ends up 0
            // in the else branch, because i is still 0 there.
            if (fragment.isFullscreenMode() || !fragment.controlsHidden) {
                ChapterShareManager shareManager = fragment.backgroundStyle;
                // When the backgroundStyle bar exists and is visible (0 is VISIBLE), it already
                // covers the navigation bar, so the offset becomes 0.
                if (shareManager == null || ((LinearLayout) shareManager.source).getVisibility() != 0) {
                    if (fragment.isControlsShowing()) {
                        bottom = 0;
                    } else {
                        ChapterShareManager shareManager2 = fragment.bottomBarB;
                        if (shareManager2 == null || ((LinearLayout) shareManager2.source).getVisibility() != 0) {
                            View view = fragment.rootView;
                            // Only the root view's bottom padding is subtracted, with a floor of
                            // zero. A 48 px bar with 32 px of padding leaves 16 px; with 60 px of
                            // padding it leaves 0.
                            i = view == null ? 0 : view.getPaddingBottom();
                            bottom = Math.max(0, bottom - i);
                        } else {
                            bottom = 0;
                        }
                    }
                } else {
                    bottom = i;
                }
            } else {
                bottom = i;
            }
        }
        View view2 = chapterFragment.previousButton;
        int i2 = chapterFragment.previousButtonBottomMargin + bottom;
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view2.getLayoutParams();
        // Layout params are written back only when the margin changes, so repeated inset passes do
        // not request a layout each time.
        if (layoutParams.bottomMargin != i2) {
            layoutParams.bottomMargin = i2;
            view2.setLayoutParams(layoutParams);
        }
        View view3 = chapterFragment.nextButton;
        int i3 = chapterFragment.nextButtonBottomMargin + bottom;
        FrameLayout.LayoutParams layoutParams2 = (FrameLayout.LayoutParams) view3.getLayoutParams();
        if (layoutParams2.bottomMargin != i3) {
            layoutParams2.bottomMargin = i3;
            view3.setLayoutParams(layoutParams2);
        }
        // The insets are returned unconsumed, so other listeners still receive them.
        return insets;
    }
}
