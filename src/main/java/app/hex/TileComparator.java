package app.hex;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders tiles by the distances of their links.
 * 
 * Tiles without a contradicting direction compare as equal.
 */
public class TileComparator implements Comparator<RingState>, Serializable {

	@Override
	public int compare(RingState t1, RingState t2){

		// When exactly one number is 0, only directions where both tiles have differing nonzero
		// distances decide.
		if (t1.number == 0 && t2.number != 0 || t1.number != 0 && t2.number == 0){

			int i = 0;

			for (i = 0; i < 6; i++){
				if (t1.distanceAt(i) != 0 && t2.distanceAt(i) != 0 && t1.distanceAt(i) != t2.distanceAt(i))
					break;
			}

			// With no deciding direction the tiles compare equal, even if other distances differ.
			if (i >= 6)
				return 0;
			else if (t1.distanceAt(i) < t2.distanceAt(i))
				return -1;
			else
				return 1;

		} else if (t1.number == 0 || t2.number == 0){

			// Stop at the first direction whose distances differ and where the tile
			// without a link there has two different set colors at the other link's ends
			int i = 0;
			for (i = 0; i < 6; i++){
				if (t1.distanceAt(i) != t2.distanceAt(i)){
					if (t1.distanceAt(i) == 0){
						if (t1.colorAt(i) != Color.UNDEF && t1.colorAt((i + 6 + t2.distanceAt(i)) % 6) != Color.UNDEF && t1.colorAt(i) != t1.colorAt((i + 6 + t2.distanceAt(i)) % 6)){
							break;
						}
					}
					if (t2.distanceAt(i) == 0){
						if (t2.colorAt(i) != Color.UNDEF && t2.colorAt((i + 6 + t1.distanceAt(i)) % 6) != Color.UNDEF && t2.colorAt(i) != t2.colorAt((i + 6 + t1.distanceAt(i)) % 6)){
							break;
						}
					}
				}
			}

			if (i >= 6)
				return 0;
			else if (t1.distanceAt(i) < t2.distanceAt(i))
				return -1;
			else
				return 1;

		}

		// When both numbers are nonzero, the first differing distance decides, e.g. 1 against -2
		// returns 1.
		int i = 0;

		for (i = 0; i < 6; i++){
			if (t1.distanceAt(i) != t2.distanceAt(i))
				break;
		}

		if (i >= 6)
			return 0;
		else {
			if (t1.distanceAt(i) < t2.distanceAt(i))
				return -1;
			else
				return 1;
		}

	}

}
