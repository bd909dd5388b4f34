/*
 * Checks RoiExtracterFolder.process on a NIfTI mask holding one block. It writes XY, XZ and YZ
 * folders with one subfolder per slice, row or column, numbered from 0. Each subfolder holds a
 * polygon file per traced object, named from the prefix argument plus the mask name. readPoints
 * decodes such a file as little-endian ints.
 */
package dorreza.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import ij.Prefs;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import dorreza.nifti.Nifti_ReaderTest;

public class RoiExtracterFolderTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void processWritesPolygonsOfTheThreeViews() throws IOException {
		File in = folder.newFolder("in");
		File out = folder.newFolder("out");
		int w = 12, h = 10, d = 3;
		// a block x 2..5, y 3..8 in slices 1 and 2
		double[] mask = new double[w * h * d];
		for (int z = 1; z < 3; z++) {
			for (int y = 3; y < 9; y++) {
				for (int x = 2; x < 6; x++) {
					// Index x + w*y + w*h*z, with 200 as the foreground value.
					mask[x + w * y + w * h * z] = 200;
				}
			}
		}
		// the value ImageJ loads by default at startup (main starts ImageJ); otherwise the background is traced
		Prefs.blackBackground = true;
		// The mask name "Mask (x)" comes out as t_Mask_x_0 in the output.
		Nifti_ReaderTest.writeNifti(new File(in, "Mask (x).nii.gz"), false, 2, w, h, d, mask);

		new RoiExtracterFolder().process(in.getPath() + "/", out.getPath(), "t_", 3, 1, 1, 1);

		assertEquals(d, new File(out, "XY").list().length);
		assertEquals(h, new File(out, "XZ").list().length);
		assertEquals(w, new File(out, "YZ").list().length);
		// Empty folders: slice 0, row 2 and column 6 each lie just outside the block's ranges z
		// 1..2, y 3..8 and x 2..5.
		assertEquals(0, new File(out, "XY/0").list().length);
		assertEquals(0, new File(out, "XZ/2").list().length);
		assertEquals(0, new File(out, "YZ/6").list().length);
		// The outline runs along pixel edges, so x 2..5 and y 3..8 give corners spanning 2 to 6
		// and 3 to 9. The file holds only points, with no header.
		assertArrayEquals(new int[] {6, 9, 2, 9, 2, 3, 6, 3}, readPoints(new File(out, "XY/1/t_Mask_x_0")));
		// XZ view of row 4: x against z; YZ view of column 3: y against z
		assertArrayEquals(new int[] {6, 3, 2, 3, 2, 1, 6, 1}, readPoints(new File(out, "XZ/4/t_Mask_x_0")));
		assertArrayEquals(new int[] {9, 3, 3, 3, 3, 1, 9, 1}, readPoints(new File(out, "YZ/3/t_Mask_x_0")));
	}

	private static int[] readPoints(File file) throws IOException {
		ByteBuffer data = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		int[] points = new int[data.capacity() / 4];
		for (int i = 0; i < points.length; i++) {
			points[i] = data.getInt();
		}
		return points;
	}
}
