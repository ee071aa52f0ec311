/*
 * Tests Score storage, ordering and time scoring, and how Level totals a board. solvedBoard parses
 * a small table, sets both tiles straight into grid cells and empties the loose-tile table; tests
 * then record moves with addLinkIfChanged and read the stars and bonuses that computeTotalScore
 * derives from that history.
 */
package app.hex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Hashtable;
import java.util.NoSuchElementException;

public class ScoreRulesTest {

    @Test
    public void aScoreSurvivesItsStoredFormAndAShortOneIsRejected() {
        Score score = new Score();
        score.stars = 2;
        score.score = 345;
        score.milliSeconds = 61000;
        score.numberOfTiles = 4;
        score.completed = true;
        score.locked = false;
        // Comparing serialized forms checks every stored field at once.
        assertEquals(score.serialize(), Score.parse(score.serialize()).serialize());
        try {
            // Three fields are too few, and parse must fail with NoSuchElementException rather
            // than return a partly filled score.
            Score.parse("1,2,3");
            throw new AssertionError("a short score was accepted");
        } catch (NoSuchElementException expected) {
            // stored scores are read whole or not at all
        }
    }

    @Test
    public void aBetterScoreSortsLaterAndOnEqualPointsTheFasterOne() {
        ScoreComparator order = new ScoreComparator();
        Score low = new Score();
        low.score = 10;
        Score high = new Score();
        high.score = 20;
        assertTrue(order.compare(low, high) < 0);
        Score slow = new Score();
        slow.score = 20;
        slow.milliSeconds = 90000;
        high.milliSeconds = 30000;
        // On equal points the slower score (90 s against 30 s) compares less, and a copy made by
        // the constructor compares equal.
        assertTrue(order.compare(slow, high) < 0);
        assertEquals(0, order.compare(high, new Score(high)));
    }

    @Test
    public void fasterSolvesScoreMoreAndOneTileScoresNothingForTime() {
        Score fast = new Score();
        fast.numberOfTiles = 3;
        fast.milliSeconds = 5000;
        Score slow = new Score(fast);
        slow.milliSeconds = 60000;
        // Same tile count, 5 s against 60 s: the faster solve earns more time points.
        assertTrue(fast.computeScoreFromTime() > slow.computeScoreFromTime());
        Score single = new Score();
        single.numberOfTiles = 1;
        // A single tile earns 0 time points, whatever the time.
        assertEquals(0, single.computeScoreFromTime());
    }

    private static Level solvedBoard() {
        HexBoard grid = new HexBoard();
        Hashtable<Point, Cell> loose = grid.parseHintSet("?,?;.,14:1", "8,4");
        Level level = new Level(0, grid, loose);
        level.setCells(loose);
        grid.cells[1][1].setTile(new RingState(RingState.ALL[7]));
        grid.cells[2][1].setTile(new RingState(RingState.ALL[3]));
        // With loose emptied, no tile is left off the board, which the total requires before it
        // counts.
        loose.clear();
        return level;
    }

    @Test
    public void theTotalCountsOnlyOnceNoLooseTileIsLeftAndStarsFallWithMovesBackToTheTable() {
        HexBoard grid = new HexBoard();
        Hashtable<Point, Cell> loose = grid.parseHintSet("?,?;.,14:1", "8,4");
        Level open = new Level(0, grid, loose);
        open.setCells(loose);
        // This board still has loose tiles, so its total is 0.
        assertEquals(0, open.computeTotalScore());

        Level level = solvedBoard();
        level.addLinkIfChanged(8, new Point(5, 1), new Point(1, 1));
        level.addLinkIfChanged(4, new Point(6, 1), new Point(2, 1));
        level.computeTotalScore();
        assertTrue(level.getStats().isCompleted());
        // One move per tile, two in all, earns the full 3 stars.
        assertEquals(3, level.getStats().getStars());
        // a chain of two right moves, 2^2 - 1, plus the 2 x 2 grid cells
        assertEquals(3 + 4, level.getStats().solutionBonus);

        Level undone = solvedBoard();
        undone.addLinkIfChanged(8, new Point(5, 1), new Point(1, 1));
        undone.addLinkIfChanged(8, new Point(1, 1), new Point(5, 1));
        undone.addLinkIfChanged(8, new Point(5, 1), new Point(1, 1));
        undone.addLinkIfChanged(8, new Point(1, 1), new Point(5, 1));
        undone.addLinkIfChanged(8, new Point(5, 1), new Point(1, 1));
        // Tile 8 is dropped, taken back to (5,1) twice and dropped again before tile 4 is placed;
        // this history gives movesFromTable 2 and only 2 stars.
        undone.addLinkIfChanged(4, new Point(6, 1), new Point(2, 1));
        undone.computeTotalScore();
        assertEquals(2, undone.getStats().getStars());
        assertEquals(2, undone.getStats().movesFromTable);
    }

    @Test
    public void theMoveHistorySurvivesItsStoredForm() {
        Level level = solvedBoard();
        level.addLinkIfChanged(8, new Point(5, 1), new Point(1, 1));
        level.addLinkIfChanged(4, new Point(6, 1), new Point(2, 1));
        // A move from (2,1) to (2,1) changes nothing, so it is not recorded and only two links
        // remain.
        level.addLinkIfChanged(4, new Point(2, 1), new Point(2, 1));
        String history = level.serialize();
        Level restored = solvedBoard();
        // parseLinks rebuilds the history on a fresh board, and serializing it again must give the
        // same string.
        restored.parseLinks(history);
        assertEquals(2, restored.links.size());
        assertEquals(history, restored.serialize());
    }
}
