/*
 * Runs one deferred action, picked by kind, on the object in target, and is posted to a Handler or
 * run as a plain Runnable. Kinds 0 and 1 are game ticks for a TetrisView and a SnakeView. Each
 * takes a snapshot of the game state, advances the game one step, and stores animation timing on
 * the view. It then pushes score and level changes through the view's CallbackAdapter, redraws the
 * view and posts itself again at the view's tick interval until the view stops running. The other
 * kinds redraw a view, show the soft keyboard on a search field, scroll a chapter popup, run a
 * wrapped Runnable at a set thread priority, or drain a reference queue without end.
 */
package app.arcade;

import app.feed.CallbackAdapter;
import app.feed.ResourceTask;
import app.feed.TaggedCallback;

import app.reader.SearchFragment;
import app.reader.SearchInputFragment;
import app.reader.popup.ChapterPopup;

import app.ui.GameFragment;

import app.ui3.AnimationTask;
import app.ui3.BarGraphView;

import app.ui5.PlaybackButton;

import app.util3.Translator;

import android.app.Activity;
import android.os.Handler;
import android.os.SystemClock;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;


import java.lang.ref.ReferenceQueue;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Random;

import writer.CacheEntry;

public final class GameTask implements Runnable {
    /**
     * Selects the branch in run; target must be of the type that branch casts to, or run throws
     * ClassCastException.
     */
    public final int kind;
    public final Object target;

    public GameTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int kind = this.kind;
        Object target = this.target;
        switch (kind) {
            case 0:
                TetrisView tetrisView = (TetrisView) target;
                CallbackAdapter host = tetrisView.host;
                Handler handler = tetrisView.handler;
                TetrisBoard board = tetrisView.game;
                // A stopped view ends the tick loop here, because the task returns without posting
                // itself again.
                if (!tetrisView.running) {
                    return;
                }
                // While the line-clear animation plays, the board is left as it is; the view only
                // redraws and the next tick is still posted, so play resumes once the animation
                // ends.
                if (tetrisView.isClearAnimating()) {
                    tetrisView.invalidate();
                    handler.postDelayed(this, TetrisView.tickIntervalOf(tetrisView));
                    return;
                }
                // Snapshot taken before advancing; each value is compared afterwards so only the
                // parts of the UI that changed are updated.
                int oldPieceY = board.pieceY;
                int oldNextShape = board.nextShape + 1;
                int oldScore = board.score;
                int oldLevel = board.level();
                if (!board.gameOver) {
                    board.lockPiece();
                }
                // Read after lockPiece, so a level gained on this tick already shortens the fall
                // animation.
                long interval = TetrisView.tickIntervalOf(tetrisView);
                int newPieceY = board.pieceY;
                // A drop of exactly one row, for example from 6 to 7, animates from row 6 over one
                // full tick; any other change, or none, snaps to the new row.
                if (newPieceY == oldPieceY + 1) {
                    tetrisView.previousRow = oldPieceY;
                    tetrisView.animDurationMs = interval;
                    tetrisView.animStartMs = SystemClock.uptimeMillis();
                } else {
                    tetrisView.previousRow = newPieceY;
                    tetrisView.animStartMs = 0L;
                }
                // lastClear is taken and set back to null so each clear is animated only once;
                // starting the clear also cancels the piece interpolation.
                TaggedCallback cleared = board.lastClear;
                board.lastClear = null;
                if (cleared != null) {
                    tetrisView.clearingRows = cleared;
                    tetrisView.clearStartMs = SystemClock.uptimeMillis();
                    tetrisView.animStartMs = 0L;
                }
                if (board.nextShape + 1 != oldNextShape) {
                    tetrisView.updatePreview();
                }
                int newScore = board.score;
                if (newScore != oldScore) {
                    TextView textView = ((GameFragment) host.target).scoreView;
                    if (textView != null) {
                        textView.setText(Translator.INSTANCE.format("Game_Score", Integer.valueOf(newScore)));
                    }
                }
                if (board.level() != oldLevel) {
                    host.setProgress(board.level());
                }
                tetrisView.invalidate();
                // Posts the next tick, using an interval that may have shrunk with the level.
                handler.postDelayed(this, TetrisView.tickIntervalOf(tetrisView));
                return;
            case 1:
                SnakeView snakeView = (SnakeView) target;
                CallbackAdapter controller = snakeView.controller;
                ArrayList previousSnake = snakeView.previousSnake;
                SnakeGame snakeGame = snakeView.game;
                if (!snakeView.running) {
                    return;
                }
                // Body before the move, which the view uses to interpolate each segment toward its
                // new cell.
                ArrayList snakeCopy = new ArrayList(snakeGame.snake);
                Position oldFood = snakeGame.food;
                int previousScore = snakeGame.score;
                // The displayed level is one plus a fifth of the food eaten, so a count of 7 gives
                // level 2.
                int previousLevel = (snakeGame.level / 5) + 1;
                boolean wasOver = snakeGame.gameOver;
                // Cleared on every tick; it is set again only on a tick where the score changed.
                snakeView.previousFood = null;
                ArrayDeque snake = snakeGame.snake;
                if (!wasOver) {
                    Position head = (Position) snake.peekFirst();
                    int row = head.row;
                    int col = head.col;
                    char direction = snakeGame.direction;
                    // Direction letters map as the code has them: D adds one to the column, L
                    // subtracts one from the row, U subtracts one from the column, and any other
                    // letter adds one to the row.
                    if (direction == 'D') {
                        col++;
                    } else if (direction == 'L') {
                        row--;
                    } else if (direction == 'U') {
                        col--;
                    } else {
                        row++;
                    }
                    Position food = snakeGame.food;
                    boolean ate = row == food.row && col == food.col;
                    Position tail = (Position) snake.peekLast();
                    // Moving onto the tail is allowed unless the snake grows this step
                    boolean collided = snakeGame.isSnakeAt(row, col) && (ate || tail.row != row || tail.col != col);
                    // The grid is 18 rows by 26 columns; leaving it or hitting the body ends the
                    // game, and the snake is not moved.
                    if (row < 0 || row >= 18 || col < 0 || col >= 26 || collided) {
                        snakeGame.gameOver = true;
                    } else {
                        // The new head is added first; without food the tail is then dropped, so
                        // the length stays the same.
                        snake.addFirst(new Position(row, col));
                        if (ate) {
                            snakeGame.score += 10;
                            snakeGame.level++;
                            Random random = snakeGame.random;
                            // New food is drawn at random until isSnakeAt rejects the cell, and
                            // the new head is already in the snake at that point.
                            int foodRow = random.nextInt(18);
                            int foodCol = random.nextInt(26);
                            while (snakeGame.isSnakeAt(foodRow, foodCol)) {
                                foodRow = random.nextInt(18);
                                foodCol = random.nextInt(26);
                            }
                            snakeGame.food = new Position(foodRow, foodCol);
                        } else {
                            snake.removeLast();
                        }
                    }
                }
                // The move animation lasts one interval at the level reached after this step.
                snakeView.moveDurationMs = SnakeView.tickIntervalOf(snakeView);
                previousSnake.clear();
                previousSnake.addAll(snakeCopy);
                long uptimeMillis = SystemClock.uptimeMillis();
                snakeView.moveStartMs = uptimeMillis;
                // The collision effect starts only on the tick that ends the game.
                if (!wasOver && snakeGame.gameOver) {
                    snakeView.collisionStartMs = uptimeMillis;
                }
                int score = snakeGame.score;
                if (score != previousScore) {
                    snakeView.previousFood = oldFood;
                    // The eat effect is timed to begin when the current move animation finishes.
                    snakeView.eatStartMs = snakeView.moveDurationMs + uptimeMillis;
                    TextView scoreView = ((GameFragment) controller.target).scoreView;
                    if (scoreView != null) {
                        scoreView.setText(Translator.INSTANCE.format("Game_Score", Integer.valueOf(score)));
                    }
                }
                if ((snakeGame.level / 5) + 1 != previousLevel) {
                    controller.setProgress((snakeGame.level / 5) + 1);
                }
                snakeView.invalidate();
                // Keeps posting after game over as long as the view is running, so animations keep
                // updating.
                snakeView.handler.postDelayed(this, SnakeView.tickIntervalOf(snakeView));
                return;
            case 2:
                ((BarGraphView) target).invalidate();
                return;
            case 3:
                // Cases 3 and 4 work the same way on two fragments: they show the soft keyboard on
                // the entry field, and skip it when the field is null, hasSelectedKb is true or no
                // activity is attached.
                SearchFragment searchFragment = (SearchFragment) target;
                EditText editText = searchFragment.searchEntry;
                if (editText == null || searchFragment.hasSelectedKb()) {
                    return;
                }
                Activity activity = searchFragment.getActivity();
                if (activity != null) {
                    InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService("input_method");
                    if (inputMethodManager != null) {
                        inputMethodManager.showSoftInput(editText, 1);
                        return;
                    }
                    return;
                }
                return;
            case 4:
                SearchInputFragment searchInputFragment = (SearchInputFragment) target;
                EditText inputField = searchInputFragment.editText;
                if (inputField == null || searchInputFragment.hasSelectedKb()) {
                    return;
                }
                Activity inputActivity = searchInputFragment.getActivity();
                if (inputActivity != null) {
                    InputMethodManager inputManager = (InputMethodManager) inputActivity.getSystemService("input_method");
                    if (inputManager != null) {
                        inputManager.showSoftInput(inputField, 1);
                        return;
                    }
                    return;
                }
                return;
            case 5:
                ChapterPopup chapterPopup = (ChapterPopup) target;
                // The popup may have been closed or turned into the chapter selector meanwhile.
                if (chapterPopup.bookSection != null && chapterPopup.bookSection.scrollView.getHeight() < chapterPopup.selectedIndex + chapterPopup.maxRowsUnused) {
                    // Sets the vertical scroll offset to selectedIndex.
                    chapterPopup.bookSection.scrollView.scrollTo(0, chapterPopup.selectedIndex);
                    return;
                }
                return;
            // Kind 6 called glide's private RequestManager lifecycle hook (the manager adding itself
            // to its lifecycle); glide's public RequestManager does that itself and nothing builds
            // this kind.
            case 7:
                // Sets the priority of the thread running this task to 10, then runs target on
                // that same thread; the priority is not put back afterwards.
                android.os.Process.setThreadPriority(10);
                ((Runnable) target).run();
                return;
            case 8:
                ResourceTask resourceTask = (ResourceTask) target;
                // The loop never exits: each remove blocks until a reference is queued on the
                // queue held in extra, and the dequeued item goes to onResourceCleared as a
                // CacheEntry. An interrupt only sets the thread's interrupt flag again, and the
                // loop goes on.
                while (true) {
                    try {
                        resourceTask.onResourceCleared((CacheEntry) ((ReferenceQueue) resourceTask.extra).remove());
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            // Any other kind value lands here and expects an AnimationTask whose view is a
            // PlaybackButton.
            default:
                ((PlaybackButton) ((AnimationTask) target).view).invalidate();
                return;
        }
    }
}
