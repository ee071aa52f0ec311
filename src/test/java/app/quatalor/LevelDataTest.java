/*
 * Checks the shipped level data and the rules for loading levels. All nine levels are read from
 * LevelCache and their resources checked; each quiz is solved by QuizSolver and the moves are then
 * replayed through SceneLayout.placeTile, so the data meets the game's own placement check.
 * Malformed quiz strings must make HexBoard.parseHintSet return null, and levels loaded from a
 * folder on external storage must keep the lock rule.
 */
package app.quatalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import angel.tantrix.activities.TQUIZApplication;
import app.game.gesture.DragState;
import app.game.gesture.SceneCamera;
import app.game.gesture.SceneLayout;
import app.hex.Cell;
import app.hex.HexBoard;
import app.hex.Point;
import host.GlStandIn;
import support.AppTestCase;
import support.QuizSolver;

import org.junit.Test;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

public class LevelDataTest extends AppTestCase {

    private final Context app = TQUIZApplication.getInstance();

    @Test
    public void levelCacheLoadsTheNineShippedLevels() throws Exception {
        LevelCache cache = LevelCache.getInstance(app);
        assertEquals(9, cache.getLevelCount());
        for (int id = 1; id <= 9; id++) {
            Level level = cache.getLevel("" + id);
            // getIdentifier returns 0 when no resource has that name, and opening the background
            // asset throws if the file is absent.
            assertNotEquals(0, app.getResources().getIdentifier(level.getName(), "string", app.getPackageName()));
            assertNotEquals(0, app.getResources().getIdentifier(level.getPicture(), "drawable", app.getPackageName()));
            app.getAssets().open(level.getBackground()).close();
            // Every level has at least two quizzes, and every quiz at least one hint.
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
                // Each move is an int array read below as tile number, target x, target y and
                // offset; null means the solver found no solution.
                List<int[]> moves = QuizSolver.solve(board.state.grid, board.state.cells.values());
                assertNotNull("no solution for quiz " + id + "." + q, moves);

                // The same moves, made by the game: each loose tile turned and dropped on its cell.
                board = new SceneLayout(GlStandIn.create(), app, new SceneCamera());
                board.loadBoard(quiz.getTable(), quiz.getTiles());
                for (int[] move : moves) {
                    Cell tile = looseTile(board, move[0]);
                    // The tile is turned to the solver's offset before it is placed.
                    tile.getTile().setOffset(move[3]);
                    int before = board.state.cells.size();
                    board.placeTile(new DragState(), tile, new Point(move[1], move[2]));
                    // A move counts as accepted only when the tile leaves the loose set, shrinking
                    // it by exactly one.
                    assertEquals("move refused in quiz " + id + "." + q, before - 1, board.state.cells.size());
                }
                // After the last move no loose tile may remain.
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

    @Test
    public void aLevelWhosePrecedingLevelIsMissingStaysLocked() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "levels");
        assertTrue(folder.mkdirs());
        // Only levels 1 and 3 are copied, so level 3 has no level before it.
        for (String name : new String[] {"level_1.xml", "level_3.xml"}) {
            try (InputStream in = app.getAssets().open(name)) {
                Files.copy(in, new File(folder, name).toPath());
            }
        }
        // This cache reads from the /levels folder rather than the shipped set, and counts only
        // the two files found there.
        LevelCache cache = new LevelCache(app, "/levels");
        assertEquals(2, cache.getLevelCount());
        assertTrue(cache.levels.get("3").getScoreboard().locked);
    }

    /**
     * Finds a loose tile by its number; if none has it, for example because it was already placed,
     * the test fails.
     */
    private static Cell looseTile(SceneLayout board, int number) {
        for (Cell c : board.state.cells.values()) {
            if (c.getTile().getNumber() == number) {
                return c;
            }
        }
        throw new AssertionError("no loose tile " + number);
    }
}
