/*
 * Maps hardware keyboard keys to calculator actions on the host fragment. On key down, Ctrl+V
 * pastes, Ctrl+C copies, and handleRemainingKeys covers digits, operators, equals or enter,
 * delete, escape and clear. For any other action, such as key up, onKey returns true for the same
 * set of keys, so those events are consumed without acting twice.
 */
package app.ui;

import android.view.KeyEvent;
import android.view.View;

public final class CalculatorKeyListener implements View.OnKeyListener {
    public final CalculatorFragment host;

    public CalculatorKeyListener(CalculatorFragment host) {
        this.host = host;
    }

    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            boolean ctrl = event.isCtrlPressed();
            CalculatorFragment fragment = host;
            if (ctrl && keyCode == KeyEvent.KEYCODE_V) {
                fragment.pasteExpression();
                return true;
            }
            if (event.isCtrlPressed() && keyCode == KeyEvent.KEYCODE_C) {
                fragment.copyResult();
                return true;
            }
            return handleRemainingKeys(keyCode, event, host);
        }
        // Consume the other actions of every key that is handled on key down
        char ch = (char) event.getUnicodeChar();
        // KEYCODE_0 is 7 and KEYCODE_NUMPAD_0 is 144, so this yields the digit or -1. For example,
        // KEYCODE_5 (12) gives 5, while a letter key gives -1 and is not matched.
        return (event.isCtrlPressed() && (keyCode == KeyEvent.KEYCODE_V || keyCode == KeyEvent.KEYCODE_C))
                || ((keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) ? (keyCode - 7) : (keyCode >= KeyEvent.KEYCODE_NUMPAD_0 && keyCode <= KeyEvent.KEYCODE_NUMPAD_9) ? (keyCode - 144) : -1) >= 0
                || ch == '.' || ch == ',' || ch == '+' || ch == '-' || ch == '*' || ch == '/'
                || ch == '%' || ch == '=' || ch == 'c' || ch == 'C'
                || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
                || keyCode == KeyEvent.KEYCODE_DEL
                || keyCode == KeyEvent.KEYCODE_FORWARD_DEL
                || keyCode == KeyEvent.KEYCODE_ESCAPE;
    }

    private static boolean handleRemainingKeys(int keyCode, KeyEvent event, CalculatorFragment host) {
        int digit = -1;
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            // A digit is its offset from the zero key: KEYCODE_7 minus KEYCODE_0 gives 7.
            digit = keyCode - KeyEvent.KEYCODE_0;
        } else if (keyCode >= KeyEvent.KEYCODE_NUMPAD_0 && keyCode <= KeyEvent.KEYCODE_NUMPAD_9) {
            digit = keyCode - KeyEvent.KEYCODE_NUMPAD_0;
        }

        if (digit >= 0) {
            CalculatorFragment fragment = host;
            fragment.appendInput(String.valueOf(digit));
            return true;
        }

        // getUnicodeChar uses the event's meta state, so a shifted key such as '+' is matched by
        // its character.
        char ch = (char) event.getUnicodeChar();
        // Both period and comma add the decimal separator.
        if (ch == '.' || ch == ',') {
            host.appendDecimal();
            return true;
        }
        if (ch == '+') {
            host.applyOperator("+");
            return true;
        }
        if (ch == '-') {
            // Minus, times and divide are passed as the Unicode math symbols rather than the ASCII
            // characters.
            host.applyOperator("\u2212");
            return true;
        }
        if (ch == '*') {
            host.applyOperator("\u00D7");
            return true;
        }
        if (ch == '/') {
            host.applyOperator("\u00F7");
            return true;
        }
        if (ch == '%') {
            host.applyFunction();
            return true;
        }
        if (ch == '=' || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
            host.evaluate();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DEL || keyCode == KeyEvent.KEYCODE_FORWARD_DEL) {
            host.backspace();
            return true;
        }
        // Escape clears everything: it resets the evaluated flag and the repeat state, then
        // empties the expression. The 'c' key below only clears the current entry.
        if (keyCode == KeyEvent.KEYCODE_ESCAPE) {
            CalculatorFragment fragment = host;
            fragment.justEvaluated = false;
            fragment.resetRepeat();
            fragment.setExpression("", false);
            return true;
        }
        if (ch == 'c' || ch == 'C') {
            host.clearEntry();
            return true;
        }
        // Unhandled keys return false, so other handlers still receive them.
        return false;
    }


}
