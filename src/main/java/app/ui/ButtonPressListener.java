/*
 * Game-key touch handler: it clicks as soon as the finger goes down rather than on release, and
 * shows the pressed state until the touch lifts or is cancelled.
 */
package app.ui;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

public final class ButtonPressListener implements View.OnTouchListener {
    public final GameFragment owner;
    public final Button button;

    public ButtonPressListener(GameFragment owner, Button button) {
        this.owner = owner;
        this.button = button;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        owner.getClass();
        int action = event.getAction();
        View target = this.button;
        if (action == 0) {
            target.setPressed(true);
            target.performClick();
        } else if (event.getAction() == 1 || event.getAction() == 3) {
            target.setPressed(false);
        }
        // Consuming every event stops the default click on release.
        return true;
    }
}
