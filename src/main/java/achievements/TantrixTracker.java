/*
 * Reports quiz, achievement, leaderboard, QR code and reset actions to the static tracker built
 * from the R.xml.tantrix_tracker resource. The single instance is created when the class is first
 * used, and its constructor also installs a new default uncaught-exception handler holding the
 * tracker and the previous handler. Each send method logs, fills an e with fixed labels plus, for
 * quiz events, the quizKey string, then passes e.a() to tracker.Y.
 */
package achievements;

import android.util.Log;

import angel.tantrix.activities.R;
import angel.tantrix.activities.TQUIZApplication;

import app.quatalor.Quiz;

import c.a.a.a.b.c_2;
import c.a.a.a.b.d;
import c.a.a.a.b.e;
import c.a.a.a.b.i;
import c.a.a.a.b.j;

public class TantrixTracker
{

    public static final String tag = TantrixTracker.class.getSimpleName();
    /**
     * Created eagerly, so TQUIZApplication.getInstance() must be ready when this class loads; that
     * also assigns tracker before any send runs.
     */
    public static TantrixTracker instance = new TantrixTracker();
    public static j tracker;

    public TantrixTracker()
    {
        Log.i(tag, "TantrixTracker.TantrixTracker() called.");
        tracker = d.k(TQUIZApplication.getInstance()).n(R.xml.tantrix_tracker);
        // The previous default handler is read before the new one is set, so it is kept inside the
        // new handler rather than lost.
        c_2 exceptionhandler = new c_2(tracker, Thread.getDefaultUncaughtExceptionHandler(), TQUIZApplication.getInstance());
        exceptionhandler.a(new i(TQUIZApplication.getInstance(), null));
        Thread.setDefaultUncaughtExceptionHandler(exceptionhandler);
    }

    public static TantrixTracker getInstance()
    {
        return instance;
    }

    /**
     * Builds "levelId.quizId", so level 3 and quiz 12 give "3.12"; a null quiz gives an empty
     * string.
     */
    public final String quizKey(Quiz quiz)
    {
        if (quiz == null)
            return "";
        StringBuilder stringbuilder = new StringBuilder();
        stringbuilder.append(quiz.getLevelId());
        stringbuilder.append(".");
        stringbuilder.append(quiz.getId());
        return stringbuilder.toString();
    }

    public void sendAchievementUnlocked(Achievement achievement)
    {
        Log.i(tag, (new StringBuilder()).append("TantrixTracker.sendAchievementUnlocked() tracking unlock achievement: ").append(achievement).toString());
        e event = new e();
        event.d("Achievement");
        event.c("unlocked");
        // Sends the enum constant's name, such as EASY_LEVEL_SOLVED, not its localized name.
        event.e(achievement.toString());
        tracker.Y(event.a());
    }

    public void sendAchievementsShow()
    {
        Log.i(tag, "TantrixTracker.sendAchievementsShow() called.");
        e event = new e();
        event.d("Achievement");
        event.c("show");
        tracker.Y(event.a());
    }

    public void sendLeaderboardsShow()
    {
        Log.i(tag, "TantrixTracker.sendLeaderboardsShow() called.");
        e event = new e();
        event.d("Leaderboards");
        event.c("show");
        tracker.Y(event.a());
    }

    public void sendQRQuizLoaded()
    {
        Log.i(tag, "TantrixTracker.sendQRQuizLoaded() called.");
        e event = new e();
        event.d("Tantrix");
        event.c("qrcode");
        tracker.Y(event.a());
    }

    public void sendQuizRestart(Quiz quiz)
    {
        Log.i(tag, (new StringBuilder()).append("TantrixTracker.sendQuizRestart() tracking quiz: ").append(quiz.getId()).toString());
        e event = new e();
        event.d("Quiz");
        event.c("restarted");
        event.e(quizKey(quiz));
        tracker.Y(event.a());
    }

    public void sendQuizSolved(Quiz quiz)
    {
        Log.i(tag, (new StringBuilder()).append("TantrixTracker.sendQuizSolved() tracking quiz solved: ").append(quiz.getId()).toString());
        e event = new e();
        event.d("Quiz");
        event.c("solved");
        event.e(quizKey(quiz));
        tracker.Y(event.a());
    }

    public void sendQuizStarted(Quiz quiz)
    {
        Log.i(tag, (new StringBuilder()).append("TantrixTracker.sendQuizStarted() tracking quiz started: ").append(quiz.getId()).toString());
        e event = new e();
        event.d("Quiz");
        event.c("started");
        event.e(quizKey(quiz));
        tracker.Y(event.a());
    }

    /**
     * This log line does not read the quiz, so a null quiz reaches quizKey and is sent with an
     * empty string.
     */
    public void sendReadHints(Quiz quiz)
    {
        Log.i(tag, "TantrixTracker.sendReadHints() called.");
        e event = new e();
        event.d("Quiz");
        event.c("readHint");
        event.e(quizKey(quiz));
        tracker.Y(event.a());
    }

    public void sendReset()
    {
        Log.i(tag, "TantrixTracker.sendReset() called.");
        e event = new e();
        event.d("Tantrix");
        event.c("reset");
        tracker.Y(event.a());
    }
}
