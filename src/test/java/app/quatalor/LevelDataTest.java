package app.quatalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import angel.tantrix.activities.TQUIZApplication;
import app.game.gesture.DragState;
import app.game.gesture.SceneCamera;
import app.game.gesture.SceneLayout;
import app.hex.Cell;
import app.hex.HexBoard;
import app.hex.Point;
import app.hex.RingState;
import host.GlStandIn;
import support.AppTestCase;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class LevelDataTest extends AppTestCase {

    private final Context app = TQUIZApplication.getInstance();

    @Test
    public void levelCacheLoadsTheNineShippedLevels() throws Exception {
        LevelCache cache = LevelCache.getInstance(app);
        assertEquals(9, cache.getLevelCount());
        for (int id = 1; id <= 9; id++) {
            Level level = cache.getLevel("" + id);
            assertNotEquals(0, app.getResources().getIdentifier(level.getName(), "string", app.getPackageName()));
            assertNotEquals(0, app.getResources().getIdentifier(level.getPicture(), "drawable", app.getPackageName()));
            app.getAssets().open(level.getBackground()).close();
            assertTrue(level.getQuizCount() >= 2);
            for (int q = 1; q <= level.getQuizCount(); q++) {
                Quiz quiz = level.getQuiz("" + q);
                assertTrue(quiz.getHintCount() >= 1);
                assertNotEquals(0, app.getResources().getIdentifier(quiz.firstHint().getText(), "string", app.getPackageName()));
            }
        }
        // Only the first level is open on a new game.
        assertTrue(!cache.getLevel("1").getScoreboard().locked && cache.getLevel("2").getScoreboard().locked);
    }

    @Test
    public void everyShippedQuizIsSolvableThroughThePlacementCheck() {
        LevelCache cache = LevelCache.getInstance(app);
        for (int id = 1; id <= 9; id++) {
            Level level = cache.getLevel("" + id);
            for (int q = 1; q <= level.getQuizCount(); q++) {
                Quiz quiz = level.getQuiz("" + q);
                SceneLayout board = new SceneLayout(GlStandIn.create(), app, new SceneCamera());
                board.loadBoard(quiz.getTable(), quiz.getTiles());
                List<int[]> moves = solve(board.state.grid, new ArrayList<>(board.state.cells.values()));
                assertNotNull("no solution for quiz " + id + "." + q, moves);

                // The same moves, made by the game: each loose tile turned and dropped on its cell.
                board = new SceneLayout(GlStandIn.create(), app, new SceneCamera());
                board.loadBoard(quiz.getTable(), quiz.getTiles());
                for (int[] move : moves) {
                    Cell tile = looseTile(board, move[0]);
                    tile.getTile().setOffset(move[3]);
                    int before = board.state.cells.size();
                    board.placeTile(new DragState(), tile, new Point(move[1], move[2]));
                    assertEquals("move refused in quiz " + id + "." + q, before - 1, board.state.cells.size());
                }
                assertTrue(board.state.cells.isEmpty());
            }
        }
    }

    @Test
    public void aQuizStringThatTheBoardRejectsGivesNull() {
        // rows of different lengths
        assertNull(new HexBoard().parseHintSet("?,?;?", "1,2"));
        // a tile number that is not a number
        assertNull(new HexBoard().parseHintSet("?,?", "1,x"));
        // a placed tile beyond the 64 rings
        assertNull(new HexBoard().parseHintSet("?,?", "3.1.65:0"));
        // a numbered cell that is not number:offset
        assertNull(new HexBoard().parseHintSet("7,?", "1"));
    }

    private static Cell looseTile(SceneLayout board, int number) {
        for (Cell c : board.state.cells.values()) {
            if (c.getTile().getNumber() == number) {
                return c;
            }
        }
        throw new AssertionError("no loose tile " + number);
    }

    /** Moves {tile number, x, y, offset} that fill every free cell, found with HexBoard.canPlace. */
    private static List<int[]> solve(HexBoard grid, List<Cell> loose) {
        List<Point> free = new ArrayList<>();
        for (int y = 1; y <= grid.getSize().y; y++) {
            for (int x = 1; x <= grid.getSize().x; x++) {
                if (grid.cells[x][y].isFixed() && grid.cells[x][y].getTile().getNumber() == 0) {
                    free.add(new Point(x, y));
                }
            }
        }
        List<int[]> moves = new ArrayList<>();
        return free.size() == loose.size() && search(grid, free, loose, new boolean[loose.size()], moves) ? moves : null;
    }

    private static boolean search(HexBoard grid, List<Point> free, List<Cell> loose, boolean[] used, List<int[]> moves) {
        if (moves.size() == free.size()) {
            return true;
        }
        Point p = free.get(moves.size());
        RingState before = grid.cells[p.x][p.y].getTile();
        for (int i = 0; i < loose.size(); i++) {
            if (used[i]) {
                continue;
            }
            RingState tile = new RingState(loose.get(i).getTile());
            for (int offset = 0; offset < 6; offset++) {
                tile.setOffset(offset);
                if (!grid.canPlace(p, tile)) {
                    grid.cells[p.x][p.y].setTile(tile);
                    used[i] = true;
                    moves.add(new int[] {tile.getNumber(), p.x, p.y, offset});
                    if (search(grid, free, loose, used, moves)) {
                        grid.cells[p.x][p.y].setTile(before);
                        return true;
                    }
                    moves.remove(moves.size() - 1);
                    used[i] = false;
                    grid.cells[p.x][p.y].setTile(before);
                }
            }
        }
        return false;
    }
}
