/*
 * Holds a falling-block game on a 20-row by 11-column grid and advances it. spawnPiece takes the
 * previewed shape and picks a new preview. fits and tryMove test the active piece against walls
 * and settled cells. lockPiece either drops the piece a row or, when it cannot fall, writes it
 * into the grid, removes full rows, scores them and spawns the next piece. Shapes are 16-bit masks
 * from the static table, read through isShapeCell, and reset must run before play, which the
 * constructor does.
 */
package app.arcade;

import java.util.Arrays;
import java.util.Random;

import app.feed.TaggedCallback;

public final class TetrisBoard {
  // 8 base shapes as 4x4 bitmasks, each with its 4 rotations
  public static final int[][] SHAPES;

  /**
   * Indexed [row][column] with row 0 at the top; 0 is an empty cell and a settled cell holds its
   * shape index plus one.
   */
  public final int[][] grid = new int[20][11];
  public int shape;
  public int rotation;
  public int pieceX;
  public int pieceY;
  public int nextShape;
  public int score;
  public int lines;
  public boolean gameOver;
  public TaggedCallback lastClear;
  public final Random random = new Random();

  public TetrisBoard() {
    reset();
  }

  /**
   * Only the piece's filled cells are tested. Cells above the top edge (negative row) pass, so a
   * new piece can start partly hidden, but columns outside 0..10 and rows past 19 fail.
   */
  public boolean fits(int px, int py, int rot) {
    boolean fits = true;
    for (int row = 0; row < 4 && fits; row++) {
      for (int col = 0; col < 4 && fits; col++) {
        if (!isShapeCell(shape, rot, row, col)) continue;
        int gx = px + col;
        int gy = py + row;
        fits = gx >= 0 && gx < 11 && gy < 20 && (gy < 0 || grid[gy][gx] == 0);
      }
    }
    return fits;
  }

  public int level() {
    // Rises by one for every ten cleared lines: 0 to 9 lines is level 1, and 25 lines is level 3.
    return (lines / 10) + 1;
  }

  public boolean tryMove(int dx, int dy) {
    int nx = pieceX + dx, ny = pieceY + dy;
    if (gameOver || !fits(nx, ny, rotation)) return false;
    pieceX = nx; pieceY = ny;
    return true;
  }

  public void lockPiece() {
    // The piece first tries to drop one row, and it settles only when that fails, so one call per
    // tick both advances and locks.
    boolean moved = tryMove(0, 1);
    if (moved || gameOver) return;
    for (int row = 0; row < 4; row++) {
      for (int col = 0; col < 4; col++) {
        if (!isShapeCell(shape, rotation, row, col)) continue;
        int gx = pieceX + col, gy = pieceY + row;
        // Storing shape + 1 keeps 0 free for empty cells; a cell still above the top ends the
        // game, though the other cells are still written.
        if (gy >= 0) grid[gy][gx] = shape + 1;
        else gameOver = true;
      }
    }
    if (gameOver) return;
    boolean[] cleared = new boolean[20];
    int cnt = 0;
    for (int row = 0; row < 20; row++) {
      boolean full = true;
      for (int col = 0; col < 11; col++) {
        if (grid[row][col] == 0) {
          full = false;
          break;
        }
      }
      if (full) {
        cnt++;
        cleared[row] = true;
      }
    }
    if (cnt > 0) {
      // The copy is taken before rows are removed, so the stored record still holds the full rows
      // next to the flags that mark them.
      int[][] gridSnapshot = new int[20][11];
      for (int i = 0; i < 20; i++) {
        System.arraycopy(grid[i], 0, gridSnapshot[i], 0, 11);
      }
      lastClear = new TaggedCallback(gridSnapshot, cleared, 1);
      // Compacts in place from the bottom: each kept row is copied to the lowest free row, and
      // rows left over at the top are emptied. For example, with rows 18 and 19 full, row 17 moves
      // to 19, row 16 to 18, and rows 0 and 1 are zeroed.
      int dst = 19;
      for (int src = 19; src >= 0; src--) {
        if (!cleared[src]) {
          if (dst != src) {
            System.arraycopy(grid[src], 0, grid[dst], 0, 11);
          }
          dst--;
        }
      }
      while (dst >= 0) {
        Arrays.fill(grid[dst--], 0);
      }
    }
    // Level is read before lines grows, so a clear is scored at the level it was made on: 2 rows
    // at level 1 give 2*2*100*1 = 400, and 4 rows give 1600.
    score += cnt * cnt * 100 * level();
    lines += cnt;
    spawnPiece();
  }

  public void reset() {
    for (int[] ints : grid) {
      Arrays.fill(ints, 0);
    }
    score = lines = 0;
    gameOver = false;
    lastClear = null;
    int n = SHAPES.length;
    nextShape = random.nextInt(n);
    spawnPiece();
  }

  public static boolean isShapeCell(int shapeId, int rotation, int row, int col) {
    // Row 0, column 0 maps to bit 15 (0x8000) and row 3, column 3 to bit 0, so each hex digit of a
    // mask is one row.
    int bitIndex = row * 4 + col;
    return (SHAPES[shapeId][rotation] & (1 << (15 - bitIndex))) != 0;
  }

  public void spawnPiece() {
    shape = nextShape;
    int n = SHAPES.length;
    nextShape = random.nextInt(n);
    rotation = 0;
    // Spawns at column 3, row -1, in rotation 0; if that spot is blocked the game ends.
    pieceX = 3;
    pieceY = -1;
    if (!fits(3, -1, 0)) gameOver = true;
  }

  static {
    int[] BASE = {
      0b1110_0000_0000_0000,
      0b1100_1000_0000_0000,
      0b1111_0000_0000_0000,
      0b1100_1100_0000_0000,
      0b1110_0100_0000_0000,
      0b1100_1110_0000_0000,
      0b0010_1111_0000_0000,
      0b1110_0100_0100_0000
    };
    SHAPES = new int[8][4];

    // Each rotation is the previous one turned a quarter clockwise, so a cell at (row, col) moves
    // to (col, 3 - row).
    for (int s = 0; s < 8; s++) {
      int mask = BASE[s];
      for (int r = 0; r < 4; r++) {
        SHAPES[s][r] = mask;
        int rotBits = 0;
        for (int row = 0; row < 4; row++) {
          for (int col = 0; col < 4; col++) {
            if ((mask & (1 << (15 - (row * 4 + col)))) != 0) {
              rotBits |= 1 << (15 - ((3 - row) + col * 4));
            }
          }
        }
        while ((rotBits & 0xF000) == 0) rotBits <<= 4;
        while ((rotBits & 0x8888) == 0) rotBits <<= 1;
        // The shifts above move the rotated shape up until its top row is occupied and left until
        // its left column is, so every rotation sits in the top-left corner like the base shapes.
        mask = rotBits & 0xFFFF;
      }
    }
  }
}
