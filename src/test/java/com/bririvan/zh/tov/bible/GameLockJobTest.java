/*
 * Runs the app under a game lock and checks three things: the game appears in place of the app, it
 * advances as main-looper time passes, and a fixed key sequence unlocks it. startLocked changes
 * the access mode on the first activity's state, then starts a second activity from the same
 * intent. It waits until the game fragment with the given tag is attached. Both tests take the
 * fragment's boardView to read the game's own state, then finish through unlock. That helper
 * presses the arrow buttons in order and checks both the unlocked flag and that the fragment has
 * gone.
 */
package com.bririvan.zh.tov.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import app.arcade.SnakeView;
import app.arcade.TetrisView;
import app.captions.AccessMode;
import app.ui.GameFragment;

/** Game locks: the configured game is shown instead of the app; it plays; the key sequence unlocks. */
@RunWith(RobolectricTestRunner.class)
public class GameLockJobTest {

    /**
     * Depth-first search that checks the view itself before its children and returns the first
     * Button whose text equals the label exactly. It returns null when nothing matches, so a
     * caller's performClick on a missing key fails with a NullPointerException.
     */
    private static Button key(View view, String label) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(label)) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = key(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Starts the app again as the launcher would, with the access mode the configuration gives. */
    private static AppMainActivity startLocked(AppMainActivity first, AccessMode mode, String tag) throws InterruptedException {
        // The mode is changed before the new activity is set up, because the lock is expected to
        // appear during that start.
        first.getState().readerSettings.accessSettings.mode = mode;
        // Reusing the first activity's intent starts the second one the same way the first was
        // launched.
        AppMainActivity main = Robolectric.buildActivity(AppMainActivity.class, first.getIntent()).setup().get();
        // The lock's game shows once the start's background work is done.
        AppStartTest.idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return main;
    }

    /** Types the configured sequence (UDLR) on the game's keys and checks the app opens. */
    private static void unlock(AppMainActivity main, GameFragment game, String tag) {
        View root = game.requireView();
        // Up comes from the fragment's own label, while down, left and right are fixed arrow
        // characters; the clicks follow that order.
        for (String label : new String[] {game.getUpLabel(), "\u2193", "\u2190", "\u2192"}) {
            key(root, label).performClick();
        }
        // Half a second of looper time lets any work posted by the last click run before the
        // checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(main.securityUnlocked);
        // A null lookup by tag shows the game fragment was removed, not just hidden.
        assertNull(main.getSupportFragmentManager().findFragmentByTag(tag));
    }

    @Test
    public void snakePlaysAndTheSequenceUnlocks() throws InterruptedException {
        AppMainActivity main = startLocked(AppStartTest.startApp(), AccessMode.SNAKE, "Fragment-Snake");
        GameFragment game = (GameFragment) main.getSupportFragmentManager().findFragmentByTag("Fragment-Snake");
        assertFalse(main.securityUnlocked);
        // The toolbar offers nothing over the lock.
        android.view.Menu bar = ((androidx.appcompat.widget.Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        // Every menu item must be hidden; each item's title is the failure message, so a visible
        // item is named in the report.
        for (int i = 0; i < bar.size(); i++) {
            assertFalse(String.valueOf(bar.getItem(i).getTitle()), bar.getItem(i).isVisible());
        }
        SnakeView snake = (SnakeView) game.boardView;
        // The head's column and row are recorded before one second of looper time, and the
        // assertion below needs only one of them to change.
        int column = snake.game.snake.peekFirst().col;
        int row = snake.game.snake.peekFirst().row;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The snake has moved on its own.
        assertTrue(snake.game.snake.peekFirst().col != column || snake.game.snake.peekFirst().row != row);
        // A wrong sequence leaves the lock.
        key(game.requireView(), "\u2190").performClick();
        // Two left presses do not match a sequence that starts with up. The unlock at the end then
        // shows that a wrong entry does not block the right sequence typed afterward.
        key(game.requireView(), "\u2190").performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(main.securityUnlocked);
        unlock(main, game, "Fragment-Snake");
    }

    @Test
    public void fallingBlocksPlayAndTheSequenceUnlocks() throws InterruptedException {
        AppMainActivity main = startLocked(AppStartTest.startApp(), AccessMode.FALLING_BLOCKS, "Fragment-Falling-Blocks");
        GameFragment game = (GameFragment) main.getSupportFragmentManager().findFragmentByTag("Fragment-Falling-Blocks");
        TetrisView blocks = (TetrisView) game.boardView;
        int top = blocks.game.pieceY;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Two seconds of looper time is given so the piece's row changes without any key press.
        assertNotEquals(top, blocks.game.pieceY);   // the piece falls
        int x = blocks.game.pieceX;
        key(game.requireView(), "\u2190").performClick();
        // The check follows the click with no looper idling, so the one-column move to the left
        // must happen inside the click itself.
        assertEquals(x - 1, blocks.game.pieceX);
        unlock(main, game, "Fragment-Falling-Blocks");
    }
}
