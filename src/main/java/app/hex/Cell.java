package app.hex;

import android.graphics.PointF;

public class Cell extends Point {

	public boolean					fixed;
	public boolean					marked		= false;
	public PointF					anchor		= new PointF(0, 0);
	public PointF					cursor		= new PointF(0, 0);

	public RingState				solutionTile;
	public RingState				tile;
	public RingState				targetTile	= new RingState();

	// Rows are indexed by the tile pattern's ordinal - 1
	public static final int[][]	DOWN_POS	= { { 0, 2, 3 },
		{ 0, 2, 3 },
		{ 0, 2, 4 },
		{ 1, 2, 4 },
		{ 0, 1, 2 } };

	/**
	 * Finds the preset tile and rotation that fit the links of the target tile and fills in its colors.
	 * 
	 * @return the matching tile, or the last one tried when none fits
	 */
	public RingState solve(){

		// A target without any link needs no preset, so a fresh RingState is returned.
		if (isEmpty()){
			RingState t;
			t = new RingState();
			return t;
		}

		// Presets are tried in this order and the first rotation that fits wins.
		int[] mPresets = { 0, 1, 2, 3, 56 };

		RingState t = null;

		for (int i = 0; i < mPresets.length; i++){
			t = new RingState(RingState.ALL[mPresets[i]]);

			for (int a = 0; a < 6; a++){

				// All six rotations of the preset are tried before moving to the next preset.
				t.setOffset(a);
				if (matches(t)){

					for (int j = 0; j < 6; j++){

						// Copy the target colors into the matching ring positions
						int p = t.indexAt(j);
						// A direction without a link stays UNDEF, and a link whose color is not
						// set becomes WHITE.
						if (targetTile.distances[j] == 0){
							t.colors[p] = Color.UNDEF;
						} else if (targetTile.colors[j] == Color.UNDEF){
							t.colors[p] = Color.WHITE;
						} else {
							t.colors[p] = targetTile.colors[j];
						}
					}

					for (int j = 0; j < 3; j++){

						// The row index is ordinal - 1, so the pattern must not be UDEF. The
						// modulo keeps the direction in 0..5, e.g. a = 5 and position 4 give 3.
						if (targetTile.distances[(a + DOWN_POS[t.pattern.ordinal() - 1][j]) % 6] == 0){
							t.sideColors[j] = Color.UNDEF;
						} else if (targetTile.colors[(a + DOWN_POS[t.pattern.ordinal() - 1][j]) % 6] == Color.UNDEF){
							t.sideColors[j] = Color.WHITE;
						} else {
							t.sideColors[j] = targetTile.colors[(a + DOWN_POS[t.pattern.ordinal() - 1][j]) % 6];
						}

					}

					/*
					 * Without a third side color the tile only fits as a SINT with colors[0] set and colors[3] empty,
					 * otherwise the preset is tried again with the next offset
					 */
					if (t.sideColors[2] == Color.UNDEF){

						if (t.pattern == TileType.SINT && t.colors[0] != Color.UNDEF && t.colors[3] == Color.UNDEF){
							return t;
						} else {
							// A fresh preset clears the colors written above before the next
							// offset is tried.
							t = new RingState(RingState.ALL[mPresets[i]]);
						}

					} else
						return t;
				}
			}
		}
		return t;
	}

	public Cell(){
		super();
		fixed = false;
	}

	public Cell(int x, int y){
		super(x, y);
		fixed = false;
	}

	public Cell(int x, int y, RingState t){
		super(x, y);
		assignTile(t);
		fixed = false;
	}

	public void assignTile(final RingState tile){
		this.tile = new RingState(tile);
	}

	@Override
	public boolean equals(Object g){
		// Equality depends only on x and y. Tile state is ignored, and only an exact Cell can be
		// equal.
		if (this == g)
			return true;
		if (g == null)
			return false;
		if (Cell.class != g.getClass())
			return false;
		Cell other = (Cell) g;
		if (this.x != other.x)
			return false;
		if (this.y != other.y)
			return false;
		return true;
	}

	/**
	 * @return the solutionTile
	 */
	public RingState getSolutionTile(){
		return solutionTile;
	}

	/**
	 * @return the targetTile
	 */
	public RingState getTargetTile(){
		return targetTile;
	}

	/**
	 * @return the tile
	 */
	public RingState getTile(){
		return tile;
	}

	@Override
	public int hashCode(){
		// This is the same formula as Point, so equal positions hash alike.
		int hash = 31;
		hash = hash + this.x;
		hash = 31 * hash + this.y;
		return hash;
	}

	public boolean isEmpty(){

		for (int i = 0; i < 6; i++){
			if (targetTile.distances[i] != 0)
				return false;
		}
		return true;
	}

	public boolean isFixed(){
		return this.fixed;
	}

	/**
	 * Each linked direction needs the same color at both ends of the link. Adding 6 lets distances
	 * down to -6 wrap, e.g. index 1 with distance -3 gives (1 + 6 - 3) % 6 = 4.
	 */
	public boolean matches(RingState t){
		for (int index = 0; index < 6; index++){
			if (targetTile.distances[index] != 0){
				if (t.colorAt(index) != t.colorAt((index + 6 + targetTile.distances[index]) % 6)){
					return false;
				}
			}

		}
		return true;
	}

	/**
	 * Checks the shape and color of every link of the target tile against the given tile and records a failure in
	 * the tile's check state.
	 * 
	 * @param tile
	 * @return true if all links match
	 */
	public boolean checkLinks(RingState tile){
		// Differing ends are a shape failure. Equal ends that differ from a set target color are a
		// color failure. Only the first failure is recorded, on cells[offset].
		for (int index = 0; index < 6; index++){
			if (targetTile.distances[index] != 0){
				if (tile.colorAt(index) == tile.colorAt((index + 6 + targetTile.distances[index]) % 6)){
					if (targetTile.colors[index] != Color.UNDEF && targetTile.colors[index] != tile.colorAt(index)){
						tile.cells[tile.offset].state = CheckResult.PREC_LINK_COLOR;
						return false;
					}
				} else {
					tile.cells[tile.offset].state = CheckResult.PREC_LINK_SHAPE;
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Find the neighbor cell on the grid in the given direction
	 * 
	 * @param dir
	 * @return the neighbor, or null if it is outside the grid
	 */
	public Cell neighbor(HexBoard grid, int dir){

		// This returns null for a missing grid, missing cells or a position outside the bounds.
		if (grid == null)
			return null;

		if (grid.cells == null){
			return null;
		}

		Point neighbor = super.neighbor(dir);

		if (!grid.inBounds(neighbor)){
			return null;
		}

		return grid.cells[neighbor.x][neighbor.y];

	}

	/**
	 * Tiles are released before their references are dropped, and the cell is not usable
	 * afterwards.
	 */
	public void release(){
		if (tile != null){
			tile.release();
			tile = null;
		}
		if (targetTile != null){
			targetTile.release();
			targetTile = null;
		}
		if (solutionTile != null){
			solutionTile.release();
			solutionTile = null;
		}
		anchor = null;
		cursor = null;

	}

	/**
	 * @param solution
	 *            the solutionTile to set
	 */
	public void setSolutionTile(RingState solution){
		this.solutionTile = solution;
	}

	public void setPosition(Point position){
		this.x = position.x;
		this.y = position.y;
	}

	public void setFixed(boolean action){
		fixed = action;
	}

	public void setTile(RingState t){
		tile = t;
	}

	/**
	 * Copies the tile of the given cell and turns it by the given offset.
	 * 
	 * @param offset
	 */
	public Cell rotate(HexBoard areaGrid, Cell newTarget, int offset){

		// The tile is a new RingState built from the target's tile. Tile number 0 also gets its
		// neighbor colors filled in.
		this.setTile(new RingState(newTarget.getTile()));

		if (this.getTile().number == 0){
			areaGrid.fillNeighborColors(newTarget, tile);
		}

		// A positive offset adds to the base, e.g. base 4 plus 3 gives 1. Otherwise the result is
		// (6 - offset - base) % 6, e.g. offset -1 and base 2 give 5.
		if (offset > 0)
			this.getTile().offset = (newTarget.getTile().offset + offset) % 6;
		else
			this.getTile().offset = ((6 - offset) - newTarget.getTile().offset) % 6;

		return this;
	}

	@Override
	public String toString(){
		return "Point [x=" + x + ", y=" + y + "]";
	}
}
