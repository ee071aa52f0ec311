/*
 * Checks the achievement rules: how a stored record is encoded and decoded, how progress steps are
 * capped and turn into an unlock, and how achievements are looked up. LocalAchievementDB is a
 * shared singleton cached in the static achievements field. Setting that field to null makes the
 * next getInstance build it again, which is how the test shows that progress is kept.
 */
package achievements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import support.AppTestCase;

import org.junit.Test;

public class AchievementRulesTest extends AppTestCase {

    @Test
    public void aStoredRecordIsReadBackAndAMalformedOneIsDropped() {
        AchievementData data = new AchievementData(true, Achievement.LOOPS_LEVEL_PERFECT, 2);
        // A record survives an encode and decode round trip. Each input after it decodes to null:
        // it lacks the braces or a field, has a field that is not a number, or names an id that
        // fromId does not find.
        assertEquals(data, AchievementData.decode(data.encode()));
        assertNull(AchievementData.decode("{3,1,2}"));
        assertNull(AchievementData.decode("20,1,2"));
        assertNull(AchievementData.decode("{20,1}"));
        assertNull(AchievementData.decode("{20,x,2}"));
        // A well-formed record whose second field is 2 still decodes, but not as unlocked.
        assertFalse(AchievementData.decode("{20,2,1}").isUnlocked());
    }

    @Test
    public void stepsStopAtTheLevelsQuizCountWhichUnlocksAndTheDatabaseIsKept() {
        LocalAchievementDB db = LocalAchievementDB.getInstance();
        // Easy's quiz count is 3. Two steps stay below it and return false. The next five reach it
        // and return true, and progress is capped at 3 rather than 7.
        assertFalse(db.incrementAchievement(Achievement.EASY_LEVEL_SOLVED, 2));
        assertTrue(db.incrementAchievement(Achievement.EASY_LEVEL_SOLVED, 5));
        assertEquals(3, db.findRecord(Achievement.EASY_LEVEL_SOLVED).getProgress());
        assertTrue(db.findRecord(Achievement.EASY_LEVEL_SOLVED).isUnlocked());
        // Unlocking EASY_LEVEL_PERFECT directly leaves no record for it.
        db.unlockAchievement(Achievement.EASY_LEVEL_PERFECT);
        assertNull(db.findRecord(Achievement.EASY_LEVEL_PERFECT));

        // Dropping the cached instance forces getInstance to rebuild it, and the capped progress
        // of 3 is still there.
        LocalAchievementDB.achievements = null;
        assertEquals(3, LocalAchievementDB.getInstance().findRecord(Achievement.EASY_LEVEL_SOLVED).getProgress());
    }

    @Test
    public void achievementsAreFoundByIdByLevelAndGoalAndByName() {
        assertEquals(Achievement.PETERS_LEVEL_PERFECT, Achievement.fromId(8));
        assertNull(Achievement.fromId(3));
        // Key "8" with the SOLVED goal resolves to CHEESE_LEVEL_SOLVED, while the UNLOCKED goal
        // has no achievement for that key.
        assertEquals(Achievement.CHEESE_LEVEL_SOLVED, Achievement.fromKeyAndGoal("8", Achievement.AchievementGoal.SOLVED));
        assertNull(Achievement.fromKeyAndGoal("8", Achievement.AchievementGoal.UNLOCKED));
        assertEquals(Achievement.ANIMALS_LEVEL_SOLVED, Achievement.fromName(Achievement.ANIMALS_LEVEL_SOLVED.getName()));
    }
}
