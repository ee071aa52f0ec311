/*
 * Models a ring of six colored cells that can be turned: colors stay in a fixed array and every
 * positional read goes through the offset, so rotating never moves data. A static table of 64
 * rings numbered 1 to 64, built by the content constructor, supplies color layouts with a pattern
 * type and three side colors. The content constructor resets defaults, fills the colors and then
 * computes each cell's signed distance to another cell of the same color. matches compares a
 * visible cell with the facing cell of a neighbouring ring, and saveOffset and restoreOffset let a
 * caller try a rotation and go back. After release drops the arrays, the instance can no longer be
 * read.
 */
package app.hex;

/**
 * Every entry of ALL passes through the content constructor, so each starts locked, at offset 0,
 * with distances filled and all colorCounts zero. They are shared static instances with public
 * mutable fields, so a change to any of them is seen by every reader of ALL.
 */
public class RingState {

	// Predefined ring states
	public static final RingState[] ALL = {
	    new RingState(1, TileType.SINT, new Color[] { Color.YELLOW,  Color.YELLOW,  Color.BLUE,    Color.RED,     Color.BLUE,    Color.RED },    new Color[] { Color.YELLOW, Color.BLUE, Color.RED }),
	    new RingState(2, TileType.BRID, new Color[] { Color.RED,     Color.RED,     Color.BLUE,    Color.YELLOW,  Color.YELLOW,  Color.BLUE }, new Color[] { Color.RED, Color.BLUE, Color.YELLOW }),
	    new RingState(3, TileType.ROND, new Color[] { Color.BLUE,    Color.BLUE,    Color.YELLOW,  Color.YELLOW,  Color.RED,     Color.RED },    new Color[] { Color.BLUE, Color.YELLOW, Color.RED }),
	    new RingState(4, TileType.CHIN, new Color[] { Color.RED,     Color.YELLOW,  Color.BLUE,    Color.YELLOW,  Color.RED,     Color.BLUE },   new Color[] { Color.YELLOW, Color.BLUE, Color.RED } ),
	    new RingState(5, TileType.BRID, new Color[] { Color.BLUE,    Color.BLUE,    Color.RED,     Color.YELLOW,  Color.YELLOW,  Color.RED },    new Color[] { Color.BLUE, Color.RED, Color.YELLOW }),
	    new RingState(6, TileType.CHIN, new Color[] { Color.BLUE,    Color.RED,     Color.YELLOW,  Color.RED,     Color.BLUE,    Color.YELLOW }, new Color[] { Color.RED, Color.YELLOW, Color.BLUE }),
	    new RingState(7, TileType.SINT, new Color[] { Color.BLUE,    Color.BLUE,    Color.YELLOW,  Color.RED,     Color.YELLOW,  Color.RED },    new Color[] { Color.BLUE, Color.YELLOW, Color.RED }),
	    new RingState(8, TileType.SINT, new Color[] { Color.BLUE,    Color.BLUE,    Color.RED,     Color.YELLOW,  Color.RED,     Color.YELLOW}, new Color[] { Color.BLUE, Color.RED, Color.YELLOW }),
	    new RingState(9, TileType.CHIN, new Color[] { Color.BLUE,    Color.YELLOW,  Color.RED,     Color.YELLOW,  Color.BLUE,    Color.RED },    new Color[] { Color.YELLOW, Color.RED, Color.BLUE }),
	   new RingState(10, TileType.SINT, new Color[] { Color.YELLOW,  Color.YELLOW,  Color.RED,     Color.BLUE,    Color.RED,     Color.BLUE },   new Color[] { Color.YELLOW, Color.RED, Color.BLUE }),
	   new RingState(11, TileType.SINT, new Color[] { Color.RED,     Color.RED,     Color.BLUE,    Color.YELLOW,  Color.BLUE,    Color.YELLOW }, new Color[] { Color.RED, Color.BLUE, Color.YELLOW }),
	   new RingState(12, TileType.SINT, new Color[] { Color.RED,     Color.RED,     Color.YELLOW,  Color.BLUE,    Color.YELLOW,  Color.BLUE },   new Color[] { Color.RED, Color.YELLOW, Color.BLUE }),
	   new RingState(13, TileType.BRID, new Color[] { Color.BLUE,    Color.BLUE,    Color.YELLOW,  Color.RED,     Color.RED,     Color.YELLOW }, new Color[] { Color.BLUE, Color.YELLOW, Color.RED }),
	   new RingState(14, TileType.ROND, new Color[] { Color.BLUE,    Color.BLUE,    Color.RED,     Color.RED,     Color.YELLOW,  Color.YELLOW },  new Color[] { Color.BLUE, Color.RED, Color.YELLOW }), 
	   new RingState(15, TileType.BRID, new Color[] { Color.GREEN,   Color.GREEN,   Color.RED,     Color.YELLOW,  Color.YELLOW,  Color.RED },    new Color[] { Color.GREEN, Color.RED, Color.YELLOW } ),
	   new RingState(16, TileType.BRID, new Color[] { Color.GREEN,   Color.GREEN,   Color.YELLOW,  Color.RED,     Color.RED,     Color.YELLOW }, new Color[] { Color.GREEN, Color.YELLOW, Color.RED }), 
	   new RingState(17, TileType.SINT, new Color[] { Color.YELLOW,  Color.YELLOW,  Color.GREEN,   Color.RED,     Color.GREEN,   Color.RED },    new Color[] { Color.YELLOW, Color.GREEN, Color.RED }), 
	   new RingState(18, TileType.SINT, new Color[] { Color.YELLOW,  Color.YELLOW,  Color.RED,     Color.GREEN,   Color.RED,     Color.GREEN },  new Color[] { Color.YELLOW, Color.RED, Color.GREEN }), 
	   new RingState(19, TileType.SINT, new Color[] { Color.RED,     Color.RED,     Color.GREEN,   Color.YELLOW,  Color.GREEN,   Color.YELLOW }, new Color[] { Color.RED, Color.GREEN, Color.YELLOW }), 
	   new RingState(20, TileType.SINT, new Color[] { Color.RED,     Color.RED,     Color.YELLOW,  Color.GREEN,   Color.YELLOW,  Color.GREEN },  new Color[] { Color.RED, Color.YELLOW, Color.GREEN }), 
	   new RingState(21, TileType.ROND, new Color[] { Color.GREEN,   Color.GREEN,   Color.RED,     Color.RED,     Color.YELLOW,  Color.YELLOW },  new Color[] { Color.GREEN, Color.RED, Color.YELLOW } ), 
	   new RingState(22, TileType.BRID, new Color[] { Color.RED,     Color.RED,     Color.GREEN,   Color.YELLOW,  Color.YELLOW,  Color.GREEN },  new Color[] { Color.RED, Color.GREEN, Color.YELLOW } ), 
	    new RingState(23, TileType.ROND, new Color[] { Color.GREEN,   Color.GREEN,   Color.YELLOW,  Color.YELLOW,  Color.RED,     Color.RED },    new Color[] { Color.GREEN, Color.YELLOW, Color.RED } ), 
	    new RingState(24, TileType.BRID, new Color[] { Color.GREEN,   Color.GREEN,   Color.BLUE,    Color.RED,     Color.RED,     Color.BLUE },   new Color[] { Color.GREEN, Color.BLUE, Color.RED } ), 
	    new RingState(25, TileType.ROND, new Color[] { Color.BLUE,    Color.BLUE,    Color.GREEN,   Color.GREEN,   Color.RED,     Color.RED },    new Color[] { Color.BLUE, Color.GREEN, Color.RED } ), 
	    new RingState(26, TileType.BRID, new Color[] { Color.BLUE,    Color.BLUE,    Color.GREEN,   Color.RED,     Color.RED,     Color.GREEN },  new Color[] { Color.BLUE, Color.GREEN, Color.RED } ), 
	    new RingState(27, TileType.SINT, new Color[] { Color.RED,     Color.RED,     Color.BLUE,    Color.GREEN,   Color.BLUE,    Color.GREEN },  new Color[] { Color.RED, Color.BLUE, Color.GREEN } ), 
	    new RingState(28, TileType.ROND, new Color[] { Color.BLUE,    Color.BLUE,    Color.RED,     Color.RED,     Color.GREEN,   Color.GREEN },   new Color[] { Color.BLUE, Color.RED, Color.GREEN } ), 
	    new RingState(29, TileType.SINT, new Color[] { Color.RED,     Color.RED,     Color.GREEN,   Color.BLUE,    Color.GREEN,   Color.BLUE },   new Color[] { Color.RED, Color.GREEN, Color.BLUE } ), 
	    new RingState(30, TileType.BRID, new Color[] { Color.BLUE,    Color.BLUE,    Color.RED,     Color.GREEN,   Color.GREEN,   Color.RED },    new Color[] { Color.BLUE, Color.RED, Color.GREEN } ), 
	    new RingState(31, TileType.SINT, new Color[] { Color.GREEN,   Color.GREEN,   Color.RED,     Color.YELLOW,  Color.RED,     Color.YELLOW }, new Color[] { Color.GREEN, Color.RED, Color.YELLOW } ), 
	    new RingState(32, TileType.CHIN, new Color[] { Color.RED,     Color.YELLOW,  Color.GREEN,   Color.YELLOW,  Color.RED,     Color.GREEN },  new Color[] { Color.YELLOW, Color.GREEN, Color.RED } ), 
	    new RingState(33, TileType.SINT, new Color[] { Color.GREEN,   Color.GREEN,   Color.YELLOW,  Color.RED,     Color.YELLOW,  Color.RED },    new Color[] { Color.GREEN, Color.YELLOW, Color.RED } ), 
	    new RingState(34, TileType.CHIN, new Color[] { Color.GREEN,   Color.YELLOW,  Color.RED,     Color.YELLOW,  Color.GREEN,   Color.RED },    new Color[] { Color.YELLOW, Color.RED, Color.GREEN } ), 
	    new RingState(35, TileType.CHIN, new Color[] { Color.GREEN,   Color.RED,     Color.YELLOW,  Color.RED,     Color.GREEN,   Color.YELLOW }, new Color[] { Color.RED, Color.YELLOW, Color.GREEN } ), 
	    new RingState(36, TileType.SINT, new Color[] { Color.GREEN,   Color.GREEN,   Color.RED,     Color.BLUE,    Color.RED,     Color.BLUE },   new Color[] { Color.GREEN, Color.RED, Color.BLUE } ), 
	    new RingState(37, TileType.SINT, new Color[] { Color.BLUE,    Color.BLUE,    Color.GREEN,   Color.RED,     Color.GREEN,   Color.RED },    new Color[] { Color.BLUE, Color.GREEN, Color.RED } ), 
	    new RingState(38, TileType.SINT, new Color[] { Color.BLUE,    Color.BLUE,    Color.RED,     Color.GREEN,   Color.RED,     Color.GREEN },  new Color[] { Color.BLUE, Color.RED, Color.GREEN } ), 
	    new RingState(39, TileType.CHIN, new Color[] { Color.BLUE,    Color.RED,     Color.GREEN,   Color.RED,     Color.BLUE,    Color.GREEN },  new Color[] { Color.RED, Color.GREEN, Color.BLUE } ), 
	    new RingState(40, TileType.CHIN, new Color[] { Color.GREEN,   Color.RED,     Color.BLUE,    Color.RED,     Color.GREEN,   Color.BLUE },   new Color[] { Color.RED, Color.BLUE, Color.GREEN } ), 
	    new RingState(41, TileType.SINT, new Color[] { Color.GREEN,   Color.GREEN,   Color.BLUE,    Color.RED,     Color.BLUE,    Color.RED },    new Color[] { Color.GREEN, Color.BLUE, Color.RED } ), 
	    new RingState(42, TileType.CHIN, new Color[] { Color.BLUE,    Color.GREEN,   Color.RED,     Color.GREEN,   Color.BLUE,    Color.RED },    new Color[] { Color.GREEN, Color.RED, Color.BLUE } ), 
	    new RingState(43, TileType.ROND, new Color[] { Color.BLUE,    Color.BLUE,    Color.YELLOW,  Color.YELLOW,  Color.GREEN,   Color.GREEN },   new Color[] { Color.BLUE, Color.YELLOW, Color.GREEN } ), 
	    new RingState(44, TileType.CHIN, new Color[] { Color.BLUE,    Color.GREEN,   Color.YELLOW,  Color.GREEN,   Color.BLUE,    Color.YELLOW }, new Color[] { Color.GREEN, Color.YELLOW, Color.BLUE } ), 
	    new RingState(45, TileType.ROND, new Color[] { Color.BLUE,    Color.BLUE,    Color.GREEN,   Color.GREEN,   Color.YELLOW,  Color.YELLOW }, new Color[] { Color.BLUE, Color.GREEN, Color.YELLOW } ), 
	    new RingState(46, TileType.SINT, new Color[] { Color.GREEN,   Color.GREEN,   Color.BLUE,    Color.YELLOW,  Color.BLUE,    Color.YELLOW }, new Color[] { Color.GREEN, Color.BLUE, Color.YELLOW } ), 
	    new RingState(47, TileType.BRID, new Color[] { Color.BLUE,    Color.BLUE,    Color.YELLOW,  Color.GREEN,   Color.GREEN,   Color.YELLOW }, new Color[] { Color.BLUE, Color.YELLOW, Color.GREEN } ), 
	    new RingState(48, TileType.BRID, new Color[] { Color.GREEN,   Color.GREEN,   Color.BLUE,    Color.YELLOW,  Color.YELLOW,  Color.BLUE },   new Color[] { Color.GREEN, Color.BLUE, Color.YELLOW } ), 
	    new RingState(49, TileType.BRID, new Color[] { Color.BLUE,    Color.BLUE,    Color.GREEN,   Color.YELLOW,  Color.YELLOW,  Color.GREEN },  new Color[] { Color.BLUE, Color.GREEN, Color.YELLOW } ), 
	    new RingState(50, TileType.CHIN, new Color[] { Color.GREEN,   Color.YELLOW,  Color.BLUE,    Color.YELLOW,  Color.GREEN,   Color.BLUE },   new Color[] { Color.YELLOW, Color.BLUE, Color.GREEN } ), 
	    new RingState(51, TileType.CHIN, new Color[] { Color.BLUE,    Color.YELLOW,  Color.GREEN,   Color.YELLOW,  Color.BLUE,    Color.GREEN },  new Color[] { Color.YELLOW, Color.GREEN, Color.BLUE } ), 
	    new RingState(52, TileType.SINT, new Color[] { Color.GREEN,   Color.GREEN,   Color.YELLOW,  Color.BLUE,    Color.YELLOW,  Color.BLUE },   new Color[] { Color.GREEN, Color.YELLOW, Color.BLUE } ), 
	    new RingState(53, TileType.SINT, new Color[] { Color.YELLOW,  Color.YELLOW,  Color.GREEN,   Color.BLUE,    Color.GREEN,   Color.BLUE },   new Color[] { Color.YELLOW, Color.GREEN, Color.BLUE } ), 
	   new RingState(54, TileType.SINT, new Color[] { Color.YELLOW,  Color.YELLOW,  Color.BLUE,    Color.GREEN,   Color.BLUE,    Color.GREEN },  new Color[] { Color.YELLOW, Color.BLUE, Color.GREEN } ), 
	    new RingState(55, TileType.SINT, new Color[] { Color.BLUE,    Color.BLUE,    Color.GREEN,   Color.YELLOW,  Color.GREEN,   Color.YELLOW }, new Color[] { Color.BLUE, Color.GREEN, Color.YELLOW } ), 
	   new RingState(56, TileType.SINT, new Color[] { Color.BLUE,    Color.BLUE,    Color.YELLOW,  Color.GREEN,   Color.YELLOW,  Color.GREEN },  new Color[] { Color.BLUE, Color.YELLOW, Color.GREEN } ), 
	    new RingState(57, TileType.TINT, new Color[] { Color.YELLOW,  Color.BLUE,    Color.RED,     Color.YELLOW,  Color.BLUE,    Color.RED },    new Color[] { Color.YELLOW, Color.BLUE, Color.RED } ), 
	    new RingState(58, TileType.TINT, new Color[] { Color.YELLOW,  Color.RED,     Color.BLUE,    Color.YELLOW,  Color.RED,     Color.BLUE },   new Color[] { Color.YELLOW, Color.RED, Color.BLUE } ), 
	    new RingState(59, TileType.TINT, new Color[] { Color.YELLOW,  Color.BLUE,    Color.GREEN,   Color.YELLOW,  Color.BLUE,    Color.GREEN },  new Color[] { Color.YELLOW, Color.BLUE, Color.GREEN } ), 
	    new RingState(60, TileType.TINT, new Color[] { Color.YELLOW,  Color.GREEN,   Color.BLUE,    Color.YELLOW,  Color.GREEN,   Color.BLUE },   new Color[] { Color.YELLOW, Color.GREEN, Color.BLUE } ), 
	    new RingState(61, TileType.TINT, new Color[] { Color.YELLOW,  Color.RED,     Color.GREEN,   Color.YELLOW,  Color.RED,     Color.GREEN },  new Color[] { Color.YELLOW, Color.RED, Color.GREEN } ), 
	    new RingState(62, TileType.TINT, new Color[] { Color.YELLOW,  Color.GREEN,   Color.RED,     Color.YELLOW,  Color.GREEN,   Color.RED },    new Color[] { Color.YELLOW, Color.GREEN, Color.RED } ), 
	    new RingState(63, TileType.TINT, new Color[] { Color.RED,     Color.GREEN,   Color.BLUE,    Color.RED,     Color.GREEN,   Color.BLUE },   new Color[] { Color.RED, Color.GREEN, Color.BLUE } ), 
	    new RingState(64, TileType.TINT, new Color[] { Color.RED,     Color.BLUE,    Color.GREEN,   Color.RED,     Color.BLUE,    Color.GREEN },  new Color[] { Color.RED, Color.BLUE, Color.GREEN } ) 
		};
	
	//*** Members ***//
	public Color[] colors = new Color[6];      				// colors of the 6 cells
	/**
	 * Kept in stored order, not rotated. The values come from computeDistance and go stale after
	 * colors change until updateDistances runs again.
	 */
	public int[] distances = new int[6]; 					// distances to closest cell of the same color
	/**
	 * Filled with new TileCheck objects by reset and by both constructors; the copy constructor
	 * does not carry over another ring's check state.
	 */
	public TileCheck[] cells = new TileCheck[6]; 			// check state per cell
	public int number;          				// state number
	public Color[] sideColors = new Color[3];  				// colors of the pattern sides
	/**
	 * Indexed by Color ordinal up to BLUE. The shown code only zeroes or copies it, yet matches
	 * reads it to decide whether an undefined cell may still take a color.
	 */
	public int[] colorCounts = new int[Color.BLUE.ordinal() + 1];   				// number of cells per color
	public TileType pattern;    				// SINT, TINT, CHIN, BRID, ROND
	public boolean locked;      				// locked flag
	/**
	 * Number of steps the ring is turned: the cell stored at index k is seen at position (k +
	 * offset) % 6. setOffset keeps it within -5..5, but a direct write to the field is not
	 * reduced.
	 */
	public int offset;          				// used to rotate the ring
	public int savedOffset;     				// offset kept by saveOffset / restoreOffset
	
	//*************************************************************************
	// *** Constructor ***
	//*************************************************************************	
	public RingState() {
		// The field initializers have already allocated the arrays that reset writes into.
		reset();
	}
	
	//*************************************************************************
	// *** Public Members *** 
	//*************************************************************************

	// *** saveOffset *** 
	public void saveOffset() {
		// A single slot, so a second saveOffset overwrites the first.
		savedOffset = offset;
	}

	// *** colorAt ***
	public Color colorAt(int i) {
		// Maps visible position i to a stored index; with offset 2, position 0 reads colors[4] and
		// position 2 reads colors[0]. Adding 6 keeps the sum non-negative so % yields 0..5.
		return colors[(6 - offset + i) % 6];
	}

	// *** indexAt ***
	public int indexAt(int i) {
		// The same mapping as colorAt, returned as an index so callers can reach colors, distances
		// or cells at a visible position.
		return (6 - offset + i) % 6;
	}

	// *** distanceAt ***
	public int distanceAt(int i) {
		// Looks up the stored distance of whichever cell is visible at position i.
		return distances[(6 - offset + i) % 6];
	}

	// *** getNumber ***
	public int getNumber() {
		return number;
	}

	// *** equals ***
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		// An exact class check, so an instance of a subclass is never equal to a plain RingState.
		if (RingState.class != obj.getClass()) return false;

		RingState other = (RingState) obj;
        // Compares visible colors, so the offset matters while number, pattern and locked are
        // ignored. Example: stored Y Y B R B R at offset 0 shows Y at position 0, but at offset 1
        // position 0 reads colors[5], which is R, so the two differ.
        for (int i=0; i<6; i++)
		    if (this.colorAt(i) != other.colorAt(i)) 
		    	return false;

		return true;
	}

	// *** hashCode ***
	@Override
	public int hashCode() {
		// Equal rings always share this constant, whatever their offsets, so the equals contract
		// holds. Every instance lands in the same bucket, and hashed collections then rely on
		// equals alone.
		return 42;
	}

	// *** computeDistance ***
	public int computeDistance(int pos) {
		// Works on stored indices, so the result does not depend on offset.
		Color eval = colors[pos];
		// An undefined cell has no partner and reports 0.
		if (eval == Color.UNDEF) 
			return 0;

		// Search for cell with same color
		int i;
		// Takes the first other cell of the same color, scanning from index 0. When a color fills
		// exactly two cells, that is the only partner.
		for (i=0; i<6; i++)
			if (i != pos && colors[i] == eval) {
				// The raw difference, -5..5, is folded into -2..3. With pos 0 and the partner at
				// 4, 4 becomes -2. With pos 4 and the partner at 0, -4 becomes 2. Opposite cells
				// give 3 both ways: 3 stays 3, and -3 becomes 3.
				int result = i-pos;
				if (result > 3)
					result -= 6;
				else if (result <= -3)
					result += 6;
				return result;
			}

		// Reached when no other cell shares this color, which gives the same 0 as an undefined
		// cell.
		return 0;
	}

	// *** getOffset ***
	public int getOffset() {
		return offset;
	}

	// *** getPattern ***
	public TileType getPattern() {
		return pattern;
	}

	// *** getSideColors ***
	public Color[] getSideColors() {
		return sideColors;
	}

	// *** matches ***
	public boolean matches(int i, RingState other) {
		// Position i faces the other ring's position (i + 3) % 6, so 1 faces 4 and 4 faces 1.
		Color me = colorAt(i);
		Color you = other.colorAt((i + 3) % 6);
		// Two undefined facing cells always fit.
		if (me == Color.UNDEF && you == Color.UNDEF)
			return true;
		// An undefined cell here accepts the neighbour's color only while this ring counts fewer
		// than two cells of it.
		if (me == Color.UNDEF)
			return colorCounts[you.ordinal()] < 2;
		// The mirror case: the neighbour's count of this ring's color decides.
		if (you == Color.UNDEF)
			return other.colorCounts[me.ordinal()] < 2;
		return me == you;
	}

	// *** reset ***
	public final void reset () {
		// final because the constructors call it; an override could otherwise run before a
		// subclass had set up its own fields.
		setNumber(0);
		setPattern(TileType.UDEF);
		for (int i=0; i<6; i++) {
			colors[i] = Color.UNDEF;
			// Replaces the TileCheck objects rather than resetting the old ones.
			cells[i] = new TileCheck();
		}
		
		for (int i=Color.UNDEF.ordinal(); i<=Color.BLUE.ordinal(); i++)
			colorCounts[i] = 0;
		
		for (int i=0; i<3; i++)
			sideColors[i] = Color.UNDEF;
		
		// New and reset rings start locked.
		setLocked(true);
		// distances is not touched here; the content constructor recomputes it once the colors are
		// set.
		setOffset(0);
		setSavedOffset(0);
	}

	// *** isLocked ***
	public boolean isLocked() {
		return locked;
	}

	// *** release ***
	public void release() {
		// Afterwards colorAt, describe, equals, matches and the copy constructor would throw
		// NullPointerException on this instance.
		pattern = null;
		colors = null;
		distances = null;
		// The null check lets a second release pass without error.
		if (cells != null) {
			for (int i=0; i<6; i++)
				cells[i].reset();
			cells = null;
		}
		sideColors = null;
		colorCounts = null;
	}

	// *** restoreOffset ***
	public void restoreOffset() {
		// Nothing checks that a save happened; reset sets savedOffset to 0, so restoring without a
		// save turns the ring back to 0.
		offset = savedOffset;
	}

	// *** setNumber ***
	public void setNumber(int number) {
		this.number = number;
	}

	// *** updateDistances ***
	public void updateDistances() {
		// Call after changing colors; the results follow stored index order.
		for (int i=0; i<6; i++)
			distances[i] = computeDistance(i);
	}

	// *** setLocked ***
	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	// *** setOffset ***
	public void setOffset(int offset) {
		// Java % keeps the sign: setOffset(7) stores 1 and setOffset(-1) stores -1. colorAt still
		// maps -1 correctly, because 6 - (-1) + 0 = 7 and position 0 reads colors[1].
		this.offset = offset % 6;
	}

	// *** setSavedOffset ***
	public void setSavedOffset(int savedOffset) {
		// Stored as given, not reduced mod 6 as setOffset does.
		this.savedOffset = savedOffset;
	}

	// *** setPattern ***
	public void setPattern(TileType pattern) {
		this.pattern = pattern;
	}

	// *** describe ***
	public String describe(boolean extended) {
		StringBuilder s = new StringBuilder();

		// Colors
		s.append(number).append("[");
        // Appends the cells in visible order, the same as colorAt(0) through colorAt(5); with
        // offset 2 the first is colors[4].
        s.append(colors[(6 - offset) % 6].toString());
        s.append(colors[(7 - offset) % 6].toString());
        s.append(colors[(8 - offset) % 6].toString());
        s.append(colors[(9 - offset) % 6].toString());
        s.append(colors[(10 - offset) % 6].toString());
        s.append(colors[(11 - offset) % 6].toString());
		s.append("], ");

		// Extended
		if (extended) {
			// The extended form adds the stored count for each color, each prefixed by a letter.
			s.append("U").append(colorCounts[Color.UNDEF.ordinal()]).append(" ");
			s.append("R").append(colorCounts[Color.RED.ordinal()]).append(" ");
			s.append("Y").append(colorCounts[Color.YELLOW.ordinal()]).append(" ");
			s.append("G").append(colorCounts[Color.GREEN.ordinal()]).append(" ");
			s.append("B").append(colorCounts[Color.BLUE.ordinal()]).append(", ");
		}

		// Final
		s.append("locked=").append(locked);

		return s.toString();
	}
	
	//*************************************************************************
	// *** Public Overrides *** 
	//*************************************************************************
	
	// *** toString ***
	@Override
	public String toString() {
		// The short form, without color counts.
		return describe(false);
	}

	// *** Copy Constructor ***
	public RingState(RingState other) {
		// The field initializers have already allocated fresh arrays, so the copy shares Color
		// values but none of the arrays with the original.
		number = other.number;
		pattern = other.pattern;
		locked = other.locked;
		offset = other.offset;
		savedOffset = other.savedOffset;

		for (int i=0; i<6; i++) {
			colors[i] = other.colors[i];
			distances[i] = other.distances[i];
			// Check state is not copied; each cell gets a new TileCheck.
			cells[i] = new TileCheck();
		}

		for (int i=0; i<3; i++)
			sideColors[i] = other.sideColors[i];

		for (int i=Color.UNDEF.ordinal(); i<=Color.BLUE.ordinal(); i++)
			colorCounts[i] = other.colorCounts[i];
	}

	// *** Declared Content Constructor ***
	public RingState(int number, TileType pattern, Color[] array, Color[] sides) {
		// reset runs first, so the ring starts locked at offset 0 with fresh cells and zero
		// counts. array needs at least six entries and sides at least three, or an
		// ArrayIndexOutOfBoundsException follows. Both are copied element by element, so later
		// changes to the caller's arrays have no effect here.
		reset();
		this.number = number;
		this.pattern = pattern;
		for (int i=0; i<6; i++)
			colors[i] = array[i];
		for (int i=0; i<3; i++) 
			sideColors[i] = sides[i];
		// Runs last, once all six colors are in place; computing earlier would see UNDEF cells and
		// record 0 for them.
		updateDistances();
	}
}
