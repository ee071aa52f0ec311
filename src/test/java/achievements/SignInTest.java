/*
 * Drives the sign-in, leaderboard and achievement flows through the real activities and the games
 * client held by GoogleApiManager. The tests then inspect that client's scores and steps maps.
 * Most tests build an activity, call connect or let a button sign in, click, and then check the
 * toast, the started intent, a stored preference or the client's maps. The
 * LEADER_BOARDS_FIRST_SYNCHRONIZATION preference decides whether an upload first asks for
 * confirmation, so tests that skip the dialog set it to true up front.
 * LocalAchievementDB.achievements is set to null to force the database to be built again.
 */
package achievements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;

import angel.tantrix.activities.ChooseLevel;
import angel.tantrix.activities.LevelEndActivity;
import angel.tantrix.activities.PropertyTags;
import angel.tantrix.activities.R;
import angel.tantrix.activities.TQUIZActivity;
import angel.tantrix.activities.TQUIZApplication;
import app.ui.dialog.ConfirmationDialog;
import c.a.a.a.e.k.f;
import host.Host;
import support.AppTestCase;
import support.GameDriver;
import support.Progress;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

public class SignInTest extends AppTestCase {

    /**
     * Returns the client that GoogleApiManager holds, whose scores and steps maps record what the
     * app sent.
     */
    private static f client() {
        return GoogleApiManager.getInstance().gamesClient;
    }

    /**
     * The scores map is keyed by each leaderboard's resolved string, so lookups go through the
     * string resource.
     */
    private static String leaderboard(int nameResId) {
        return TQUIZApplication.getInstance().getString(nameResId);
    }

    /** Signs the local player in. */
    private static void connect() {
        client().d();
        Host.settle();
    }

    @Test
    public void aSignedOutPressOnLeaderboardsSignsInWelcomesThePlayerAndShowsThem() {
        TQUIZActivity menu = mainMenu();
        assertFalse(GoogleApiManager.getInstance().isSignedIn());
        // With no session, the leaderboard button signs in first and then starts the leaderboard
        // screen for a result with request code 5001.
        click(menu, R.id.main_button_leader_board);

        assertTrue(GoogleApiManager.getInstance().isSignedIn());
        assertEquals("Welcome, " + f.LOCAL_PLAYER_NAME + "!", toast());
        ShadowActivity.IntentForResult shown = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals(c.a.a.a.h.a_2.ACTION_SHOW_LEADERBOARDS, shown.intent.getAction());
        assertEquals(5001, shown.requestCode);
    }

    @Test
    public void signedInTheButtonsShowTheScreensAndTrackIt() {
        TQUIZActivity menu = mainMenu();
        connect();
        // The hit count is taken before the click, so the first hit the click adds is read at that
        // index.
        int hits = TantrixTracker.tracker.hits.size();
        click(menu, R.id.main_button_achievements);
        ShadowActivity.IntentForResult shown = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals(c.a.a.a.h.a_2.ACTION_SHOW_ACHIEVEMENTS, shown.intent.getAction());
        assertEquals(5001, shown.requestCode);
        Map<String, String> hit = TantrixTracker.tracker.hits.get(hits);
        assertEquals("Achievement", hit.get("category"));
        assertEquals("show", hit.get("action"));
    }

    private static ChooseLevel chooser() {
        ChooseLevel chooser = Robolectric.buildActivity(ChooseLevel.class).setup().get();
        Host.settle();
        return chooser;
    }

    @Test
    public void theFirstUploadAsksAndOkUploadsTheScoresOfAllCompletedLevels() {
        // Two levels are completed and the third is left open. The OK answer uploads 300 to each
        // completed level's board and nothing to the Peters level board, then marks the first
        // synchronization done.
        Progress.completeLevel("1");
        Progress.completeLevel("2");
        ChooseLevel chooser = chooser();
        connect();
        click(chooser, R.id.chooselevel_imagebutton_submit_to_gms);
        ConfirmationDialog ask = (ConfirmationDialog) ShadowDialog.getLatestDialog();
        ask.findViewById(R.id.confdialog_button_ok).performClick();
        Host.settle();

        assertEquals(300L, (long) client().scores.get(leaderboard(R.string.leaderboard_warm_up)));
        assertEquals(300L, (long) client().scores.get(leaderboard(R.string.leaderboard_easy)));
        assertNull(client().scores.get(leaderboard(R.string.leaderboard_peters_level)));
        assertEquals(chooser.getString(R.string.google_services_score_uploaded), toast());
        assertTrue(TQUIZApplication.getInstance().getBooleanPref(PropertyTags.LEADER_BOARDS_FIRST_SYNCHRONIZATION, false));
    }

    @Test
    public void cancellingTheFirstUploadStoresTheChoiceAndSaysWhereToUpload() {
        ChooseLevel chooser = chooser();
        connect();
        click(chooser, R.id.chooselevel_imagebutton_submit_to_gms);
        ((ConfirmationDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.confdialog_button_cancel).performClick();
        // Cancelling also sets the first-synchronization flag, so later uploads skip the dialog,
        // and nothing reaches the client.
        assertTrue(TQUIZApplication.getInstance().getBooleanPref(PropertyTags.LEADER_BOARDS_FIRST_SYNCHRONIZATION, false));
        assertEquals(chooser.getString(R.string.upload_level_score_possible), toast());
        assertTrue(client().scores.isEmpty());
    }

    @Test
    public void laterUploadsSendTheLevelScoreWithAToastForEachCase() {
        // With the flag already set, the upload skips the dialog and goes straight to a per-level
        // toast.
        TQUIZApplication.getInstance().setBooleanPref(PropertyTags.LEADER_BOARDS_FIRST_SYNCHRONIZATION, true);
        ChooseLevel chooser = chooser();
        connect();
        click(chooser, R.id.chooselevel_imagebutton_submit_to_gms);
        // Level 1 is not completed yet, so the upload only gives the not-completed toast. After it
        // is completed, the upload sends 300.
        assertEquals(chooser.getString(R.string.dialog_score_upload_text_not_yet_completed), toast());

        Progress.completeLevel("1");
        click(chooser, R.id.chooselevel_imagebutton_submit_to_gms);
        assertEquals(chooser.getString(R.string.google_services_score_uploaded), toast());
        assertEquals(300L, (long) client().scores.get(leaderboard(R.string.leaderboard_warm_up)));

        click(chooser, R.id.chooselevel_imagebutton_submit_to_gms);
        // A second press with the score unchanged gives the already-uploaded toast instead of
        // sending again.
        assertEquals(chooser.getString(R.string.score_already_uploaded), toast());
    }

    @Test
    public void aSolvedLevelsScoreReachesTheServiceThroughTheChoosersUpload() {
        TQUIZApplication.getInstance().setBooleanPref(PropertyTags.LEADER_BOARDS_FIRST_SYNCHRONIZATION, true);
        // Quizzes 2 and 3 of level 1 are stored with 50 points each, so solving quiz 1 completes
        // the level. The board then holds 50 + 50 + levelScore, checked as 100 + levelScore.
        Progress.complete("1", "2", 50, 3);
        Progress.complete("1", "3", 50, 3);
        GameDriver game = GameDriver.playFromMainMenu();
        game.solve();
        int levelScore = game.overlayScore();
        game.click(R.id.game_button_menu);
        game.click(R.id.gamemenu_button_select_menu);
        // The chooser is built from the intent the game started, so it gets the game's extras
        // rather than the main menu's.
        ChooseLevel chooser = Robolectric.buildActivity(ChooseLevel.class, shadowOf(game.activity).getNextStartedActivity()).setup().get();
        Host.settle();
        // signed out: the upload button signs in, and the connection uploads
        click(chooser, R.id.chooselevel_imagebutton_submit_to_gms);
        assertEquals(100 + levelScore, (long) client().scores.get(leaderboard(R.string.leaderboard_warm_up)));
    }

    @Test
    public void theLevelEndsUploadSendsItsLevelsScore() {
        Progress.completeLevel("3");
        connect();
        // LEVEL_ID 3 selects the Peters level board, which receives the level's 300.
        LevelEndActivity end = Robolectric.buildActivity(LevelEndActivity.class,
                new android.content.Intent().putExtra("LEVEL_ID", 3)).setup().get();
        click(end, R.id.levelend_button_upoad);
        assertEquals(300L, (long) client().scores.get(leaderboard(R.string.leaderboard_peters_level)));
    }

    @Test
    public void onConnectTheStoredScoresOfAllLeaderboardsAreLoadedOnce() {
        mainMenu();
        // A score is placed at the service before connecting. The load on connect then finds 700
        // for the loops board under key "7", and -1 for key "8", which has no score.
        client().scores.put(leaderboard(R.string.leaderboard_loops), 700L);
        connect();
        assertTrue(GoogleApiManager.scoresSynchronized);
        assertEquals(700L, GoogleApiManager.getInstance().getScoreAtGoogle("7"));
        assertEquals(-1L, GoogleApiManager.getInstance().getScoreAtGoogle("8"));

        // After a reconnect with the service's score raised to 900, the cached 700 remains,
        // because the scores are loaded only once.
        client().e();
        client().scores.put(leaderboard(R.string.leaderboard_loops), 900L);
        connect();
        assertEquals(700L, GoogleApiManager.getInstance().getScoreAtGoogle("7"));
    }

    @Test
    public void solvingAQuizStepsTheLevelsAchievementsInTheLocalDatabase() {
        GameDriver game = GameDriver.playFromMainMenu();
        game.solve();
        // Solving quiz 1 steps both warm-up achievements to 1, not yet unlocked, and writes the
        // encoded record under LOCAL_ACHIEVEMENT_DB.
        AchievementData solved = LocalAchievementDB.getInstance().findRecord(Achievement.WARM_UP_LEVEL_SOLVED);
        AchievementData perfect = LocalAchievementDB.getInstance().findRecord(Achievement.WARM_UP_LEVEL_PERFECT);
        assertEquals(1, solved.getProgress());
        assertEquals(1, perfect.getProgress());
        assertFalse(solved.isUnlocked());
        SharedPreferences prefs = game.activity.getSharedPreferences("angel.tantrix.preferences", Context.MODE_PRIVATE);
        assertTrue(prefs.getString("LOCAL_ACHIEVEMENT_DB", "").contains("{1,0,1}"));
    }

    @Test
    public void theFirstStartRebuildsTheLocalAchievementsOnceFromTheStoredScores() {
        Progress.completeLevel("1");
        // Level 1 is fully completed and one Easy quiz is stored with 2 stars. The rebuild unlocks
        // warm-up solved, sets warm-up perfect to 3, counts one Easy quiz solved and creates no
        // Easy perfect record.
        Progress.complete("2", "1", 100, 2);
        mainMenu();
        assertTrue(LocalAchievementDB.getInstance().findRecord(Achievement.WARM_UP_LEVEL_SOLVED).isUnlocked());
        assertEquals(3, LocalAchievementDB.getInstance().findRecord(Achievement.WARM_UP_LEVEL_PERFECT).getProgress());
        assertEquals(1, LocalAchievementDB.getInstance().findRecord(Achievement.EASY_LEVEL_SOLVED).getProgress());
        assertNull(LocalAchievementDB.getInstance().findRecord(Achievement.EASY_LEVEL_PERFECT));

        // The cache is dropped and the menu is opened again. Easy solved stays at 1 instead of
        // being counted a second time, so the rebuild runs only once.
        LocalAchievementDB.achievements = null;
        mainMenu();
        assertEquals(1, LocalAchievementDB.getInstance().findRecord(Achievement.EASY_LEVEL_SOLVED).getProgress());
    }

    @Test
    public void onConnectLocalProgressAboveTheServicesIsSent() {
        mainMenu();
        // Local progress is 2 while the service holds 1, so connecting pushes the higher local
        // value.
        LocalAchievementDB.getInstance().incrementAchievement(Achievement.EASY_LEVEL_SOLVED, 2);
        String id = Achievement.EASY_LEVEL_SOLVED.getName();
        client().steps.put(id, 1);
        connect();
        assertEquals(2, (int) client().steps.get(id));
    }
}
