/*
 * Immutable row and column pair locating one cell on the snake grid.
 */
package app.arcade;

public final class Position {
    public final int col;
    public final int row;

    public Position(int row, int col) {
        this.row = row;
        this.col = col;
    }
}
