/*
 * Turns a label stack into a two-class stack: each pixel equal to 255 becomes 1, and every other
 * value becomes 0. The result is saved as a new TIFF.
 */
package dorreza.main;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class GraytoClasses {
	public static void main(String[] args) {
		String outputPath="/local/segmentation/finaldata/";
		ImagePlus mask=IJ.openImage("/local/segmentation/finaldata/train-label.tif");
		
		int width=mask.getWidth();
		int height=mask.getHeight();
		ImageStack imageStack = new ImageStack(width,height);
		// ImageJ stack slices are numbered from 1.
		for(int i=1;i<=mask.getImageStackSize();i++) {
			// A fresh zero-filled byte buffer for each slice, so no two output slices share
			// pixels.
			ImageProcessor outputProcessor= new ByteProcessor(width, height,  new byte[width * height]);
			ImageProcessor maskProcessor=mask.getImageStack().getProcessor(i);
			for(int k=0;k<width;k++) {
				for(int j=0;j<height;j++) {
					// Only an exact 255 maps to class 1; 254, for example, maps to 0.
					if(maskProcessor.get(k, j)==255) {
						outputProcessor.set(k, j, 1);
					}
					else {
						outputProcessor.set(k, j, 0);
					}
				}
			}
			imageStack.addSlice(outputProcessor);
		}
		
		ImagePlus image = new ImagePlus("",imageStack);
		IJ.save(image,outputPath+"train-label1.tif");
		
	}
	
	/**
	 * Collects regular-file names in a HashSet, so the result has no order.
	 */
	private static Set<String> loadImages(String directory){
		Set<String> imageList = new HashSet<String>();
		File folder = new File(directory);
        File[] listOfFiles = folder.listFiles(); 
        for (File file : listOfFiles) {
            if (file.isFile()) {
            	imageList.add(file.getName());
            }
        }
		return imageList;
	}
}
