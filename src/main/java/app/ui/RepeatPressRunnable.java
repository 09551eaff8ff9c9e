/*
 * Auto-repeat step for a held game key: while the button stays pressed and a player exists, it
 * sends the key as a move and reposts itself on the fragment's handler every 75 ms.
 */
package app.ui;

import android.widget.Button;

import app.arcade.GameControls;

public final class RepeatPressRunnable implements Runnable {
    public final GameFragment owner;
    public final Button button;
    public final char key;

    public RepeatPressRunnable(GameFragment owner, Button button, char key) {
        this.owner = owner;
        this.button = button;
        this.key = key;
    }

    @Override
    public final void run() {
        if (button.isPressed()) {
            GameFragment fragment = this.owner;
            GameControls controls = fragment.player;
            if (controls != null) {
                controls.move(key);
                fragment.handler.postDelayed(this, 75L);
            }
        }
    }
}
