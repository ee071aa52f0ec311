/*
 * Gives the app's Robolectric tests a shared reset that runs before each test, and helpers that
 * start the main menu, click views, read the preferences and the latest toast. The reset clears
 * static caches and sync flags, then rebuilds the sound manager on the current application
 * instance. The helpers that act on views call Host.settle afterwards, so that posted work has run
 * before the test checks anything.
 */
package support;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import achievements.GoogleApiManager;
import angel.tantrix.activities.R;
import angel.tantrix.activities.TQUIZActivity;
import achievements.LocalAchievementDB;
import angel.tantrix.activities.TQUIZApplication;
import app.audio.SoundManager;
import app.quatalor.LevelCache;
import host.Host;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Base of the app's tests: Robolectric keeps the app's static fields from one test to the next, so
 * the singletons that hold the previous test's application are dropped first.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    @Before
    public void resetAppState() {
        // The host is started before any reset, so the resets and re-initialisations below run on
        // a freshly started host.
        Host.start();
        LevelCache.instance = null;
        LocalAchievementDB.achievements = null;
        // The leaderboard wrappers and sync flags are static, so without these resets a sync
        // started in one test would still count as running or done in the next.
        GoogleApiManager.leaderBoardWrappers.clear();
        GoogleApiManager.scoreSyncRunning = false;
        GoogleApiManager.scoresSynchronized = false;
        GoogleApiManager.achievementSyncStatus = 0;
        GoogleApiManager.getInstance().setResolvingConnectionError(false);
        // The sound manager is cleaned up before it is initialised again, so it holds the current
        // test's application and not the previous one.
        SoundManager.cleanUp();
        SoundManager.initialize(TQUIZApplication.getInstance());
        TQUIZApplication.supportedLocales = null;
        TQUIZApplication.quizChanged = false;
        TQUIZApplication.dirty = false;
    }

    /** The app's preferences. */
    protected static SharedPreferences prefs() {
        // The file name and mode have to match the ones the app uses, or the tests would read and
        // write a different, empty set of preferences.
        return TQUIZApplication.getInstance().getSharedPreferences("angel.tantrix.preferences", Context.MODE_PRIVATE);
    }

    /** The text of the latest toast, or null. */
    protected static String toast() {
        // Gives null when no toast has been shown; otherwise it reads the message view of the
        // toast's own layout, not a plain toast's text.
        return ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_textview_message)).getText().toString();
    }

    /** Starts the app at its main menu. */
    public static TQUIZActivity mainMenu() {
        // setup drives the activity through create, start and resume, and settling then runs the
        // work that those steps posted.
        TQUIZActivity menu = Robolectric.buildActivity(TQUIZActivity.class).setup().get();
        Host.settle();
        return menu;
    }

    /** Clicks a view of an activity and lets the clock run. */
    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        Host.settle();
    }

    /** Installs the barcode scanner app for an action of its. */
    protected static void installScanner(String action) {
        Host.installScanner(action);
    }
}
