/*
 * Integer grid coordinates with value equality, plus six direction offsets that give the neighbors
 * of a cell on the hex grid.
 */
package app.hex;

/**
 * Coordinates of a cell on the hex grid.
 */
public class Point {

	/**
	 * Offsets to the six neighboring cells
	 */
	// @formatter:off
	public static final Point[] DIRECTIONS = {
											  new Point(-1, -1),
											  new Point(0, -1),
											  new Point(1, 0),
											  new Point(1, 1),
											  new Point(0, 1),
											  new Point(-1, 0),
											};
	// @formatter:on
	public int	x, y;

	public Point(){
		this.x = this.y = 0;
	}

	public Point(int x, int y){
		super();
		this.x = x;
		this.y = y;
	}

	public void translate(Point p){
		x += p.x;
		y += p.y;
	}

	public int getX(){
		return x;
	}

	public int getY(){
		return y;
	}

	/**
	 * The direction index is taken modulo 6, so 7 picks the same offset as 1; a negative index
	 * throws because Java's remainder stays negative. Returns a new Point and leaves this one
	 * unchanged.
	 */
	public Point neighbor(int i){
		return new Point(
						 this.x + DIRECTIONS[i % 6].x,
						 this.y + DIRECTIONS[i % 6].y
						 );
	}

	@Override
	public boolean equals(Object g){
		if (this == g)
			return true;
		if (g == null)
			return false;
		// Uses instanceof, so a Point equals a Cell with the same coordinates.
		if (!(g instanceof Point))
			return false;
		Point other = (Point) g;
		if (this.x != other.x)
			return false;
		if (this.y != other.y)
			return false;
		return true;
	}

	@Override
	public int hashCode(){
		// Same formula as Cell's hash; (1,2) gives 31*(31+1)+2 = 994.
		int hash = 31;
		hash = hash + this.x;
		hash = 31 * hash + this.y;
		return hash;
	}

	public Point(Point p){
		x = p.x;
		y = p.y;
	}

}
