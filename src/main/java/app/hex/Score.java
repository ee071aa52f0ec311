/*
 * Holds the result of one quiz or a running total: counters and flags, a comma-separated text form
 * for storage, a copy constructor and add for totals, and a time score derived from tile count and
 * elapsed milliseconds. serialize and parse pair up over ten fields. flagged is not part of the
 * text, so it comes back false after parse.
 */
package app.hex;

import java.util.StringTokenizer;

public class Score {

	/**
	 * Serial of a fresh Score: all counters 0, completed false, locked true.
	 */
	public static String	EMPTY_SERIAL	= new Score().serialize();

	public int				stars;
	public int				score;
	public int				milliSeconds;
	public int				timeBonus;
	public int				solutionBonus;
	public int				numberOfTiles;
	public int				movesFromTable;
	public boolean			completed;
	public boolean			flagged;
	public boolean			locked;
	public int				wrongMoves;

	/**
	 * Reads fields in serialize's order. A missing token throws NoSuchElementException and a
	 * non-number throws NumberFormatException, while Boolean.parseBoolean turns anything but
	 * "true" (any case) into false.
	 */
	public static Score parse(final String serial){
		Score score = new Score();
		StringTokenizer tokens = new StringTokenizer(serial, ",");

		score.stars = Integer.parseInt(tokens.nextToken());
		score.score = Integer.parseInt(tokens.nextToken());
		score.milliSeconds = Integer.parseInt(tokens.nextToken());
		score.timeBonus = Integer.parseInt(tokens.nextToken());
		score.solutionBonus = Integer.parseInt(tokens.nextToken());
		score.numberOfTiles = Integer.parseInt(tokens.nextToken());
		score.movesFromTable = Integer.parseInt(tokens.nextToken());
		score.wrongMoves = Integer.parseInt(tokens.nextToken());

		score.completed = Boolean.parseBoolean(tokens.nextToken());
		score.locked = Boolean.parseBoolean(tokens.nextToken());

		return score;
	}

	/**
	 * New scores start unfinished, unflagged and locked.
	 */
	public Score(){
		reset();
		this.completed = false;
		this.flagged = false;
		this.locked = true;
	}

	/**
	 * Sums the counters in place and returns this for chaining; completed, flagged and locked are
	 * left as they were.
	 */
	public Score add(final Score score){
		stars += score.stars;
		this.score = this.score + score.score;
		milliSeconds = this.milliSeconds + score.milliSeconds;
		this.timeBonus = this.timeBonus + score.timeBonus;
		this.solutionBonus = this.solutionBonus + score.solutionBonus;
		this.numberOfTiles = this.numberOfTiles + score.numberOfTiles;
		movesFromTable = movesFromTable + score.movesFromTable;
		wrongMoves = wrongMoves + score.wrongMoves;
		return this;
	}

	public int computeScoreFromTime(){

		// Up to one tile scores 0, which also keeps 3n²−4n+1 = (3n−1)(n−1) in the divisor nonzero.
		// Times below one second count as one second, so dividing by the seconds stays finite.
		if (numberOfTiles <= 1)
			return 0;

		int time = this.milliSeconds;

		if (time < 1000)
			time = 1000;

		// The result is 5·2^exponent truncated to int. When the seconds equal 3·n², the first
		// factor vanishes and the score is 5, e.g. 2 tiles in 12 s.
		double n = (double) numberOfTiles;
		double timeBonus = (double) time / 1000;

		// Time score from the number of tiles n and the seconds spent (at least 1)
		int score = ((int) (Math.pow(2,
									 ((n * n * 3.0d - timeBonus)
									  * (Math.log(4.0d) * n * (n * n - timeBonus)
									     - (3.0d * n - 1.0d) * (n - timeBonus) * Math.log(n + 1.0d)))
									 / (n * 2.0d * (n * n * 3.0d - n * 4.0d + 1.0d) * timeBonus * Math.log(2.0d))
							 )
					* 5));
		return score;
	}

	public String serialize(){
		return stars
				+ "," + score
				+ "," + milliSeconds
				+ "," + timeBonus
				+ "," + solutionBonus
				+ "," + numberOfTiles
				+ "," + movesFromTable
				+ "," + wrongMoves
				+ "," + completed
				+ "," + locked;
	}

	public int getMilliSeconds(){
		return milliSeconds;
	}

	public int getScore(){
		return score;
	}

	/**
	 * @return the stars
	 */
	public int getStars(){
		return stars;
	}

	/**
	 * Clears only the counters; completed, flagged and locked keep their values.
	 */
	public void reset(){
		this.stars = 0;
		this.score = 0;
		this.milliSeconds = 0;
		this.timeBonus = 0;
		this.solutionBonus = 0;
		this.numberOfTiles = 0;
		this.movesFromTable = 0;
		this.wrongMoves = 0;
	}

	public boolean isCompleted(){
		return completed;
	}

	public boolean isFlagged(){
		return flagged;
	}

	/**
	 * @param completed
	 *            the completed to set
	 */
	public void setCompleted(boolean completed){
		this.completed = completed;
	}

	public void setFlagged(boolean flagged){
		this.flagged = flagged;
	}

	public void setLocked(boolean locked){
		this.locked = locked;
	}

	public void setMilliSeconds(int milliSec){
		this.milliSeconds = milliSec;
	}

	@Override
	public String toString(){
		return "Score [stars=" + stars + ", score=" + score + ", milliSeconds=" + milliSeconds + ", timeBonus=" + timeBonus + ", solutionBonus=" + solutionBonus + ", movesFromTable=" + movesFromTable + ", completed=" + completed + ", locked=" + locked + ", wrongMoves=" + wrongMoves + ", numberOfTiles=" + numberOfTiles + "]";
	}

	/**
	 * Copies every field, including flagged, which serialize drops.
	 */
	public Score(Score score){
		this.stars = score.stars;
		this.score = score.score;
		this.milliSeconds = score.milliSeconds;
		this.timeBonus = score.timeBonus;
		this.solutionBonus = score.solutionBonus;
		this.numberOfTiles = score.numberOfTiles;
		this.movesFromTable = score.movesFromTable;
		this.completed = score.completed;
		this.flagged = score.flagged;
		this.locked = score.locked;
		this.wrongMoves = score.wrongMoves;
	}

}
