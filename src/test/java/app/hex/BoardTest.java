/*
 * Tests board encoding, symmetry geometry, screen-to-cell mapping and greyscale reading of scanned
 * images. The first two build a HexBoard from a table string and a tile list; the third lays a
 * board out through SceneLayout, built with GlStandIn.create() and a SceneCamera; the last wraps
 * an Android Bitmap in GrayBitmap.
 */
package app.hex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.graphics.PointF;

import angel.tantrix.activities.TQUIZApplication;
import app.game.gesture.SceneCamera;
import app.game.gesture.SceneLayout;
import host.GlStandIn;
import support.AppTestCase;

import org.junit.Test;

public class BoardTest extends AppTestCase {

    @Test
    public void aBoardWithLinksNumbersBlanksAndAMarkerKeepsItsEncoding() {
        String table = "RGGYRY,?|k;.,5:3";
        HexBoard board = new HexBoard();
        assertNotNull(board.parseHintSet(table, "7"));
        // Parsing then serializing must give back the very same string, so every feature used in
        // the table survives the round trip.
        assertEquals(table, board.serialize());
        assertEquals(SpecialType.SP_K, board.getMarker().getSpecialPoint());
    }

    @Test
    public void aSymmetryImageLeftOfTheBoardIsOffTheBoard() {
        HexBoard board = new HexBoard();
        assertNotNull(board.parseHintSet("?|k,?,?", "1"));
        // the half-turn about cell (1,1) takes cell (3,1) to (-1,1), left of the border column 0
        Cell image = board.getMarker().rotate180(board, new Cell(3, 1, new RingState(RingState.ALL[0])));
        assertEquals(new Point(-1, 1), new Point(image.x, image.y));
        // inBounds is false for the negative column.
        assertFalse(board.inBounds(image));
    }

    @Test
    public void everyCellCentreAndEverySideOfItMapsBackToItsCell() {
        SceneLayout scene = new SceneLayout(GlStandIn.create(), TQUIZApplication.getInstance(), new SceneCamera());
        scene.loadBoard("?,?,?;?,?,?;?,?,?", "1,2,3");
        // Coordinates 0 to 4 are checked, beyond the three rows and columns of the table, so
        // pointToCell is exercised past the table cells too.
        for (int y = 0; y <= 4; y++) {
            for (int x = 0; x <= 4; x++) {
                PointF c = scene.cellCenter(x, y);
                assertEquals(new Point(x, y), scene.pointToCell(c));
                for (int side = 0; side < 6; side++) {
                    PointF n = scene.cellCenter(x + Point.DIRECTIONS[side].x, y + Point.DIRECTIONS[side].y);
                    // a point two fifths of the way towards a neighbour is still in this cell
                    PointF inside = new PointF(c.x + (n.x - c.x) * 0.4f, c.y + (n.y - c.y) * 0.4f);
                    assertEquals(new Point(x, y), scene.pointToCell(inside));
                    // At three fifths of the way the point has crossed the shared side and maps to
                    // the neighbour; with the 0.4 case this pins each border between the two
                    // fractions.
                    PointF beyond = new PointF(c.x + (n.x - c.x) * 0.6f, c.y + (n.y - c.y) * 0.6f);
                    assertEquals(new Point(x + Point.DIRECTIONS[side].x, y + Point.DIRECTIONS[side].y), scene.pointToCell(beyond));
                }
            }
        }
    }

    @Test
    public void theScannedImageIsReadAsLuminanceFavouringGreen() {
        Bitmap image = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        image.setPixel(0, 0, 0xFF404040);
        image.setPixel(1, 0, 0xFF00FF00);
        GrayBitmap gray = new GrayBitmap(image);
        // The grey pixel keeps its value 0x40; the pure green one gives (R + 2G + B) / 4 via a
        // shift by 2, here 510 >> 2 = 127.
        assertEquals(0x40, gray.getRow(0, null)[0] & 0xFF);
        assertEquals((0 + 255 + 255 + 0) >> 2, gray.getRow(0, null)[1] & 0xFF);
        try {
            // Row 1 lies past the single-row image and must raise IllegalArgumentException.
            gray.getRow(1, null);
            throw new AssertionError("a row outside the image was read");
        } catch (IllegalArgumentException expected) {
            // the decoder is told, not handed garbage
        }
    }
}
