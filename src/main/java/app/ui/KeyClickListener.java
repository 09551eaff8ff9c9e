/*
 * Forwards a tap on an on-screen key to the owning game fragment's player as a move. The
 * keyboard-tap haptic comes first, and the tap is ignored while the fragment has no player.
 */
package app.ui;

import android.view.HapticFeedbackConstants;
import android.view.View;

public final class KeyClickListener implements View.OnClickListener
{
    public final GameFragment owner;
    public final char key;

    public KeyClickListener(GameFragment owner, char key)
    {
        this.owner = owner;
        this.key = key;
    }

    @Override
    public void onClick(View v)
    {
        v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);

        if (owner.player != null)
        {
            owner.player.move(key);
        }
    }
}
