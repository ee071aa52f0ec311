/*
 * Builds a hex-tile puzzle board in 2D world coordinates, draws it through ObjTileFactory, and
 * moves tiles when a drag is dropped. loadQuiz, loadBoard and setQuiz fill `state` with a HexBoard
 * and a map of loose cells, then layoutBoard collects hexagon corners and asks SceneMath for the
 * origin and offsets that hexToPoint, pointToCoord and pointToCell then use. draw walks the grid
 * including a one-cell border, then the loose cells, the symmetry marker and finally the dragged
 * (marked) tiles on top. placeTile clamps the drop point, checks rotations when the target cell is
 * fixed, and then swaps, moves or detaches tiles between grid cells and the loose-cell map. The
 * static sidePoints array is shared by every instance and must be refilled by computeSidePoints
 * before isInsideSide or the symmetry midpoints read it.
 */
package app.game.gesture;

import android.content.Context;
import android.graphics.PointF;
import android.util.Log;

import angel.tantrix.activities.PropertyTags;
import angel.tantrix.activities.R;
import angel.tantrix.activities.TQUIZApplication;

import achievements.TantrixTracker;

import app.audio.SoundManager;

import app.hex.CheckResult;
import app.hex.Cell;
import app.hex.Color;
import app.hex.HexBoard;
import app.hex.HexTransform;
import app.hex.Level;
import app.hex.Point;
import app.hex.Quiz;
import app.hex.RingState;
import app.hex.SpecialType;

import app.render.model.ObjTileFactory;

import java.util.StringTokenizer;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

/** Lays out and draws the hex board of a quiz and handles tile moves on it. */
public class SceneLayout {

    public static final String TAG = SceneLayout.class.getSimpleName();

    /**
     * Holds the grid (null until a quiz is loaded) and the loose cells keyed by their coordinates;
     * draw, toQuizString and layoutBoard return early while either is null.
     */
    public Level state;

    /**
     * World position of the centre of hex (0,0); layoutBoard resets it to 0 before measuring and
     * then sets it from the SceneMath result.
     */
    public float originX;
    public float originY;
    /**
     * hexWidth is the flat-to-flat width of a pointy-top hexagon and hexSize its centre-to-vertex
     * radius.
     */
    public float hexWidth;
    public float hexSize;

    /**
     * Running bounding box grown by expandBounds; layoutBoard resets both corners to 0, so the box
     * always contains the origin.
     */
    public PointF minCorner;
    public PointF maxCorner;
    /**
     * Hexagon corners gathered by computeBounds, six per measured cell, which layoutBoard hands to
     * SceneMath.
     */
    public Vector<PointF> vertices;
    public float quizOffsetX;
    public float quizOffsetY;
    /**
     * Padding added around each cell's box; the vertical pad is 9.8 / cos30, about 11.32.
     */
    public float boundsPadY;
    public float boundsPadX;

    public ObjTileFactory renderer;
    public GL10 gl;
    public SceneCamera listener;
    public Context context;

    /**
     * Corner of the picking grid used by pointToCoord and pointToCell: half a hex left of the
     * origin and one radius below it in y; it must be recomputed whenever the origin moves.
     */
    public float gridLeft;
    public float gridTop;
    public float rowHeight;


    /**
     * Tile colour components read from application preferences once, when the object is built;
     * applyTileColors pushes them to the renderer's materials.
     */
    public float redR = TQUIZApplication.getInstance().getFloatPref(PropertyTags.RED_R, 0.5f);
    public float redG = TQUIZApplication.getInstance().getFloatPref(PropertyTags.RED_G, 0.0f);
    public float redB = TQUIZApplication.getInstance().getFloatPref(PropertyTags.RED_B, 0.0f);

    public float greenR = TQUIZApplication.getInstance().getFloatPref(PropertyTags.GREEN_R, 0.0f);
    public float greenG = TQUIZApplication.getInstance().getFloatPref(PropertyTags.GREEN_G, 0.38f);
    public float greenB = TQUIZApplication.getInstance().getFloatPref(PropertyTags.GREEN_B, 0.0f);

    public float blueR = TQUIZApplication.getInstance().getFloatPref(PropertyTags.BLUE_R, 0.0f);
    public float blueG = TQUIZApplication.getInstance().getFloatPref(PropertyTags.BLUE_G, 0.0f);
    public float blueB = TQUIZApplication.getInstance().getFloatPref(PropertyTags.BLUE_B, 0.7f);

    public float yellowR = TQUIZApplication.getInstance().getFloatPref(PropertyTags.YELLOW_R, 0.45f);
    public float yellowG = TQUIZApplication.getInstance().getFloatPref(PropertyTags.YELLOW_G, 0.45f);
    public float yellowB = TQUIZApplication.getInstance().getFloatPref(PropertyTags.YELLOW_B, 0.0f);

    public static final float COS30 = (float) Math.cos((float) (Math.PI / 6));
    /**
     * Seven corner points of the hex most recently passed to computeSidePoints; entry 6 repeats
     * entry 0 so that SP_5 can take the midpoint of entries 5 and 6.
     */
    public static PointF[] sidePoints = new PointF[7];
    static {
        for (int i = 0; i < 7; i++) { sidePoints[i] = new PointF(0, 0); }
    }


    /**
     * With hexSize 24.83 this gives hexWidth ≈ 43.01, rowHeight ≈ 37.25, gridLeft ≈ -21.50 and
     * gridTop = -24.83.
     */
    public SceneLayout(GL10 gl, Context context, SceneCamera listener) {

        minCorner = new PointF();
        maxCorner = new PointF();
        vertices = new Vector<PointF>();
        boundsPadX = 9.8f;
        boundsPadY = 9.8f / COS30;
        quizOffsetX = 0;
        quizOffsetY = 0;

        this.gl = gl;
        this.listener = listener;
        this.context = context;

        originX = 0;
        originY = 0;
        hexSize = 24.83f;
        hexWidth = 2.0f * hexSize * COS30;
        rowHeight = 1.5f * hexSize;
        gridLeft = originX - hexWidth * 0.5f;
        gridTop = originY - hexSize;

        // The renderer has to exist before applyTileColors, because the materials being coloured
        // belong to it.
        renderer = new ObjTileFactory(gl, context);
        // An empty Level with no grid, so draw does nothing until a board is loaded.
        state = new Level(0, null, null);
        applyTileColors();
    }


    // Color application
    public void applyTileColors() {

        Log.v(TAG, "setTileColors CALLED");

        // Ambient and diffuse are given the same RGB with alpha 1, so each colour looks the same
        // under both lighting terms.
        renderer.yellowMaterial.setAmbient(yellowR, yellowG, yellowB, 1f);
        renderer.yellowMaterial.setDiffuse(yellowR, yellowG, yellowB, 1f);
        renderer.redMaterial.setAmbient(redR, redG, redB, 1f);
        renderer.redMaterial.setDiffuse(redR, redG, redB, 1f);
        renderer.blueMaterial.setAmbient(blueR, blueG, blueB, 1f);
        renderer.blueMaterial.setDiffuse(blueR, blueG, blueB, 1f);
        renderer.greenMaterial.setAmbient(greenR, greenG, greenB, 1f);
        renderer.greenMaterial.setDiffuse(greenR, greenG, greenB, 1f);
    }


    /**
     * Null cells are ignored; otherwise the cell's padded box is merged into minCorner/maxCorner,
     * and computeBounds also appends the cell's six corners to vertices.
     */
    public final void expandBounds(Cell cell) {
        if (cell == null) return;
        PointF a = new PointF();
        PointF b = new PointF();
        computeBounds(cell, a, b);
        if (a.x < minCorner.x) minCorner.x = a.x;
        if (a.y < minCorner.y) minCorner.y = a.y;
        if (b.x > maxCorner.x) maxCorner.x = b.x;
        if (b.y > maxCorner.y) maxCorner.y = b.y;
    }

    /**
     * Integer halves of size+1; a 7×5 grid gives (4,3).
     */
    public final Point boardCenter() {
        return new Point(
                (state.grid.getSize().x + 1) / 2,
                (state.grid.getSize().y + 1) / 2);
    }

    // Keeps the target within 10 cells of the board center, also along the diagonal axis.
    public final void clampMove(Point t) {
        // dx and dy are clamped to [-10,10], then dx - dy is clamped to the same range. Example:
        // centre (4,3), target (-4,8): dx = -8, dy = 5, and -8 < 5 - 10, so dx becomes -5 and the
        // target becomes (-1,8). t is changed in place.
        Point focus = boardCenter();
        int dx = t.x - focus.x;
        int dy = t.y - focus.y;
        int max = 10, min = -10;
        if (dy < min) dy = min;
        if (dy > max) dy = max;
        if (dx < min) dx = min;
        if (dx > max) dx = max;
        if (dx > dy + max) dx = dy + max;
        if (dx < dy + min) dx = dy + min;
        t.x = focus.x + dx;
        t.y = focus.y + dy;
    }


    public void draw() {
        // Nothing is drawn until loadQuiz or loadBoard has set both grid and cells.
        if (state.grid == null || state.cells == null) return;
        Point size = state.grid.getSize();
        PointF origin = hexToPoint(
                state.grid.getMeanColumn(),
                state.grid.getMeanRow());

        renderer.drawBackground(origin, 1.1f);
        // Loops include indices 0 and size+1, so the cell array has to cover a border ring one
        // cell wider than size on each side.
        for (int y = 0; y <= size.getY() + 1; y++) {
            for (int x = 0; x <= size.getX() + 1; x++) {
                Cell c = state.grid.getCells()[x][y];
                PointF origin2D = cellCenter(x, y);
                // Number 0 means the slot holds no piece, and a marked cell is one being dragged;
                // in both cases, unless locked, the solution tile is drawn with the flag set to
                // true and 0.4f as the last argument instead of 1f.
                if (c.getTile().getNumber() == 0 || c.marked) {
                    if (!c.getTile().isLocked()) {
                        renderer.drawTile(c.getSolutionTile(), null, true, origin2D.x,
                                origin2D.y, 0f, 0.4f);
                    }
                } else {
                    if (c.isEmpty())
                        renderer.drawTile(c.getTile(), null, false, origin2D.x, origin2D.y, 0f, 1f);
                    else
                        renderer.drawTile(c.getTile(), c.getTargetTile(), false, origin2D.x, origin2D.y, 0f, 1f);
                }

                // Frames are drawn only on sides of fixed cells that face a non-fixed neighbour;
                // the neighbours in directions i+5 and i+1 tell drawFrame whether each end of that
                // side also borders a non-fixed cell.
                if (c.isFixed()) {
                    for (int i = 0; i < 6; i++) {
                        if (!c.neighbor(state.grid, i).isFixed()) {
                            boolean isNeighbor2 = c.neighbor(state.grid, i + 5).isFixed();
                            boolean isNeighbor1 = c.neighbor(state.grid, i + 1).isFixed();
                            renderer.drawFrame(i, origin2D.x, origin2D.y, !isNeighbor2, !isNeighbor1);
                        }
                    }
                }
            }
        }
        // Loose cells that are not being dragged are drawn at their own coordinates after the
        // whole grid.
        for (Cell c : state.cells.values()) {
            PointF origin2D = cellCenter(c.x, c.y);
            if (!c.marked) {
                renderer.drawTile(c.getTile(), null, false, origin2D.x, origin2D.y, 0, 1);
            }
        }

        // Check to draw symmetry point
        SpecialType sp = state.grid.getMarker().getSpecialPoint();
        if (sp != SpecialType.SP_NN) {
            Point s = state.grid.getMarker().getCell();
            PointF center2D = cellCenter(s.x, s.y);
            // The side midpoints used by SP_0 to SP_5 need sidePoints for this marker cell, so
            // they are filled before the switch.
            computeSidePoints(center2D.x, center2D.y);
            switch (sp) {
                case SP_MT: {
                    renderer.drawSymmetryTriple(center2D.x, center2D.y, 5); // NOTE, hard coded cursor radius
                    break;
                }
                case SP_UET: {
                    // The two triangle variants sit one radius above or below the centre in y, at
                    // the top or bottom vertex of the hex.
                    renderer.drawSymmetryTriple(center2D.x, center2D.y + hexSize, 5); // NOTE, hard coded cursor radius
                    break;
                }
                case SP_LET: {
                    renderer.drawSymmetryTriple(center2D.x, center2D.y - hexSize, 5); // NOTE, hard coded cursor radius
                    break;
                }
                case SP_K: {
                    renderer.drawSymmetryHalf(center2D.x, center2D.y, 5, 30); // NOTE, hard coded cursor radius
                    break;
                }
                case SP_0: {
                    // Each side case uses the midpoint of two consecutive corners and a rotation
                    // 60 degrees further round than the one before, starting at 30 for side 0.
                    // With the centre at (0,0), side 0's midpoint is (-10.75, 18.62).
                    renderer.drawSymmetryHalf((sidePoints[0].x + sidePoints[1].x) / 2, (sidePoints[0].y + sidePoints[1].y) / 2, 5, 30); // NOTE, hard coded cursor radius
                    break;
                }
                case SP_1: {
                    renderer.drawSymmetryHalf((sidePoints[2].x + sidePoints[1].x) / 2, (sidePoints[2].y + sidePoints[1].y) / 2, 5, -30); // NOTE, hard coded cursor radius
                    break;
                }
                case SP_2: {
                    renderer.drawSymmetryHalf((sidePoints[2].x + sidePoints[3].x) / 2, (sidePoints[2].y + sidePoints[3].y) / 2, 5, -90); // NOTE, hard coded cursor radius
                    break;
                }
                case SP_3: {
                    renderer.drawSymmetryHalf((sidePoints[4].x + sidePoints[3].x) / 2, (sidePoints[4].y + sidePoints[3].y) / 2, 5, -150); // NOTE, hard coded cursor radius
                    break;
                }
                case SP_4: {
                    renderer.drawSymmetryHalf((sidePoints[4].x + sidePoints[5].x) / 2, (sidePoints[4].y + sidePoints[5].y) / 2, 5, -210); // NOTE, hard coded cursor radius
                    break;
                }
                case SP_5: {
                    renderer.drawSymmetryHalf((sidePoints[6].x + sidePoints[5].x) / 2, (sidePoints[6].y + sidePoints[5].y) / 2, 5, -270); // NOTE, hard coded cursor radius
                    break;
                }
                case SP_A: {
                    renderer.drawSymmetryPair(center2D.x, center2D.y, 5, 0); // NOTE, hard coded cursor radius
                    break;
                }
                case SP_B: {
                    renderer.drawSymmetryPair(center2D.x, center2D.y, 5, -30); // NOTE, hard coded cursor radius
                    break;
                }
                case SP_C: {
                    renderer.drawSymmetryPair(center2D.x, center2D.y, 5, -60); // NOTE, hard coded cursor radius
                    break;
                }
                case SP_D: {
                    renderer.drawSymmetryPair(center2D.x, center2D.y, 5, -90); // NOTE, hard coded cursor radius
                    break;
                }
                case SP_E: {
                    renderer.drawSymmetryPair(center2D.x, center2D.y, 5, -120); // NOTE, hard coded cursor radius
                    break;
                }
                case SP_F: {
                    renderer.drawSymmetryPair(center2D.x, center2D.y, 5, -150); // NOTE, hard coded cursor radius
                    break;
                }
                default: {
                    Log.v(TAG, "Unhandled sp: " + sp);
                }
            }
        }

        // Draw chips above hex-tile
        for (Cell c : state.cells.values()) {
            // Dragged pieces are drawn last, at anchor plus cursor with 10 as the z argument and
            // 0.30f as the scale argument, so they appear over everything drawn earlier.
            if (c.marked) {
                renderer.drawTile(c.getTile(), null, false, c.anchor.x + c.cursor.x,
                        c.anchor.y + c.cursor.y, 10, 0.30f);
            }
        }

        for (int y = 0; y <= size.getY() + 1; y++) {
            for (int x = 0; x <= size.getX() + 1; x++) {
                Cell c = state.grid.getCells()[x][y];
                // Marked grid cells that still hold a numbered tile are drawn floating the same
                // way as dragged loose cells.
                if (c.getTile().getNumber() != 0 && c.marked) {
                    renderer.drawTile(c.getTile(), null, false, c.anchor.x + c.cursor.x,
                            c.anchor.y + c.cursor.y, 10, 0.3f);
                }
            }
        }

    }

    /**
     * Empty hook that tileAt calls before every lookup.
     */
    public void onCellSelected(Point tp) {
    }


    public PointF hexToPoint(float x, float y) {
        // px = originX + hexWidth·(x - y/2) and py = originY - rowHeight·y, so each row is shifted
        // half a cell. With origin 0, (2,1) maps to (64.51, -37.25). Float arguments allow the
        // grid's mean column and row.
        float px = originX + hexSize * COS30 * 2 * (x - y / 2);
        float py = originY - hexSize * 1.5f * y;
        return new PointF(px, py);
    }

    public PointF cellCenter(int sx, int sy) {
        return hexToPoint(sx, sy);
    }

    public PointF centerOf(Point cp) {
        return cellCenter(cp.getX(), cp.getY());
    }

    public Point pointToCoord(PointF p) {
        // Rectangular first guess: row r covers y in (y0, y0 + rowHeight], where y0 = gridTop -
        // r·rowHeight, and columns are shifted by half a cell per row. Example with origin 0:
        // (0,0) gives row floor(12.415/37.245) = 0 and col floor(0.5) = 0.
        int row = (int) Math.floor((gridTop + rowHeight - p.y) / rowHeight);
        int col = (int) Math.floor((p.x - gridLeft) / hexWidth + row / 2.0f);
        return new Point(col, row);
    }

    public Point pointToCell(PointF p) {
        Point hexPoint = pointToCoord(p);
        // x0 is the left edge of the guessed cell and y0 the y of its centre minus one radius, so
        // x0 + hexWidth/2 is the cell centre's x.
        float x0 = gridLeft + hexWidth * (hexPoint.getX() * 2 - hexPoint.getY()) / 2;
        float y0 = gridTop - rowHeight * hexPoint.getY();
        boolean rhs = p.x >= x0 + hexWidth / 2;
        // The slope 2·cos30/3 ≈ 0.577 equals hexSize/hexWidth, the slope of the hex's slanted
        // edges. A point below the edge on its side of the centre belongs to row+1: column+1 on
        // the right, the same column on the left.
        boolean inRhsTri = p.y - y0 >= COS30 * 2 / 3 * (p.x - (x0 + hexWidth / 2));
        boolean inLhsTri = p.y - y0 >= COS30 * 2 / 3 * (x0 + hexWidth / 2 - p.x);
        Point testPoint = new Point(hexPoint.getX(), hexPoint.getY());
        Point rhsPoint = new Point(hexPoint.getX() + 1, hexPoint.getY() + 1);
        Point lhsPoint = new Point(hexPoint.getX(), hexPoint.getY() + 1);
        if (rhs) {
            if (!inRhsTri) testPoint = rhsPoint;
        } else {
            if (!inLhsTri) testPoint = lhsPoint;
        }
        return testPoint;
    }

    public Color pickLink(PointF p) {
        // The side is found with triangles from the cell centre to consecutive corners; side 0
        // lies between sidePoints[0] and sidePoints[1]. A point that falls in no triangle gives
        // UNDEF.
        Point hexPoint = pointToCell(p);
        PointF center = cellCenter(hexPoint.getX(), hexPoint.getY());
        computeSidePoints(center.x, center.y);
        int sideHit = -1;
        for (int i = 0; i < 6; i++) {
            if (isInsideSide(p, center, i)) {
                sideHit = i;
                break;
            }
        }
        if (sideHit < 0) return Color.UNDEF;

        // A loose cell at this coordinate takes priority over the grid cell.
        Cell cell = state.cells.get(hexPoint);
        if (cell == null && state.grid.inBounds(hexPoint)) {
            cell = state.grid.getCells()[hexPoint.getX()][hexPoint.getY()];
        }
        if (cell == null) return Color.UNDEF;

        RingState tile = null;
        // A placed tile (non-zero number) takes priority; otherwise the cell's target tile is
        // used; with neither, UNDEF is returned.
        if (cell.getTile().getNumber() != 0) tile = cell.getTile();
        if (tile == null && cell.getTargetTile() != null) tile = cell.getTargetTile();
        if (tile == null) return Color.UNDEF;

        return tile.colorAt(sideHit);
    }

    public String toQuizString(boolean includeID) {
        StringBuilder tiles = new StringBuilder();
        // Returns null when nothing is loaded; otherwise returns the grid's serialization, "@",
        // then a comma list of pieces.
        if (state.grid == null || state.cells == null) return null;
        Point size = state.grid.getSize();

        for (int y = 0; y <= size.getY() + 1; y++) {
            for (int x = 0; x <= size.getX() + 1; x++) {
                Cell c = state.grid.getCells()[x][y];
                int n = c.getTile().getNumber();
                // Grid cells contribute only unlocked numbered tiles, each written as
                // x.y.number:offset, for example "3.2.14:5", or as just the number when includeID
                // is set.
                if (!c.getTile().isLocked() && n != 0) {
                    if (tiles.length() > 0) tiles.append(",");
                    if (includeID)
                        tiles.append(n);
                    else {
                        tiles.append(c.x);
                        tiles.append(".");
                        tiles.append(c.y);
                        tiles.append(".");
                        tiles.append(n);
                        tiles.append(":");
                        tiles.append(c.getTile().getOffset());
                    }
                }
            }
        }

        // Loose cells skip only null tiles and number 0; the locked check is not applied to them.
        for (Cell c : state.cells.values()) {
            if (c == null || c.getTile() == null) continue;
            int n = c.getTile().getNumber();
            if (n == 0) continue;
            if (tiles.length() > 0) tiles.append(",");
            if (includeID)
                tiles.append(n);
            else {
                tiles.append(c.x);
                tiles.append(".");
                tiles.append(c.y);
                tiles.append(".");
                tiles.append(n);
                tiles.append(":");
                tiles.append(c.getTile().getOffset());
            }
        }

        String quiz = state.grid.serialize() + "@" + tiles.toString();
        Log.v(TAG, "getQuizString: " + quiz);
        return quiz;
    }


    /**
     * Returns the cell only if it holds a movable piece: numbered and not locked. Loose cells are
     * looked up first, then the grid when the point is in bounds.
     */
    public Cell tileAt(Point atPoint) {
        onCellSelected(atPoint);
        Cell cell = state.cells.get(atPoint);
        if (cell == null && state.grid.inBounds(atPoint)) {
            cell = state.grid.getCells()[atPoint.x][atPoint.y];
        }
        if (cell == null || cell.getTile().getNumber() == 0 || cell.getTile().isLocked()) {
            return null;
        }
        return cell;
    }

    public final String ruleMessage(DragState st, CheckResult c) {

        // Values of CheckResult not listed here give null.
        switch (c) {
            case PASSED:
                return st.getActivity().getString(R.string.rule_ok);
            case PREC_LINK_COLOR:
                return st.getActivity().getString(R.string.rule_link_color);
            case PREC_LINK_SHAPE:
                return st.getActivity().getString(R.string.rule_link_shape);
            case SYMMETRICAL_POINT:
                return st.getActivity().getString(R.string.rule_symmetry);
            case SYMMETRICAL_NEIGHBOR:
                return st.getActivity().getString(R.string.rule_symmetry_neighbor);
            case NEIGHBOR:
                return st.getActivity().getString(R.string.rule_neighboring);
        }
        return null;
    }


    /**
     * Starts at the current offset and tries all six: offset 4 tries 4,5,0,1,2,3. It stops at the
     * first offset for which grid.canPlace returns false, marks that entry PASSED and leaves the
     * offset set. If none stops, the tile is left at (offset+5)%6 and false is returned.
     */
    public boolean hasPassingRotation(RingState cell, Cell fixedCell) {

        boolean found = false;
        int offset = cell.getOffset();
        for (int i = 0; i < 6; i++) {
            cell.setOffset((offset + i) % 6);
            if (!state.grid.canPlace(new Point(fixedCell.x, fixedCell.y), cell)) {
                cell.cells[cell.getOffset()].state = CheckResult.PASSED;
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * True as soon as any in-bounds neighbour of the six is a fixed cell; out-of-bounds neighbours
     * are skipped.
     */
    public boolean hasLinkedNeighbor(Point atPoint) {
        boolean found = false;
        for (int i = 0; i < 6; i++) {
            Point candidate = atPoint.neighbor(i);
            if (state.grid.inBounds(candidate) && state.grid.getCells()[candidate.x][candidate.y].isFixed()) {
                found = true;
                break;
            }
        }
        return found;
    }


    public void showBrokenRule(DragState ds, Cell movingCell, Cell blockingCell) {
        // The reported reason is the entry with the highest ordinal, starting from PASSED, so the
        // enum's declaration order sets which broken rule is shown.
        CheckResult reason = CheckResult.PASSED;
        for (int i = 0; i < 6; i++) {
            CheckResult ri = movingCell.getTile().cells[i].state;
            if (ri.ordinal() > reason.ordinal()) {
                reason = ri;
            }
            Log.v("TILE_CHECK", "CHECK[" + i + "]=" + movingCell.getTile().cells[i].toString());
        }
        // The same text is shown as a toast and spoken.
        String msg = ds.getActivity().getString(R.string.broken_rule) + " " + ruleMessage(ds, reason);
        ds.getActivity().showToast(msg);
        SoundManager.speak(msg);
    }


    public boolean canPlace(Cell movingCell, Cell blockingCell) {
        // The moving cell holds a stub of unknownTile while rotations are tested, so its own tile
        // is not on the board during the check; the real tile is put back on both paths.
        RingState unknownStub = new RingState(HexBoard.unknownTile);
        RingState original = movingCell.getTile();
        original.saveOffset();
        movingCell.setTile(unknownStub);
        boolean passes = hasPassingRotation(original, blockingCell);
        // On failure the saved offset is restored; on success the passing rotation found by
        // hasPassingRotation is kept.
        if (!passes) {
            original.restoreOffset();
            movingCell.setTile(original);
            return false;
        }
        movingCell.setTile(original);
        return true;
    }

    public void placeTile(DragState ds, Cell movingCell, Point target) {
        // target is changed in place by the clamp, so the caller's Point holds the clamped cell
        // afterwards.
        clampMove(target);
        boolean inBounds = state.grid.inBounds(target);
        boolean occupied = false;
        Cell blockingCell = null;
        if (inBounds) {
            blockingCell = state.grid.getCells()[target.x][target.y];
            // Only a fixed target cell counts as occupied and triggers the rotation check; an
            // out-of-bounds target is never occupied.
            occupied = blockingCell.isFixed();
        }
        // A rejected drop shows the rule, vibrates for 30 and returns with nothing moved.
        if (occupied && !canPlace(movingCell, blockingCell)) {
            showBrokenRule(ds, movingCell, blockingCell);
            SoundManager.vibrate(30);
            return;
        }
        SoundManager.playSound(5);

        Point from = new Point(movingCell.x, movingCell.y);
        Point to = new Point(target.x, target.y);
        // The move is recorded with the source coordinates read before any cell is moved or
        // re-keyed below.
        state.addLinkIfChanged(movingCell.getTile().getNumber(), from, to);

        if (movingCell.isFixed()) {
            if (occupied) {
                RingState tmp = blockingCell.getTile();
                // Dropping onto an empty unlocked slot swaps tiles, so the source grid cell
                // receives that empty tile. Dropping onto another numbered or locked cell moves
                // nothing but restores the offset that canPlace may have changed; dropping on the
                // same cell keeps the new rotation.
                if (!tmp.isLocked() && tmp.getNumber() == 0) {
                    blockingCell.setTile(movingCell.getTile());
                    movingCell.setTile(tmp);
                } else if (movingCell.x != blockingCell.x || movingCell.y != blockingCell.y) {
                    movingCell.getTile().restoreOffset();
                }
            } else {
                Cell looseCell = state.cells.get(new Point(target.x, target.y));
                // A grid tile is detached into a new loose cell only where there is no loose cell
                // already and the target is off the board or has no fixed neighbour; the source
                // cell is then given unknownTile.
                if (looseCell == null && (!inBounds || !hasLinkedNeighbor(target))) {
                    Cell c = new Cell();
                    c.setTile(movingCell.getTile());
                    c.setFixed(false);
                    c.x = target.x;
                    c.y = target.y;
                    state.cells.put(new Point(c.x, c.y), c);
                    movingCell.assignTile(HexBoard.unknownTile);
                }
            }
        } else {
            if (occupied) {
                // A loose tile dropped on an unlocked numbered grid tile swaps with it; dropped on
                // an empty slot it fills the slot and its loose cell leaves the map.
                if (blockingCell.getTile().getNumber() != 0) {
                    RingState tmp = blockingCell.getTile();
                    if (!tmp.isLocked()) {
                        blockingCell.setTile(movingCell.getTile());
                        movingCell.setTile(tmp);
                    }
                } else {
                    blockingCell.setTile(movingCell.getTile());
                    state.cells.remove(new Point(movingCell.x, movingCell.y));
                }
            } else {
                Cell looseCell = state.cells.get(new Point(target.x, target.y));
                if (looseCell == null) {
                    if (!inBounds || !hasLinkedNeighbor(target)) {
                        // The old key is removed before setPosition changes the coordinates and
                        // the new key is put after, because the map is keyed by position.
                        state.cells.remove(new Point(movingCell.x, movingCell.y));
                        movingCell.setPosition(target);
                        state.cells.put(new Point(movingCell.x, movingCell.y), movingCell);
                    }
                } else {
                    // Dropping onto another loose cell swaps their tiles and leaves both cells
                    // where they are.
                    RingState tmp = looseCell.getTile();
                    looseCell.setTile(movingCell.getTile());
                    movingCell.setTile(tmp);
                }
            }
        }
    }


    public final boolean isInsideTriangle(PointF p, PointF a, PointF b, PointF c) {
        // Tests that the segment from p to each corner does not cross the opposite edge, so points
        // on an edge count as inside.
        return sameSide(p, a, b, c) && sameSide(p, b, a, c) && sameSide(p, c, b, a);
    }

    // True unless segment p1-p2 crosses the line through a and b between p1 and the line.
    public final boolean sameSide(PointF p1, PointF p2, PointF a, PointF b) {
        // With t = cp2/cp1, the line through a and b meets p1 + t·(p2 - p1); the result is false
        // when 0 < t ≤ 1. Example: a=(0,0), b=(1,0), p1=(0,1), p2=(0,-1) gives cp1 = -2 and cp2 =
        // -1, so t = 0.5 and the result is false. A parallel segment (cp1 = 0) returns true.
        float cp1 = (p1.x - p2.x) * (b.y - a.y) - (b.x - a.x) * (p1.y - p2.y);
        if (cp1 == 0f) return true;
        float cp2 = (p1.x - a.x) * (b.y - a.y) - (b.x - a.x) * (p1.y - a.y);
        if (cp1 > 0f) {
            return !(!(cp2 <= 0f) && !(cp1 < cp2));
        } else {
            return !(!(cp2 >= 0f) && !(cp1 > cp2));
        }
    }

    public final boolean isInsideSide(PointF p, PointF center, int side) {
        // Reads the shared sidePoints, so computeSidePoints must already have run for the same
        // centre.
        return isInsideTriangle(p, center, sidePoints[side % 6], sidePoints[(side + 1) % 6]);
    }

    public final void computeSidePoints(float centerX, float centerY) {
        // Corners of a pointy-top hexagon, clockwise when y grows upward: upper-left, top,
        // upper-right, lower-right, bottom, lower-left, then upper-left again.
        sidePoints[0].x = centerX - HexTransform.cosThirtyDeg * hexSize;
        sidePoints[0].y = centerY + HexTransform.sinThirtyDeg * hexSize;
        sidePoints[1].x = centerX;
        sidePoints[1].y = centerY + hexSize;
        sidePoints[2].x = centerX + HexTransform.cosThirtyDeg * hexSize;
        sidePoints[2].y = centerY + HexTransform.sinThirtyDeg * hexSize;
        sidePoints[3].x = centerX + HexTransform.cosThirtyDeg * hexSize;
        sidePoints[3].y = centerY - HexTransform.sinThirtyDeg * hexSize;
        sidePoints[4].x = centerX;
        sidePoints[4].y = centerY - hexSize;
        sidePoints[5].x = centerX - HexTransform.cosThirtyDeg * hexSize;
        sidePoints[5].y = centerY - HexTransform.sinThirtyDeg * hexSize;
        sidePoints[6].x = centerX - HexTransform.cosThirtyDeg * hexSize;
        sidePoints[6].y = centerY + hexSize * HexTransform.sinThirtyDeg;
    }

    //----UTILITY----
    public final void computeBounds(Cell c, PointF outMin, PointF outMax) {
        if (c == null) return;
        // Uses the current origin; layoutBoard zeroes it first, so the boxes and corners are
        // measured with the origin at 0.
        PointF p = centerOf(c);
        outMin.x = p.x - hexWidth / 2f - boundsPadX;
        outMin.y = p.y - hexSize - boundsPadY;
        outMax.x = p.x + hexWidth / 2f + boundsPadX;
        outMax.y = p.y + hexSize + boundsPadY;
        // Appends the cell's six corners to vertices, so each call adds six points for the later
        // fit.
        vertices.add(new PointF(p.x, p.y - hexSize));
        vertices.add(new PointF(p.x, p.y + hexSize));
        vertices.add(new PointF(p.x - hexWidth / 2f, p.y - hexSize / 2f));
        vertices.add(new PointF(p.x - hexWidth / 2f, p.y + hexSize / 2f));
        vertices.add(new PointF(p.x + hexWidth / 2f, p.y - hexSize / 2f));
        vertices.add(new PointF(p.x + hexWidth / 2f, p.y + hexSize / 2f));
    }

    public void release() {
        // Drops all references, and disposes the renderer and level state through their own
        // release calls.
        gl = null;
        context = null;
        minCorner = null;
        maxCorner = null;
        if (vertices != null) {
            vertices.clear();
        }
        vertices = null;
        listener = null;
        if (renderer != null) {
            renderer.dispose();
            renderer = null;
        }
        if (state != null) {
            state.release();
            state = null;
        }
    }

    public void loadQuiz(Quiz tQuiz, String gridTiles, String table) {
        // The board is cleared first, so a null or empty input leaves an empty board that draw
        // skips.
        state.grid = null;
        state.setCells(null);
        if (gridTiles == null || gridTiles.equals("")) {
            return;
        }
        // The input is split on "@" into the grid table and the tile list, the same separator
        // toQuizString writes.
        StringTokenizer st = new StringTokenizer(gridTiles, "@");
        String table1 = st.nextToken();
        String table2 = st.nextToken();
        state.grid = new HexBoard();
        state.setCells(state.grid.parseHintSet(table1, table2));
        // The layout is rebuilt because the new board changes the bounds and therefore the origin.
        layoutBoard(true);
        renderer.setLabel(table);
    }


    public float layoutBoard(boolean fitBest) {
        // The origin is zeroed and vertices replaced so that the corners are measured fresh,
        // independent of any previous layout.
        originX = 0;
        originY = 0;
        vertices = new Vector<PointF>();
        if (state.grid == null || state.cells == null || state.grid.getSize() == null) return 0;
        minCorner.x = minCorner.y = 0;
        maxCorner.x = maxCorner.y = 0;
        // Loose cells with tiles and all fixed grid cells, border ring included, take part in the
        // bounds.
        for (Cell c : state.cells.values()) {
            if (c == null || c.getTile() == null) continue;
            expandBounds(c);
        }
        Point size = state.grid.getSize();
        for (int y = 0; y <= size.getY() + 1; y++) {
            for (int x = 0; x <= size.getX() + 1; x++) {
                Cell c = state.grid.getCells()[x][y];
                if (c.isFixed()) expandBounds(c);
            }
        }
        float[] ret;
        if (fitBest) {
            ret = SceneMath.findBestAngle(vertices, listener);
        } else {
            ret = SceneMath.computeAngleScale(vertices, listener);
        }
        // Elements 1 and 2 plus padding become the quiz offsets, elements 3 and 4 are negated into
        // the origin, and element 0 is returned to the caller.
        quizOffsetX = ret[1] + boundsPadX;
        quizOffsetY = ret[2] + boundsPadY;
        originX = -ret[3];
        originY = -ret[4];
        // The picking corner moves with the origin; otherwise pointToCoord would keep using the
        // old origin.
        gridLeft = originX - hexWidth * 0.5f;
        gridTop = originY - hexSize;
        return ret[0];
    }

    public void setQuiz(Quiz tQuiz, app.quatalor.Quiz quiz, String table) {
        loadBoard(quiz.getTable(), quiz.getTiles());
        TQUIZApplication.setQuizChanged(true);
        renderer.setLabel(table);
        // The tracker is told a quiz started only when the quiz did not come from a QR code.
        if (!tQuiz.fromQR) {
            Log.d(TAG, "setQuiz(), tQuiz = " + tQuiz.toString());
            TantrixTracker.getInstance().sendQuizStarted(tQuiz.level.getQuiz(tQuiz.quizId + ""));
        }
    }

    public final void loadBoard(String table, String gridTiles) {
        state.grid = null;
        state.setCells(null);
        // Needs a non-empty table; an empty tile string is accepted, but a null one leaves the
        // board empty.
        if (table == null || table.equals("") || gridTiles == null) {
            return;
        }
        state.grid = new HexBoard();
        state.setCells(state.grid.parseHintSet(table, gridTiles));
        layoutBoard(true);
    }
}
