package app.hex;

public class Link {

	/**
	 * Type of the link, compared with the tile number at its end point
	 */
	public int		type;
	public Point	from;
	public Point	to;

	public Link(int type, Point start, Point end){
		this.type = type;
		// Endpoints are new Points, so later changes to start or end do not reach the link.
		from = new Point(start);
		to = new Point(end);
	}

	public void clear(){
		from = null;
		to = null;
	}

}
