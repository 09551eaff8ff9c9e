/*
 * Scrolls the calculator's expression view (mode 0) or result view (other modes) fully to the
 * right, so the end of long text is shown.
 */
package app.ui;

import android.view.View;

public final class ScrollRunnable implements Runnable {
    public final int mode;
    public final CalculatorFragment host;

    public ScrollRunnable(CalculatorFragment host, int mode) {
        this.mode = mode;
        this.host = host;
    }

    @Override public final void run() {
        switch (mode) {
            case 0:
                host.expressionScroll.fullScroll(View.FOCUS_RIGHT);
                break;
            default:
                host.resultScroll.fullScroll(View.FOCUS_RIGHT);
                break;
        }
    }
}
