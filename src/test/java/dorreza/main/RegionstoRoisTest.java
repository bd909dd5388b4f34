/*
 * Checks that convertToRois turns a mask stack in the input folder into a roi zip named after the
 * file, here region_a.tif into region_a.zip, with one roi per filled slice. The reloaded rois are
 * keyed by 1-based slice number.
 */
package dorreza.main;

import static org.junit.Assert.assertEquals;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.Roi;
import ij.process.ByteProcessor;

import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import dorreza.backend.RegionstoRois;

public class RegionstoRoisTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void convertToRoisWritesOneZipPerMask() throws IOException {
		File in = folder.newFolder("in");
		File out = folder.newFolder("out");
		ImageStack stack = new ImageStack(40, 30);
		for (int z = 0; z < 2; z++) {
			ByteProcessor ip = new ByteProcessor(40, 30);
			ip.setValue(255);
			// Slice z gets an 8x6 rectangle at y 5 and x 10 + 10z, so it sits at x 10 in slice 1
			// and x 20 in slice 2.
			ip.fillRect(10 + 10 * z, 5, 8, 6);
			stack.addSlice(ip);
		}
		IJ.saveAsTiff(new ImagePlus("mask", stack), in.getPath() + "/region_a.tif");

		new RegionstoRois().convertToRois(in.getPath() + "/", out.getPath(), false);

		Map<Integer, List<Roi>> rois = new RegionstoRois().loadRois(new File(out, "region_a.zip").getPath());
		assertEquals(2, rois.size());
		// The name is slice, centre y, centre x, each four digits: y 5 + 6/2 = 8, x 10 + 8/2 = 14.
		assertEquals("0001-0008-0014", rois.get(1).get(0).getName());
		assertEquals(new Rectangle(10, 5, 8, 6), rois.get(1).get(0).getBounds());
		// In slice 2 the centre x is 20 + 4 = 24.
		assertEquals("0002-0008-0024", rois.get(2).get(0).getName());
		assertEquals(new Rectangle(20, 5, 8, 6), rois.get(2).get(0).getBounds());
	}
}
