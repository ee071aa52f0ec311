/*
 * Finds, by depth-first search with backtracking, a placement of all the loose tiles onto the
 * board's free cells, where a free cell is a fixed cell whose tile number is 0. The free cells are
 * gathered row by row, and the search fills them in that order, trying each unused tile at each of
 * six offsets. The grid is changed during the search and set back after every try, so the caller
 * gets the board unchanged along with the list of moves.
 */
package support;

import app.hex.Cell;
import app.hex.HexBoard;
import app.hex.Point;
import app.hex.RingState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Finds moves {tile number, x, y, offset} that fill every free cell of a board, with HexBoard.canPlace. */
public final class QuizSolver {

    private QuizSolver() {
    }

    public static List<int[]> solve(HexBoard grid, Collection<Cell> looseCells) {
        List<Cell> loose = new ArrayList<>(looseCells);
        List<Point> free = new ArrayList<>();
        for (int y = 1; y <= grid.getSize().y; y++) {
            for (int x = 1; x <= grid.getSize().x; x++) {
                if (grid.cells[x][y].isFixed() && grid.cells[x][y].getTile().getNumber() == 0) {
                    free.add(new Point(x, y));
                }
            }
        }
        List<int[]> moves = new ArrayList<>();
        // The search runs only if there are exactly as many loose tiles as free cells; otherwise,
        // or when no placement works, the result is null.
        return free.size() == loose.size() && search(grid, free, loose, new boolean[loose.size()], moves) ? moves : null;
    }

    private static boolean search(HexBoard grid, List<Point> free, List<Cell> loose, boolean[] used, List<int[]> moves) {
        // The number of moves made so far is also the index of the next free cell, so once it
        // equals the number of free cells every cell is filled.
        if (moves.size() == free.size()) {
            return true;
        }
        Point p = free.get(moves.size());
        // The cell's empty tile is kept, so it can be put back after each try.
        RingState before = grid.cells[p.x][p.y].getTile();
        for (int i = 0; i < loose.size(); i++) {
            if (used[i]) {
                continue;
            }
            // The offsets are set on a new RingState made from the loose tile, not on the loose
            // cell's own tile object.
            RingState tile = new RingState(loose.get(i).getTile());
            // A hex tile has six turns, offsets 0 to 5.
            for (int offset = 0; offset < 6; offset++) {
                tile.setOffset(offset);
                if (!grid.canPlace(p, tile)) {
                    // The tile is put on the grid before going deeper, so the next cells are
                    // checked against it.
                    grid.cells[p.x][p.y].setTile(tile);
                    used[i] = true;
                    moves.add(new int[] {tile.getNumber(), p.x, p.y, offset});
                    boolean solved = search(grid, free, loose, used, moves);
                    // The cell is set back even when the search succeeded, which is why the
                    // caller's board ends up unchanged.
                    grid.cells[p.x][p.y].setTile(before);
                    if (solved) {
                        return true;
                    }
                    // On failure the move and the tile's used mark are undone before the next
                    // offset or tile is tried.
                    moves.remove(moves.size() - 1);
                    used[i] = false;
                }
            }
        }
        return false;
    }
}
