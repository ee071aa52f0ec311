/*
 * Drives the game screen's overlay views and play clock through Android messages. Public methods
 * such as startClock, setOverlayVisible, showEndOverlay and setAchievementVisible post message
 * codes to this Handler, and handleMessage applies the view changes on the looper thread the
 * handler was built on. The clock adds the span since clockStart (SystemClock.uptimeMillis) to
 * elapsedMillis, and a self-rescheduling NOTIFY_TIME message redraws it each second while
 * unpaused. On a solved quiz the end-screen branch records time and score, saves solution and any
 * better score, then shows newly earned achievements. setQuiz must precede hints, labels and the
 * end screen; release drops queued messages and references.
 */
package app.game.gesture;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import angel.tantrix.activities.HexGRIDActivity;
import angel.tantrix.activities.R;
import angel.tantrix.activities.TQUIZApplication;

import achievements.Achievement;
import achievements.AchievementData;
import achievements.GoogleApiManager;
import achievements.LocalAchievementDB;
import achievements.TantrixTracker;

import app.audio.SoundManager;

import app.hex.Color;
import app.hex.Level;
import app.hex.Quiz;
import app.hex.Score;
import app.hex.ScoreComparator;

import app.quatalor.Hint;
import app.quatalor.LevelCache;

import java.util.ArrayList;
import java.util.List;

/**
 * The no-argument Handler constructor binds to the calling thread's Looper, so an instance must be
 * created on a thread with a Looper. Every view change done in handleMessage then runs on that
 * thread, whichever thread posted the message.
 */
public class OverlayHandler extends Handler {
    public static final String TAG = OverlayHandler.class.getSimpleName();

    /**
     * Message codes this handler posts to itself; each one selects a branch in handleMessage, and
     * a code without a branch is only logged.
     */
    private static final int NOTIFY_TIME = 1;
    private static final int NOTIFY_TIMER_VISIBLE = 2;
    private static final int NOTIFY_TIMER_INVISIBLE = 3;
    private static final int NOTIFY_OVERLAY_VISIBLE = 6;
    private static final int NOTIFY_OVERLAY_INVISIBLE = 7;
    private static final int NOTIFY_SHOW_ENDSCREEN = 8;
    private static final int NOTIFY_HIDE_ENDSCREEN = 10;
    private static final int NOTIFY_ACHIEVEMENT_VISIBLE = 11;
    private static final int NOTIFY_ACHIEVEMENT_INVISIBLE = 12;
    private static final int NOTIFY_BUTTONS_VISIBLE = 13;
    private static final int NOTIFY_BUTTONS_INVISIBLE = 14;
    private static final int NOTIFY_SHOW_LEVEL_LABEL = 15;
    private static final int NOTIFY_SHOW_FAILEDSCREEN = 9;

    public static void clearAnimation(View view) {
        view.clearAnimation();
    }

    /**
     * Chains two loaded animations: the view becomes visible when the init animation starts, and
     * the enter animation is started from the init animation's end callback. Each call loads fresh
     * Animation objects, so calls on different views do not share listener state.
     */
    public static void animateResult(final Context context,
                                     final View view) {
        final Animation initAnimation =
                AnimationUtils.loadAnimation(
                        context,
                        R.anim.congrat_anim_init
                );

        final Animation enterAnimation =
                AnimationUtils.loadAnimation(
                        context,
                        R.anim.congrat_anim_enter
                );

        initAnimation.setAnimationListener(
                new Animation.AnimationListener() {
                    public void onAnimationStart(Animation animation) {
                        view.setVisibility(View.VISIBLE);
                    }
                    public void onAnimationRepeat(Animation animation) {
                    }
                    public void onAnimationEnd(Animation animation) {
                        view.startAnimation(enterAnimation);
                    }
                }
        );

        view.startAnimation(initAnimation);
    }

    /**
     * True only when the achievement's key equals the level id and its type is INCREMENTAL. Any
     * mismatch is logged and yields false, so SOLVED and PERFECT goals never touch achievements
     * from another level.
     */
    public final boolean isValidIncrementalAchievement(final Achievement achi, final app.quatalor.Level level) {
        boolean isValid = true;
        if (!achi.getKey().equals(level.getLevelId())) {
            Log.e(TAG, "OverlayHandler.validateIncrementalAchiForLevel(): Invalid achievement for level: achi: " + achi + " level: " + level);
            isValid = false;
        } else if (!achi.getType().equals(Achievement.AchievementType.INCREMENTAL)) {
            Log.e(TAG, "OverlayHandler.validateIncrementalAchiForLevel(): Invalid achievement for level: achi: " + achi + " level: " + level);
            isValid = false;
        }

        return isValid;
    }

    /**
     * Reports whether an achievement was granted on this call, so the caller can list it on the
     * end screen. A null achievement or one already marked unlocked in LocalAchievementDB yields
     * false without calling the Google API. levelPrevCompletionState is the level's completion
     * flag taken before the new score was stored.
     */
    public final boolean checkAndUpdateAchievement(final Achievement achi, final boolean levelPrevCompletionState) {
        Log.i(TAG, "OverlayHandler.checkAndUpdateAchievement(): checking achi: " + achi + " levelPrevCompletionState: " + levelPrevCompletionState);

        if (null == achi) {
            return false;
        }

        // If already unlocked in DB, then skip
        AchievementData achiData = LocalAchievementDB.getInstance().findRecord(achi);
        if (achiData != null && achiData.isUnlocked()) {
            return false;
        }

        // Result flag: for incremental goals it is whatever incrementAchievement returns; for an
        // unlock it is set to true once unlockAchievement has been called.
        boolean getRidOfNotificationClash = false;
        // Both lookups need setQuiz to have been called; the per-quiz scoreboard is looked up by
        // the quiz id turned into a string key.
        final app.quatalor.Level level = quiz.getLevel();
        final app.quatalor.Quiz currentQuiz = level.getQuiz(String.valueOf(quiz.quizId));

        Log.i(TAG, "OverlayHandler.checkAndUpdateAchievement(): currentQuiz point is: " + currentQuiz.getScoreboard());
        Log.i(TAG, "OverlayHandler.checkAndUpdateAchievement(): previousCompletionState: " + quiz.completed);

        switch (achi.getGoal()) {
            case SOLVED:
                // SOLVED counts once per quiz: quiz.completed is set after the first increment, so
                // later calls in the same or a later end screen skip it while that flag stays
                // true.
                if (isValidIncrementalAchievement(achi, level)) {
                    if (currentQuiz.getScoreboard().isCompleted()
                        && !quiz.completed) {    // this is to prevent achievements to be unlocked multiple times
                        getRidOfNotificationClash = GoogleApiManager.getInstance().incrementAchievement(achi, 1);
                        quiz.completed = true;
                    }
                }
                break;

            case UNLOCKED:
                if (!achi.getType().equals(Achievement.AchievementType.STANDARD)) {
                    Log.e(TAG, "OverlayHandler.checkAndUpdateAchievement(): Invalid achievement for level: achi: " + achi + " level: " + level);
                    break;
                }
                // ignore if already completed previously
                if (levelPrevCompletionState || !level.getScoreboard().isCompleted()) {
                    break;
                }

                // Reached only for a STANDARD achievement when the current level has just turned
                // completed, i.e. false before this score and true now.
                GoogleApiManager.getInstance().unlockAchievement(achi);
                getRidOfNotificationClash = true;
                break;

            case PERFECT:
                // PERFECT counts once per quiz: it fires when the stored scoreboard now has 3
                // stars and quiz.stars was not yet 3, then sets quiz.stars to 3 to block a repeat.
                if (isValidIncrementalAchievement(achi, level)) {
                    if (currentQuiz.getScoreboard().getStars() == 3
                        && quiz.stars != 3) {   // this is to prevent achievements to be unlocked multiple times
                        getRidOfNotificationClash = GoogleApiManager.getInstance().incrementAchievement(achi, 1);
                        quiz.stars = 3;
                    }
                }
                break;
        }
        return getRidOfNotificationClash;
    }

    // get back the activity
    public HexGRIDActivity getActivity() { return activity; }

    /**
     * Builds the candidate list and keeps only those checkAndUpdateAchievement granted. Without a
     * quiz or level it returns an empty list, never null.
     */
    public final List<Achievement> getCompletedAchievements(final boolean levelPrevCompletionState) {
        List<Achievement> completedAchiList = new ArrayList<>();
        List<Achievement> allCompletedAchiList = new ArrayList<>();
        if ((null == quiz) || (null == quiz.level)) {
            return completedAchiList;
        }
        // Next level is looked up by levelId + 1; a null result just skips the UNLOCKED
        // candidates.
        final app.quatalor.Level nextLevel = LevelCache
                .getInstance(context)
                .getLevel(String.valueOf(quiz.levelId + 1));

        // Candidates are the current level's SOLVED and PERFECT achievements plus the next level's
        // UNLOCKED ones. Example: on level 4, achievements keyed to level 4 with those goals and
        // the UNLOCKED ones keyed to level 5 are collected.
        for (Achievement achi : Achievement.values()) {
            // set up per-quiz solved and perfect achievements for current level
            if ((achi.getKey().equals(quiz.level.getLevelId()))
                && (achi.getGoal().equals(Achievement.AchievementGoal.SOLVED)
                    || achi.getGoal().equals(Achievement.AchievementGoal.PERFECT))) {
                allCompletedAchiList.add(achi);
            }

            // unlock achievements of the next level
            if (nextLevel != null) {
                if ((achi.getKey().equals(nextLevel.getLevelId()))
                    && achi.getGoal().equals(Achievement.AchievementGoal.UNLOCKED)) {
                    allCompletedAchiList.add(achi);
                }
            }
        }

        // Checked in enum order; since checking a SOLVED or PERFECT goal flips quiz.completed or
        // quiz.stars, only the first matching one of each goal can increment.
        for (Achievement achi : allCompletedAchiList) {
            boolean getRidOfNotificationClash = checkAndUpdateAchievement(achi, levelPrevCompletionState);
            if (getRidOfNotificationClash) {
                completedAchiList.add(achi);
            }
        }

        Log.i(TAG, "OverlayHandler.getCompletedAchievementsAtLevelEnd(): achievementDB = " + LocalAchievementDB.describeRecords());

        return completedAchiList;
    }

    /**
     * While running, elapsed time is the banked total plus the live span. Example: elapsedMillis
     * 5000, clockStart 20000, now 23000 gives 8000; when paused, the banked 5000 alone.
     */
    public synchronized long getElapsedMillis() {
        if (!paused) {
            return elapsedMillis + (SystemClock.uptimeMillis() - clockStart);
        } else {
            return elapsedMillis;
        }
    }

    public Quiz getQuiz() {
        return quiz;
    }

    public boolean isClockDisabled() {
        return clockDisabled;
    }

    public synchronized boolean isFinished() {
        return this.finished;
    }

    public boolean isOverlayShown() {
        return overlayShown;
    }

    // handle overlayhandler messages
    @Override
    public void handleMessage(Message msg) {
        int seconds;
        int minutes;

        switch (msg.what) {
            case NOTIFY_TIME:
                if (!paused) {
                    // Schedules the next tick on a whole-second boundary counted from clockStart.
                    // Example: clockStart 10000, now 12350: 2350 / 1000 + 1 = 3, next tick at
                    // 13000. A paused clock schedules nothing, so the tick chain stops until
                    // startClock posts NOTIFY_TIME again.
                    sendEmptyMessageAtTime(NOTIFY_TIME,
                            clockStart + 1000 *
                                    ((SystemClock.uptimeMillis() - clockStart) / 1000 + 1));
                }

                // The cast applies before the division. Example: 125000 ms gives 125 s, so 2
                // minutes and 5 seconds, shown as "02:05" after localizeDigits.
                seconds = (int) getElapsedMillis() / 1000;
                minutes = seconds / 60;
                seconds = seconds % 60;
                String value = String.format(
                        this.context.getResources().getConfiguration().locale,
                        "%02d:%02d",
                        minutes,
                        seconds
                );
                timeText.setText(TQUIZApplication.localizeDigits(this.context, value));
                break;

            case NOTIFY_TIMER_VISIBLE:
                timeText.setVisibility(View.VISIBLE);
                break;

            case NOTIFY_TIMER_INVISIBLE:
                timeText.setVisibility(View.GONE);
                break;

            case NOTIFY_OVERLAY_VISIBLE:

                // Opening the overlay banks elapsed time and freezes the clock; the buttons are
                // disabled so they cannot act beneath it.
                pauseClock();

                overlayFrame.setVisibility(View.VISIBLE);

                menuButton.setEnabled(false);
                restartButton.setEnabled(false);

                overlayShown = true;
                break;

            case NOTIFY_OVERLAY_INVISIBLE:

                // Closing re-enables the buttons; in compact mode the clock stays paused after the
                // overlay closes.
                overlayFrame.setVisibility(View.GONE);
                menuButton.setEnabled(true);
                restartButton.setEnabled(true);

                overlayShown = false;

                // not compact screen mode
                if (!compact) {
                    startClock();
                }
                break;

            case NOTIFY_SHOW_ENDSCREEN: {
                // Freezes the clock first so the time recorded into the stats below equals the
                // final shown time.
                pauseClock();

                // stop rotation
                if (this.activity != null) {
                    this.activity.setGameRunning(false);
                    // stop the game scene
                    if (this.activity.getGridView() != null) {
                        this.activity.getGridView().setRunning(false);
                    }
                }

                // Without a game nothing is scored or filled in, but the end panel still opens
                // below.
                if (this.game != null) {
                    this.game.getStats().setMilliSeconds((int) getElapsedMillis());
                    this.game.computeTotalScore();
                    this.game.clearLinks();

                    // Captured before the new score is stored, because updateHonored may change
                    // level completion; the comparison below and the UNLOCKED achievement check
                    // both need the earlier value.
                    boolean previousCompletionState = false;
                    if (this.quiz != null
                        && this.quiz.level != null
                        && this.quiz.level.getScoreboard() != null) {
                            previousCompletionState = this.quiz.level.getScoreboard().isCompleted();
                    }

                    if (!this.quiz.fromQR) {
                        // The stored score is read before any update so the comparison below is
                        // against the previous best.
                        Score oldScore = this.quiz.level
                                .getQuiz("" + this.quiz.quizId)
                                .getScoreboard();

                        TantrixTracker.getInstance().sendQuizSolved(this.quiz.level
                                .getQuiz("" + this.quiz.quizId));

                        // The solution is saved on every solve when a grid view exists,
                        // independent of whether the score beats the old one.
                        final ScoreComparator comparator =
                                new ScoreComparator();
                        // set the puzzle solution
                        if (this.activity.getGridView() != null) {
                            this.quiz.level
                                    .getQuiz("" + this.quiz.quizId)
                                    .setSolutionEncoded(this.activity.getGridView().toQuizString(false));
                            this.quiz.levelParser.saveQuizSolution(
                                    ((TQUIZApplication) activity.getApplication()),
                                    this.quiz.level
                                            .getQuiz("" + this.quiz.quizId)
                            );
                        }

                        // A negative compare means the new stats rank above the stored score; only
                        // then are the score replaced, saved and level honours recomputed.
                        if (comparator.compare(
                                oldScore,
                                game.getStats()) < 0) {

                            this.quiz.level
                                    .getQuiz("" + this.quiz.quizId)
                                    .setScoreboard(
                                            new Score(game.getStats())
                                    );

                            this.quiz.levelParser.saveQuizScore(
                                    ((TQUIZApplication) activity.getApplication()),
                                    this.quiz.level
                                            .getQuiz("" + this.quiz.quizId)
                            );

                            this.quiz.level.updateHonored();

                            // A change in level completion caused by this score announces the next
                            // level, but only while levelId is below levelCount.
                            if (previousCompletionState !=
                                    this.quiz.level.getScoreboard().isCompleted()) {
                                if (this.quiz.levelId < this.quiz.levelCount) {
                                    app.quatalor.Level nextLevel = LevelCache
                                            .getInstance(context)
                                            .getLevel(String.valueOf(quiz.levelId + 1));
                                    // The next level's name is a string resource name; it is
                                    // resolved by identifier lookup in the app package and
                                    // followed by the unlocked suffix in the toast.
                                    int levelNameId = this.context
                                            .getResources()
                                            .getIdentifier(
                                                    nextLevel.getName(),
                                                    "string",
                                                    "angel.tantrix.activities");
                                    String levelName = this.context.getString(levelNameId)
                                            + " " + this.context.getResources().getString(
                                            R.string.level_next_level_unlocked
                                    );
                                    Log.v(TAG, levelName);
                                    this.activity.showToast(levelName);
                                }
                            }

                            // new record indicator
                            resultText.setText(R.string.table_new_record);
                            SoundManager.speakResource(this.context,
                                    R.string.table_new_record);
                            SoundManager.playSound(3);
                        } else {
                            // try again, not good enough
                            resultText.setText(R.string.table_too_bad);
                            SoundManager.speakResource(this.context,
                                    R.string.table_too_bad);
                            // friendly sound.
                            SoundManager.playSound(3);
                        }
                    } else {
                        // quiz from a QR code: no record kept
                        resultText.setText(R.string.table_too_bad);
                        SoundManager.speakResource(this.context,
                                R.string.table_too_bad);
                        SoundManager.playSound(3);
                    }

                    // some debuggin: log resulting stats to logcat
                    Log.v(TAG, game.getStats().toString());
                    if (this.activity != null) {
                        animateResult(activity.getApplicationContext(), resultLayout);
                    }

                    // fill end-dialog with data
                    TextView scoreText = (TextView) resultLayout.findViewById(R.id.gameend_textview_score);
                    ImageView starIcon = (ImageView) resultLayout.findViewById(R.id.gameend_imageview_stars);

                    Score stats = game.getStats();
                    String text = String.format(
                            this.context.getResources().getConfiguration().locale,
                            "%d %s",
                            stats.getScore(),
                            this.context.getResources().getString(R.string.gameend_points)
                    );
                    scoreText.setText(TQUIZApplication.localizeDigits(this.context, text));
                    // Star count picks the icon from the four-entry array; the modulo keeps the
                    // index in 0..3, e.g. 3 stars gives star_3 and 4 would wrap to star_0.
                    starIcon.setImageResource(starIcons[stats.getStars() % (starIcons.length)]);

                    // update achievements info if the quiz is not from a QR code
                    if (!this.quiz.fromQR) {

                        TextView completedAchievementText = (TextView) resultLayout
                                .findViewById(R.id.gameend_achievement_completed_text);
                        LinearLayout completedAchievementIcons = (LinearLayout) resultLayout
                                .findViewById(R.id.gameend_achievements);

                        // Icons are cleared first so repeated end screens do not stack icons from
                        // earlier solves.
                        completedAchievementIcons.removeAllViews();

                        // Calling this grants the achievements as a side effect, so it runs once
                        // per end screen; the empty case hides both the text and the icon row.
                        List<Achievement> completedAchievements = getCompletedAchievements(previousCompletionState);
                        if ((null == completedAchievements) || (completedAchievements.isEmpty())) {
                            completedAchievementText.setVisibility(View.GONE);
                            completedAchievementIcons.removeAllViews();
                            completedAchievementIcons.setVisibility(View.GONE);
                        } else {
                            completedAchievementText.setVisibility(View.VISIBLE);
                            completedAchievementIcons.setVisibility(View.VISIBLE);

                            int totalAchiCount = completedAchievements.size();
                            for (int i = 0; i < totalAchiCount; ++i) {
                                Achievement achi = completedAchievements.get(i);
                                ImageView achiImage = new ImageView(this.context);
                                LinearLayout.LayoutParams params =
                                        new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                                LinearLayout.LayoutParams.WRAP_CONTENT);

                                // the icon spacing is hardcoded,
                                // consider adding it as a preference
                                float spacing =
                                        TypedValue.applyDimension(
                                                TypedValue.COMPLEX_UNIT_DIP,
                                                25,
                                                this.context.getResources().getDisplayMetrics());

                                // Each icon except the last gets a 25 dp right margin. Example:
                                // three icons give margins on the first two only.
                                if (i < (totalAchiCount - 1)) {
                                    params.setMargins(0, 0, (int) spacing, 0);
                                }

                                achiImage.setLayoutParams(params);
                                achiImage.setImageResource(achi.getIconResId());
                                completedAchievementIcons.addView(achiImage);
                            }
                        }
                    }
                } // set result to end-dialog.

                // finally make and show end-dialog/overlay
                endPanel.setVisibility(View.VISIBLE);

                menuButton.setEnabled(false);
                restartButton.setEnabled(false);

                // Flags set last: isFinished and isOverlayShown report true only after the panel
                // and buttons are in their end state.
                finished = true;
                overlayShown = true;
                break;
            }

            case NOTIFY_SHOW_FAILEDSCREEN: {
                // Failure shows the same end panel but records no time, score or achievements, and
                // leaves the grid view running flag untouched.
                pauseClock();

                // stop rotation
                if (this.activity != null) {
                    this.activity.setGameRunning(false);
                }

                // show the failed screen
                endPanel.setVisibility(View.VISIBLE);

                menuButton.setEnabled(false);
                restartButton.setEnabled(false);

                finished = true;
                overlayShown = true;
                break;
            }

            case NOTIFY_HIDE_ENDSCREEN:
                // hide the dialog
                if (this.activity != null) {
                    this.activity.setGameRunning(true);
                }

                // Hiding the end panel undoes the show branch: game resumes, buttons re-enabled,
                // flags cleared, and the clock restarts unless disabled.
                endPanel.setVisibility(View.GONE);

                menuButton.setEnabled(true);
                restartButton.setEnabled(true);

                finished = false;
                overlayShown = false;
                startClock();
                break;

            case NOTIFY_ACHIEVEMENT_VISIBLE:
                // do not continue if from a QR code
                if (this.quiz.fromQR) return;

                // The hint source is the stored quiz for the current quiz id; achievementPending
                // tells nextHint whether a hint is already on screen.
                app.quatalor.Quiz q = this.quiz.level.getQuiz("" + this.quiz.quizId);

                Hint hint = q.nextHint(achievementPending);
                if (hint != null) {
                    // Hint text is a string resource name resolved in the app package; an unknown
                    // name gives 0 and then nothing on screen changes.
                    int hintStringID = this.context.getResources().getIdentifier(
                            hint.getText(),
                            "string",
                            "angel.tantrix.activities"
                    );

                    if (hintStringID != 0) {
                        SoundManager.speakResourceWithFeedback(context, hintStringID, q);
                        titleView.setText(hintStringID);
                        overlayFrame.setVisibility(View.GONE);
                        achievementPanel.setVisibility(View.VISIBLE);
                        achievementPending = true;
                    }
                } else {
                    // resume
                    if (activity != null) activity.setGameRunning(true);

                    achievementPanel.setVisibility(View.GONE);
                    achievementPending = false;
                }

                break;

            case NOTIFY_ACHIEVEMENT_INVISIBLE:
                achievementPanel.setVisibility(View.GONE);
                achievementPending = false;
                break;

            case NOTIFY_BUTTONS_VISIBLE:
                menuButton.setVisibility(View.VISIBLE);
                restartButton.setVisibility(View.VISIBLE);
                break;

            case NOTIFY_BUTTONS_INVISIBLE:
                // Menu is hidden while restart is forced visible, so this code never hides the
                // restart button.
                menuButton.setVisibility(View.GONE);
                // restart buttons always visible in compact mode
                restartButton.setVisibility(View.VISIBLE);
                break;

            case NOTIFY_SHOW_LEVEL_LABEL:
                // compute label
                String levelName;

                // Regular quizzes show the level's resolved name and quiz number, e.g. "Name #4";
                // a QR quiz shows a fixed label instead.
                if (!this.quiz.fromQR) {
                    // get resource ID
                    int nameResID = this.context.getResources().getIdentifier(
                            this.quiz.level.getName(),
                            "string",
                            "angel.tantrix.activities"
                    );

                    // translate stringID in associated value
                    levelName = String.format(
                            this.context.getResources().getConfiguration().locale,
                            "%s #%d",
                            this.context.getString(nameResID),
                            this.quiz.quizId
                    );
                } else {
                    // quiz from QR-code
                    levelName = this.context.getString(R.string.level_from_qr_code);
                }

                // show text-view
                levelText.setText(TQUIZApplication.localizeDigits(this.context, levelName));
                levelText.setVisibility(View.VISIBLE);
                break;

            default:
                Log.v(TAG, "Unhandled messsage: " + msg.what);
        }
    }

    // get pending achievement
    public boolean isAchievementPending() {
        return achievementPending;
    }

    // get quizmode
    public boolean isQuizMode() {
        return quizMode;
    }

    // release the handler
    public void release() {
        // Drops all queued messages, including the pending clock tick, before views are nulled, so
        // no queued branch runs against released views. The quiz is cleared as well as dropped.
        this.removeCallbacksAndMessages(null);
        this.titleView = null;
        this.timeText = null;
        this.levelText = null;
        this.resultLayout = null;
        this.resultText = null;
        this.overlayFrame = null;
        this.endPanel = null;
        this.achievementPanel = null;
        this.menuButton = null;
        this.restartButton = null;
        this.context = null;
        this.activity = null;
        this.game = null;
        if (this.quiz != null) {
            this.quiz.clear();
            this.quiz = null;
        }
    }

    // pause the clock
    public synchronized void pauseClock() {
        // Banks the live span into elapsedMillis once; a second pause only logs, so time is never
        // added twice.
        if (!paused) {
            elapsedMillis += SystemClock.uptimeMillis() - clockStart;
            paused = true;

            Log.v(TAG, "pauseClock(): elapsed=" + elapsedMillis);
        } else {
            Log.v(TAG, "pauseClock(): elapsed=" + elapsedMillis +
                    ", (already paused)");
        }
    }

    public HexGRIDActivity activity;

    /**
     * Volatile because the tick branch reads it on the looper thread while synchronized clock
     * methods may change it from other threads.
     */
    public volatile boolean paused;

    /**
     * Milliseconds accumulated up to the last pause; the live span since clockStart is added only
     * while running.
     */
    public long elapsedMillis;

    /**
     * SystemClock.uptimeMillis value taken at the last start; also the origin for whole-second
     * tick scheduling.
     */
    public long clockStart;

    /**
     * When true, startClock does nothing, so the clock stays paused at its current value.
     */
    public boolean clockDisabled;
    public boolean overlayShown;

    // Timer/Level properties
    public boolean quizMode;
    public boolean achievementPending;  // achievement pending display
    public boolean finished; // end dialog showing
    /**
     * In compact mode timer, achievement panel, level label and menu button are kept hidden, and
     * closing the overlay does not restart the clock.
     */
    public boolean compact;

    public Level game;
    public Quiz quiz;

    // overlay views
    public TextView titleView;
    public TextView timeText;
    public TextView levelText;
    public LinearLayout resultLayout;
    public TextView resultText;
    public FrameLayout overlayFrame;
    public RelativeLayout endPanel; // also failed panel
    public RelativeLayout achievementPanel;
    public ImageButton menuButton;
    public ImageButton restartButton;

    public Context context;

    /**
     * Indexed by star count 0 to 3.
     */
    public final int[] starIcons = {
            R.drawable.star_0,
            R.drawable.star_1,
            R.drawable.star_2,
            R.drawable.star_3
    };

    public Color selectedColor;

    public OverlayHandler(TextView titleView,
                          TextView timeText,
                          TextView levelText,
                          LinearLayout resultLayout,
                          FrameLayout overdialog,
                          RelativeLayout endPanel,
                          RelativeLayout achiPanel,
                          ImageButton menuButton,
                          ImageButton restartButton,
                          Context context,
                          HexGRIDActivity activity) {
        // Binds to the current thread's Looper, so construction must happen on a thread that has
        // one.
        super();

        this.titleView = titleView;
        this.timeText = timeText;
        this.levelText = levelText;
        this.resultLayout = resultLayout;
        // The result text is looked up from the activity rather than passed in, so the activity
        // layout must already contain gameend_result_text.
        this.resultText = (TextView) activity.findViewById(R.id.gameend_result_text);
        this.overlayFrame = overdialog;
        this.endPanel = endPanel;
        this.achievementPanel = achiPanel;
        this.menuButton = menuButton;
        this.restartButton = restartButton;
        this.overlayShown = false;
        this.quizMode = false;
        this.achievementPending = false;
        this.finished = false;
        this.clockDisabled = false;
        this.elapsedMillis = 0;
        // Starts paused, so the first NOTIFY_TIME below draws the zero time once without starting
        // the per-second tick chain.
        this.paused = true;

        this.compact = false;
        this.selectedColor = Color.UNDEF;
        this.context = context;
        this.activity = activity;

        this.game = null;
        this.quiz = null;

        // draw the initial clock value
        sendEmptyMessage(NOTIFY_TIME);
    }

    // disable the clock or not
    public void setClockDisabled(boolean clockDisabled) {
        this.clockDisabled = clockDisabled;
    }

    // set the game
    public void setGame(Level game) {
        this.game = game;
    }

    // in quiz mode?
    public void setQuizMode(boolean quizMode) {
        this.quizMode = quizMode;
    }

    // register quiz object
    public void setQuiz(Quiz quiz) {
        this.quiz = quiz;
    }

    // make clock visible/invisible
    public synchronized void setTimerVisible(boolean visible) {
        // In compact mode the requested visibility is ignored; the view is also hidden directly on
        // the calling thread, before the posted message runs.
        if (compact) {
            sendEmptyMessage(NOTIFY_TIMER_INVISIBLE);
            this.timeText.setVisibility(View.GONE);
        } else {
            if (visible) {
                sendEmptyMessage(NOTIFY_TIMER_VISIBLE);
            } else {
                sendEmptyMessage(NOTIFY_TIMER_INVISIBLE);
            }
        }
    }

    public synchronized void showFailedOverlay() {
        sendEmptyMessage(NOTIFY_SHOW_FAILEDSCREEN);
    }

    // show/make overlay pop up or not
    public synchronized void showEndOverlay(boolean visible) {
        if (visible) {
            sendEmptyMessage(NOTIFY_SHOW_ENDSCREEN);
        } else {
            sendEmptyMessage(NOTIFY_HIDE_ENDSCREEN);
        }
    }

    // show/hide an achievement info
    public synchronized void setAchievementVisible(boolean visible) {
        // Compact mode ignores the request, closes the panel and hides the title view at once.
        if (compact) {
            sendEmptyMessage(NOTIFY_ACHIEVEMENT_INVISIBLE);
            titleView.setVisibility(View.GONE);
        } else if (visible) {
            sendEmptyMessage(NOTIFY_ACHIEVEMENT_VISIBLE);
        } else {
            sendEmptyMessage(NOTIFY_ACHIEVEMENT_INVISIBLE);
        }
    }

    // show/hide overlay
    public synchronized void setOverlayVisible(boolean visible) {
        if (visible) {
            sendEmptyMessage(NOTIFY_OVERLAY_VISIBLE);
        } else {
            sendEmptyMessage(NOTIFY_OVERLAY_INVISIBLE);
        }
    }

    // show/hide the Menu and Restart buttons
    public synchronized void setButtonsVisible(boolean visible) {
        // Compact mode always takes the hidden path, which still leaves the restart button
        // visible.
        if (compact) {
            sendEmptyMessage(NOTIFY_BUTTONS_INVISIBLE);
        } else if (visible) {
            sendEmptyMessage(NOTIFY_BUTTONS_VISIBLE);
        } else {
            sendEmptyMessage(NOTIFY_BUTTONS_INVISIBLE);
        }
    }

    /**
     * Compact mode hides the label directly and posts nothing, so no label text is computed.
     */
    public synchronized void showLevelLabel() {
        if (compact) {
            levelText.setVisibility(View.GONE);
        } else {
            sendEmptyMessage(NOTIFY_SHOW_LEVEL_LABEL);
        }
    }

    // start clock
    public synchronized void startClock() {
        // Only a paused, enabled clock restarts; starting an already running clock posts nothing,
        // so no second tick chain begins.
        if (!this.clockDisabled) {
            if (paused) {
                clockStart = SystemClock.uptimeMillis();
                paused = false;
                sendEmptyMessage(NOTIFY_TIME);
                Log.v(TAG, "startClock(): called. time=" + elapsedMillis);
            }
        }
    }

    // reset(re-set) the clock
    public synchronized void resetClock(long time) {
        // Leaves the clock paused at time. NOTIFY_TIME redraws it once, and startClock resumes
        // from there.
        elapsedMillis = time;
        paused = true;
        // Posted so the paused value is drawn; because paused is true the tick does not reschedule
        // itself.
        sendEmptyMessage(NOTIFY_TIME);
        Log.v(TAG, "resetClock(): called. Start time=" + time);
    }
}
