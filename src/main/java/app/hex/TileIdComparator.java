/*
 * Sorts tiles ascending by number; equal numbers compare as 0, e.g. 3 and 5 give -2.
 */
package app.hex;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders tiles by their number.
 */
public class TileIdComparator implements Comparator<RingState>, Serializable {

	@Override
	public int compare(RingState t1, RingState t2){

		return t1.number - t2.number;
	}

}
