package support;

import achievements.GoogleApiManager;
import achievements.LocalAchievementDB;
import angel.tantrix.activities.TQUIZApplication;
import app.audio.SoundManager;
import app.quatalor.LevelCache;
import host.Host;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Base of the app's tests: Robolectric keeps the app's static fields from one test to the next, so
 * the singletons that hold the previous test's application are dropped first.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    @Before
    public void resetAppState() {
        Host.start();
        LevelCache.instance = null;
        LocalAchievementDB.achievements = null;
        GoogleApiManager.leaderBoardWrappers.clear();
        GoogleApiManager.scoreSyncRunning = false;
        GoogleApiManager.scoresSynchronized = false;
        GoogleApiManager.achievementSyncStatus = 0;
        GoogleApiManager.getInstance().setResolvingConnectionError(false);
        SoundManager.cleanUp();
        SoundManager.initialize(TQUIZApplication.getInstance());
        TQUIZApplication.supportedLocales = null;
        TQUIZApplication.quizChanged = false;
        TQUIZApplication.dirty = false;
    }
}
