/*
 * Redraws part of a fragment's screen when a view's layout changes. The action code picks the
 * method. Codes 0–3 treat the fragment as a TextOnImageFragment and redraw text saturation, text
 * hue, highlight saturation or highlight hue. Any other code treats it as a CropImageFragment and
 * draws its overlay. The code must match the fragment's real class, or the cast throws.
 */
package app.reader;

import android.view.View;

public final class LayoutChangeListener implements View.OnLayoutChangeListener {
    public final int action;
    public final BaseReaderFragment fragment;

    public LayoutChangeListener(final BaseReaderFragment fragment, final int action) {
        this.action = action;
        this.fragment = fragment;
    }

    @Override
    public void onLayoutChange(final View view, final int left, final int top, final int right, final int bottom, final int oldLeft, final int oldTop, final int oldRight, final int oldBottom) {
        switch (this.action) {
            case 0:
                ((TextOnImageFragment)this.fragment).drawTextSaturation();
                break;

            case 1:
                ((TextOnImageFragment)this.fragment).drawTextHue();
                break;

            case 2:
                ((TextOnImageFragment)this.fragment).drawHighlightSaturation();
                break;

            case 3:
                ((TextOnImageFragment)this.fragment).drawHighlightHue();
                break;

            default:
                ((CropImageFragment)this.fragment).drawOverlay();
                break;
        }
    }
}
