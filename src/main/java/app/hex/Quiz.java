/*
 * Tracks the current level and quiz ids and picks the next quiz to play. advance tries nextQuizId,
 * then nextLevelId for the next unflagged level, then plain next-in-order. It reads level and
 * levelParser, so both must be set before advance runs.
 */
package app.hex;

import app.quatalor.Level;
import app.quatalor.LevelCache;

/**
 * Keeps the current level and quiz and finds the next one to play.
 */
public class Quiz {

	public LevelCache	levelParser;

	public int			levelCount;
	public int			levelId;
	public int			quizId;

	public String		savedQuiz;
	public String		historyPreferences;
	public boolean		fromQR			= false;
	public long			startTime		= 0;
	public Level		level;
	public boolean		completed		= false;
	public int			stars			= 0;

	public Level getLevel(){
		return this.level;
	}

	/**
	 * Steps up from levelId, wrapping to 1 at the last level or when the loaded level is not
	 * completed, and loads each candidate into level. Returns -1 if it comes back to a flagged
	 * levelId.
	 */
	public int nextLevelId(int selectedLevelId){

		int id = levelId;

		do {
			if (id < levelParser.getLevelCount() && level.getScoreboard().isCompleted()){
				id++;
			} else {
				id = 1;
			}

			level = levelParser.getLevel(String.valueOf(id));
			level.updateHonored();
		} while (id != levelId && level.getScoreboard().isFlagged());

		if (id == levelId && level.getScoreboard().isFlagged()){
			return -1;
		}

		return id;
	}

	/**
	 * Cycles past completed quizzes until it reaches quizId, which yields -1. Example: with 3
	 * quizzes, quizId 2 and quiz 3 completed, it goes 2, 3, 1 and returns 1.
	 */
	public int nextQuizId(int selectedQuizId){

		int id = selectedQuizId;

		do {
			if (id < level.getQuizCount()){
				id++;
			} else {
				id = 1;
			}
		} while (id != quizId && level.getQuiz("" + id).getScoreboard().isCompleted());

		if (id == quizId){
			return -1;
		}
		return id;
	}

	public void clear(){
		level = null;
		levelParser = null;
		savedQuiz = null;
		historyPreferences = null;
	}

	public void advance(){

		completed = false;
		stars = 0;

		int qID = quizId;
		int lID = levelId;

		quizId = nextQuizId(qID);

		if (quizId < 0){
			this.levelId = nextLevelId(this.levelId);

			if (this.levelId > 0){
				quizId = nextQuizId(this.level.getQuizCount());
			}
		}

		// Fallback: restore the old level and take the next quiz, wrapping to quiz 1 of the next
		// level.
		if (quizId < 0){
			this.level = this.levelParser.getLevel(String.valueOf(lID));
			this.levelId = lID;
			if (qID < this.level.getQuizCount()){
				quizId = qID + 1;
			} else {
				if (levelId < this.levelParser.getLevelCount()){
					this.levelId++;
				} else {
					this.levelId = 1;
				}
				this.level = this.levelParser.getLevel(String.valueOf(levelId));
				quizId = 1;
			}

		}

		// completed and stars keep their reset values if the quiz or its scoreboard is null.
		if (quizId > 0){
			app.quatalor.Quiz quiz = this.level.getQuiz("" + quizId);
			if ((quiz != null)){
				Score scoreboard = quiz.getScoreboard();
				if (scoreboard != null){
					this.completed = scoreboard.isCompleted();
					this.stars = scoreboard.getStars();
				}
			}
		}
	}

	@Override
	public String toString(){
		return "TQuiz [mLevelParser=" + levelParser
								+ ", mNumberOfLevels=" + levelCount
								+ ", mLevelID=" + levelId
								+ ", mQuizID=" + quizId
								+ ", mLevel=" + level
								+ ", mSavedQuiz=" + savedQuiz
								+ ", mHistoryPreferences=" + historyPreferences
								+ ", mFromQR=" + fromQR
								+ ", mStartTime=" + startTime
								+ "]";
	}

}
