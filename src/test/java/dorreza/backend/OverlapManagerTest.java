/*
 * Checks two of OverlapManager's geometric helpers on plain rectangles, so no project, image or
 * overlays are needed.
 */
package dorreza.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.gui.Roi;

import java.awt.Polygon;

import org.junit.Test;

public class OverlapManagerTest {

    private final OverlapManager overlaps = new OverlapManager(null, null, null);

    private static Polygon rectangle(int x, int y, int width, int height) {
        return new Roi(x, y, width, height).getPolygon();
    }

    @Test
    public void crossingRoisOverlap() {
        // A 30x5 horizontal bar and a 5x30 vertical bar cross over the square from 10,10 to 15,15.
        assertTrue(this.overlaps.isPolygonOverLap(rectangle(0, 10, 30, 5), rectangle(10, 0, 5, 30)));
    }

    @Test
    public void removingAnOverlapKeepsEveryPiece() {
        Roi pieces = this.overlaps.xorRois(new Roi(0, 0, 30, 10), new Roi(10, 0, 10, 10));
        // The 30x10 strip has 300 pixels. Removing the 10x10 middle leaves two 10x10 pieces, 200
        // pixels in total, which happens only if both pieces are kept.
        assertEquals(200, pieces.getContainedPoints().length);
    }
}
