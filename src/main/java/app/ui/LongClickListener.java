/*
 * Handles long presses on calculator controls. Mode 0 pastes an expression, mode 1 copies the
 * result, and any other mode clears the whole expression after a key-tap haptic. Paste and copy
 * return what the host reports; clearing always returns true, which consumes the press.
 */
package app.ui;

import android.view.HapticFeedbackConstants;
import android.view.View;

public final class LongClickListener implements View.OnLongClickListener {
    public final int mode;
    public final CalculatorFragment host;

    public LongClickListener(CalculatorFragment host, int mode) {
        this.mode = mode;
        this.host = host;
    }

    @Override
    public final boolean onLongClick(View view) {
        CalculatorFragment fragment;
        switch (mode) {
            case 0:
                fragment = host;
                return fragment.pasteExpression();
            case 1:
                fragment = host;
                return fragment.copyResult();
            // Mode 2 and the default branch do the same thing.
            case 2:
                view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                fragment = host;
                fragment.justEvaluated = false;
                fragment.resetRepeat();
                fragment.setExpression("", false);
                break;
            default:
                view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                fragment = host;
                fragment.justEvaluated = false;
                fragment.resetRepeat();
                fragment.setExpression("", false);
                break;
        }
        return true;
    }
}
