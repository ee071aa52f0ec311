/*
 * Defines the game's achievements as enum constants, each tying a numeric id, a name string
 * resource, an icon drawable, a level key and a goal to a type. Lookups by id, by key plus goal,
 * or by localized name scan values() linearly and return null when nothing matches. getTargetCount
 * reads, through LevelCache, the quiz count of the level whose key the achievement carries, so
 * incremental progress is measured against that level's size.
 */
package achievements;

import angel.tantrix.activities.R;
import angel.tantrix.activities.TQUIZApplication;

import app.quatalor.LevelCache;

public enum Achievement
{
  
  /**
   * Each level key "1" to "9" has exactly two constants, a SOLVED and a PERFECT one, and every
   * constant is INCREMENTAL. Ids run 1, 2, 4, 5, 7, 8 and so on, skipping every third number, so
   * fromId(3) returns null.
   */
  WARM_UP_LEVEL_SOLVED(1, R.string.achievement_warm_up_level_is_solved, R.drawable.achievement_warm_up_solved, "1", AchievementGoal.SOLVED, AchievementType.INCREMENTAL), WARM_UP_LEVEL_PERFECT(2, R.string.achievement_warm_up_level_is_perfect, R.drawable.achievement_warm_up_perfect, "1", AchievementGoal.PERFECT, AchievementType.INCREMENTAL), EASY_LEVEL_SOLVED(4, R.string.achievement_easy_level_is_solved, R.drawable.achievement_easy_solved, "2", AchievementGoal.SOLVED, AchievementType.INCREMENTAL), EASY_LEVEL_PERFECT(5, R.string.achievement_easy_level_is_perfect, R.drawable.achievement_easy_perfect, "2", AchievementGoal.PERFECT, AchievementType.INCREMENTAL), PETERS_LEVEL_SOLVED(7, R.string.achievement_peters_level_is_solved, R.drawable.achievement_peters_solved, "3", AchievementGoal.SOLVED, AchievementType.INCREMENTAL), PETERS_LEVEL_PERFECT(8, R.string.achievement_peters_level_is_perfect, R.drawable.achievement_peters_perfect, "3", AchievementGoal.PERFECT, AchievementType.INCREMENTAL), COCKTAIL_LEVEL_SOLVED(10, R.string.achievement_cocktail_level_is_solved, R.drawable.achievement_coctail_solved, "4", AchievementGoal.SOLVED, AchievementType.INCREMENTAL), COCKTAIL_LEVEL_PERFECT(11, R.string.achievement_cocktail_level_is_perfect, R.drawable.achievement_coctail_perfect, "4", AchievementGoal.PERFECT, AchievementType.INCREMENTAL), PYRAMIDS_LEVEL_SOLVED(13, R.string.achievement_pyramids_level_is_solved, R.drawable.achievement_pyramids_solved, "5", AchievementGoal.SOLVED, AchievementType.INCREMENTAL), PYRAMIDS_LEVEL_PERFECT(14, R.string.achievement_pyramids_level_is_perfect, R.drawable.achievement_pyramids_perfect, "5", AchievementGoal.PERFECT, AchievementType.INCREMENTAL), ANIMALS_LEVEL_SOLVED(16, R.string.achievement_animals_level_is_solved, R.drawable.achievement_animals_solved, "6", AchievementGoal.SOLVED, AchievementType.INCREMENTAL), ANIMALS_LEVEL_PERFECT(17, R.string.achievement_animals_level_is_perfect, R.drawable.achievement_animals_perfect, "6", AchievementGoal.PERFECT, AchievementType.INCREMENTAL), LOOPS_LEVEL_SOLVED(19, R.string.achievement_loops_level_is_solved, R.drawable.achievement_loops_solved, "7", AchievementGoal.SOLVED, AchievementType.INCREMENTAL), LOOPS_LEVEL_PERFECT(20, R.string.achievement_loops_level_is_perfect, R.drawable.achievement_loops_perfect, "7", AchievementGoal.PERFECT, AchievementType.INCREMENTAL), CHEESE_LEVEL_SOLVED(22, R.string.achievement_cheese_level_is_solved, R.drawable.achievement_cheese_solved, "8", AchievementGoal.SOLVED, AchievementType.INCREMENTAL), CHEESE_LEVEL_PERFECT(23, R.string.achievement_cheese_level_is_perfect, R.drawable.achievement_cheese_perfect, "8", AchievementGoal.PERFECT, AchievementType.INCREMENTAL), SPAGHETTI_LEVEL_SOLVED(25, R.string.achievement_spaghetti_level_is_solved, R.drawable.achievement_spaghetti_solved, "9", AchievementGoal.SOLVED, AchievementType.INCREMENTAL), SPAGHETTI_LEVEL_PERFECT(26, R.string.achievement_spaghetti_level_is_perfect, R.drawable.achievement_spaghetti_perfect, "9", AchievementGoal.PERFECT, AchievementType.INCREMENTAL);
  public int nameResId;
  public String key;
  public AchievementGoal goal;
  public int id;
  public AchievementType type;
  public int iconResId;
  
  Achievement(int id, int nameResId, int iconResId, String key, AchievementGoal goal, AchievementType type)
  {
    this.nameResId = nameResId;
    this.key = key;
    this.goal = goal;
    this.id = id;
    this.type = type;
    this.iconResId = iconResId;
  }

  /**
   * Walks all constants and keeps the last one whose id matches; because the ids here are
   * distinct, that is the single match, or null.
   */
  public static Achievement fromId(int id)
  {
    Achievement all[] = values();
    int j = all.length;
    int k = 0;
    Achievement achievement;
    Achievement found;
    // The update clause copies achievement into found on every pass; a non-matching entry is first
    // swapped back to found, so found changes only on a match.
    for (found = null; k < j; found = achievement)
    {
      achievement = all[k];
      if (achievement.getId() != id)
        achievement = found;
      k++;
    }

    return found;
  }

  /**
   * Same scan as fromId, matching both key and goal; for example ("3", PERFECT) yields
   * PETERS_LEVEL_PERFECT, and a null key or goal matches nothing.
   */
  public static Achievement fromKeyAndGoal(String key, AchievementGoal goal)
  {
    Achievement all[] = values();
    int i = all.length;
    int j = 0;
    Achievement achievement;
    Achievement found;
    for (found = null; j < i; found = achievement)
    {
      achievement = all[j];
      if (!(achievement.getKey().equals(key) && achievement.getGoal().equals(goal)))
        achievement = found;
      j++;
    }

    return found;
  }

  /**
   * Compares against the localized getName() text, so a name kept from one language is not found
   * under another locale; returns the first match.
   */
  public static Achievement fromName(String name)
  {
    Achievement all[] = values();
    int i = all.length;
    
    for (int j = 0; j < i; j++) {
      Achievement a = all[j];
      if (a.getName().equals(name))
        return a;
    }
    return null;
  }

  /**
   * STANDARD achievements get 0. The others take one step per quiz of the level with the same key,
   * so the target of EASY_LEVEL_SOLVED (key "2") is the quiz count of level "2".
   */
  public static int getTargetCount(Achievement achievement)
  {
    int i = 0;
    if (!achievement.type.equals(AchievementType.STANDARD))
      i = LevelCache.getInstance(TQUIZApplication.getInstance()).getLevel(achievement.getKey()).getQuizCount();
    return i;
  }

  public String getName()
  {
    // Resolved on every call rather than stored, so the text follows the app's current resources.
    return TQUIZApplication.getInstance().getResources().getString(nameResId);
  }

  public int getIconResId()
  {
    return iconResId;
  }

  public AchievementGoal getGoal()
  {
    return goal;
  }

  public int getId()
  {
    return id;
  }

  public String getKey()
  {
    return key;
  }

  public AchievementType getType()
  {
    return type;
  }
    /**
     * The goal a constant records for its level; the constants above use only SOLVED and PERFECT.
     */
    public static enum AchievementGoal {
	  	UNLOCKED,
	  	SOLVED,
	  	PERFECT;
  	}
    
  /**
   * STANDARD achievements unlock in one step with a target of 0, while INCREMENTAL ones gather
   * progress toward a level's quiz count; LocalAchievementDB accepts each type only through its
   * own method.
   */
  public static enum AchievementType {
	  	STANDARD,
	  	INCREMENTAL;
	}
}
