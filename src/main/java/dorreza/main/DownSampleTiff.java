/*
 * Shrinks every entry of an input directory in x and y by 0.798 with bilinear interpolation, keeps
 * the slice count, and saves each result as a TIFF under the same name in an output directory.
 */
package dorreza.main;

import ij.IJ;
import ij.ImagePlus;
import ij.plugin.Scaler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownSampleTiff {
	
	public static void main(String[] args) {
		String inputdir="/scratch/visual/jdoe/other_datasets/";
		String outdir="/scratch/visual/jdoe/zbrain-datasets-downsampled/";
		
		DownSampleTiff downSampleTiff=new DownSampleTiff();
		
		List<String> datasets=downSampleTiff.loadImages(inputdir);
		
		for(String dataset:datasets) {
			ImagePlus image =new ImagePlus(inputdir+dataset);
			ImagePlus outimage=downSampleTiff.downsample(0.798,0.798, 1, image,"bilinear");
			
			
			IJ.saveAsTiff(outimage,outdir+dataset);
			
		}
	}
	
	public List<String> loadImages(String directory) {
		List<String> imageList=new ArrayList<String>();
		 File folder = new File(directory);
		  File[] images = folder.listFiles();
		  System.out.println(images);
		  // listFiles returns null if the path is not a readable directory, and it also lists
		  // subdirectories.
		  for (File file : images) {
			  imageList.add(file.getName());
		  }
		  
		 return imageList;
	}

	public ImagePlus downsample(double xscale,double yscale, double zscale, ImagePlus image,String options) {
		// Target sizes are truncated, not rounded: a 1000-pixel width at 0.798 gives 798, and a
		// 999-pixel width gives 797.
		int dstHeight = (int) (image.getHeight()*yscale);
		int dstWidth = (int)(image.getWidth()*xscale);
		int dstDepth = (int)(image.getStackSize()*zscale);
		ImagePlus outImage = Scaler.resize(image, dstWidth, dstHeight, dstDepth, options);
		return outImage;
	}
	

}
