/*
 * Writes four points as JSON and an empty 6x8, three-slice 16-bit reference TIFF, then runs
 * RoyDataCheck.createPointTiff. The output stack must have exactly two voxels set to 255.
 */
package dorreza.main;

import static org.junit.Assert.assertEquals;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ShortProcessor;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RoyDataCheckTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void createPointTiffMarksScaledPoints() throws IOException {
		File json = folder.newFile("points.json");
		FileWriter writer = new FileWriter(json);
		// The second point has no id, and the last two have z values that map outside the three
		// slices.
		writer.write("[{\"x\":2.0,\"y\":440,\"z\":24.5,\"id\":3},{\"x\":1,\"y\":438,\"z\":12},{\"x\":1,\"y\":441,\"z\":99},{\"x\":1,\"y\":441,\"z\":5}]");
		writer.close();
		ImageStack ref = new ImageStack(6, 8);
		for (int z = 0; z < 3; z++) {
			ref.addSlice(new ShortProcessor(6, 8));
		}
		String tiff = folder.getRoot().getPath() + "/ref.tif";
		IJ.saveAsTiff(new ImagePlus("ref", ref), tiff);
		String outTiff = folder.getRoot().getPath() + "/points.tif";

		// With these factors, x=1 lands in column 1 (1*1.5 truncated) and z=24.5 lands in slice 2
		// (24.5/12), as the checks below expect.
		new RoyDataCheck().createPointTiff(json.getPath(), tiff, outTiff, 1.5f, 2f, 12);

		ImagePlus points = IJ.openImage(outTiff);
		assertEquals(3, points.getStackSize());
		int sum = 0;
		for (int z = 1; z <= 3; z++) {
			for (int i = 0; i < 6 * 8; i++) {
				sum += points.getImageStack().getProcessor(z).get(i);
			}
		}
		// (2*1.5, |440-441|*2) in slice 24.5/12 and (1*1.5, |438-441|*2) in slice 1; z 99 and z 5 are outside
		assertEquals(255, points.getImageStack().getProcessor(2).get(3, 2));
		assertEquals(255, points.getImageStack().getProcessor(1).get(1, 6));
		// 510 is two voxels of 255, so nothing else in any slice was marked.
		assertEquals(510, sum);
	}
}
