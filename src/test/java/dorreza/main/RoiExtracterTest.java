/*
 * Checks that RoiExtracter.runextracter traces the dark cells of each slice and writes one binary
 * file per slice, named by slice number, into a folder named by its last string argument. firstInt
 * reads a file's leading little-endian int, which must equal the number of cells found in that
 * slice.
 */
package dorreza.main;

import static org.junit.Assert.assertEquals;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Prefs;
import ij.plugin.frame.RoiManager;
import ij.process.ByteProcessor;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RoiExtracterTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void runextracterWritesOnePolygonFilePerSlice() throws IOException {
		File in = folder.newFolder("in");
		File out = folder.newFolder("out");
		ImageStack stack = new ImageStack(40, 30);
		// dark cells on white: one in slice 1, two in slice 2
		for (int z = 0; z < 2; z++) {
			ByteProcessor ip = new ByteProcessor(40, 30);
			ip.setValue(255);
			ip.fill();
			ip.setValue(0);
			// Each slice gets a black 8x6 cell at (4,5), and slice 2 gets a second one at (24,5).
			ip.fillRect(4, 5, 8, 6);
			if (z == 1) {
				ip.fillRect(24, 5, 8, 6);
			}
			stack.addSlice(ip);
		}
		IJ.saveAsTiff(new ImagePlus("cells", stack), in.getPath() + "/cells.tif");
		// the value ImageJ loads by default at startup (main starts ImageJ)
		Prefs.blackBackground = true;

		// RoiManager(true) makes a manager with a hidden window, so no frame opens during the
		// test.
		new RoiExtracter().runextracter(out.getPath() + "/", in.getPath() + "/", "cells.tif", "cells.tif", "cells", new RoiManager(true));

		// Slice files are numbered from 1: cells/1 must start with 1 and cells/2 with 2.
		assertEquals(1, firstInt(new File(out, "cells/1")));
		assertEquals(2, firstInt(new File(out, "cells/2")));
	}

	private static int firstInt(File file) throws IOException {
		return ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN).getInt();
	}
}
