/*
 * Makes a game button auto-repeat while held. A press clicks once at once and schedules a
 * RepeatPressRunnable 280 ms later. A release or cancel clears the pressed look and every pending
 * callback on the owner's shared handler.
 */
package app.ui;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

public final class TouchRepeatListener implements View.OnTouchListener
{
    public final GameFragment owner;
    public final Button button;
    public final char key;

    public TouchRepeatListener(GameFragment owner, Button button, char key)
    {
        this.owner = owner;
        this.button = button;
        this.key = key;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        Handler handler = owner.handler;
        if ( event.getAction() == MotionEvent.ACTION_DOWN )
        {
            // Passing null removes every pending callback and message on the owner's handler,
            // including any from other buttons, so only one repeat chain runs at a time.
            handler.removeCallbacksAndMessages(null);
            button.setPressed(true);
            button.performClick();
            handler.postDelayed(new RepeatPressRunnable(owner, button, key), 280);
            return true;
        }
        else if ( event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL )
        {
            button.setPressed(false);
            handler.removeCallbacksAndMessages(null);
        }
        // Every touch event is consumed, including moves.
        return true;
    }
}
