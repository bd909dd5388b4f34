/*
 * Exercises EMCellLoader from JSON to binary output. loadRoiJson reads cells, each with an id and
 * a flat voxel list. convertVoxelsRoi groups one cell's voxels into polygons keyed by slice, and
 * writePolygons stores a list of polygons as little-endian ints.
 */
package dorreza.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EMCellLoaderTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void loadsCellsAndWritesSlicePolygons() throws IOException {
		File json = folder.newFile("cells.json");
		FileWriter writer = new FileWriter(json);
		// Voxels are x,y,z triples: cell 7 has two voxels at z 518 and one at z 517, and cell 9
		// has one at z 518.
		writer.write("[{\"id\":7,\"voxels\":[1,2,518,3,4,518,5,6,517]},{\"id\":9,\"voxels\":[8,9,518]}]");
		writer.close();
		EMCellLoader loader = new EMCellLoader();

		List<EMCell> cells = loader.loadRoiJson(json.getPath());
		assertEquals(2, cells.size());
		assertEquals(7, cells.get(0).getId());
		assertArrayEquals(new int[] {1, 2, 518, 3, 4, 518, 5, 6, 517}, cells.get(0).getVoxels());

		// slices are numbered 519 - z
		Map<Integer, PolygonEM> first = loader.convertVoxelsRoi(7, cells.get(0).getVoxels());
		Map<Integer, PolygonEM> second = loader.convertVoxelsRoi(9, cells.get(1).getVoxels());
		// With slice = 519 - z, z 518 gives slice 1 holding two points, and z 517 gives slice 2,
		// whose first x is 5.
		assertEquals(2, first.size());
		assertEquals(2, first.get(1).getPolygon().npoints);
		assertEquals(5, first.get(2).getPolygon().xpoints[0]);

		File out = new File(folder.getRoot(), "1");
		loader.writePolygons(out.getPath(), java.util.Arrays.asList(first.get(1), second.get(1)));
		ByteBuffer data = ByteBuffer.wrap(Files.readAllBytes(out.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		// count, the start of each polygon, then id and x,y pairs of each polygon
		int[] expected = {2, 3, 8, 7, 1, 2, 3, 4, 9, 8, 9};
		// 11 ints of 4 bytes each, so the file must be exactly 44 bytes with nothing trailing.
		assertEquals(expected.length * 4, data.capacity());
		for (int value : expected) {
			assertEquals(value, data.getInt());
		}
	}
}
