/*
 * Draws and drives a falling-block game on a board 11 columns wide and 20 rows high, with the
 * rules and state in a TetrisBoard. start posts tickTask, a kind-0 GameTask, on a main-thread
 * handler; that task advances the board each tick and posts itself again, and stop clears the
 * running flag and removes it. Touch gestures become move characters, and these shift, rotate or
 * drop the piece directly. Both paths write the shared animation fields that onDraw reads to
 * interpolate the falling piece and to play a 340 ms line-clear flash. While the flash plays,
 * neither ticks nor moves change the board.
 */
package app.arcade;

import app.feed.CallbackAdapter;
import app.feed.TaggedCallback;

import app.ui.GameFragment;

import app.util3.StringUtils;
import app.util3.Translator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

public final class TetrisView extends View implements GameControls {
    /**
     * Index 0 is an empty cell. Grid cells hold a colour index, and the active piece uses shape +
     * 1, so shape 0 draws with the second colour.
     */
    public static final int[] pieceColors = {0, Color.rgb(220, 96, 76), Color.rgb(98, 178, 156), Color.rgb(230, 184, 106), Color.rgb(126, 105, 171), Color.rgb(207, 96, 127), Color.rgb(89, 136, 203), Color.rgb(178, 139, 77), Color.rgb(120, 166, 84)};
    public static final int backgroundColor = Color.rgb(24, 26, 32);
    public static final int boardColor = Color.rgb(14, 17, 24);
    public static final int borderColor = Color.rgb(58, 67, 82);
    /**
     * Board state, read and advanced both here and by the kind-0 GameTask tick.
     */
    public final TetrisBoard game = new TetrisBoard();
    /**
     * Its target must be a GameFragment; score text, level progress, the next-piece preview and
     * typed keys all go through it.
     */
    public final CallbackAdapter host;
    /**
     * Bound to the main looper, so ticks run on the same thread as touch handling and drawing.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Paint paint = new Paint(1);
    public final String title;
    public final String hint;
    public final String scoreFormat;
    /**
     * A single instance, so that stop can remove the tick that is pending.
     */
    public final GameTask tickTask = new GameTask(0, this);
    /**
     * Gates the tick loop and the continuous redraws in onDraw.
     */
    public boolean running;
    public float touchDownX;
    public float touchDownY;
    /**
     * Zero means no interpolation is in progress, and the piece is drawn at its row.
     */
    public long animStartMs;
    public long animDurationMs;
    /**
     * Row the falling piece is animated from.
     */
    public int previousRow;
    /**
     * Non-null while a clear plays: payload is an int[][] snapshot of the grid, drawn instead of
     * the live grid, and host is a boolean[] flagging the cleared rows.
     */
    public TaggedCallback clearingRows;
    public long clearStartMs;

    public TetrisView(Context context, CallbackAdapter host, String title, String hint, String scoreFormat) {
        super(context);
        this.host = host;
        this.title = title;
        this.hint = hint;
        this.scoreFormat = scoreFormat;
        setBackgroundColor(backgroundColor);
        setFocusable(true);
    }

    /**
     * Static access to the level-based interval, used by the tick task.
     */
    public static long tickIntervalOf(TetrisView tetrisView) {
        return tetrisView.getTickIntervalMs();
    }

    /**
     * Builds a centred, first-strong left-to-right text block wrapped to width pixels, without
     * extra top and bottom padding, for the game-over panel.
     */
    public static StaticLayout buildLayout(String text, float textSize, Typeface typeface, int color, int width) {
        TextPaint textPaint = new TextPaint(129);
        textPaint.setTextSize(textSize);
        textPaint.setTypeface(typeface);
        textPaint.setColor(color);
        StaticLayout.Builder builder = ApiHelper.obtainStaticLayoutBuilder(text, text.length(), textPaint, width);
        StaticLayout.Builder centered = ApiHelper.setCenterAlignment(builder);
        return ApiHelper.withoutIncludePad(ApiHelper.setFirstStrongLtrDirection(centered)).build();
    }

    // Interpolates the falling piece between its previous and current row
    private float getAnimatedPieceY() {
        // With previousRow 4, pieceY 5 and half the duration elapsed, this returns 4.5; progress
        // is capped at 1, so the piece rests on pieceY once the animation is done.
        int pieceY = this.game.pieceY;
        if (this.animStartMs != 0L && this.animDurationMs > 0L) {
            float progress = Math.min(1.0f, (float) (SystemClock.uptimeMillis() - this.animStartMs) / this.animDurationMs);
            int fromRow = this.previousRow;
            return (pieceY - fromRow) * progress + fromRow;
        }
        return pieceY;
    }

    private float getLineClearAnimationProgress() {
        // Fraction of the 340 ms clear animation elapsed, clamped to 0..1; at 170 ms it is 0.5.
        return Math.min(1.0f, Math.max(0.0f, (SystemClock.uptimeMillis() - this.clearStartMs) / 340.0f));
    }

    private long getTickIntervalMs() {
        // 550 ms at level 1 and 45 ms shorter per level, never under 190: level 5 gives 370, and
        // level 9 or higher gives 190.
        return Math.max(190L, 550L - (this.game.level() - 1) * 45L);
    }

    public static int darken(int color) {
        // Scales each channel by 0.82 for settled cells, so a red of 220 becomes 180.
        return Color.rgb(Math.min(255, Math.round(Color.red(color) * 0.82f)), Math.min(255, Math.round(Color.green(color) * 0.82f)), Math.min(255, Math.round(Color.blue(color) * 0.82f)));
    }

    @Override // app.arcade.GameControls
    public final void move(char c) {
        // During the clear animation the key is only reported to the host and does not act on the
        // board.
        if (isClearAnimating()) {
            this.host.onKeyTyped(c);
            return;
        }
        TetrisBoard board = this.game;
        // After game over, any key starts a new game, resets the score text, the level progress
        // and the preview, and is then applied to the new game.
        if (board.gameOver) {
            board.reset();
            this.previousRow = board.pieceY;
            this.animStartMs = 0L;
            this.clearingRows = null;
            TextView textView = ((GameFragment) this.host.target).scoreView;
            if (textView != null) {
                textView.setText(Translator.INSTANCE.format("Game_Score", 0));
            }
            this.host.setProgress(1);
            updatePreview();
        }
        // Reports the key to the host before the board changes.
        this.host.onKeyTyped(c);
        // A soft drop follows the same path as a tick, but animates the one-row fall over 75 ms
        // instead of a full interval.
        if (c == 'D') {
            int oldPieceY = board.pieceY;
            int oldNextShape = board.nextShape + 1;
            int oldScore = board.score;
            int level = board.level();
            board.lockPiece();
            int newPieceY = board.pieceY;
            if (newPieceY == oldPieceY + 1) {
                this.previousRow = oldPieceY;
                this.animDurationMs = 75L;
                this.animStartMs = SystemClock.uptimeMillis();
            } else {
                this.previousRow = newPieceY;
                this.animStartMs = 0L;
            }
            TaggedCallback cleared = board.lastClear;
            board.lastClear = null;
            if (cleared != null) {
                this.clearingRows = cleared;
                this.clearStartMs = SystemClock.uptimeMillis();
                this.animStartMs = 0L;
            }
            if (board.nextShape + 1 != oldNextShape) {
                updatePreview();
            }
            int newScore = board.score;
            if (newScore != oldScore) {
                TextView textView2 = ((GameFragment) this.host.target).scoreView;
                if (textView2 != null) {
                    textView2.setText(Translator.INSTANCE.format("Game_Score", Integer.valueOf(newScore)));
                }
            }
            if (board.level() != level) {
                this.host.setProgress(board.level());
            }
        } else if (c == 'L') {
            board.tryMove(-1, 0);
        } else if (c == 'R') {
            board.tryMove(1, 0);
        } else {
            // Rotate, trying a one-column kick to either side if needed
            int rotation = (board.rotation + 1) % 4;
            if (board.fits(board.pieceX, board.pieceY, rotation)) {
                board.rotation = rotation;
            } else if (board.fits(board.pieceX - 1, board.pieceY, rotation)) {
                board.pieceX--;
                board.rotation = rotation;
            } else if (board.fits(board.pieceX + 1, board.pieceY, rotation)) {
                board.pieceX++;
                board.rotation = rotation;
            }
        }
        invalidate();
    }

    public final float dp(float value) {
        // Converts density-independent units to pixels with the display density.
        return value * getResources().getDisplayMetrics().density;
    }

    public final void drawCell(Canvas canvas, float x, float y, float size, int color, boolean active) {
        // The gap around the cell is at least 1 dp or 6.5% of the cell; a 90 px cell at density
        // 2.625 gets max(2.6, 5.85) = 5.85 px.
        float inset = Math.max(dp(1.0f), 0.065f * size);
        float cornerRadius = size * 0.13f;
        RectF rectF = new RectF(x + inset, y + inset, (x + size) - inset, (y + size) - inset);
        Paint.Style style = Paint.Style.FILL;
        Paint paint = this.paint;
        paint.setStyle(style);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint);
        // Bevel: light top and left lines and dark bottom and right lines; the active piece gets a
        // brighter, thicker light edge.
        float edgeInset = Math.max(dp(2.0f), size * 0.15f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(active ? dp(1.5f) : dp(1.0f));
        paint.setColor(Color.argb(active ? 150 : 90, 255, 255, 255));
        canvas.drawLine(rectF.left + edgeInset, rectF.top + edgeInset, rectF.right - edgeInset, rectF.top + edgeInset, paint);
        canvas.drawLine(rectF.left + edgeInset, rectF.top + edgeInset, rectF.left + edgeInset, rectF.bottom - edgeInset, paint);
        paint.setColor(Color.argb(85, 0, 0, 0));
        canvas.drawLine(rectF.left + edgeInset, rectF.bottom - edgeInset, rectF.right - edgeInset, rectF.bottom - edgeInset, paint);
        canvas.drawLine(rectF.right - edgeInset, rectF.top + edgeInset, rectF.right - edgeInset, rectF.bottom - edgeInset, paint);
        // Leaves the paint in fill mode for the callers that draw next.
        paint.setStyle(style);
    }

    public final boolean isClearAnimating() {
        if (this.clearingRows == null) {
            return false;
        }
        // Also ends the animation: the first call made after 340 ms clears clearingRows, and
        // ticks, moves and onDraw all rely on this.
        if (SystemClock.uptimeMillis() - this.clearStartMs < 340) {
            return true;
        }
        this.clearingRows = null;
        return false;
    }

    public final void updatePreview() {
        // A 4x4 mask of the next shape in rotation 0.
        boolean[][] cells = new boolean[4][4];
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                cells[row][col] = TetrisBoard.isShapeCell(this.game.nextShape, 0, row, col);
            }
        }
        // Passed as shape + 1, the same colour index the grid uses.
        int nextShape = this.game.nextShape + 1;
        ((GameFragment) this.host.target).onBoardUpdated(nextShape, cells);
    }

    @Override // android.view.View
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float horizontalPadding = dp(8.0f);
        float verticalPadding = dp(16.0f);
        // Largest square cell that fits 11 columns and 20 rows inside the padding. A 1080 x 1920
        // view at density 2.625 gives min(1038 / 11, 1836 / 20) = min(94.4, 91.8) = 91.8 px.
        float cellSize = Math.min(Math.max(0.0f, getWidth() - (2.0f * horizontalPadding)) / 11.0f, Math.max(0.0f, getHeight() - (2.0f * verticalPadding)) / 20.0f);
        // A view with no room after padding draws only its background.
        if (cellSize <= 0.0f) {
            return;
        }
        float boardWidth = 11.0f * cellSize;
        float boardHeight = 20.0f * cellSize;
        float left = (getWidth() - boardWidth) / 2.0f;
        float top = (getHeight() - boardHeight) / 2.0f;
        RectF boardRect = new RectF(left, top, boardWidth + left, boardHeight + top);
        float cornerRadius = dp(12.0f);
        Paint.Style fill = Paint.Style.FILL;
        Paint paint = this.paint;
        paint.setStyle(fill);
        paint.setColor(Color.argb(85, 0, 0, 0));
        RectF shadow = new RectF(boardRect);
        // Drop shadow drawn 3 dp below the board before the board itself.
        shadow.offset(0.0f, dp(3.0f));
        canvas.drawRoundRect(shadow, cornerRadius, cornerRadius, paint);
        paint.setColor(boardColor);
        canvas.drawRoundRect(boardRect, cornerRadius, cornerRadius, paint);
        // Checked once per frame, so the clear and the live board never mix in one frame.
        boolean isClearAnimating = isClearAnimating();
        int save = canvas.save();
        // Grid lines and cells are clipped to the board, which hides piece cells that sit partly
        // above it.
        canvas.clipRect(boardRect);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(0.5f));
        paint.setColor(Color.argb(25, 205, 218, 235));
        for (int col = 1; col < 11; col++) {
            float lineX = (col * cellSize) + boardRect.left;
            canvas.drawLine(lineX, boardRect.top, lineX, boardRect.bottom, paint);
        }
        for (int row = 1; row < 20; row++) {
            float lineY = (row * cellSize) + boardRect.top;
            canvas.drawLine(boardRect.left, lineY, boardRect.right, lineY, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        int[] colors = pieceColors;
        TetrisBoard board = this.game;
        if (isClearAnimating) {
            if (this.clearingRows != null) {
                for (int row = 0; row < 20; row++) {
                    for (int col = 0; col < 11; col++) {
                        // Draws the snapshot taken at the clear rather than the grid, which has
                        // already collapsed.
                        int cell = ((int[][]) this.clearingRows.payload)[row][col];
                        if (cell != 0) {
                            drawCell(canvas, (col * cellSize) + left, (row * cellSize) + top, cellSize, darken(colors[cell]), false);
                        }
                    }
                }
            }
            float lineClearAnimationProgress = getLineClearAnimationProgress();
            // Pulses three times over the animation; the alpha 150 * flash + 65 ranges from 65 to
            // 215.
            float flash = (float) Math.abs(Math.sin(lineClearAnimationProgress * 3.141592653589793d * 3.0d));
            for (int row = 0; row < 20; row++) {
                TaggedCallback cleared = this.clearingRows;
                if (cleared != null && ((boolean[]) cleared.host)[row]) {
                    float rowTop = (row * cellSize) + boardRect.top;
                    RectF rowRect = new RectF(boardRect.left, rowTop, boardRect.right, rowTop + cellSize);
                    // Flash first, then fade the cleared rows into the board colour
                    if (lineClearAnimationProgress < 0.58f) {
                        paint.setColor(Color.argb((int) ((150.0f * flash) + 65.0f), 255, 255, 255));
                    } else {
                        // The remaining 42% fades the rows in board colour from alpha 0 up to 230.
                        float fade = (lineClearAnimationProgress - 0.58f) / 0.42f;
                        paint.setColor(Color.argb((int) (fade * 230.0f), Color.red(boardColor), Color.green(boardColor), Color.blue(boardColor)));
                    }
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawRect(rowRect, paint);
                }
            }
        } else {
            for (int row = 0; row < 20; row++) {
                for (int col = 0; col < 11; col++) {
                    int cell = board.grid[row][col];
                    if (cell != 0) {
                        drawCell(canvas, (col * cellSize) + left, (row * cellSize) + top, cellSize, darken(colors[cell]), false);
                    }
                }
            }
            float animatedPieceY = getAnimatedPieceY();
            // Colour index of the active shape, shared with the preview.
            int pieceColor = colors[board.shape + 1];
            for (int row = 0; row < 4; row++) {
                for (int col = 0; col < 4; col++) {
                    if (TetrisBoard.isShapeCell(board.shape, board.rotation, row, col)) {
                        float cellX = ((board.pieceX + col) * cellSize) + left;
                        float cellY = ((row + animatedPieceY) * cellSize) + top;
                        // Skips piece cells that lie wholly above the board.
                        if (cellY + cellSize > top) {
                            drawCell(canvas, cellX, cellY, cellSize, pieceColor, true);
                        }
                    }
                }
            }
        }
        // Clip removed so that the border and the overlay can draw over the board edge.
        canvas.restoreToCount(save);
        Paint.Style stroke = Paint.Style.STROKE;
        paint.setStyle(stroke);
        paint.setStrokeWidth(dp(1.0f));
        paint.setColor(borderColor);
        canvas.drawRoundRect(boardRect, cornerRadius, cornerRadius, paint);
        Paint.Style overlayFill = Paint.Style.FILL;
        paint.setStyle(overlayFill);
        // Game-over panel; returning here skips the redraw request below, so frames stop until
        // something else invalidates the view.
        if (board.gameOver) {
            paint.setStyle(overlayFill);
            paint.setColor(Color.argb(175, 0, 0, 0));
            canvas.drawRoundRect(boardRect, cornerRadius, cornerRadius, paint);
            float panelWidth = Math.min(getWidth() - dp(32.0f), dp(320.0f));
            float scaledDensity = getResources().getDisplayMetrics().scaledDensity;
            float spacing = dp(8.0f);
            // Text wraps to the panel width minus 40 dp, and is at least 1 px.
            int textWidth = Math.max(1, Math.round(panelWidth - dp(40.0f)));
            String scoreText = StringUtils.safeFormat(Locale.getDefault(), this.scoreFormat, Integer.valueOf(board.score));
            Typeface typeface = Typeface.DEFAULT_BOLD;
            StaticLayout titleLayout = buildLayout(this.title, 32.0f * scaledDensity, typeface, -1, textWidth);
            Typeface typeface2 = Typeface.DEFAULT;
            StaticLayout scoreLayout = buildLayout(scoreText, 18.0f * scaledDensity, typeface2, -1, textWidth);
            StaticLayout hintLayout = buildLayout(this.hint, scaledDensity * 15.0f, typeface2, Color.rgb(201, 211, 218), textWidth);
            int textLinesHeight = scoreLayout.getHeight() + titleLayout.getHeight();
            float textHeight = spacing * 2.0f + (hintLayout.getHeight() + textLinesHeight);
            // The panel is at least 170 dp tall, or the text plus 40 dp, and is capped at the
            // board height minus 24 dp.
            float minPanelHeight = Math.max(dp(170.0f), dp(40.0f) + textHeight);
            float panelHeight = Math.min(boardRect.height() - dp(24.0f), minPanelHeight);
            float centerX = boardRect.centerX();
            float centerY = boardRect.centerY();
            float halfWidth = panelWidth / 2.0f;
            float halfHeight = panelHeight / 2.0f;
            RectF panel = new RectF(centerX - halfWidth, centerY - halfHeight, centerX + halfWidth, halfHeight + centerY);
            paint.setColor(Color.argb(242, 29, 35, 42));
            canvas.drawRoundRect(panel, dp(16.0f), dp(16.0f), paint);
            paint.setStyle(stroke);
            paint.setStrokeWidth(dp(1.0f));
            paint.setColor(Color.rgb(75, 89, 102));
            canvas.drawRoundRect(panel, dp(16.0f), dp(16.0f), paint);
            // Title, score and hint are stacked with 8 dp gaps, and the block is centred on the
            // board.
            float titleTop = centerY - textHeight / 2.0f;
            float textLeft = panel.centerX() - textWidth / 2.0f;
            int save2 = canvas.save();
            canvas.translate(textLeft, titleTop);
            titleLayout.draw(canvas);
            canvas.restoreToCount(save2);
            float scoreTop = titleLayout.getHeight() + spacing + titleTop;
            int save3 = canvas.save();
            canvas.translate(textLeft, scoreTop);
            scoreLayout.draw(canvas);
            canvas.restoreToCount(save3);
            float hintTop = scoreLayout.getHeight() + spacing + scoreTop;
            int save4 = canvas.save();
            canvas.translate(textLeft, hintTop);
            hintLayout.draw(canvas);
            canvas.restoreToCount(save4);
            return;
        }
        // Redraws every frame while running, so the piece interpolation and the clear animation
        // advance between ticks.
        if (this.running) {
            postInvalidateOnAnimation();
        }
    }

    @Override // android.view.View
    public final boolean onTouchEvent(MotionEvent motionEvent) {
        int action = motionEvent.getAction();
        // Action 0 records where the gesture starts.
        if (action == 0) {
            this.touchDownX = motionEvent.getX();
            this.touchDownY = motionEvent.getY();
            return true;
        }
        // Action 1 ends the gesture and goes on to classification; the others are consumed, except
        // 3.
        if (action != 1) {
            return action != 3;
        }
        float x = motionEvent.getX() - this.touchDownX;
        float y = motionEvent.getY() - this.touchDownY;
        // A movement under 24 dp on both axes counts as a tap, which is 63 px at density 2.625.
        float threshold = getResources().getDisplayMetrics().density * 24.0f;
        // A tap rotates; swipes move left, right, down or rotate when upward
        if (Math.abs(x) < threshold && Math.abs(y) < threshold) {
            move('U');
            super.performClick();
            return true;
        }
        // The dominant axis decides: dx -100 with dy 30 moves left.
        if (Math.abs(x) > Math.abs(y)) {
            move(x < 0.0f ? 'L' : 'R');
            return true;
        }
        // An upward swipe rotates like a tap, and a downward swipe drops the piece one row.
        move(y < 0.0f ? 'U' : 'D');
        return true;
    }

    @Override // android.view.View
    public final boolean performClick() {
        super.performClick();
        return true;
    }

    @Override // app.arcade.GameControls
    public final void start() {
        // A second start while running would post a duplicate tick loop, so it is ignored.
        if (this.running) {
            return;
        }
        this.running = true;
        updatePreview();
        this.host.setProgress(this.game.level());
        // The first tick runs one interval after starting, at the current level's speed.
        this.handler.postDelayed(this.tickTask, getTickIntervalMs());
    }

    @Override // app.arcade.GameControls
    public final void stop() {
        // A tick that is already running sees running false and does not post itself again.
        this.running = false;
        this.handler.removeCallbacks(this.tickTask);
    }
}
