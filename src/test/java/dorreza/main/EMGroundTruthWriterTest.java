/*
 * Tests EMGroundTruthWriter in two steps. parseJson flattens a nested region tree into lists keyed
 * by depth, and writeMask paints a region's NIfTI mask into a label stack with the region's value.
 * getImage loads a mask written by Nifti_ReaderTest.writeNifti, and after writeMask the result is
 * read from the writer's imagestack field.
 */
package dorreza.main;

import static org.junit.Assert.assertEquals;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ByteProcessor;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import dorreza.nifti.Nifti_ReaderTest;

public class EMGroundTruthWriterTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void parsesTreeAndWritesNiftiMask() throws IOException {
		File json = folder.newFile("brain.json");
		FileWriter writer = new FileWriter(json);
		// Three levels: Brain at depth 0, "Region (A)" at 1 and "Sub B" at 2. Lut values are given
		// both as integers and as decimals.
		writer.write("{\"name\":\"Brain\",\"lut\":0,\"children\":[{\"name\":\"Region (A)\",\"lut\":5.0,"
				+ "\"children\":[{\"name\":\"Sub B\",\"lut\":9,\"color\":\"red\"}]}]}");
		writer.close();
		EMGroundTruthWriter gtWriter = new EMGroundTruthWriter();

		Map<Integer, List<BrainRegion>> depthMap = gtWriter.parseJson(json.getPath());
		assertEquals(3, depthMap.size());
		assertEquals("Brain", depthMap.get(0).get(0).getName());
		assertEquals("Region (A)", depthMap.get(1).get(0).getName());
		assertEquals(9.0, depthMap.get(2).get(0).getLut(), 0);

		// A 4x3x2 mask indexed x + 4y + 12z, with one pixel set at (1,2) in slice 1 and one at
		// (3,0) in slice 2.
		double[] mask = new double[4 * 3 * 2];
		mask[1 + 4 * 2] = 1;
		mask[3 + 4 * 0 + 12] = 1;
		Nifti_ReaderTest.writeNifti(new File(folder.getRoot(), "Region_A.nii.gz"), true, 2, 4, 3, 2, mask);
		ImagePlus region = gtWriter.getImage(folder.getRoot().getPath() + "/", "Region_A.nii.gz");
		assertEquals(2, region.getStackSize());

		ImageStack truth = new ImageStack(4, 3);
		for (int z = 0; z < 2; z++) {
			truth.addSlice(new ByteProcessor(4, 3));
		}
		// pixels already labelled keep their label
		truth.getProcessor(2).set(3, 0, 9);
		// The 5 passed here is the value expected at the mask pixel (1,2) of slice 1.
		gtWriter.writeMask(4, 3, truth, region.getImageStack(), 2, 5);
		ImageStack result = gtWriter.imagestack;
		int sum = 0;
		for (int z = 1; z <= 2; z++) {
			for (int i = 0; i < 12; i++) {
				sum += result.getProcessor(z).get(i);
			}
		}
		assertEquals(5, result.getProcessor(1).get(1, 2));
		assertEquals(9, result.getProcessor(2).get(3, 0));
		// 14 = 5 at (1,2) plus the kept 9. The second mask pixel adds nothing, and no other pixel
		// is set.
		assertEquals(14, sum);
	}
}
