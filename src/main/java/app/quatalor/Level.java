package app.quatalor;

import app.hex.Score;

import java.util.HashMap;

public class Level {

	public boolean honored;
	public String levelId;
	public String name;
	public String background;
	public String picture;
	public String honoredKey;
	public HashMap<String,Quiz> quizzes;
	public Score scoreboard;

	public Level(String id, String name, String backgroundName, String pictureName){

		this.levelId = id;		
		this.name = name;
		this.background = backgroundName;
		this.picture = pictureName; 
		
		// For id "3" the key is "level.3.honored"; resetProgress removes preferences by the
		// ".honored" suffix.
		this.honoredKey = "level." + id + ".honored";
		
		this.quizzes = new HashMap<String, Quiz>();
		this.scoreboard = new Score();
	}

	// === GETTERS/SETTERS

	public String getBackground() {
		return background;
	}

	public String getLevelId() {
		return levelId;
	}
	
	public String getHonoredKey() {
		return honoredKey;
	}	
	
	public String getName() {
		return name;
	}
	
	public int getQuizCount() {
		return quizzes.size();
	}
	
	public String getPicture() {
		return picture;
	}
	
	public Quiz getQuiz(String aQuizId) {
		if (!quizzes.containsKey(aQuizId))
			return null;		
		return quizzes.get(aQuizId);
	}
	
	public String[] getQuizIds() {
		return quizzes.keySet().toArray(new String[0]);
	}
	
	public Score getScoreboard() {
		return scoreboard;
	}
	
	public boolean isHonored() {
		return honored;
	}		

	// === MUTATORS
	
	public void addQuiz(Quiz aQuiz) {		
		// A quiz whose id is already present is ignored, so the first one added wins.
		if (!quizzes.containsKey(aQuiz.getId()))
			quizzes.put(aQuiz.getId(), aQuiz);				
	}
	
	public void setHonored(boolean hNew) {
		honored = hNew;
	}		
	
	public void updateHonored() {
		
		// The level counts as completed if 
		// either (i) all Quizzes of the level are completed
		// or (ii) there are at least 2 stars per Quiz
		boolean complete = true; // until a quiz proves otherwise
		
		// Cleared first so each call rebuilds the totals from the quizzes alone.
		scoreboard.reset();
		for (Quiz aQuiz : quizzes.values()) {			
			
			// Update Level score ... which is basically the accumulation of quiz results
			Score scoreboardQuiz = aQuiz.getScoreboard();			
			scoreboard.add(scoreboardQuiz);
			
			// Does this Quiz realize completeness yet?
			complete &= scoreboardQuiz.isCompleted();
		}
		
		// Enough stars count as completion as well
		boolean completeByStars = complete || scoreboard.getStars() >= quizzes.size() * 2;
		
		// Update companion attributes
		scoreboard.setCompleted(completeByStars);
		// Flagged only when every quiz is completed. With 5 quizzes, 10 stars also mark the level
		// completed. With no quizzes both flags end up true.
		scoreboard.setFlagged(complete);
	}
}
