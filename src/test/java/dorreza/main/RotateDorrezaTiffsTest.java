/*
 * Runs RotateDorrezaTiffs.processTiffs on temporary folders. Two 3x2, two-slice byte TIFFs go in,
 * and only one of them is named in a JSON list. Both must come out rotated to 2x3 with their
 * slices intact.
 */
package dorreza.main;

import static org.junit.Assert.assertEquals;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ByteProcessor;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RotateDorrezaTiffsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void processTiffsRenamesAndRotates() throws IOException {
		File in = folder.newFolder("in");
		File out = folder.newFolder("out");
		// sub-folders are not images
		folder.newFolder("in", "sub.d");
		File json = folder.newFile("names.json");
		FileWriter writer = new FileWriter(json);
		// Only region_1.tif has an entry, and the extra key sits beside name and mece_name in the
		// same object.
		writer.write("[{\"name\":\"region_1.tif\",\"mece_name\":\"Mece_One\",\"extra\":1}]");
		writer.close();
		ImageStack stack = new ImageStack(3, 2);
		for (int z = 0; z < 2; z++) {
			ByteProcessor ip = new ByteProcessor(3, 2);
			// One marked pixel per slice, 100 in slice 1 and 101 in slice 2, lets the rotation be
			// traced slice by slice.
			ip.set(2, 0, 100 + z);
			stack.addSlice(ip);
		}
		IJ.saveAsTiff(new ImagePlus("r1", stack), in.getPath() + "/region_1.tif");
		IJ.saveAsTiff(new ImagePlus("r2", stack), in.getPath() + "/region_2.tif");

		new RotateDorrezaTiffs().processTiffs(in.getPath() + "/", json.getPath(), out.getPath() + "/", true);

		// Two entries means the sub.d folder yields no output.
		assertEquals(2, out.list().length);
		ImagePlus renamed = IJ.openImage(out.getPath() + "/Mece_One.tif");
		assertEquals(2, renamed.getWidth());
		assertEquals(3, renamed.getHeight());
		assertEquals(2, renamed.getStackSize());
		// rotating left moves the top right pixel (2,0) to the top left corner
		assertEquals(100, renamed.getImageStack().getProcessor(1).get(0, 0));
		assertEquals(101, renamed.getImageStack().getProcessor(2).get(0, 0));
		// region_2.tif has no JSON entry, so it keeps its name, yet it is rotated too: its width
		// falls from 3 to 2.
		assertEquals(2, IJ.openImage(out.getPath() + "/region_2.tif").getWidth());
	}
}
