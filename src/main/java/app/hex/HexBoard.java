package app.hex;

import android.util.Log;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;

/**********************************************
 * Represents solution board as a two-dimensional matrix of {@code Cell}.
 */
public class HexBoard {
    public Point size;
    public Cell[][] cells;
    public HexTransform marker;    // Defines user-defined marker/rules
    public int givenCount;  // Count of prefilled tiles
    public int resultCount; // Count of parsed loose tiles

    // Shared tiles assigned to blank and unknown cells.
    static public RingState blankTile = new RingState();
    static public RingState unknownTile = new RingState();

    /**
     * Default constructor.
     */
    public HexBoard(){
        // A new board has no cells, so setSize or one of the load methods must run before any cell
        // lookup.
        size = new Point();
        size.x = 0;
        size.y=0;
        cells = null;
        marker = null;
    }

    /**
     * Compute turn distances for a single cell, based on the colors
     * of neighboring cells.
     * @param where  Cell coordinates.
     */
    public void computeTurns(Point where){
        // Numbered tiles are skipped, since relativeTurn answers for them from the tile's own
        // computeDistance.
        if (cells[where.x][where.y].tile.number != 0)
            return;
        for (int i=0;i<6;i++) {
            cells[where.x][where.y].tile.distances[i] = relativeTurn(where, i);
        }
    }

    /**
     * Record colors of the six adjoining cells.
     * @param cell Cell of interest.
     * @param where Where to store colors.
     */
    public void fillNeighborColors(Cell cell, RingState where) {
        for (int i=0;i<6;i++)
            where.colors[i] = neighborColor((Point)cell,i);
    }

    /**
     * Compute relative turn for specified direction.
     * @param where Cell of interest.
     * @param dir One of six direction specifiers.
     * @return Turn distance in range -2..3; 0 if no matching color is found.
     */
    public final int relativeTurn(Point where, int dir){
        Color n =Color.UNDEF,tn;
        // If tile placed, use its pre-calculated factors
        if (cells[where.x][where.y].tile.number != 0)
            return cells[where.x][where.y].tile.computeDistance(dir);
        else {
            n = neighborColor(where, dir);
            if (n == Color.UNDEF)
                return 0;
            // Scans the other five directions in order 0..5 and stops at the first neighbor that
            // shows the same color.
            for (int i=0;i<6;i++) {
                if (i==dir)
                    continue;
                tn = neighborColor(where, i);
                if (tn == n) {
                    // Wrap the difference into range -2..3
                    int turn = i-dir;
                    if (turn > 3)
                        return turn - 6;
                    return (turn <= -3) ? turn + 6 : turn;
                }
            }
            return 0;
        }
    }

    /**
     * Find color of neighbor cell.
     * @param here Where to look from.
     * @param dir Direction relative to here.
     * @return Whatever is found at that position; UNDEF if out of bounds.
     */
    public final Color neighborColor(Point here, int dir){
        Point newLoc = new Point(here);
        newLoc.translate(Point.DIRECTIONS[dir]);
        if (!inBounds(newLoc))
            return Color.UNDEF;
        // The neighbor's side facing back toward here is the opposite one, three steps round.
        // Looking in direction 1 reads the neighbor's side 4, and direction 4 reads side 1.
        int entry = (dir+3) % 6;
        return cells[newLoc.x][newLoc.y].getTile().colorAt(entry);
    }

    /**
     * Equivalence test.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (HexBoard.class != obj.getClass())
            return false;
        HexBoard other = (HexBoard) obj;
        if (size == null) {
            return other.size == null;
        } else if (size.equals(other.size) == false)
            return false;
        // Compares the border ring at 0 and size+1 too, so both boards need cells allocated for
        // that range.
        for(int i=0;i<=size.x+1;i++)
            for (int j=0;j<=size.y+1;j++)
                if (cells[i][j].tile.equals(other.cells[i][j].tile) == false)
                    return false;
        return true;
    }

    /*
     * Parses text representation of a tile set.
     * Returns: Point(-1,-1) if rows differ in length, Point(0,0) if empty, Point(x,y) otherwise
     */
    public final Point parseDimensions(String sizeDesc) {
        Cell maxXY = new Cell(0,0);
        StringTokenizer maxXYLimits = new StringTokenizer(sizeDesc,";");
        // The row count is the number of ';'-separated rows, and the width comes from the first
        // row. StringTokenizer skips empty tokens, so ';;' and ',,' add no rows or cells.
        // "1:0,.;?,." gives (2,2).
        maxXY.y = maxXYLimits.countTokens();
        if(maxXYLimits.hasMoreTokens()) {
            // Sanity check: make sure each row has the same number of cells
            maxXY.x = new StringTokenizer(maxXYLimits.nextToken(),",").countTokens();
            while(maxXYLimits.hasMoreTokens()) {
                if (maxXY.x != new StringTokenizer(maxXYLimits.nextToken(),",").countTokens()){
                    // The board is not uniform
                    maxXY.x=-1;
                    maxXY.y=-1;
                    break;
                }
            }
        }
        return maxXY;
    }

    public float getMeanColumn() { return meanColumn; }
    public float getMeanRow() { return meanRow; }
    public int getResultCount() { return resultCount; }
    public Point getSize() { return size; }
    public HexTransform getMarker() { return marker; }
    public Cell[][] getCells() { return cells; }

    // Mean column and row of the non-blank cells
    public float meanColumn, meanRow;

    /**
     * Detect presence of a fixed tile nearby.
     * @param pos Cell of interest.
     * @return Whether any of its adjoining cells (including itself) is fixed.
     */
    public final boolean hasFixedNear(Point pos) {
        // Positions outside the border may be passed in; they and any out-of-range neighbors count
        // as not fixed.
        if (inBounds(pos) && cells[pos.x][pos.y].isFixed())
            return true;
        for (int i=0;i<6;i++) {
            Point nearPos = pos.neighbor(i);
            if (inBounds(nearPos) && cells[nearPos.x][nearPos.y].isFixed())
                return true;
        }
        return false;
    }

    /**
     * Determine whether a given tile number already exists on board.
     * @param pos Tile number to look for.
     * @return Whether the board presently contains a tile with this number.
     */
    public final boolean hasValue(int pos) {
        for (int i=1;i<=size.y;i++)
            for (int j=1;j<=size.x;j++)
                if (cells[j][i].tile.getNumber() == pos)
                    return true;
        return false;
    }

    /**
     * Deallocate cells.
     */
    public void release(){
        if (cells != null) {
            for (int i=1;i<=size.y;i++)
                for (int j=1;j<=size.x;j++)
                    cells[j][i].release();
            cells = null;
        }
        // size is null afterwards. loadLayout, buildCandidates and parseHintSet assign a new one;
        // the other methods read it directly.
        size = null;
        if (marker != null) {
            marker.release();
            marker = null;
        }
    }

    /**
     * Allocate cell array with extra headroom.
     */
    public void initCells(){
        // blankTile and unknownTile are static and shared by all boards, and their lock flags are
        // reset on every allocation.
        blankTile.setLocked(true);
        unknownTile.setLocked(false);
        // Two extra rows and columns form a border of blank cells at index 0 and size+1, so every
        // neighbor of an interior cell stays inside the array. Layout cells sit at 1..size and are
        // indexed cells[x][y].
        cells= new Cell[size.x+2][size.y+2];
        for (int i=0; i<=size.x+1; i++) {
            for (int j=0; j<=size.y+1; j++)
                cells[i][j] = new Cell(i, j, blankTile);
        }
        // A fresh marker has no special rule and sits at (1,1), the same reset that loadLayout
        // applies.
        marker = new HexTransform();
        marker.specialPoint = SpecialType.SP_NN;
        marker.cell.x = 1;
        marker.cell.y = 1;
    }

    /**
     * Set the grid size to the specified value and reallocate the cells.
     * @param maxXY Size limits.
     */
    public void setSize(Point maxXY){
        size.x = maxXY.x;
        size.y = maxXY.y;
        initCells();
    }

    /**
     * Load tiles from string representation.
     * @param maxXYLimits Layout description.
     * @param fixedCount Tiles to sort.
     * @return 0 on success; negative on an invalid number of cells or a malformed entry.
     */
    public final int loadLayout(String maxXYLimits, RingState[] fixedCount) {
        // The parsed size becomes this.size and also feeds setSize, which reallocates every cell
        // and resets the marker, so all earlier cell contents are discarded. A non-uniform layout
        // gives size.y of -1, which never equals the line count, so the method returns -1.
        setSize(size = parseDimensions(maxXYLimits));
        TileComparator comp = new TileComparator();
        StringTokenizer lines = new StringTokenizer(maxXYLimits, ";");
        // Sorts the caller's array in place. buildCandidates walks that array afterwards, so
        // candidate positions follow the sorted order, not the input order.
        Arrays.sort(fixedCount,comp);
        // Make sure line count matches the board height
        if (lines.countTokens() != size.y)
            return -1;
        // Clear marker
        marker.specialPoint = SpecialType.SP_NN;
        marker.cell.x = 1;
        marker.cell.y = 1;
        meanColumn = meanRow = 0;
        int cellCount = 0;
        for (int j=1;j<=size.y;j++) {
            StringTokenizer ln = new StringTokenizer(lines.nextToken(), ",");
            if (ln.countTokens() != size.x)
                return -1;
            for(int i=1;i<=size.x;i++) {
                // Cells start fixed; only '.' cells are released again below.
                cells[i][j].setFixed(true);
                String s = ln.nextToken();
                // Parse out marker suffixes
                if (s.endsWith("|u")) {
                    marker.specialPoint = SpecialType.SP_UET;
                    marker.cell.x = i;
                    marker.cell.y = j;
                    s = s.substring(0, s.length()-2);
                }
                if (s.endsWith("|c")) {
                    marker.specialPoint = SpecialType.SP_MT;
                    marker.cell.x = i;
                    marker.cell.y = j;
                    s = s.substring(0, s.length()-2);
                }
                if (s.endsWith("|d")) {
                    marker.specialPoint = SpecialType.SP_LET;
                    marker.cell.x = i;
                    marker.cell.y = j;
                    s = s.substring(0, s.length()-2);
                }
                if (s.endsWith("|k")) {
                    marker.specialPoint = SpecialType.SP_K;
                    marker.cell.x = i;
                    marker.cell.y = j;
                    s = s.substring(0, s.length()-2);
                }
                if (s.endsWith("|0")) {
                    marker.specialPoint = SpecialType.SP_0;
                    marker.cell.x = i;
                    marker.cell.y = j;
                    s = s.substring(0, s.length()-2);
                }
                if (s.endsWith("|1")) {
                    marker.specialPoint = SpecialType.SP_1;
                    marker.cell.x = i;
                    marker.cell.y = j;
                    s = s.substring(0, s.length()-2);
                }
                if (s.endsWith("|2")) {
                    marker.specialPoint = SpecialType.SP_2;
                    marker.cell.x = i;
                    marker.cell.y = j;
                    s = s.substring(0, s.length()-2);
                }
                if (s.endsWith("|3")) {
                    marker.specialPoint = SpecialType.SP_3;
                    marker.cell.x = i;
                    marker.cell.y = j;
                    s = s.substring(0, s.length()-2);
                }
                if (s.endsWith("|4")) {
                    marker.specialPoint = SpecialType.SP_4;
                    marker.cell.x = i;
                    marker.cell.y = j;
                    s = s.substring(0, s.length()-2);
                }
                if (s.endsWith("|5")) {
                    marker.specialPoint = SpecialType.SP_5;
                    marker.cell.x = i;
                    marker.cell.y = j;
                    s = s.substring(0, s.length()-2);
                }
                if (s.endsWith("|A")) {
                    marker.specialPoint = SpecialType.SP_A;
                    marker.cell.x = i;
                    marker.cell.y = j;
                    s = s.substring(0, s.length()-2);
                }
                if (s.endsWith("|B")) {
                    marker.specialPoint = SpecialType.SP_B;
                    marker.cell.x = i;
                    marker.cell.y = j;
                    s = s.substring(0, s.length()-2);
                }
                if (s.endsWith("|C")) {
                    marker.specialPoint = SpecialType.SP_C;
                    marker.cell.x = i;
                    marker.cell.y = j;
                    s = s.substring(0, s.length()-2);
                }
                if (s.endsWith("|D")) {
                    marker.specialPoint = SpecialType.SP_D;
                    marker.cell.x = i;
                    marker.cell.y = j;
                    s = s.substring(0, s.length()-2);
                }
                if (s.endsWith("|E")) {
                    marker.specialPoint = SpecialType.SP_E;
                    marker.cell.x = i;
                    marker.cell.y = j;
                    s = s.substring(0, s.length()-2);
                }
                if (s.endsWith("|F")) {
                    marker.specialPoint = SpecialType.SP_F;
                    marker.cell.x = i;
                    marker.cell.y = j;
                    s = s.substring(0, s.length()-2);
                }
                // Every cell that is not '.' counts toward the mean position, including '?',
                // numbered and pattern cells. Non-blank cells at (1,1) and (3,2) give meanColumn 2
                // and meanRow 1.5.
                if (s.equals(".")==false) {
                    meanColumn += i;
                    meanRow += j;
                    cellCount++;
                }
                if (s.equals(".")) {
                    // Blank cells get a copy of the locked blankTile and '?' cells a copy of
                    // unknownTile: assignTile copies, so each cell has its own tile.
                    cells[i][j].assignTile(blankTile);
                    cells[i][j].setFixed(false);
                } else if (s.equals("?")) {
                    cells[i][j].assignTile(unknownTile);
                } else if (s.charAt(0)>='0' && s.charAt(0)<='9') {
                    // A numbered token must be exactly number:offset. Any other count of ':' parts
                    // returns -2, and a part that is not an integer, or tile number 0, returns -5.
                    StringTokenizer optionIndices = new StringTokenizer(s,":");
                    if(optionIndices.countTokens() != 2)
                        return -2;
                    try {
                        int num = Integer.parseInt(optionIndices.nextToken());
                        if (num < 1)
                            return -5;
                        givenCount++;
                        int offset = Integer.parseInt(optionIndices.nextToken());
                        // Tile numbers above 64 wrap onto the presets, so 65 uses the same preset
                        // as 1. The offset is kept modulo 6, so 8 is stored as 2.
                        cells[i][j].assignTile(RingState.ALL[(num-1)%64]);
                        cells[i][j].tile.setNumber(num);
                        cells[i][j].tile.setOffset(offset % 6);
                        cells[i][j].tile.setLocked(true);
                    } catch (NumberFormatException ex) {
                        return -5;
                    }
                } else {
                    // A pattern holds one code per side. R, G, Y and B set a color, U marks an
                    // undefined side with no turn, and W marks an undefined side followed by one
                    // digit giving its turn. An unrecognized character is only logged and still
                    // uses up that side. A pattern that ends early returns -2.
                    int intDist;
                    int k=0;
                    cells[i][j].assignTile(unknownTile);
                    for (int h=0;h<6;h++) {
                        if (k >= s.length())
                            return -2;
                        switch(s.charAt(k)){
                            case 'R':
                                cells[i][j].targetTile.colors[h] = Color.RED;
                                break;
                            case 'G':
                                cells[i][j].targetTile.colors[h] = Color.GREEN;
                                break;
                            case 'Y':
                                cells[i][j].targetTile.colors[h] = Color.YELLOW;
                                break;
                            case 'B':
                                cells[i][j].targetTile.colors[h] = Color.BLUE;
                                break;
                            case 'W':
                                cells[i][j].targetTile.colors[h] = Color.UNDEF;
                                k++;
                                if (k >= s.length())
                                    return -2;
                                // Digits 4 and 5 stand for turns -2 and -1, keeping the -2..3
                                // range that serialize writes back with 6 added.
                                intDist = s.charAt(k) - '0';
                                if (intDist > 3)
                                    intDist -= 6;
                                cells[i][j].targetTile.distances[h] = intDist;
                                break;
                            case 'U':
                                cells[i][j].targetTile.colors[h] = Color.UNDEF;
                                cells[i][j].targetTile.distances[h] = 0;
                                break;
                            default:
                                Log.v("Table","Unhandled char: " + s.charAt(k));
                        }
                        k++;
                    }
                    // Now crunch the numbers for all non-wildcard colors
                    for (int h=0;h<6;h++) {
                        // Relies on Color declaring RED through BLUE as consecutive constants.
                        // Every side whose ordinal falls in that range gets its distance
                        // recomputed from the colors.
                        if (cells[i][j].targetTile.colors[h].ordinal() >= Color.RED.ordinal()
                             && cells[i][j].targetTile.colors[h].ordinal() <= Color.BLUE.ordinal())
                            cells[i][j].targetTile.distances[h] = cells[i][j].targetTile.computeDistance(h);
                    }
                }
                // Runs for every cell, blanks included, after its tile and target are set.
                cells[i][j].setSolutionTile(cells[i][j].solve());
            }
        }
        // With no non-blank cells, the means stay 0 instead of being divided by zero.
        if (cellCount != 0) {
            meanColumn /=cellCount;
            meanRow /= cellCount;
        }
        return 0;
    }

    /**
     * Build the loose tiles from a plain list of tile numbers.
     * @param size Layout description.
     * @param tiles Comma-separated tile numbers.
     * @return Tiles not already on the board, keyed by position; null if invalid.
     */
    public final Hashtable<Point,Cell> buildCandidates(String size, String tiles) {
        int res;
        RingState[] parsedTiles;
        int pos = 0;
        givenCount = 0;
        resultCount = 0;
        this.size = parseDimensions(size);
        // Each side must be 1..20, which rejects both a non-uniform layout (-1) and an empty one
        // (0).
        if ((this.size.x <= 0) || (this.size.y <= 0) || (this.size.x >20) || (this.size.y > 20))
            return null;	// Not valid to create the board
        StringTokenizer ringIndices = new StringTokenizer(tiles,",");
        int x = ringIndices.countTokens();
        if ((x == 0) || (x > 400))  // More than 400 tiles do not fit on a 20 by 20 grid
            return null;
        parsedTiles = new RingState[x];
        while(pos<x) {
            String num = ringIndices.nextToken();
            try {
                // Convert index to matching ring from array of presets
                int idx = Integer.parseInt(num)-1;
                if ((idx <0) || (idx > 63))
                    return null; // Invalid ring index
                parsedTiles[pos] = new RingState(RingState.ALL[idx]);
            }
            catch (NumberFormatException ex) {
                return null;    // Poorly formed input
            }
            pos++;
        }
        // Pre-place numbered tiles into array
        res = loadLayout(size,parsedTiles);
        // Now copy all unplaced tiles into hash table
        if (res != 0)
            return null;    // Tile parameters are not valid against current grid size
        Hashtable<Point,Cell> candidates = new Hashtable<Point,Cell>();
        Point curPos = new Point();
        curPos.x = this.size.x;
        // Starts one row below the last column's bottom cell, so the first position tried is
        // (size.x, size.y).
        curPos.y = this.size.y+1;
        for (pos=0;pos<x;pos++) {
            // Only the board is checked, so a number listed twice becomes two candidates.
            if (hasValue(parsedTiles[pos].number) == false) {
                Cell entry = new Cell();
                entry.setTile(parsedTiles[pos]);
                entry.setFixed(false);
                entry.tile.setOffset(0);
                entry.tile.setLocked(false);
                // Find the next free position
                advanceCursor(curPos);
                entry.x = curPos.x;
                entry.y = curPos.y;
                candidates.put(new Point(curPos.x,curPos.y),entry);
            }
        }
        resultCount = candidates.size();
        return candidates;
    }

    /**
     * Move the cursor to the next position that is not next to a fixed cell.
     * @param pos Where cursor currently resides.
     */
    public final void advanceCursor(Point pos) {
        // Walks each column from bottom to top, then jumps to the bottom of the next column to the
        // right, passing any position on or next to a fixed cell.
        do {
            if (pos.y == 1) {		// Top edge, move to next column
                pos.x++;
                pos.y = size.y;
            }
            else
                pos.y--;
        } while (hasFixedNear(pos));
    }

    /*
     * Parse game encoding:
     * <n>:<offset> indicates a prefixed tile, where <n> is the tile number
     * ? indicates an unknown tile
     * . indicates space left blank
     * Loose tiles are given as <x>.<y>.<n>:<offset>; other forms fall back to a plain number list.
     */
    public Hashtable<Point,Cell> parseHintSet(String size, String tiles) {
        givenCount = 0;
        resultCount = 0;
        this.size = parseDimensions(size);
        if ((this.size.x <= 0) || (this.size.y <= 0) || (this.size.x >20) || (this.size.y > 20))
            return null;	// Not valid to create the board
        StringTokenizer ringIndices = new StringTokenizer(tiles,",");
        int x = ringIndices.countTokens();
        if ((x == 0) || (x > 400))  // More than 400 tiles do not fit on a 20 by 20 grid
            return null;
        RingState[] parsedTiles = new RingState[x];
        Hashtable<Point,Cell> candidates = new Hashtable<Point,Cell>();
        Hashtable<Point,Cell> allCandidates= new Hashtable<Point,Cell>();
        for (int pos=0;pos<x;pos++) {
            String num = ringIndices.nextToken();
            StringTokenizer optionIndices = new StringTokenizer(num,".");
            // A single token without exactly three '.'-separated parts makes the whole list be
            // reread as plain tile numbers by buildCandidates, discarding the entries parsed so
            // far.
            if(optionIndices.countTokens() != 3) {
                candidates = buildCandidates(size,tiles);
                return candidates;
            }
            Cell entry = new Cell();
            try {
                entry.x = Integer.parseInt(optionIndices.nextToken());
                entry.y = Integer.parseInt(optionIndices.nextToken());
            }
            catch (NumberFormatException ex) {
                return null;
            }
            optionIndices = new StringTokenizer(optionIndices.nextToken(),":");
            if(optionIndices.countTokens() != 2)
                return null;
            try {
                int idx = Integer.parseInt(optionIndices.nextToken())-1;
                // Ring numbers must be 1..64 here; unlike in loadLayout, they do not wrap.
                if ((idx <0) || (idx > 63))
                    return null; // Invalid ring index
                parsedTiles[pos] = new RingState(RingState.ALL[idx]);
                entry.setTile(parsedTiles[pos]);
                entry.setFixed(false);  // Initially, no cell is fixed
                // The offset is stored as given, without the modulo 6 that loadLayout applies.
                entry.tile.setOffset(Integer.parseInt(optionIndices.nextToken()));
            }
            catch (NumberFormatException ex) {
                return null;
            }
            entry.tile.setLocked(false);	// Remove lock on the tile
            allCandidates.put(new Point(entry.x,entry.y),entry);
        }
        // Pre-place numbered tiles into array
        if (loadLayout(size,parsedTiles) != 0)
            return null;    // Tile parameters are not valid against current grid size
        for (Iterator<Cell> iter = allCandidates.values().iterator();iter.hasNext();) {
            Cell entry = iter.next();
            // An entry on a fixed cell fills that cell only if the cell's tile has no number, and
            // is otherwise dropped. Entries anywhere else become the returned candidates.
            if ((inBounds(new Point(entry.x,entry.y)) == true) && (cells[entry.x][entry.y].isFixed() == true)) {
                if (cells[entry.x][entry.y].getTile().getNumber() == 0) {
                    cells[entry.x][entry.y].setTile(entry.getTile());
                }
            }
            else
                candidates.put(new Point(entry.x,entry.y),entry);
        }
        // Unlike buildCandidates, this counts every parsed entry, including entries placed on the
        // board or dropped.
        resultCount = allCandidates.size();
        return candidates;
    }

    /**
     * Encode the board layout as a string.
     * @return Layout description.
     */
    public String serialize() {
        StringBuilder builder = new StringBuilder();
        for (int j=1;j<=size.y;j++) {
            for (int i=1;i<=size.x;i++) {
                RingState tile = cells[i][j].tile;
                // Locked tiles are either numbered tiles, written as number:offset, or blanks,
                // written as '.'. These are the token forms loadLayout reads.
                if (tile.isLocked()) {
                    if (tile.number != 0) {
                        builder.append(tile.number);
                        builder.append(":");
                        builder.append(tile.offset);
                    } else
                        builder.append(".");
                } else {
                    int h;
                    // A target whose six distances are all 0 is written as '?', which reloads onto
                    // unknownTile.
                    for (h=0;h<6 && cells[i][j].targetTile.distances[h] == 0;h++) {}
                    if (h >= 6)
                        builder.append("?");
                    else {
                        for (h=0;h<6;h++) {
                            int dist = cells[i][j].targetTile.distances[h];
                            // A zero distance is written as U whatever its color, so a colored
                            // side with no turn reloads without its color.
                            if (dist == 0)
                                builder.append("U");
                            else {
                                // Negative turns have 6 added, so -2 is written W4, which
                                // loadLayout maps back to -2. Colored sides carry only their
                                // letter, and loadLayout recomputes their distance.
                                if (dist < 0)
                                    dist += 6;
                                switch (cells[i][j].targetTile.colors[h]) {
                                    case UNDEF:
                                        builder.append("W");
                                        builder.append(dist);
                                        break;
                                    case RED:
                                        builder.append("R");
                                        break;
                                    case GREEN:
                                        builder.append("G");
                                        break;
                                    case YELLOW:
                                        builder.append("Y");
                                        break;
                                    case BLUE:
                                        builder.append("B");
                                        break;
                                    default:
                                        Log.v("Table","Unhandled color:" + cells[i][j].targetTile.colors[h]);
                                        break;
                                }
                            }
                        }
                    }
                }
                // Append marker suffix, if the marker sits here
                if (marker.specialPoint != SpecialType.SP_NN
                        && marker.cell.x == i && marker.cell.y == j) {
                    // At most one suffix is written, after the cell's own code, as loadLayout
                    // expects.
                    switch (marker.specialPoint) {
                        case SP_UET:
                            builder.append("|u");
                            break;
                        case SP_MT:
                            builder.append("|c");
                            break;
                        case SP_LET:
                            builder.append("|d");
                            break;
                        case SP_K:
                            builder.append("|k");
                            break;
                        case SP_0:
                            builder.append("|0");
                            break;
                        case SP_1:
                            builder.append("|1");
                            break;
                        case SP_2:
                            builder.append("|2");
                            break;
                        case SP_3:
                            builder.append("|3");
                            break;
                        case SP_4:
                            builder.append("|4");
                            break;
                        case SP_5:
                            builder.append("|5");
                            break;
                        case SP_A:
                            builder.append("|A");
                            break;
                        case SP_B:
                            builder.append("|B");
                            break;
                        case SP_C:
                            builder.append("|C");
                            break;
                        case SP_D:
                            builder.append("|D");
                            break;
                        case SP_E:
                            builder.append("|E");
                            break;
                        case SP_F:
                            builder.append("|F");
                            break;
                        default:
                            Log.v("Table","Unhandled myTrans.sp:" + marker.specialPoint);
                            break;
                    }
                }
                // Separators go only between cells and between rows, never trailing, matching how
                // parseDimensions counts tokens.
                if (i < size.x)
                    builder.append(",");
            }
            if (j < size.y)
                builder.append(";");
        }
        return builder.toString();
    }

    /**
     * Check a tile placement against the cell, its neighbors and the marker rules.
     * @param where Desired location.
     * @param candidate Ring to test.
     * @return Whether the placement conflicts.
     */
    public boolean canPlace(Point where, RingState candidate){
        // Works on copies so the board is left unchanged: tilePlc becomes the candidate placed in
        // this cell, while solPlc keeps the cell's target.
        RingState tilePlc = new RingState(cells[where.x][where.y].getTile());
        RingState solPlc = new RingState(cells[where.x][where.y].getTargetTile());
        // Returns true on a conflict. The first conflict found is recorded in the candidate's
        // entry for its current offset.
        if (cells[where.x][where.y].matches(candidate) == false) {
            candidate.cells[candidate.offset].contradictingPoint = new Point(where);
            return true;
        }
        for (int h=0;h<6;h++) {
            tilePlc.colors[h] = candidate.colors[h];
            tilePlc.distances[h] = candidate.distances[h];
        }
        tilePlc.number = candidate.number;
        tilePlc.offset = candidate.offset;
        int h;
        // Each in-bounds neighbor must agree with both the proposed tile and the target, checked
        // against both the neighbor's tile and its target. The first disagreement stops the scan.
        for (h=0;h<6;h++) {
            Point neighbor = where.neighbor(h);
            if (inBounds(neighbor) == true) {
                RingState neighborTile = cells[neighbor.x][neighbor.y].tile;
                RingState neighborSol = cells[neighbor.x][neighbor.y].targetTile;
                // Check for color match
                if ((tilePlc.matches(h, neighborTile)==true) && (tilePlc.matches(h, neighborSol)==true)
                    && (solPlc.matches(h, neighborTile)==true) && (solPlc.matches(h, neighborSol)==true))
                    continue;
                candidate.cells[candidate.offset].state = CheckResult.NEIGHBOR;
                candidate.cells[candidate.offset].contradictingPoint = new Point(neighbor);
                break;
            }
        }
        if (h<6)
            return true;
        // Special rules, if appropriate
        if(marker.specialPoint != SpecialType.SP_NN) {
            // Marker rules run only when every neighbor agrees, and a move they reject counts as a
            // conflict.
            return (marker.validateMove(this,where,candidate,true)==false);
        }
        return false;
    }

    /**
     * Verify whether specified coordinates exists on hex grid.
     * @param pos Cell of interest.
     * @return Whether it lies inside the bounding rectangle, including the border.
     */
    public boolean inBounds(Point pos){
        return (pos.x >=0) && (pos.y >= 0) &&
                (pos.x <= (size.x+1)) && (pos.y <= (size.y+1));
    }

    /**
     * Every board gets the same hash, which agrees with equals for any pair but puts all boards in
     * one hash bucket.
     */
    @Override
    public int hashCode() {
        // Constant value keeps hashCode consistent with equals
        return 42;
    }
}
