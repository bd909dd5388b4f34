/*
 * Rebuilds a 3-D label volume from per-slice prediction PNGs and turns its largest connected
 * region into an ROI zip. fuseRegion stacks the numbered PNGs, thresholds them to 8-bit and
 * resizes the stack to a square of isotropicSize. It then crops each slice back to the original
 * width and height. testConnectedComponent labels the connected regions and picks the one with the
 * most points. It passes that region's image to RegionstoRois.convertImage, which writes the zip.
 * fuseFolder handles one region subdirectory; fuseWholeFolder handles all of them.
 */
package dorreza.deeplearning;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.plugin.Scaler;
import ij.process.ByteProcessor;
import ij.process.ImageConverter;
import ij.process.ImageProcessor;

import java.util.List;

import dorreza.backend.RegionstoRois;
import dorreza.main.Util;

import util.FindConnectedRegions;

public class RegionFusions {

	/**
	 * A single converter is kept, so its RoiManager is reused for every region fused by this
	 * object.
	 */
	RegionstoRois binaryToRois;
	
	public RegionFusions() {
		binaryToRois = new RegionstoRois();
	}

	public static void main(String[] args) {
		new ImageJ();
		RegionFusions regionFusions = new RegionFusions();
		String inputDir = "C:\\Users\\user\\Documents\\workspace\\laptop_data\\"
				+ "dorreza_new\\medakaproject\\data\\fullstack\\";
		String outDir = "C:\\Users\\user\\Documents\\workspace\\laptop_data\\medaka_new\\"
				+ "medakaproject\\data\\fused_8bit_zip\\";
    }

	public void fuseWholeFolder(String dir, String outDir) {
		String[] directories = Util.getDirectories(dir);
		int isotropicSize = 2045;
		int originalWidth = 1401;
		int originalHeight = 2045;
		for (int i=0; i<directories.length; i++) {
			// Each region folder must contain predict/label/ holding PNGs named by index from 0.
			String regionDir = dir + "/" + directories[i] + "/predict/label/";
			String outName = directories[i] + ".zip";
			ImageStack outStack = fuseRegion(regionDir, isotropicSize, originalWidth, originalHeight);
			ImagePlus outImage = new ImagePlus("out_image", outStack);
			testConnectedComponent(outImage, outName, outDir);
		}
	}

	public void fuseFolder(String dir, String currentRegion, String outDir, int isotropicSize,
			int originalWidth, int originalHeight) {
			String regionDir = dir + "/" + currentRegion + "/predict/label/";
			String outName = currentRegion + ".zip";
			ImageStack outStack = fuseRegion(regionDir, isotropicSize, originalWidth, originalHeight);
			ImagePlus outImage = new ImagePlus("out_image", outStack);
			testConnectedComponent(outImage, outName, outDir);
		}
	
	public void testConnectedComponent(ImagePlus imagePlus, String name, String outFolder) {
		boolean  	diagonal = true;
		boolean  	imagePerRegion = false;
		boolean  	imageAllRegions = true;
		boolean  	showResults = false;
		boolean  	mustHaveSameValue = false;
		boolean  	startFromPointROI = false;
		boolean  	autoSubtract = false;
		double  	valuesOverDouble = 100;
		double  	minimumPointsInRegionDouble = 1;
		int  	stopAfterNumberOfRegions = -1;
		System.out.println(name);
		FindConnectedRegions  fcr = new FindConnectedRegions();
		try {
			// allRegions is read below, which is why the all-regions image is requested.
			FindConnectedRegions.Results results = fcr.run(imagePlus, diagonal, 
					imagePerRegion, imageAllRegions, showResults, mustHaveSameValue, startFromPointROI,
				 autoSubtract, valuesOverDouble, minimumPointsInRegionDouble, stopAfterNumberOfRegions,
					true);
			ImagePlus resultimage = results.allRegions;
			List<FindConnectedRegions.Region> resultsData = results.regionInfo;
			FindConnectedRegions.Region maxRegion = null;
		    // Regions are counted from 1 in list order; a tie keeps the earlier region, e.g. point
		    // counts 50, 200, 200 give maxIndex 2.
		    int index=1; 
		    int maxIndex = 1;
			for (FindConnectedRegions.Region region : resultsData) {
				int points = region.getNumberOfPoints();
				System.out.println(index + "---" + points);
				if (maxRegion == null) {
					maxRegion = region;
				}
				int maxPoints = maxRegion.getNumberOfPoints();
				if (points > maxPoints) {
					maxRegion = region;
					maxIndex = index;
				}
				index++;
			}
			
			System.out.println("max Index" + maxIndex);
			// Util.convert8BitThreshold is given the largest region's index, so the image handed
			// on is built from that region's label.
			ImagePlus outImage = Util.convert8BitThreshold(imagePlus.getWidth(), imagePlus.getHeight(), 
					resultimage, 255, maxIndex);
			
			String outName = outFolder + "//" + name;
			binaryToRois.convertImage(outImage, outName, false);
		} catch (IllegalArgumentException iae) {
			IJ.error(""+iae);
		}
		
	}

	public void fuseTestRegion (String dir, String name, String outDir) {
		int isotropicSize = 2045;
		int originalWidth = 1401;
		int originalHeight = 2045;
		String regionDir = dir + "/" + "/predict/label/";
		String outName = name + ".tif";
		ImageStack outStack = fuseRegion(regionDir, isotropicSize, originalWidth, originalHeight);
	}

		/**
		 * Runs Util.convert8BitThreshold with 255 and 1 on each image and saves the result under
		 * the same file name in outputDir.
		 */
		public void convertConnectedTo8bits(String inputDir, String outputDir) {
			List<String> images = Util.loadImages(inputDir);
			for (String image : images) {
				ImagePlus startImage = new ImagePlus(inputDir + image);
				ImagePlus convert8Bit = Util.convert8BitThreshold(startImage.getWidth(), startImage.getHeight(), 
						startImage, 255, 1);
				IJ.save(convert8Bit, outputDir + image);
			}
		}

		public ImageStack fuseRegion(String dir, int isotropicSize, int originalWidth, int originalHeight) {
			List<String> images = Util.loadImages(dir);
			// The slice count is the number of images found, so files must be named 0_predict.png
			// up to (count-1)_predict.png with no gaps.
			int stackSize = images.size();
			// The first slice fixes the stack's width and height.
			ImagePlus startImage = new ImagePlus(dir + "0_predict.png");
			int width = startImage.getWidth();
	        int height = startImage.getHeight();
	        ImageStack labelsStack = new ImageStack(width, height);
	        for (int i=0; i<stackSize; i++) {
	        	ImagePlus sliceImage = new ImagePlus(dir + i + "_predict.png");
	        	labelsStack.addSlice(sliceImage.getProcessor());
	        }
	        ImagePlus outImage = new ImagePlus("out_image", labelsStack);
	        ImageConverter converter = new ImageConverter(outImage);
	        // Converts to 8-bit grey before the threshold step.
	        converter.convertToGray8();
	        ImagePlus convert8Bit = Util.convert8BitThreshold(width, height, outImage, 255, 255);
	        // Resizes x and y to isotropicSize with bilinear interpolation and keeps the depth at
	        // stackSize.
	        ImagePlus sampledLabelImage = Scaler.resize(convert8Bit, isotropicSize, 
	        			 isotropicSize, stackSize, "bilinear");
	        
	        ImageStack outStack = createOriginalImage(sampledLabelImage.getImageStack(), originalWidth, originalHeight);

	        return outStack;
		}

		// Crops each isotropic slice back to the original width and height
		private ImageStack createOriginalImage(ImageStack isotropicStack, int width, int height) {
			ImageStack newStack = new ImageStack(width, height);
			for (int k=1; k<=isotropicStack.size(); k++) {
				ImageProcessor ip = isotropicStack.getProcessor(k);
				ImageProcessor newIp = new ByteProcessor(width, height);
				for (int i=0; i<width; i++) {
					for (int j=0; j<height; j++) {
						newIp.set(i, j, ip.get(i, j));
					}
				}
				newStack.addSlice(newIp);
			}
			return newStack;
		}
}
