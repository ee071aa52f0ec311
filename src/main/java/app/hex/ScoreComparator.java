/*
 * Orders scores ascending by points, and on equal points puts the longer time first; equal points
 * and times compare as 0.
 */
package app.hex;

import java.io.Serializable;
import java.util.Comparator;

public class ScoreComparator implements Comparator<Score>, Serializable {


	@Override
	public int compare(Score left, Score right){

		if (left.getScore() < right.getScore())
			return -1;
		if (left.getScore() > right.getScore())
			return 1;
		if (left.getMilliSeconds() > right.getMilliSeconds())
			return -1;
		if (left.getMilliSeconds() < right.getMilliSeconds())
			return 1;

		return 0;
	}
}
