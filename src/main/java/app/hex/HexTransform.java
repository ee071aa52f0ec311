/*
 * Maps hex cells to points in the plane and applies one symmetry around the field cell: a 120°
 * turn, a half turn or a mirror, chosen by specialPoint. It then checks whether a tile placed on
 * the board agrees with the tile at the placement's image. validateMove picks the check, and each
 * check maps the cell through rotate120, rotate180 or reflectSpecial, which all go hexToPoint,
 * then rotatePoint or reflectPoint, then toHex, then Cell.rotate. rotate180 and reflectSpecial
 * read the static scratchCorners right after computeCorners fills it, so every instance shares
 * that array. verifyNeighbors puts a ring on the board for a while and checks each neighbor again.
 */
package app.hex;

import android.graphics.PointF;
import android.util.Log;

public class HexTransform {
	// 30 degrees in radians
	public static final float sinThirtyDeg = (float) Math.sin(0.5235987755982988);
	public static final float cosThirtyDeg = (float) Math.cos(0.5235987755982988);
	/**
	 * Seven slots let index 6 repeat corner 0, so every edge is the pair i, i+1; computeCorners
	 * overwrites them on each call.
	 */
	public static PointF[] scratchCorners = new PointF[7];
	static {
		for (int i = 0; i < 7; i++)
			scratchCorners[i] = new PointF(0,0);
	}
	
	/**
	 * Anchor cell whose center, corners or edge midpoints the transforms use.
	 */
	public Cell cell = new Cell();
	/**
	 * Selects the symmetry element; every switch on it throws NullPointerException when it is
	 * null, as after release().
	 */
	public SpecialType specialPoint;

	public Cell getCell() { return cell; }
	public SpecialType getSpecialPoint() { return specialPoint; }

	/**
	 * Odd-free layout: each hy step moves down 1.5 and left 0.866. Example: (2,1) gives fx = 3 and
	 * fy = 3, so the point is (2.598, 1.5).
	 */
	public final PointF hexToPoint(int hx, int hy) {
		float fx = (float) (2*hx - hy);
		float fy = 3*(float) hy;
		return new PointF(cosThirtyDeg*fx, sinThirtyDeg*fy);
	}

	// Mirrors P across the line through L1 and L2
	public final PointF reflectPoint(PointF P, PointF L1, PointF L2)
	{
		// Uses the reflection matrix [[cos2θ, sin2θ],[sin2θ, −cos2θ]] built from the line
		// direction; L1 and L2 must differ, or both denominators are zero and the result is NaN.
		// Example: L1 = (0,0), L2 = (1,0) gives j11 = 1 and j12 = 0, so (x, y) becomes (x, −y).
		double dX = L2.x - L1.x;
		double dY = L2.y - L1.y;
		double dXSq = (dX*dX);
		double dYSq = (dY*dY);
		double j11 = (dXSq - dYSq) / (dXSq + dYSq);
		double j22 = -j11;
		double j12 = 2.0 * dX * dY / (dXSq + dYSq);
		double j21 = j12;
		double x1 = P.x - L1.x;
		double y1 = P.y - L1.y;
		double x2 = j11*x1 + j12*y1 + L1.x;
		double y2 = j21*x1 + j22*y1 + L1.y;
		return new PointF((float) x2, (float) y2);
	}


	public final PointF rotatePoint(PointF P, PointF C, float degAngle)
	{
		// Example: P − C = (1,0) at 90 gives x2 = C.x and y2 = C.y − 1; at 180 any offset (dx, dy)
		// becomes (−dx, −dy).
		double rad = Math.PI * degAngle / 180.0;
		double sin = Math.sin(rad);
		double cos = Math.cos(rad);
		double x2 = (P.x - C.x)*cos + (P.y - C.y)*sin + C.x;
		double y2 = (P.y - C.y)*cos - (P.x - C.x)*sin + C.y;
		return new PointF((float) x2, (float) y2);
	}

	public Cell reflectSpecial(HexBoard board, Cell point) {
		// Called with the field cell, so thisPoint is the anchor's center and scratchCorners holds
		// its corners for the cases below.
		PointF thisPoint = computeCorners(cell);
		PointF sPoint = new PointF();
		int rotations = 0;
		// The mirror line runs from the center to corner 1, 2 or 3 (A, C, E) or to the midpoint of
		// edge 1–2, 2–3 or 3–4 (B, D, F); rotations counts 0 to 5 in that order.
		switch (specialPoint) {
			case SP_A:
				sPoint.x = scratchCorners[1].x;
				sPoint.y = scratchCorners[1].y;
				rotations = 0;
				break;
			case SP_B:
				sPoint.x = (scratchCorners[2].x + scratchCorners[1].x) / 2.0f;
				sPoint.y = (scratchCorners[2].y + scratchCorners[1].y) / 2.0f;
				rotations = 1;
				break;
			case SP_C:
				sPoint.x = scratchCorners[2].x;
				sPoint.y = scratchCorners[2].y;
				rotations = 2;
				break;
			case SP_D:
				sPoint.x = (scratchCorners[2].x + scratchCorners[3].x) / 2.0f;
				sPoint.y = (scratchCorners[2].y + scratchCorners[3].y) / 2.0f;
				rotations = 3;
				break;
			case SP_E:
				sPoint.x = scratchCorners[3].x;
				sPoint.y = scratchCorners[3].y;
				rotations = 4;
				break;
			case SP_F:
				sPoint.x = (scratchCorners[4].x + scratchCorners[3].x) / 2.0f;
				sPoint.y = (scratchCorners[4].y + scratchCorners[3].y) / 2.0f;
				rotations = 5;
				break;
			// An unlisted value leaves sPoint at (0,0) and rotations at 0, and only logs.
			default:
				Log.v("TRANSFORMATION", "Unhandled sp: " + specialPoint);
				break;
		}
		PointF transformedPoint = hexToPoint(point.x, point.y);
		PointF newPoint = reflectPoint(transformedPoint, thisPoint, sPoint);
		Cell result = toHex(newPoint);
		// The count is passed negated.
		result.rotate(board, point, -rotations);
		return result;
	}

	/**
	 * The null test makes a second call harmless; after release, any transform or check throws
	 * NullPointerException.
	 */
	public void release() {
		if (cell != null) {
			cell.release();
			cell = null;
		}
		specialPoint = null;
	}


	public Cell rotate120(HexBoard board, Cell point, boolean clockwise)
	{
		PointF thisPoint = hexToPoint(cell.x, cell.y);
		// The clockwise call passes this count of 2, and the counterclockwise one passes 6 − 2 =
		// 4.
		int rotations = 2;
		switch (specialPoint) {
			// UET turns about the corner at y − 1 (corner 1 of computeCorners) and LET about the
			// one at y + 1 (corner 4); any other value, including SP_MT from validateMove, turns
			// about the center and logs.
			case SP_UET:
				thisPoint.y -= 1;
				break;
			case SP_LET:
				thisPoint.y += 1;
				break;
			default:
				Log.v("TRANSFORMATION", "Unhandled sp: " + specialPoint);
				break;
		}
		PointF transformedPoint = hexToPoint(point.x, point.y);
		// Example: anchor (0,0) with SP_UET turns about (0, −1); point (1,0) at (1.732, 0) turned
		// by −120 lands on (−1.732, 0), which toHex makes cell (−1, 0).
		PointF newPoint = rotatePoint(transformedPoint, thisPoint, clockwise ? (-120.0f) : (120.0f));
		Cell result = toHex(newPoint);
		result.rotate(board, point, clockwise ? (rotations) : (6 - rotations));
		return result;
	}

	public Cell rotate180(HexBoard board, Cell point)
	{
		PointF thisPoint = computeCorners(cell);
		int rotations = 3;
		// The rotation center is moved to the midpoint of the selected edge
		switch (specialPoint) {
			case SP_0:
				thisPoint.x = (scratchCorners[0].x + scratchCorners[1].x) / 2.0f;
				thisPoint.y = (scratchCorners[0].y + scratchCorners[1].y) / 2.0f;
				break;
			case SP_1:
				thisPoint.x = (scratchCorners[2].x + scratchCorners[1].x) / 2.0f;
				thisPoint.y = (scratchCorners[2].y + scratchCorners[1].y) / 2.0f;
				break;
			case SP_2:
				thisPoint.x = (scratchCorners[2].x + scratchCorners[3].x) / 2.0f;
				thisPoint.y = (scratchCorners[2].y + scratchCorners[3].y) / 2.0f;
				break;
			case SP_3:
				thisPoint.x = (scratchCorners[4].x + scratchCorners[3].x) / 2.0f;
				thisPoint.y = (scratchCorners[4].y + scratchCorners[3].y) / 2.0f;
				break;
			case SP_4:
				thisPoint.x = (scratchCorners[4].x + scratchCorners[5].x) / 2.0f;
				thisPoint.y = (scratchCorners[4].y + scratchCorners[5].y) / 2.0f;
				break;
			case SP_5:
				thisPoint.x = (scratchCorners[6].x + scratchCorners[5].x) / 2.0f;
				thisPoint.y = (scratchCorners[6].y + scratchCorners[5].y) / 2.0f;
				break;
			default:
				Log.v("TRANSFORMATION", "Unhandled sp: " + specialPoint);
				break;
		}
		PointF transformedPoint = hexToPoint(point.x, point.y);
		PointF newPoint = rotatePoint(transformedPoint, thisPoint, 180.0f);
		Cell result = toHex(newPoint);
		result.rotate(board, point, rotations);
		return result;
	}

	// Fills scratchCorners with the hexagon's corners and returns its center
	public final PointF computeCorners(Cell cell) {
		// The parameter shadows the field; the callers here pass the field cell.
		PointF centerPoint = hexToPoint(cell.getX(), cell.getY());

		scratchCorners[0].x = centerPoint.x - cosThirtyDeg;
		scratchCorners[0].y = centerPoint.y - sinThirtyDeg;

		scratchCorners[1].x = centerPoint.x;
		scratchCorners[1].y = centerPoint.y - 1.0f;

		scratchCorners[2].x = centerPoint.x + cosThirtyDeg;
		scratchCorners[2].y = centerPoint.y - sinThirtyDeg;

		scratchCorners[3].x = centerPoint.x + cosThirtyDeg;
		scratchCorners[3].y = centerPoint.y + sinThirtyDeg;

		scratchCorners[4].x = centerPoint.x;
		scratchCorners[4].y = centerPoint.y + 1.0f;

		scratchCorners[5].x = centerPoint.x - cosThirtyDeg;
		scratchCorners[5].y = centerPoint.y + sinThirtyDeg;

		scratchCorners[6].x = centerPoint.x - cosThirtyDeg;
		// Repeats corner 0 so that SP_5 can pair slots 5 and 6 like the other edges.
		scratchCorners[6].y = centerPoint.y - sinThirtyDeg;

		return centerPoint;
	}

	public final boolean verifyNeighbors(HexBoard board, Point p, RingState ring)
	{
		boolean result = true;
		// The old tile is kept so that the board is restored on both exit paths.
		RingState preserved = board.cells[p.x][p.y].tile;
		board.cells[p.x][p.y].tile = ring;
		for (int i = 0; i < 6; i++)
		{
			Point n = p.neighbor(i);
			if (!board.inBounds(n))
				continue;
			RingState neighborColor = board.cells[n.x][n.y].tile;
			// Neighbors with number 0 that are locked impose no constraint and are skipped.
			if (neighborColor.number == 0 && neighborColor.locked)
				continue;
			board.computeTurns(n);
			// neighborCheck is false here, so validateMove does not call verifyNeighbors again and
			// the recursion stops at one level.
			if (!validateMove(board, n, neighborColor, false))
			{
				result = false;
				// Restores first so that the turns of all in-bounds neighbors are recomputed
				// without ring, then records the first failing neighbor on ring and stops.
				board.cells[p.x][p.y].tile = preserved;
				for (int j = 0; j < 6; j++)
				{
					Point m = p.neighbor(j);
					if (board.inBounds(m))
						board.computeTurns(m);
				}
				ring.cells[ring.offset].state = CheckResult.SYMMETRICAL_NEIGHBOR;
				ring.cells[ring.offset].contradictingPoint = new Point(n);
				break;
			}
		}
		board.cells[p.x][p.y].tile = preserved;
		return result;
	}

	public boolean validateMove(HexBoard board, Point p, RingState ring, boolean neighborCheck)
	{
		boolean result = true;
		// MT, UET and LET use the 120° check; 0 to 5 and K use the half turn; A to F use the
		// mirror. Any other non-null value returns true and skips the neighbor check.
		switch (specialPoint)
		{
			case SP_MT:
				result = checkRotationalPoint(board, p, ring);
				break;
			case SP_UET:
				result = checkRotationalPoint(board, p, ring);
				break;
			case SP_LET:
				result = checkRotationalPoint(board, p, ring);
				break;
			case SP_0:
				result = checkHalfTurn(board, p, ring);
				break;
			case SP_1:
				result = checkHalfTurn(board, p, ring);
				break;
			case SP_2:
				result = checkHalfTurn(board, p, ring);
				break;
			case SP_3:
				result = checkHalfTurn(board, p, ring);
				break;
			case SP_4:
				result = checkHalfTurn(board, p, ring);
				break;
			case SP_5:
				result = checkHalfTurn(board, p, ring);
				break;
			case SP_A:
				result = checkReflection(board, p, ring);
				break;
			case SP_B:
				result = checkReflection(board, p, ring);
				break;
			case SP_C:
				result = checkReflection(board, p, ring);
				break;
			case SP_D:
				result = checkReflection(board, p, ring);
				break;
			case SP_E:
				result = checkReflection(board, p, ring);
				break;
			case SP_F:
				result = checkReflection(board, p, ring);
				break;
			case SP_K:
				result = checkHalfTurn(board, p, ring);
				break;
			default:
				return true;
		}
		if (!result)
			return false;
		// Runs only after the symmetry check passed, so a failure here is recorded as
		// SYMMETRICAL_NEIGHBOR and not as SYMMETRICAL_POINT.
		if (neighborCheck && !verifyNeighbors(board, p, ring))
			return false;
		return result;
	}

	public boolean checkRotationalPoint(HexBoard board, Point p, RingState ring)
	{
		RingState unused = new RingState();
		TileComparator comparator = new TileComparator();
		Cell point = new Cell(p.x, p.y, ring);
		Cell ptMirror = rotate120(board, point, true);
		// An image off the board gives no constraint, so that direction passes.
		if (board.inBounds(ptMirror))
		{
			RingState curColor = board.cells[ptMirror.x][ptMirror.y].tile;
			// When the cell maps onto itself, the board still holds the old tile, so ring stands
			// in for it.
			if (ptMirror.equals(point))
				curColor = ring;
			if (curColor.number == 0)
				board.fillNeighborColors(ptMirror, curColor);
			if (comparator.compare(ptMirror.tile, curColor) != 0)
			{
				ring.cells[ring.offset].state = CheckResult.SYMMETRICAL_POINT;
				ring.cells[ring.offset].contradictingPoint = new Point(ptMirror.x, ptMirror.y);
				return false;
			}
		}
		// A 3-fold turn has two other images, so the counterclockwise one is checked too; the
		// clockwise one is reported first when both fail.
		ptMirror = rotate120(board, point, false);
		if (board.inBounds(ptMirror))
		{
			RingState curColor = board.cells[ptMirror.x][ptMirror.y].tile;
			if (ptMirror.equals(point))
				curColor = ring;
			if (curColor.number == 0)
				board.fillNeighborColors(ptMirror, curColor);
			if (comparator.compare(ptMirror.tile, curColor) != 0)
			{
				ring.cells[ring.offset].state = CheckResult.SYMMETRICAL_POINT;
				ring.cells[ring.offset].contradictingPoint = new Point(ptMirror.x, ptMirror.y);
				return false;
			}
		}
		return true;
	}

	public boolean checkHalfTurn(HexBoard board, Point p, RingState ring)
	{
		RingState unused = new RingState();
		TileComparator comparator = new TileComparator();
		Cell point = new Cell(p.x, p.y, ring);
		// Same steps as a single direction of checkRotationalPoint, with one half-turn image.
		Cell ptMirror = rotate180(board, point);
		if (board.inBounds(ptMirror))
		{
			RingState curColor = board.cells[ptMirror.x][ptMirror.y].tile;
			if (ptMirror.equals(point))
				curColor = ring;
			if (curColor.number == 0)
				board.fillNeighborColors(ptMirror, curColor);
			if (comparator.compare(ptMirror.tile, curColor) != 0)
			{
				ring.cells[ring.offset].state = CheckResult.SYMMETRICAL_POINT;
				ring.cells[ring.offset].contradictingPoint = new Point(ptMirror.x, ptMirror.y);
				return false;
			}
		}
		return true;
	}


	public boolean checkReflection(HexBoard board, Point p, RingState ring)
	{
		RingState unused = new RingState();
		TileComparator comparator = new TileComparator();
		Cell point = new Cell(p.x, p.y, ring);
		// Same steps with the mirror image; on failure it records SYMMETRICAL_POINT like the
		// turns.
		Cell ptMirror = reflectSpecial(board, point);
		if (board.inBounds(ptMirror))
		{
			RingState curColor = board.cells[ptMirror.x][ptMirror.y].tile;
			if (ptMirror.equals(point))
				curColor = ring;
			if (curColor.number == 0)
				board.fillNeighborColors(ptMirror, curColor);
			if (comparator.compare(ptMirror.tile, curColor) != 0)
			{
				ring.cells[ring.offset].state = CheckResult.SYMMETRICAL_POINT;
				ring.cells[ring.offset].contradictingPoint = new Point(ptMirror.x, ptMirror.y);
				return false;
			}
		}
		return true;
	}

	// Inverse of hexToPoint, rounding to the nearest cell
	public Cell toHex(PointF point)
	{
		// Undoes hexToPoint: q + r = hx and s = hy. Each value has 0.5 added and is then rounded
		// down, so images left of or above the board get negative cells. Example: (0.866, 1.5)
		// gives q = 0.5, r = 0.5 and s = 1, so the cell is (1, 1).
		double q = point.x / (2.0 * (double) cosThirtyDeg);
		double r = point.y / (6.0 * (double) sinThirtyDeg);
		double s = point.y / (3.0 * (double) sinThirtyDeg);
		int unX = (int) Math.floor(q + r + 0.5);
		int unY = (int) Math.floor(s + 0.5);
		return new Cell(unX, unY);
	}
}
