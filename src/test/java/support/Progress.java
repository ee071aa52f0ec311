/*
 * Writes quiz results straight into the level cache, the way finished games do, so that a test can
 * start with levels already done. complete sets up a completed, unlocked score, saves it through
 * the cache and then has the level recompute its honours; completeLevel and completeAllQuizzes
 * repeat this over a level's quizzes and over levels 1 to 9.
 */
package support;

import angel.tantrix.activities.TQUIZApplication;
import app.hex.Score;
import app.quatalor.Level;
import app.quatalor.LevelCache;
import app.quatalor.Quiz;

/** Stores results as the game stores them, for tests that start further on. */
public final class Progress {

    private Progress() {
    }

    /** Stores a completed result for a quiz. */
    public static void complete(String levelId, String quizId, int points, int stars) {
        TQUIZApplication app = TQUIZApplication.getInstance();
        LevelCache cache = LevelCache.getInstance(app);
        Level level = cache.getLevel(levelId);
        Quiz quiz = level.getQuiz(quizId);
        Score score = new Score();
        // A completed result is also stored as unlocked; its time is always 20000 milliseconds.
        score.completed = true;
        score.locked = false;
        score.stars = stars;
        score.score = points;
        score.milliSeconds = 20000;
        quiz.setScoreboard(score);
        // The score is saved before updateHonored, so the level is recomputed with this quiz's
        // result already stored.
        cache.saveQuizScore(app, quiz);
        level.updateHonored();
    }

    public static void completeLevel(String levelId) {
        Level level = LevelCache.getInstance(TQUIZApplication.getInstance()).getLevel(levelId);
        for (String quizId : level.getQuizIds()) {
            // Each quiz of the level gets 100 points and 3 stars.
            complete(levelId, quizId, 100, 3);
        }
    }

    public static void completeAllQuizzes() {
        for (int id = 1; id <= 9; id++) {
            // Level ids are the numbers 1 to 9 written as strings.
            completeLevel("" + id);
        }
    }
}
