package app.quatalor;

import app.hex.Score;

import java.util.ArrayList;

/**
 * A quiz of one level, holding its hints and score. Preference keys are derived from the level and
 * quiz ids.
 */
public class Quiz {
	
	public int hintCount = 0;
	public int hintIndex = 0;
	public String levelId;
	public String id;
	public String table;
	public String tiles;
	public String scorePreferenceName;
	public String solutionPreferenceName;
	public String solutionEncoded;
	public ArrayList<Hint> hints;
	public Score scoreboard;
	
	public Quiz(String levelId, String quizId, String quizTable, String quizTiles) {
		
		this.levelId = levelId;
		this.id = quizId;
		this.table = quizTable;
		this.tiles = quizTiles;		
		
		// Generate preference names
		this.scorePreferenceName = this.levelId + "." + this.id + ".score";
		// For level "2", quiz "7", the keys are "2.7.score" and "2.7.solution". resetProgress
		// finds them by these suffixes.
		this.solutionPreferenceName = this.levelId + "." + this.id + ".solution";
		
		// Solution
		this.solutionEncoded = null; // not known yet
		
		// Hints in general
		hints = new ArrayList<Hint>();
		
		// The quiz has definitely no stars at this time
		this.scoreboard = new Score();
	}

	// === ACCESSORS
	
	public String getId() {
		return id;
	}
	
	public String getLevelId() {
		return levelId;
	}
	
	public String getTable() {
		return table;
	}
	
	public String getTiles() {
		return tiles;
	}		
	
	// === MUTATORS
	
	public void addHint(Hint newHint) {
		hints.add(newHint);
		// hintCount is kept equal to hints.size(), and nextHint uses it to detect the end.
		++hintCount;
	}
	
	/** 
	 * A quiz wants to start circular iteration through a list of hints 
	 * @return the first hint
	 */
	public Hint firstHint() {
		
		// There are no hints in this quiz
		if (hintCount == 0)
			return null;
		
		// hintIndex is not moved, so the next nextHint call can return this same hint.
		return hints.get(0);
	}
	
	/**
	 * A quiz wants to take a hint from the circular collection 
	 * @param stopAtEnd decides if iteration starts over the circular collection
	 * of hints, on reaching the last element, or stops right away at the end
	 * @return the next hint or null if implied by 'stopAtEnd'
	 */
	public Hint nextHint(boolean stopAtEnd) {
	
		// There are no hints in this quiz
		if (hintCount == 0)
			return null;
		
		// End of the collection reached: wrap around
		if (hintIndex == hintCount) {
			// With 3 hints, calls return hints 0, 1 and 2. The fourth call returns null if
			// stopAtEnd is set, or hint 0 otherwise. The index resets either way, so the following
			// call starts over.
			hintIndex = 0;
			if (stopAtEnd)
				return null;
		}
		return hints.get(hintIndex++);
	}
	
	public int getHintCount() {
		return hintCount;
	}
	
	public Score getScoreboard() {
		return scoreboard;
	}
	
	public String getScorePreferenceName() {
		return scorePreferenceName;
	}
	
	public String getSolutionEncoded() {
		return solutionEncoded;
	}	
	
	public String getSolutionPreferenceName() {
		return solutionPreferenceName;
	}
	
	public void setScoreboard(Score newScore) {
		this.scoreboard = newScore;
	}
	
	public void setSolutionEncoded(String newSolution) {
		this.solutionEncoded = newSolution;
	}
	
	@Override
	public String toString() {
		return "Quiz [mLevelId=" + levelId + ", mId=" + id + ", mTable=" + table + ", mTiles=" + tiles + ", mHints="
				+ hints + ", mScorePreferenceName=" + scorePreferenceName + ", mSolutionPreferenceName="
				+ solutionPreferenceName + ", mSolutionEncoded=" + solutionEncoded + ", mScoreData=" + scoreboard
				+ ", mNoOfHints=" + hintCount + ", mIndexOfHints=" + hintIndex + "]";
	}
}
