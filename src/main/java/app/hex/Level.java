package app.hex;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class Level {

	public HexBoard					grid;
	public Hashtable<Point, Cell>	cells;
	public Score					stats;
	public Vector<Link>				links;

	public Level(int numberOfTiles, HexBoard grid, Hashtable<Point, Cell> cells){
		init(numberOfTiles, grid, cells);
	}

	public void addLinkIfChanged(int color, Point start, Point stop){
		// A link whose start and stop share one position is not recorded. The color becomes the
		// link type.
		if (start.x == stop.x && start.y == stop.y)
			return;
		appendLink(new Link(color, start, stop));
	}

	public final void appendLink(Link link){
		links.add(link);
	}

	/**
	 * given number of rows of the grid is the length of one side
	 * 
	 * @return
	 */
	public final int gridCellCount(){
		// This is the square of numberOfTiles, e.g. 4 gives 16.
		return (stats.numberOfTiles * stats.numberOfTiles);
	}

	/**
	 * Convert a String to a Link.
	 * 
	 * @param serial
	 * 
	 * @return A Link object which gets its values from a String.
	 */
	public final Link parseLink(final String serial){
		// A link takes five chars: the type counts from '@' and each coordinate from 'Z' (90). For
		// example "AZ[Z[" gives type 1, from (0,1), to (0,1). Shorter input throws.
		int type = serial.charAt(0) - '@';
		int x1 = serial.charAt(1) - 90;
		int y1 = serial.charAt(2) - 90;
		int x2 = serial.charAt(3) - 90;
		int y2 = serial.charAt(4) - 90;
		return new Link(type, new Point(x1, y1), new Point(x2, y2));
	}

	/**
	 * Convert a Link to a String.
	 * 
	 * @param link
	 * 
	 * @return A String which contains the source Link.
	 */
	public final String formatLink(final Link link){
		// This is the inverse of parseLink. A coordinate below 0 uses a char below 'Z'.
		return "" + (char) (link.type + (int) ('@'))
				+ (char) (link.from.x + (int) ('Z'))
				+ (char) (link.from.y + (int) ('Z'))
				+ (char) (link.to.x + (int) ('Z'))
				+ (char) (link.to.y + (int) ('Z'));
	}

	public String serialize(){

		StringBuilder result = new StringBuilder();

		for (Link link : links){
			result.append(formatLink(link));
		}

		return result.toString();
	}

	public Score getStats(){
		return stats;
	}

	public final void init(final int numberOfTiles, final HexBoard realGrid, final Hashtable<Point, Cell> cellTree){

		grid = realGrid;
		cells = cellTree;

		stats = new Score();
		stats.numberOfTiles = numberOfTiles;
		links = new Vector<Link>();

	}

	public final boolean isSameColorLink(final Link link){
		// link.to must lie inside the grid, and callers check inBounds first.
		return grid.cells[link.to.x][link.to.y].tile.number == link.type;
	}

	public void release(){
		if (grid != null){
			grid.release();
			grid = null;
		}

		if (cells != null){
			for (Cell t : cells.values()){
				t.release();
			};
			cells.clear();
			cells = null;
		}

		stats = null;

		if (links == null)
			return;
		for (int i = 0; i < links.size(); i++)
			links.get(i).clear();

		links.clear();
		links = null;

	}

	public void clearLinks(){
		links.clear();
	}

	/**
	 * Computes and stores the final score once no cells are left.
	 * 
	 * @return the total score, or 0 while the level is not completed
	 */
	public int computeTotalScore(){
		int result;
		if (stats == null){
			return 0;
		}

		// Only an empty cell table that is not null counts as completed. A null table gives 0.
		if (cells != null && cells.size() <= 0){
			stats.completed = true;

			result = computeTimeScore();
			stats.timeBonus = result;

			result = computeChainLength();
			// The solution bonus is the chain bonus plus the grid cell count.
			stats.solutionBonus = result + gridCellCount();

			result = stats.timeBonus + stats.solutionBonus;
			stats.score = result;

		} else {
			result = 0;
		}

		return result;

	}

	public void parseLinks(final String levelCompleteSerial){
		clearLinks();
		// Chars beyond a multiple of 5 are ignored, e.g. length 12 gives two links.
		int count = levelCompleteSerial.length() / 5;
		for (int i = 0; i < count; i++){
			appendLink(parseLink(levelCompleteSerial.substring(i * 5, (i + 1) * 5)));
		}
	}

	public void setCells(final Hashtable<Point, Cell> cells){
		this.cells = cells;
		if (cells != null){
			stats.numberOfTiles = grid.getResultCount();
		}
	}

	/**
	 * Counts the moves taken from the table and the wrong moves, sets the stars and returns the bonus of the longest
	 * chain of correct moves.
	 * 
	 * @return
	 */
	public final int computeChainLength(){

		// Zero tiles returns early, which avoids the division by numberOfTiles below. The counters
		// are reset so repeated calls do not accumulate.
		if (stats.numberOfTiles == 0)
			return 0;

		stats.movesFromTable = stats.wrongMoves = 0;

		int chain = 0;
		int maxChain = 0;

		Iterator<Link> iter = links.iterator();

		while (iter.hasNext()){
			Link link = iter.next();

			// A move onto a fixed cell extends the chain when its type equals the tile number.
			// Otherwise it breaks the chain and counts as wrong.
			if (grid.inBounds(link.to) && grid.cells[link.to.x][link.to.y].isFixed()){
				if (isSameColorLink(link)){
					chain++;
					if (chain > maxChain){
						maxChain = chain;
					}
				} else {
					chain = 0;
					stats.wrongMoves++;
				}
			}

			// A move from a fixed cell to a free or outside position counts as taken from the
			// table and breaks the chain.
			if (grid.inBounds(link.from) && grid.cells[link.from.x][link.from.y].isFixed() && (!grid.inBounds(link.to) || !grid.cells[link.to.x][link.to.y].isFixed())){
				chain = 0;
				stats.movesFromTable++;
			}
		}

		// One star is lost per numberOfTiles moves from the table, e.g. 4 tiles and 9 moves give 1
		// star, never below 0.
		stats.stars = 3 - stats.movesFromTable / stats.numberOfTiles;
		if (stats.stars < 0)
			stats.stars = 0;

		// For example, a longest chain of 3 with 2 wrong moves gives 8 - 1 - 2 = 5, floored at 0.
		int score = ((int) Math.pow(2, maxChain)) - 1 - stats.wrongMoves;
		return score >= 0 ? score : 0;
	}

	public final int computeTimeScore(){
		return stats.computeScoreFromTime();
	}
}
