/*
 * Checks that fusing a region's predicted label slices leaves, in each slice, only the larger of
 * two white blobs as a roi. Three 64x64 PNG predictions are written under regionA/predict/label.
 * fuseFolder then writes regionA.zip into a model folder, and the test reads that zip back with
 * RegionstoRois to inspect each slice's single roi.
 */
package dorreza.deeplearning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.Roi;
import ij.process.ByteProcessor;

import java.awt.Rectangle;
import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import dorreza.backend.RegionstoRois;

public class RegionFusionsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void fuseFolderKeepsTheLargerBlobOnly() throws Exception {
		int size = 64, slices = 3;
		File predictions = tmp.newFolder("predictions");
		// The nested path sits under the predictions folder, which is passed to fuseFolder with
		// the region name "regionA". If mkdirs fails, the test stops here.
		File label = new File(predictions, "regionA/predict/label");
		assertTrue(label.mkdirs());
		for (int z = 0; z < slices; z++) {
			ByteProcessor ip = new ByteProcessor(size, size);
			ip.setValue(255);
			ip.fillRect(10, 10, 20, 20); // larger blob
			ip.fillRect(44, 44, 6, 6); // smaller blob
			// Files are named by slice index, from 0_predict.png to 2_predict.png.
			IJ.saveAs(new ImagePlus("p", ip), "png", new File(label, z + "_predict.png").getPath());
		}
		File model = tmp.newFolder("project", "model");

		new RegionFusions().fuseFolder(predictions.getPath(), "regionA", model.getPath(), size, size, size);

		Map<Integer, List<Roi>> rois = new RegionstoRois().loadRois(new File(model, "regionA.zip").getPath());
		assertEquals("slices with rois", slices, rois.size());
		for (List<Roi> sliceRois : rois.values()) {
			assertEquals(1, sliceRois.size());
			Roi roi = sliceRois.get(0);
			Rectangle r = roi.getBounds();
			// The traced 20x20 blob at (10,10) may gain a pixel of slack, so its bounds must fit
			// inside (9,9,22,22) and still be at least 18 wide and high.
			assertTrue(roi.getName() + " " + r, new Rectangle(9, 9, 22, 22).contains(r));
			assertTrue(roi.getName() + " " + r, r.width >= 18 && r.height >= 18);
			assertTrue(roi.contains(20, 20));
			// (46,46) lies in the 6x6 blob at (44,44), which must have been dropped.
			assertFalse(roi.contains(46, 46));
		}
	}
}
