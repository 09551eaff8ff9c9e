package app.ui5;

import android.view.View;

/**
 * Redraws a SeekBar when its layout changes, since the bar and knob are drawn from its width and
 * layout direction.
 */
public final class SeekBarLayoutListener implements View.OnLayoutChangeListener {

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        v.invalidate();
    }
}
