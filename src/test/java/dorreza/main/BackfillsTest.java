/*
 * Checks that Backfills.isPolygonOverLap reports overlap for a 2x2 square at (4,4) passed before
 * the 10x10 square at the origin that contains it.
 */
package dorreza.main;

import static org.junit.Assert.assertTrue;

import java.awt.Polygon;

import org.junit.Test;

public class BackfillsTest {

	@Test
	public void roiInsideTheSecondRoiOverlaps() {
		Polygon inner = new Polygon(new int[] {4, 6, 6, 4}, new int[] {4, 4, 6, 6}, 4);
		Polygon outer = new Polygon(new int[] {0, 10, 10, 0}, new int[] {0, 0, 10, 10}, 4);
		assertTrue(new Backfills().isPolygonOverLap(inner, outer));
	}
}
