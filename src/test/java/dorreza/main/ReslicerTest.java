/*
 * Tests reslicing a tiny 4x3x2 stack into three view directions, with each pixel value encoding
 * its own coordinates. createViews writes PNG views into stack/XY, XZ and YZ. createViewsScales
 * writes JPEG views under a folder named after the scaled size. ImageToTiles.processFolder cuts
 * TIFF tiles in the same layout. One helper checks an XZ view and a YZ view from each path.
 */
package dorreza.main;

import static org.junit.Assert.assertEquals;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.io.FileSaver;
import ij.process.ByteProcessor;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReslicerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static final int w = 4, h = 3, d = 2;

	// pixel value 100*z + 10*y + x
	private static ImagePlus stack() {
		ImageStack stack = new ImageStack(w, h);
		for (int z = 0; z < d; z++) {
			ByteProcessor ip = new ByteProcessor(w, h);
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					// Values stay within a byte; the largest is 100*1 + 10*2 + 3 = 123.
					ip.set(x, y, 100 * z + 10 * y + x);
				}
			}
			stack.addSlice(ip);
		}
		return new ImagePlus("s", stack);
	}

	@Test
	public void createViewsWritesXYXZAndYZSlices() throws IOException {
		String out = folder.getRoot().getPath() + "/";

		new Reslicer().createViews(stack(), "unused/", "stack.tif", out);

		// One file per plane: 2 XY slices, 3 XZ views (one per row) and 4 YZ views (one per
		// column).
		assertEquals(d, new File(out + "stack/XY").list().length);
		assertEquals(h, new File(out + "stack/XZ").list().length);
		assertEquals(w, new File(out + "stack/YZ").list().length);
		ImagePlus xy = IJ.openImage(out + "stack/XY/2.png");
		// Files are numbered from 1, so XY/2.png is z = 1, and its pixel (2,1) holds 100 + 10 + 2
		// = 112.
		assertEquals(112, xy.getProcessor().get(2, 1));
		assertRowAndColumnViews(IJ.openImage(out + "stack/XZ/2.png"), IJ.openImage(out + "stack/YZ/4.png"));
	}

	@Test
	public void createViewsScalesWritesXZAndYZSlices() throws IOException {
		String out = folder.getRoot().getPath() + "/";
		int quality = FileSaver.getJpegQuality();
		// the views are saved as jpg; at full quality these pixels come back unchanged
		FileSaver.setJpegQuality(100);
		try {
			new Reslicer().createViewsScales(stack(), "unused/", "stack.tif", out, new double[]{1.0});
		} finally {
			// Restores the global quality so other code keeps its previous setting.
			FileSaver.setJpegQuality(quality);
		}

		// At scale 1.0 the size folder is named 4x3, the stack's width by height.
		assertEquals(h, new File(out + "4x3/stack/XZ").list().length);
		assertEquals(w, new File(out + "4x3/stack/YZ").list().length);
		assertRowAndColumnViews(IJ.openImage(out + "4x3/stack/XZ/2.jpg"), IJ.openImage(out + "4x3/stack/YZ/4.jpg"));
	}

	// XZ view of row y=1 is w x d, YZ view of column x=3 is h x d
	private static void assertRowAndColumnViews(ImagePlus xz, ImagePlus yz) {
		assertEquals(w, xz.getWidth());
		assertEquals(d, xz.getHeight());
		// XZ/2 is row y = 1, so pixel (3,1) means x 3, z 1: 100 + 10 + 3 = 113.
		assertEquals(113, xz.getProcessor().get(3, 1));
		assertEquals(h, yz.getWidth());
		assertEquals(d, yz.getHeight());
		// YZ/4 is column x = 3, so pixel (2,1) means y 2, z 1: 100 + 20 + 3 = 123.
		assertEquals(123, yz.getProcessor().get(2, 1));
	}

	@Test
	public void processFolderCutsXZTilesFromRowsAndYZTilesFromColumns() throws IOException {
		File in = folder.newFolder("in");
		IJ.saveAsTiff(stack(), in.getPath() + "/stack.tif");
		String out = folder.newFolder("out").getPath() + "/";

		// 8x8 tiles are larger than the 4x3 views, so each view becomes a single tile with the
		// suffix _0_0.
		new ImageToTiles().processFolder(in.getPath() + "/", out, 8, 8, new double[]{1.0});

		assertRowAndColumnViews(IJ.openImage(out + "4x3/stack/XZ/stack_2_0_0.tif"),
				IJ.openImage(out + "4x3/stack/YZ/stack_4_0_0.tif"));
	}
}
