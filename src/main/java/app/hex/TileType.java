package app.hex;

/**
 * Tile shape types
 */
public enum TileType {
	/**
	 * Cell.DOWN_POS uses ordinal - 1 as its row, so UDEF has no row and this order must match its
	 * rows.
	 */
	UDEF, SINT, BRID, ROND, CHIN, TINT;
}
