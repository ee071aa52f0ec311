package achievements;

import android.text.TextUtils;
import android.util.Log;

/**
 * Local state of one achievement. encode() and decode() round-trip the text form
 * {id,unlocked,progress}, e.g. {12,1,5}.
 */
public class AchievementData {
	public static final String TAG = AchievementData.class.getSimpleName();
	
	public boolean unlocked = false;
	public Achievement achievement;
	public int progress;


	/**
	 * @param unlocked
	 * @param achievement
	 * @param progress
	 */
	public AchievementData(boolean unlocked, Achievement achievement, int progress) {
		this.unlocked = unlocked;
		this.achievement = achievement;
		this.progress = progress;
	}
	
	/**
	 * decodes the specified input to a <code>AchievementData</code> instance.
	 * @param input
	 * @return the decoded instance or null if the input is invalid.
	 */
	public static AchievementData decode(String input) {
		if( TextUtils.isEmpty(input)) return null;
		if( !input.startsWith("{") || !input.endsWith("}")) return null;
		
		String toDecode = input.substring(1, input.length() - 1);
		// A body with no comma is rejected, and tokens after the third are ignored. String.split
		// drops trailing empty tokens, so "{5,1,}" yields two tokens and fails the length check.
		if( !TextUtils.isEmpty(toDecode) && toDecode.contains(",")) {
			String[] tokens = toDecode.split(",");
			if( tokens == null || tokens.length < 3 ) return null;
			for( String token : tokens) {
				if( TextUtils.isEmpty(token) ) return null;
			}
			try {
				int achId = Integer.parseInt(tokens[0]);
				int unlock = Integer.parseInt(tokens[1]);
				int progress = Integer.parseInt(tokens[2]);
				
				// Only 1 means unlocked; 0, 2 or any other number reads as locked.
				boolean unlockBool = unlock == 1;
				
				Achievement ach = Achievement.fromId(achId);
				// An id that Achievement does not know makes the whole record invalid.
				if( ach == null ) return null;
			
				return new AchievementData(unlockBool, ach, progress);
			} catch( NumberFormatException nfe ) {
				Log.e(TAG, "AchievementData.decode(): invalid number format! " + nfe);
				return null;
			}
		} else {
			return null;
		}
	}
	
	/**
	 * encodes the <code>AchievementData</code> instance. Format: {'achievementId','unlocked','progress'}.
	 * @return the encoded instance.
	 */
	public String encode() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("{");
		buffer.append(achievement.getId());
		buffer.append(",");
		buffer.append(unlocked ? 1 : 0);
		buffer.append(",");
		buffer.append(progress);
		buffer.append("}");
		return buffer.toString();
	}
	
	/**
	 * Getter for achievement.
	 * @return the achievement
	 */
	public Achievement getAchievement() {
		return achievement;
	}
	
	/**
	 * @return the progress
	 */
	public int getProgress() {
		return progress;
	}

	/**
	 * Increments the progress, limited to the target count of the achievement.
	 * @param diff
	 */
	public void incrementProgress(int diff) {
		// Only the upper bound is applied. With target 10, progress 8 and diff 5 the result is 10,
		// while a negative diff lowers progress with no floor.
		this.progress += diff;
		int maxProgress = Achievement.getTargetCount(achievement);
		if( this.progress > maxProgress ) {
			this.progress = maxProgress;
		}
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (AchievementData.class != obj.getClass())
			return false;
		AchievementData other = (AchievementData) obj;
		if (achievement != other.achievement)
			return false;
		if (progress != other.progress)
			return false;
		if (unlocked != other.unlocked)
			return false;
		return true;
	}

	/**
	 * @return true if the achievement is unlocked.
	 */
	public boolean isUnlocked() {
		return unlocked;
	}

	public void unlock() {
		this.unlocked = true;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((achievement == null) ? 0 : achievement.hashCode());
		result = prime * result + progress;
		// 1231 and 1237 are the values Boolean.hashCode returns for true and false.
		result = prime * result + (unlocked ? 1231 : 1237);
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "AchievementData [unlocked=" + unlocked + ", achievement="
				+ achievement + ", progress=" + progress + "]";
	}
}
