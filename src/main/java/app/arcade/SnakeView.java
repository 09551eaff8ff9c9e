/*
 * Renders a snake game on an Android view and turns touch input into moves. Swipes in onTouchEvent
 * become direction letters for move, which forwards each key to the controller adapter, restarts a
 * finished game and updates SnakeGame's direction. start posts tickRunnable on a main-looper
 * handler after getTickIntervalMs, and stop removes it. onDraw paints the board, food and snake,
 * sliding each segment from previousSnake toward the current deque by move progress. It plays a
 * 520 ms shake and flash after a collision, shows a score overlay once the game is over, and keeps
 * requesting frames while running or during the collision animation.
 */
package app.arcade;

import app.feed.CallbackAdapter;

import app.ui.GameFragment;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.util3.StringUtils;
import app.util3.Translator;

public final class SnakeView extends View implements GameControls {
   public static final int BACKGROUND_COLOR = Color.rgb(24, 26, 32);
   public static final int BOARD_COLOR = Color.rgb(15, 31, 25);
   public static final int BOARD_STROKE_COLOR = Color.rgb(54, 83, 69);
   public static final int SNAKE_BODY_COLOR = Color.rgb(68, 190, 105);
   public static final int SNAKE_HEAD_COLOR = Color.rgb(93, 220, 128);
   public static final int FOOD_COLOR = Color.rgb(244, 105, 91);
   public final String title;
   public final String subtitle;
   public final String scoreFormat;
   public final CallbackAdapter controller;
   public final SnakeGame game = new SnakeGame();
   public final Handler handler = new Handler(Looper.getMainLooper());
   public final Paint paint = new Paint(1);
   /**
    * Positions a move animates from: segment i slides from previousSnake[i] to the deque's i-th
    * cell, and segments past the end of this list are drawn at their target with no slide.
    */
   public final ArrayList<Position> previousSnake = new ArrayList();
   public boolean running;
   public float touchX;
   public float touchY;
   /**
    * A value of 0 means no move is animating, so move progress counts as 1 and every segment sits
    * on its cell.
    */
   public long moveStartMs;
   /**
    * The food radius gets a bump for 320 ms after this uptime; move sets it on restart, and 0
    * disables the bump.
    */
   public long eatStartMs;
   /**
    * A value of 0 keeps isCollisionActive false even when the game is over.
    */
   public long collisionStartMs;
   /**
    * Drawn instead of game.food until the current move animation ends; when null, game.food is
    * drawn at once.
    */
   public Position previousFood;
   /**
    * Divisor for move progress; move resets it to 220 on restart.
    */
   public long moveDurationMs = 220L;
   /**
    * Posted on the handler by start and removed by stop; each post uses the current tick interval.
    */
   public final GameTask tickRunnable = new GameTask(1, this);

   public SnakeView(Context context, CallbackAdapter controller, String title, String subtitle, String scoreFormat) {
      super(context);
      this.controller = controller;
      this.title = title;
      this.subtitle = subtitle;
      this.scoreFormat = scoreFormat;
      this.setBackgroundColor(BACKGROUND_COLOR);
      this.setFocusable(true);
   }

   /**
    * Exposes the private getTickIntervalMs to callers outside this class.
    */
   public static long tickIntervalOf(SnakeView view) {
      return view.getTickIntervalMs();
   }

   /**
    * Builds a centered, first-strong-LTR text layout without include padding, wrapped to width
    * pixels, through ApiHelper's builder wrappers; onDraw passes -1, which is Color.WHITE, for the
    * title and the score.
    */
   public static StaticLayout buildLayout(String text, float textSize, Typeface typeface, int color, int width) {
      TextPaint paint = new TextPaint(
         Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG
      );
      paint.setTextSize(textSize);
      paint.setTypeface(typeface);
      paint.setColor(color);
      StaticLayout.Builder b = ApiHelper.obtainStaticLayoutBuilder(text, text.length(), paint, width);
      b = ApiHelper.setCenterAlignment(b);
      b = ApiHelper.setFirstStrongLtrDirection(b);
      b = ApiHelper.withoutIncludePad(b);
      return b.build();
   }

   /**
    * Divides the time elapsed since collisionStartMs by 520 ms and clamps the result to 0..1, so
    * 260 ms in gives 0.5.
    */
   private float getCollisionAnimationProgress() {
      return Math.min(
         1.0F,
         Math.max(0.0F, (float)(SystemClock.uptimeMillis() - this.collisionStartMs) / 520.0F)
      );
   }

   /**
    * Returns the elapsed share of moveDurationMs, capped at 1: 110 ms into a 220 ms move gives
    * 0.5, and 300 ms gives 1.
    */
   private float getMoveAnimationProgress() {
      if (this.moveStartMs == 0L) {
         return 1.0F;
      } else {
         float p = (float)(SystemClock.uptimeMillis() - this.moveStartMs) / (float)this.moveDurationMs;
         return Math.min(1.0F, p);
      }
   }

   /**
    * Speeds up in 15 ms steps every five levels through integer division: levels 0–4 give 220,
    * levels 5–9 give 205, and from level 25 on the floor of 145 holds.
    */
   private long getTickIntervalMs() {
      return Math.max(145L, 220L - this.game.level / 5 * 15L);
   }

   /**
    * While the collision animation plays, the key only reaches the adapter, so the direction stays
    * unchanged and the game is not restarted. Otherwise a finished game is reset first, along with
    * all animation state; the host's score text is set to 0 and progress to 1. adapter.target must
    * be a GameFragment here, or the cast throws.
    */
   @Override
   public final void move(char newDirection) {
      boolean collisionActive = this.isCollisionActive();
      CallbackAdapter adapter = this.controller;
      if (collisionActive) {
         adapter.onKeyTyped(newDirection);
      } else {
         SnakeGame g = this.game;
         if (g.gameOver) {
            g.reset();
            this.previousSnake.clear();
            this.moveStartMs = 0L;
            this.moveDurationMs = 220L;
            this.collisionStartMs = 0L;
            this.previousFood = null;
            // Sets the eat bump so the fresh food pops on the next frames.
            this.eatStartMs = SystemClock.uptimeMillis();
            GameFragment host = (GameFragment)adapter.target;
            TextView scoreView = host.scoreView;
            if (scoreView != null) {
               scoreView.setText(Translator.INSTANCE.format("Game_Score", new Object[]{0}));
            }

            adapter.setProgress(1);
         }

         adapter.onKeyTyped(newDirection);
         char current = g.direction;
         // The snake cannot turn back onto itself.
         if (newDirection != 'U' || current != 'D') {
            if (newDirection != 'D' || current != 'U') {
               if (newDirection != 'L' || current != 'R') {
                  if (newDirection != 'R' || current != 'L') {
                     // Any turn except the exact reverse is taken: while heading 'R', a new 'L' is
                     // ignored, but 'U' or 'D' is stored.
                     g.direction = newDirection;
                  }
               }
            }
         }

         // Redraws so that a restarted game replaces the overlay right away.
         this.invalidate();
      }
   }

   /**
    * Scales by display density: at density 2.75, 8 dp gives 22 px.
    */
   public final float dpToPx(float value) {
      return value * this.getResources().getDisplayMetrics().density;
   }

   /**
    * True only while the game is over and less than 520 ms have passed since a nonzero
    * collisionStartMs.
    */
   public final boolean isCollisionActive() {
      if (!this.game.gameOver) {
         return false;
      } else {
         return this.collisionStartMs > 0L
            && SystemClock.uptimeMillis() - this.collisionStartMs < 520L;
      }
   }

   @Override
   public final void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      float padding = this.dpToPx(8.0F);
      float boardVerticalPadding = this.dpToPx(16.0F);
      float availableWidth = Math.max(0.0F, (float)this.getWidth() - padding * 2.0F);
      float availableHeight = Math.max(0.0F, (float)this.getHeight() - boardVerticalPadding * 2.0F);
      // The board is 18 cells wide and 26 tall, sized by the tighter axis. A 1080 by 1920 view at
      // density 2.75 leaves 1036 by 1832 px, so min(57.6, 70.5) gives 57.6 px per cell and a board
      // of about 1036 by 1496 px, centered in the view.
      float cellSize = Math.min(availableWidth / 18.0F, availableHeight / 26.0F);
      // A view that is not laid out, or too small for the padding, draws nothing and requests no
      // further frame.
      if (!(cellSize <= 0.0F)) {
         float boardWidth = cellSize * 18.0F;
         float boardHeight = cellSize * 26.0F;
         float left = ((float)this.getWidth() - boardWidth) / 2.0F;
         float top = ((float)this.getHeight() - boardHeight) / 2.0F;
         RectF boardRect = new RectF(left, top, left + boardWidth, top + boardHeight);
         float corner = this.dpToPx(12.0F);
         boolean collisionActive = this.isCollisionActive();
         // Everything drawn up to restoreToCount, including the shake translation, is undone
         // before the overlay, so the overlay never shakes.
         int save = canvas.save();
         if (collisionActive) {
            // Shake the board horizontally while the collision animation runs.
            float phase = this.getCollisionAnimationProgress();
            // Runs four full sine cycles over the 520 ms, with the amplitude falling linearly from
            // 5 dp to 0 as phase reaches 1.
            float shake = (float)Math.sin((double)phase * Math.PI * 8.0);
            float amplitude = this.dpToPx(5.0F) * shake * (1.0F - phase);
            canvas.translate(amplitude, 0.0F);
         }

         Paint p = this.paint;
         p.setStyle(Paint.Style.FILL);
         p.setColor(Color.argb(85, 0, 0, 0));
         RectF shadowRect = new RectF(boardRect);
         shadowRect.offset(0.0F, this.dpToPx(3.0F));
         // The shadow is the board rectangle shifted 3 dp down and painted first, so the board
         // covers all of it except its lower edge.
         canvas.drawRoundRect(shadowRect, corner, corner, p);
         p.setColor(BOARD_COLOR);
         canvas.drawRoundRect(boardRect, corner, corner, p);
         p.setStyle(Paint.Style.STROKE);
         p.setStrokeWidth(this.dpToPx(0.5F));
         p.setColor(Color.argb(22, 210, 235, 220));

         int col;
         float x;
         // Draws 17 interior vertical lines, then 25 horizontal ones; the second loop reuses col
         // as a row counter.
         for (col = 1; col < 18; col++) {
            x = boardRect.left + (float)col * cellSize;
            canvas.drawLine(x, boardRect.top, x, boardRect.bottom, p);
         }

         for (col = 1; col < 26; col++) {
            float y = boardRect.top + (float)col * cellSize;
            canvas.drawLine(boardRect.left, y, boardRect.right, y, p);
         }

         p.setStyle(Paint.Style.FILL);
         // Row maps to x and col maps to y, both here and for the snake, which matches the
         // 18-wide, 26-tall board.
         Position sourceFood = this.previousFood != null && this.getMoveAnimationProgress() < 1.0F
            ? this.previousFood
            : this.game.food;
         x = left + ((float)sourceFood.row + 0.5F) * cellSize;
         float y = top + ((float)sourceFood.col + 0.5F) * cellSize;
         long now = SystemClock.uptimeMillis();
         // The pulse swings between 0 and 0.025 with a period of about 1.32 s, so the base radius
         // moves between 0.29 and 0.315 cells.
         float pulse = (float)((Math.sin((double)now / 210.0) + 1.0) / 2.0) * 0.025F;
         float radius = cellSize * (0.29F + pulse);
         long elapsedEat = now - this.eatStartMs;
         // The eat bump adds up to 0.12 cells and fades linearly over 320 ms, so 160 ms after
         // eatStartMs it adds 0.06 cells. The elapsed >= 0 check ignores a start time that lies in
         // the future.
         if (this.eatStartMs > 0L && elapsedEat >= 0L && elapsedEat < 320L) {
            radius += cellSize * 0.12F * (1.0F - (float)elapsedEat / 320.0F);
         }

         p.setColor(Color.argb(38, 255, 130, 110));
         // Draws a soft glow at 1.55 times the radius, behind the leaf and the fruit.
         canvas.drawCircle(x, y, radius * 1.55F, p);
         p.setColor(Color.rgb(83, 179, 100));
         RectF leaf = new RectF(
            x - radius * 0.15F,
            y - radius * 1.35F,
            x + radius * 0.65F,
            y - radius * 0.65F
         );
         canvas.save();
         // The leaf oval sits above and right of the center and is tilted 28 degrees
         // counter-clockwise about the fruit center; save and restore keep the rotation off later
         // shapes.
         canvas.rotate(-28.0F, x, y);
         canvas.drawOval(leaf, p);
         canvas.restore();
         p.setColor(FOOD_COLOR);
         canvas.drawCircle(x, y, radius, p);
         p.setColor(Color.argb(145, 255, 255, 255));
         // Draws a small highlight up and to the left of the center.
         canvas.drawCircle(x - radius * 0.3F, y - radius * 0.3F, radius * 0.18F, p);
         SnakeGame g = this.game;
         ArrayDeque<Position> snakeDeque = g.snake;
         // Copied to a list for indexed access alongside previousSnake.
         List<Position> snake = new ArrayList(snakeDeque);
         float snakeProgress = this.getMoveAnimationProgress();
         List<PointF> renderedPositions = new ArrayList();
         List<Float> bodyRadii = new ArrayList();

         int i;
         for (i = 0; i < snake.size(); i++) {
            Position target = (Position)snake.get(i);
            Position source = i < this.previousSnake.size() ? (Position)this.previousSnake.get(i) : target;
            // Interpolates each axis linearly: with source (8,13), target (9,13) and progress
            // 0.25, the result is row 8.25, col 13.
            float animRow = (float)source.row + (float)(target.row - source.row) * snakeProgress;
            float animCol = (float)source.col + (float)(target.col - source.col) * snakeProgress;
            renderedPositions.add(new PointF(
               left + (animRow + 0.5F) * cellSize,
               top + (animCol + 0.5F) * cellSize
            ));
            int distanceFromTail = snake.size() - i - 1;
            // Only the last three segments taper; a one-segment snake is its own tail and gets
            // 0.66.
            float taper = distanceFromTail == 0
               ? 0.66F
               : (distanceFromTail == 1
                  ? 0.78F
                  : (distanceFromTail == 2 ? 0.9F : 1.0F));
            bodyRadii.add(cellSize * 0.38F * taper);
         }

         p.setColor(SNAKE_BODY_COLOR);
         p.setStrokeCap(Paint.Cap.ROUND);

         for (i = 0; i < renderedPositions.size() - 1; i++) {
            PointF from = (PointF)renderedPositions.get(i);
            PointF to = (PointF)renderedPositions.get(i + 1);
            p.setStyle(Paint.Style.STROKE);
            // Each link between neighboring centers is stroked at 1.72 times the smaller of the
            // two radii, with round caps, and drawn before the circles.
            p.setStrokeWidth(Math.min((Float)bodyRadii.get(i), (Float)bodyRadii.get(i + 1)) * 1.72F);
            canvas.drawLine(from.x, from.y, to.x, to.y, p);
         }

         p.setStyle(Paint.Style.FILL);

         // Draws from tail to head so the head, index 0, lands on top; it turns red during the
         // collision animation.
         for (i = renderedPositions.size() - 1; i >= 0; i--) {
            PointF point = (PointF)renderedPositions.get(i);
            p.setColor(i == 0 ? (collisionActive ? Color.rgb(255, 105, 86) : SNAKE_HEAD_COLOR) : SNAKE_BODY_COLOR);
            canvas.drawCircle(point.x, point.y, (Float)bodyRadii.get(i), p);
         }

         if (renderedPositions.size() >= 2) {
            // Draw the eyes facing the direction from the neck to the head.
            PointF head = (PointF)renderedPositions.get(0);
            PointF neck = (PointF)renderedPositions.get(1);
            float headDx = head.x - neck.x;
            float headDy = head.y - neck.y;
            float headLength = (float)Math.sqrt((double)(headDx * headDx + headDy * headDy));
            // When the head and neck are at the same point there is no direction, so the eyes are
            // skipped rather than dividing by zero.
            if (headLength != 0.0F) {
               headDx /= headLength;
               headDy /= headLength;
               float headRadius = (Float)bodyRadii.get(0);
               float eyeForward = headRadius * 0.3F;
               float eyeSide = headRadius * 0.34F;
               float eyeRadius = headRadius * 0.14F;
               float perpendicularX = -headDy;
               float perpendicularY = headDx;

               // dir values -1 and +1 put one eye on each side of the head along the
               // perpendicular, and each pupil is shifted a quarter eye radius forward.
               for (int dir = -1; dir <= 1; dir += 2) {
                  float eyeX = head.x + headDx * eyeForward + perpendicularX * eyeSide * (float)dir;
                  float eyeY = head.y + headDy * eyeForward + perpendicularY * eyeSide * (float)dir;
                  p.setColor(Color.rgb(239, 249, 241));
                  canvas.drawCircle(eyeX, eyeY, eyeRadius, p);
                  p.setColor(Color.rgb(19, 52, 32));
                  canvas.drawCircle(
                     eyeX + headDx * eyeRadius * 0.25F,
                     eyeY + headDy * eyeRadius * 0.25F,
                     eyeRadius * 0.48F,
                     p
                  );
               }
            }
         }

         // The border is stroked after the snake so it is painted over segments at the edge; the
         // stroke cap is reset to BUTT first.
         p.setStrokeCap(Paint.Cap.BUTT);
         p.setStyle(Paint.Style.STROKE);
         p.setStrokeWidth(this.dpToPx(1.0F));
         p.setColor(BOARD_STROKE_COLOR);
         canvas.drawRoundRect(boardRect, corner, corner, p);
         p.setStyle(Paint.Style.FILL);
         if (collisionActive) {
            float phase = this.getCollisionAnimationProgress();
            float flash = (float)Math.abs(Math.sin((double)phase * Math.PI * 3.0));
            // The red tint alpha rises from 28 to about 80 and settles back to 28: at phase 1/6
            // the sine is 1, giving 52 × 5/6 + 28 ≈ 71.
            float alpha = flash * 52.0F * (1.0F - phase) + 28.0F;
            p.setStyle(Paint.Style.FILL);
            p.setColor(Color.argb((int)alpha, 255, 58, 48));
            canvas.drawRoundRect(boardRect, corner, corner, p);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(this.dpToPx(2.5F));
            // The outline alpha fades from 220 to 0 over the animation.
            p.setColor(Color.argb((int)(220.0F * (1.0F - phase)), 255, 105, 86));
            canvas.drawRoundRect(boardRect, corner, corner, p);
            List<Position> currentSnake = new ArrayList(snakeDeque);
            if (!currentSnake.isEmpty()) {
               Position hitHead = (Position)currentSnake.get(0);
               float headCenterX = left + ((float)hitHead.row + 0.5F) * cellSize;
               float headCenterY = top + ((float)hitHead.col + 0.5F) * cellSize;
               // The warning ring is centered on the deque's head cell rather than the
               // interpolated position, and its radius grows from 0.5 to 1.7 cells.
               float warningRadius = cellSize * (0.5F + 1.2F * phase);
               canvas.drawCircle(headCenterX, headCenterY, warningRadius, p);
            }

            p.setStyle(Paint.Style.FILL);
         }

         canvas.restoreToCount(save);
         // The overlay waits until the collision animation ends; this branch requests no further
         // frame, so the screen stays still until something invalidates it.
         if (g.gameOver && !collisionActive) {
            p.setStyle(Paint.Style.FILL);
            p.setColor(Color.argb(175, 0, 0, 0));
            canvas.drawRoundRect(boardRect, corner, corner, p);
            // The overlay is at most 320 dp wide and 24 dp narrower than the board; the text wraps
            // 40 dp narrower than that, and never below 1 px.
            float maxOverlayWidth = Math.min(boardRect.width() - this.dpToPx(24.0F), this.dpToPx(320.0F));
            // scaledDensity makes the 32, 18 and 15 text sizes follow the user's font scale.
            float fontScale = this.getResources().getDisplayMetrics().scaledDensity;
            float overlayPadding = this.dpToPx(8.0F);
            int textWidth = Math.max(1, Math.round(maxOverlayWidth - this.dpToPx(40.0F)));
            String score = StringUtils.safeFormat(
               Locale.getDefault(), this.scoreFormat, g.score
            );
            StaticLayout titleLayout = buildLayout(
               this.title, 32.0F * fontScale, Typeface.DEFAULT_BOLD, -1, textWidth
            );
            StaticLayout scoreLayout = buildLayout(
               score, 18.0F * fontScale, Typeface.DEFAULT, -1, textWidth
            );
            StaticLayout subtitleLayout = buildLayout(
               this.subtitle, 15.0F * fontScale, Typeface.DEFAULT, Color.rgb(201, 211, 218), textWidth
            );
            float totalTextHeight = titleLayout.getHeight()
               + overlayPadding
               + scoreLayout.getHeight()
               + overlayPadding
               + subtitleLayout.getHeight();
            // The height is at least 170 dp, or the text height plus 40 dp, capped at the board
            // height minus 24 dp; the box is then centered on the board.
            float overlayHeight = Math.max(this.dpToPx(170.0F), totalTextHeight + this.dpToPx(40.0F));
            RectF overlayRect = new RectF(
               0.0F, 0.0F, maxOverlayWidth, Math.min(boardRect.height() - this.dpToPx(24.0F), overlayHeight)
            );
            overlayRect.offset(boardRect.centerX() - overlayRect.width() / 2.0F, boardRect.centerY() - overlayRect.height() / 2.0F);
            p.setColor(Color.argb(242, 29, 35, 42));
            canvas.drawRoundRect(overlayRect, this.dpToPx(16.0F), this.dpToPx(16.0F), p);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(this.dpToPx(1.0F));
            p.setColor(Color.rgb(75, 89, 102));
            canvas.drawRoundRect(overlayRect, this.dpToPx(16.0F), this.dpToPx(16.0F), p);
            // The text block is centered vertically on the board and horizontally on the overlay;
            // each layout draws at the origin, so each gets its own translate between save and
            // restore.
            float textTop = boardRect.centerY() - totalTextHeight / 2.0F;
            float textLeft = overlayRect.centerX() - (float)textWidth / 2.0F;
            int textSave = canvas.save();
            canvas.translate(textLeft, textTop);
            titleLayout.draw(canvas);
            canvas.restoreToCount(textSave);
            float scoreTop = textTop + (float)titleLayout.getHeight() + overlayPadding;
            textSave = canvas.save();
            canvas.translate(textLeft, scoreTop);
            scoreLayout.draw(canvas);
            canvas.restoreToCount(textSave);
            float subtitleTop = scoreTop + (float)scoreLayout.getHeight() + overlayPadding;
            textSave = canvas.save();
            canvas.translate(textLeft, subtitleTop);
            subtitleLayout.draw(canvas);
            canvas.restoreToCount(textSave);
         } else if (this.running || collisionActive) {
            // Keeps the frame loop going for the move, food and collision animations.
            this.postInvalidateOnAnimation();
         }
      }
   }

   @Override
   public final boolean onTouchEvent(MotionEvent event) {
      // Action 0 is ACTION_DOWN: it records the start point and claims the gesture so that the
      // release arrives here.
      if (event.getAction() == 0) {
         this.touchX = event.getX();
         this.touchY = event.getY();
         return true;
      } else {
         if (event.getAction() == 1) {
            float dx = event.getX() - this.touchX;
            float dy = event.getY() - this.touchY;
            // A threshold of 18 dp on either axis separates swipes from taps, and the larger axis
            // picks the direction. At density 2.75 the threshold is 49.5 px, so dx -60 with dy 20
            // moves 'L'.
            float threshold = this.getResources().getDisplayMetrics().density * 18.0F;
            if (Math.abs(dx) >= threshold || Math.abs(dy) >= threshold) {
               if (Math.abs(dx) > Math.abs(dy)) {
                  this.move(dx < 0.0F ? 'L' : 'R');
               } else {
                  this.move(dy < 0.0F ? 'U' : 'D');
               }

               this.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
            }

            // Every release, swipe or tap, reports a click for accessibility.
            super.performClick();
            return true;
         } else {
            // Move events are consumed, while a cancel returns false.
            return event.getAction() != MotionEvent.ACTION_CANCEL;
         }
      }
   }

   /**
    * Always reports the click as handled.
    */
   @Override
   public final boolean performClick() {
      super.performClick();
      return true;
   }

   @Override
   public final void start() {
      // The guard stops a second start from posting a second tickRunnable.
      if (!this.running) {
         this.running = true;
         // Progress is reported as level / 5 + 1, so level 7 shows 2.
         int level = this.game.level / 5 + 1;
         this.controller.setProgress(level);
         Handler h = this.handler;
         GameTask r = this.tickRunnable;
         long delay = this.getTickIntervalMs();
         h.postDelayed(r, delay);
      }
   }

   @Override
   public final void stop() {
      // Clearing running also lets onDraw stop requesting frames once no collision animation is
      // playing.
      this.running = false;
      this.handler.removeCallbacks(this.tickRunnable);
   }
}
