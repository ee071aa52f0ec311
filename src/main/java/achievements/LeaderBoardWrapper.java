package achievements;

import android.text.TextUtils;

import angel.tantrix.activities.R;
import angel.tantrix.activities.TQUIZApplication;

/**
 * Class used the store leaderboard data.
 *
 */
public class LeaderBoardWrapper {
	/**
	 * Each id string must equal a level id, since updateScore looks a leaderboard up with
	 * level.getLevelId(). A level whose id is not listed gets no leaderboard.
	 */
	public static enum LeaderBoard {
		// Levels:
		WARMUP(R.string.leaderboard_warm_up, "1"),
		EASY(R.string.leaderboard_easy, "2"),
		PETERS(R.string.leaderboard_peters_level, "3"),
		COCKTAIL(R.string.leaderboard_cocktail, "4"),
		PYRAMIDS(R.string.leaderboard_pyramids, "5"),
		ANIMALS(R.string.leaderboard_animals, "6"),
		LOOPS(R.string.leaderboard_loops, "7"),
		CHEESE(R.string.leaderboard_cheese, "8"),
		SPAGHETTI(R.string.leaderboard_spaghetti, "9");
		
		public int nameResId;
		public String leaderBoardId;
		
		private LeaderBoard(int nameStrId, String leaderBoardId) {
			this.nameResId = nameStrId;
			this.leaderBoardId = leaderBoardId;
		}

		/**
		 * Returns the leaderboard with the specified id.
		 * @param id
		 * @return the leaderboard or null if there is none with that id.
		 */
		public static LeaderBoard fromId(String id) {
			if (TextUtils.isEmpty(id)) return null;
			
			for( LeaderBoard value : values() ) {
				if( id.equals(value.getId())) return value;
			}
			
			return null;
		}

		/**
		 * Returns the name of the leaderboard.
		 * @return the string resolved from nameResId
		 */
		public String getName() {
			// Needs the application instance. updateScore and loadLeaderBoardScore pass this
			// resolved string, not the id, to the games client.
			return TQUIZApplication.getInstance().getResources().getString(nameResId);
		}

		/**
		 * Getter for leaderBoardId.
		 * @return the leaderBoardId
		 */
		public String getId() {
			return leaderBoardId;
		}
	}

	public LeaderBoard leaderBoardData;
	
	// Score stored at Google services.
	public long scoreAtGoogle;

	/**
	 * A wrapper exists only for leaderboards whose score was loaded or uploaded.
	 * GoogleApiManager.getScoreAtGoogle returns -1 for the rest.
	 */
	public LeaderBoardWrapper(LeaderBoard leaderBoardData, long scoreAtGoogle) {
		this.leaderBoardData = leaderBoardData;
		this.scoreAtGoogle = scoreAtGoogle;
	}

	/**
	 * Getter for leaderBoardData.
	 * @return the leaderBoardData
	 */
	public LeaderBoard getLeaderBoardData() {
		return leaderBoardData;
	}

	/**
	 * @return the id of the leaderboard.
	 */
	public String getLeaderBoardId() {
		return leaderBoardData.getId();
	}

	/**
	 * @return the score stored at Google services.
	 */
	public long getScoreAtGoogle() {
		return scoreAtGoogle;
	}

	/**
	 * @param scoreAtGoogle the scoreAtGoogle to set
	 */
	public void setScoreAtGoogle(long scoreAtGoogle) {
		this.scoreAtGoogle = scoreAtGoogle;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "LeaderBoardWrapper [leaderBoardData=" + leaderBoardData
				+ ", scoreAtGoogle=" + scoreAtGoogle + "]";
	}
}
