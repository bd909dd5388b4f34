/*
 * Exports every slice of a stack as a separate PNG in an output folder. downsample makes a copy of
 * an image resized by separate x, y and z factors.
 */
package dorreza.main;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.plugin.Scaler;

public class TifftoJpeg {
	
	public static void main(String [] args){
		String inputfile = "C:\\Users\\staffuser\\Documents\\researcher\\laptop_data\\medaka_new\\medakaproject\\data\\slices\\DorrezaRef_isotropic_512.tif";
		String outDirectory = "C:\\Users\\staffuser\\Documents\\researcher\\laptop_data\\medaka_new\\medakaproject\\data\\deeplearning\\ReferenceBrain\\";
		ImagePlus currentImage = IJ.openImage(inputfile);
		ImageStack stack = currentImage.getImageStack();
		int depth = stack.getSize();
		
		// one PNG per slice, numbered from 0
		for(int i=1; i<=stack.getSize();i++){
			// IJ.save chooses the format from the ".png" extension, and the file names count from
			// 0 while stack slices count from 1.
			IJ.save(new ImagePlus("",stack.getProcessor(i)),outDirectory + (i-1) + ".png");
		}
		
	}
	
	public static ImagePlus downsample(double xscale, double yscale, double zscale, ImagePlus image, String options){
		// Each target size is the source size times its factor, truncated: a width of 512 at 0.5
		// gives 256, and 5 slices at 0.3 give 1.
		int dstHeight = (int) (image.getHeight()*yscale);
		int dstWidth = (int) (image.getWidth()*xscale);
		int dstDepth = (int) (image.getStackSize()*zscale);
		ImagePlus outImage =Scaler.resize(image, dstWidth, dstHeight, dstDepth, options);
		return outImage;
		
	}
}
