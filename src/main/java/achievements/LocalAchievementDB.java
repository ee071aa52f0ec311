/*
 * Keeps achievement progress on the device as a static list of AchievementData records, stored as
 * one '/'-joined string preference. getInstance loads the list the first time it is needed, and
 * incrementAchievement and unlockAchievement update or append a record and then write the whole
 * list back. The list and the instance are static, so every caller shares the same records.
 */
package achievements;

import android.text.TextUtils;
import android.util.Log;

import angel.tantrix.activities.PropertyTags;
import angel.tantrix.activities.TQUIZApplication;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LocalAchievementDB
{

  public static final String tag = LocalAchievementDB.class.getSimpleName();
  /**
   * Null until loadRecords or reset runs; findRecord and describeRecords treat null as having no
   * records.
   */
  public static List<AchievementData> achievements = null;
  public static LocalAchievementDB instance = new LocalAchievementDB();

  public LocalAchievementDB()
  {
  }

  /**
   * Record strings are appended back to back inside brackets with no separator.
   */
  public static String describeRecords()
  {
    if (achievements == null)
      return "NULL";
    if (achievements.isEmpty())
      return "EMPTY";
    StringBuilder stringbuilder = new StringBuilder();
    stringbuilder.append("[");
    Iterator<AchievementData> iterator = achievements.iterator();
    do
    {
      if (!iterator.hasNext())
      {
        stringbuilder.append("]");
        return stringbuilder.toString();
      }
      AchievementData record = iterator.next();
      stringbuilder.append(record.toString());
    } while (true);
  }

  /**
   * Going through here makes sure the list is loaded before incrementAchievement or
   * unlockAchievement appends to it.
   */
  public static LocalAchievementDB getInstance()
  {
    if (achievements == null)
      instance.loadRecords();
    return instance;
  }

  public void reset()
  {
    // Clears only the in-memory list; the preference keeps the old records until saveRecords runs.
    achievements = new ArrayList<AchievementData>();
  }

  /**
   * Matches by achievement id and returns the first record found.
   */
  public AchievementData findRecord(Achievement achievement)
  {
    if (achievements == null)
      return null;
    Iterator<AchievementData> iterator = achievements.iterator();
    do
    {
      if (!iterator.hasNext())
        return null;
      AchievementData record = iterator.next();
      if (record.getAchievement().getId() == achievement.getId())
        return record;
    } while (true);
  }

  /**
   * Returns true whenever progress has reached the target, also on later calls once the record is
   * already unlocked. With a target of 10, ten calls with increment 1 leave progress at 10 and the
   * tenth returns true.
   */
  public boolean incrementAchievement(Achievement achievement, int increment)
  {
    boolean unlocked = false;
    if (achievement == null)
    {
      Log.e(tag, "LocalAchievementDB.increamentAchievement(): Achievement is NULL!");
      return unlocked;
    }
    AchievementData record = findRecord(achievement);
    // Non-incremental achievements are rejected before anything is changed or saved.
    if (!achievement.getType().equals(Achievement.AchievementType.INCREMENTAL))
    {
      Log.e(tag, "LocalAchievementDB.increamentAchievement(): Wrong achievement type.");
      return false;
    }
    if (record == null)
    {
      // A first call whose increment already meets the target creates the record unlocked.
      if (increment >= Achievement.getTargetCount(achievement))
        unlocked = true;
      achievements.add(new AchievementData(unlocked, achievement, increment));
    } else
    {
      record.incrementProgress(increment);
      if (record.getProgress() >= Achievement.getTargetCount(achievement))
        unlocked = true;
      if (unlocked)
        record.unlock();
    }
    saveRecords();
    return unlocked;
  }

  public final void loadRecords()
  {
    // Replaced even when the preference is empty, so after this call the list is never null.
    achievements = new ArrayList<AchievementData>();
    String stored = TQUIZApplication.getInstance().getStringPref(PropertyTags.LOCAL_ACHIEVEMENT_DB, "");
    if (TextUtils.isEmpty(stored))
      return;
    // records are stored as one '/'-separated string
    String values[] = stored.split("/");
    if (values == null)
      return;
    int i = values.length;
    for (int k = 0; k < i; k++)
    {
      String entry = values[k];
      // Entries that fail to decode are dropped, so one bad entry does not lose the rest.
      AchievementData record = AchievementData.decode(entry);
      if (record != null)
        achievements.add(record);
    }

  }

  /**
   * encode() output must not contain '/', since loadRecords splits on it.
   */
  public final void saveRecords()
  {
    StringBuilder stringbuilder = new StringBuilder();
    if (achievements == null || achievements.isEmpty())
      TQUIZApplication.getInstance().setStringPref(PropertyTags.LOCAL_ACHIEVEMENT_DB, "");
    else
    {
      for (int i = 0; i < achievements.size(); i++)
      {
        if (i != 0)
          stringbuilder.append("/");
        stringbuilder.append(achievements.get(i).encode());
      }

    }
    TQUIZApplication.getInstance().setStringPref(PropertyTags.LOCAL_ACHIEVEMENT_DB, stringbuilder.toString());
  }

  public void unlockAchievement(Achievement achievement)
  {
    if (achievement == null)
    {
      Log.e(tag, "LocalAchievementDB.unLockAchievement(): Achievement is NULL!");
      return;
    }
    AchievementData record = findRecord(achievement);
    if (!achievement.getType().equals(Achievement.AchievementType.STANDARD))
    {
      Log.e(tag, "LocalAchievementDB.unLockAchievement(): Wrong achievement type.");
      return;
    }
    if (record == null)
      achievements.add(new AchievementData(true, achievement, 0));
    else
      record.unlock();
    saveRecords();
  }
}
