/*
 * Holds the snake game state on an 18 by 26 grid, with the deque keeping the head first. reset
 * rebuilds a three-cell snake and puts food on a random cell that isSnakeAt reports as free.
 */
package app.arcade;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.Random;

public final class SnakeGame {
   public final ArrayDeque<Position> snake = new ArrayDeque();
   public Position food;
   public char direction;
   public int score;
   public int level;
   public boolean gameOver;
   public final Random random = new Random();

   public SnakeGame() {
      reset();
   }

   /**
    * Scans every segment in turn and returns true on the first exact row and col match; an empty
    * snake gives false.
    */
   public final boolean isSnakeAt(int row, int col) {
      Iterator i = this.snake.iterator();

      Position position;
      do {
         if (!i.hasNext()) {
            return false;
         }

         position = (Position)i.next();
      } while(position.row != row || position.col != col);

      return true;
   }

   public final void reset() {
      this.snake.clear();
      this.snake.addFirst(new Position(9, 13));
      this.snake.addLast(new Position(8, 13));
      this.snake.addLast(new Position(7, 13));
      // 82 is the char code of 'R', one of the direction letters that move compares against.
      this.direction = 82;
      this.score = 0;
      this.level = 0;
      this.gameOver = false;

      // Place the food on a random cell that the snake does not occupy.
      int row;
      int col;
      do {
         row = this.random.nextInt(18);
         col = this.random.nextInt(26);
      } while(this.isSnakeAt(row, col));

      this.food = new Position(row, col);
   }
}
