/*
 * Small stand-in for util.FindConnectedRegions of Fiji's VIB-lib, which is not
 * served on Maven Central. It is written from its one caller,
 * dorreza.deeplearning.RegionFusions.testConnectedComponent, and holds only what
 * that caller uses: run(...) with its twelve arguments, Results.allRegions,
 * Results.regionInfo and Region.getNumberOfPoints(). It is not VIB-lib's code.
 *
 * run(...) flood-fills the 3D connected regions of the voxels whose value is
 * above valuesOver (26-connected when diagonal, else 6-connected), keeps those
 * of at least minimumPointsInRegion voxels, at most stopAfterNumberOfRegions of
 * them (-1: all), in the order their first voxel is met (slice, row, column).
 * allRegions is a 16-bit label stack in which the voxels of the k-th region of
 * regionInfo hold k (k from 1), all other voxels 0. The flags imagePerRegion,
 * imageAllRegions, showResults, mustHaveSameValue, startFromPointROI,
 * autoSubtract and noUI are accepted and ignored (the label stack is always made).
 */
package util;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

public class FindConnectedRegions {

	public static class Region {
		private final int numberOfPoints;

		Region(int numberOfPoints) {
			this.numberOfPoints = numberOfPoints;
		}

		public int getNumberOfPoints() {
			return numberOfPoints;
		}
	}

	public static class Results {
		public ImagePlus allRegions;
		public List<Region> regionInfo;
	}

	public Results run(ImagePlus imagePlus, boolean diagonal, boolean imagePerRegion,
			boolean imageAllRegions, boolean showResults, boolean mustHaveSameValue,
			boolean startFromPointROI, boolean autoSubtract, double valuesOver,
			double minimumPointsInRegion, int stopAfterNumberOfRegions, boolean noUI) {
		ImageStack stack = imagePlus.getImageStack();
		int w = stack.getWidth(), h = stack.getHeight(), d = stack.getSize();
		int plane = w * h;
		ImageProcessor[] in = new ImageProcessor[d];
		short[][] labels = new short[d][];
		ImageStack labelStack = new ImageStack(w, h);
		for (int z = 0; z < d; z++) {
			in[z] = stack.getProcessor(z + 1);
			labels[z] = new short[plane];
			labelStack.addSlice(new ShortProcessor(w, h, labels[z], null));
		}
		List<Region> regions = new ArrayList<Region>();
		BitSet visited = new BitSet(plane * d);
		int[] queue = new int[1024];
		for (int start = 0; start < plane * d; start++) {
			if (stopAfterNumberOfRegions >= 0 && regions.size() >= stopAfterNumberOfRegions) {
				break;
			}
			if (visited.get(start) || in[start / plane].getf(start % plane) <= valuesOver) {
				continue;
			}
			// breadth-first flood fill; queue[0..size) ends up holding the region
			visited.set(start);
			queue[0] = start;
			int size = 1;
			for (int head = 0; head < size; head++) {
				int v = queue[head];
				int z = v / plane, y = (v % plane) / w, x = v % w;
				for (int dz = -1; dz <= 1; dz++) {
					for (int dy = -1; dy <= 1; dy++) {
						for (int dx = -1; dx <= 1; dx++) {
							int steps = Math.abs(dx) + Math.abs(dy) + Math.abs(dz);
							if (steps == 0 || (!diagonal && steps > 1)) {
								continue;
							}
							int nx = x + dx, ny = y + dy, nz = z + dz;
							if (nx < 0 || ny < 0 || nz < 0 || nx >= w || ny >= h || nz >= d) {
								continue;
							}
							int n = nz * plane + ny * w + nx;
							if (visited.get(n) || in[nz].getf(n - nz * plane) <= valuesOver) {
								continue;
							}
							visited.set(n);
							if (size == queue.length) {
								queue = Arrays.copyOf(queue, size * 2);
							}
							queue[size++] = n;
						}
					}
				}
			}
			if (size < minimumPointsInRegion) {
				continue;
			}
			regions.add(new Region(size));
			int label = regions.size();
			for (int i = 0; i < size; i++) {
				labels[queue[i] / plane][queue[i] % plane] = (short) label;
			}
		}
		Results results = new Results();
		results.regionInfo = regions;
		results.allRegions = new ImagePlus("All connected regions", labelStack);
		return results;
	}
}
