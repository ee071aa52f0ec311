/*
 * Tests moving through quizzes and levels, the level completion rules, and hint cycling. The
 * session helper fills a Quiz's fields directly from LevelCache so advance can be called without
 * any screen, and Progress records completed quizzes before each step, which advance and the level
 * scoreboards then read.
 */
package app.hex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import angel.tantrix.activities.TQUIZApplication;
import app.quatalor.Hint;
import app.quatalor.LevelCache;
import support.AppTestCase;
import support.Progress;

import org.junit.Test;

public class QuizSequenceTest extends AppTestCase {

    private static Quiz session(int levelId, int quizId) {
        Quiz session = new Quiz();
        session.levelParser = LevelCache.getInstance(TQUIZApplication.getInstance());
        session.levelCount = session.levelParser.getLevelCount();
        session.levelId = levelId;
        session.quizId = quizId;
        // Levels are looked up by their id as a string.
        session.level = session.levelParser.getLevel("" + levelId);
        return session;
    }

    @Test
    public void advanceTakesTheNextOpenQuizThenTheNextLevelThenWrapsToTheStart() {
        Progress.complete("1", "2", 50, 3);
        Quiz session = session(1, 1);
        // With quiz 2 already done, advancing from quiz 1 skips it and lands on quiz 3 of the same
        // level.
        session.advance();
        assertEquals(1, session.levelId);
        assertEquals(3, session.quizId);

        Progress.complete("1", "1", 50, 3);
        Progress.complete("1", "3", 50, 3);
        session = session(1, 3);
        // Once all of level 1's quizzes are done, advancing from its last quiz goes to quiz 1 of
        // level 2, and completed stays false while other quizzes remain.
        session.advance();
        assertEquals(2, session.levelId);
        assertEquals(1, session.quizId);
        assertFalse(session.completed);

        Progress.completeAllQuizzes();
        session = session(9, 3);
        // With every quiz done, advancing from level 9 quiz 3 wraps to level 1 quiz 1 and sets
        // completed.
        session.advance();
        assertEquals(1, session.levelId);
        assertEquals(1, session.quizId);
        assertTrue(session.completed);
    }

    @Test
    public void aLevelIsCompleteWhenAllItsQuizzesAreOrByTwoStarsAQuiz() {
        app.quatalor.Level level = LevelCache.getInstance(TQUIZApplication.getInstance()).getLevel("1");
        Progress.complete("1", "1", 50, 3);
        Progress.complete("1", "2", 50, 2);
        // Two quizzes at 3 and 2 stars leave level 1 incomplete; the third at 1 star completes it,
        // with score 50 + 50 + 50 = 150, whereas level 2 is completed by two quizzes at 3 stars
        // and is not flagged.
        assertFalse(level.getScoreboard().isCompleted());
        Progress.complete("1", "3", 50, 1);
        assertTrue(level.getScoreboard().isCompleted());
        assertTrue(level.getScoreboard().isFlagged());
        assertEquals(150, level.getScoreboard().getScore());

        app.quatalor.Level easy = LevelCache.getInstance(TQUIZApplication.getInstance()).getLevel("2");
        Progress.complete("2", "1", 50, 3);
        Progress.complete("2", "2", 50, 3);
        assertTrue(easy.getScoreboard().isCompleted());
        assertFalse(easy.getScoreboard().isFlagged());
    }

    @Test
    public void hintsComeInTurnAndStopAtTheEndOnlyWhenAsked() {
        app.quatalor.Quiz quiz = new app.quatalor.Quiz("1", "1", "?", "1");
        // A quiz with no hints gives null.
        assertNull(quiz.nextHint(false));
        Hint first = new Hint("hint_drag", "", "");
        Hint second = new Hint("hint_rotate", "", "");
        quiz.addHint(first);
        quiz.addHint(second);
        assertEquals(first, quiz.nextHint(true));
        assertEquals(second, quiz.nextHint(true));
        // When asked with true, nextHint returns null once after the last hint and then starts
        // over; with false it goes straight from the last hint back to the first.
        assertNull(quiz.nextHint(true));
        assertEquals(first, quiz.nextHint(true));
        assertEquals(second, quiz.nextHint(false));
        assertEquals(first, quiz.nextHint(false));
    }
}
