/*
 * Cuts every image in a folder into fixed-size TIFF tiles at several scales. Each image is opened
 * as a stack and resliced by Slicer into two more views, stored as xz and yz. For each scale
 * factor, the three views are resized in x and y (depth unchanged), and each slice of each view is
 * tiled into its own output folder. The output folder is named after the scaled XY size.
 */
package dorreza.main;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.plugin.Scaler;
import ij.process.ImageProcessor;

import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ImageToTiles{

	public static void main(String[] args) throws IOException {

		String inputdir = "D:\\ZIB_DATA\\LM_ZEBRAFISH\\Dataset_physicalspace\\";
		String outdir = "D:\\ZIB_DATA\\LM_ZEBRAFISH\\tiles\\";
		double[] scales = new double[]{0.2,0.4,0.6,1.0};

		ImageToTiles imageToTiles = new ImageToTiles();

		imageToTiles.processFolder(inputdir,outdir,512,512,scales);

	}


	/**
	 * Processes the images one after another; each one is fully tiled at every scale before the
	 * next is opened.
	 */
	public void processFolder(String inputdir, String outDir, int rectwidth, int rectHeight, double[] scales) {

		List<String> images = loadImages(inputdir);

		for(String image : images) {
			ImagePlus imageInput = new ImagePlus(inputdir+image);
			processTiles(imageInput,inputdir,image,outDir,rectwidth,rectHeight,scales);
		}
	}
	

	/**
	 * Target sizes are truncated: a width of 1000 at 0.2 gives 200, and a height of 333 at 0.2
	 * gives 66. A zscale of 1 keeps the depth. The options string selects the interpolation used
	 * by Scaler.resize.
	 */
	public ImagePlus downsample(double xscale, double yscale, double zscale, ImagePlus image, String options) {
		int dstHeight 	= (int)(image.getHeight()*yscale);
		int dstWidth 	= (int)(image.getWidth()*xscale);
		int dstDepth 	= (int)(image.getStackSize()*zscale);


		ImagePlus outImage = Scaler.resize(image, dstWidth,dstHeight,dstDepth, options);	

		return outImage;
	}

	public void processTiles(ImagePlus image, String inputdir, String filename, String outfolder, int rectwidth, int rectHeight, double[] scales) {

		Slicer slicer = new Slicer();

		ImagePlus yz =  slicer.reslice(image, 1);
		ImagePlus xz =  slicer.reslice(image, 0);
		
		for(int j=0; j<scales.length;j++){
			// Each scale starts from a duplicate of the full-resolution view, not from the result
			// of an earlier scale; the XY view uses bilinear interpolation and the resliced views
			// use "None".
			ImagePlus scaleXY = downsample(scales[j],scales[j],1,image.duplicate(),"bilinear");
			ImagePlus scaleXZ = downsample(scales[j],scales[j],1,xz.duplicate(),"None");
			ImagePlus scaleYZ = downsample(scales[j],scales[j],1,yz.duplicate(),"None");

			// loadImages keeps only names containing a dot, so lastIndexOf never returns -1 here.
			String tempFolder = filename.substring(0, filename.lastIndexOf("."));
			// For example, a 1000x800 image at scale 0.4 goes under "400x320/", so images of
			// different sizes at the same scale land in different folders.
			String foldername = scaleXY.getWidth()+"x"+scaleXY.getHeight();
			String outdir = outfolder +foldername+"/";
			String tempXY =  tempFolder+"/XY/";
			String tempYZ =  tempFolder+"/YZ/";
			String tempXZ =  tempFolder+"/XZ/";
			createDirectory(outdir+tempXY);
			createDirectory(outdir+tempYZ);
			createDirectory(outdir+tempXZ);
			
			createTiles(scaleXY,tempFolder,rectwidth,rectHeight,outdir+tempXY);
			createTiles(scaleXZ,tempFolder,rectwidth,rectHeight,outdir+tempXZ);
			createTiles(scaleYZ,tempFolder,rectwidth,rectHeight,outdir+tempYZ);
		}
	}

	private List<String> loadImages(String directory){
		List<String> imageList = new ArrayList<String>();
		File folder = new File(directory);
        File[] listOfFiles = folder.listFiles(); 
        System.out.println(listOfFiles);
        
        for (File file : listOfFiles) {
            if (file.isFile() && file.getName().contains(".")) {
                imageList.add(file.getName());
            }
        }
		return imageList;
	}

	/**
	 * mkdirs also creates missing parent folders; the method returns true whether or not creation
	 * worked.
	 */
	private boolean createDirectory(String project) {		
		File file= new File(project);
		if(!file.exists()) {
			file.mkdirs();
		}
		return true;
	}

	/**
	 * Walks the tiles column by column, x outer and y inner, and edge tiles are smaller. With
	 * width 1100 and tile width 512, x takes 0, 512 and 1024, giving widths 512, 512 and 76. Files
	 * are named dataset_slice_x_y.tif.
	 */
	public void createTiles(ImagePlus image, String dataset, int rectwidth, int rectHeight, String outfolder){
		
		int x=0,y=0;
		int width =image.getWidth();
		int height=image.getHeight();

		ImageStack stack = image.getImageStack();
		
		for(int slice=1;slice<=stack.getSize();slice++) {
			
			ImageProcessor sliceProcessor =stack.getProcessor(slice);
			
			while (x<width) {

				while (y<height) {
					int newWidth=Math.min(rectwidth, width-x);
					int newHeight=Math.min(rectHeight, height-y);
					
					// The ROI is set on a copy, so the stack's own processor keeps no ROI; crop
					// then returns just the rectangle.
					ImageProcessor croppedProcessor = sliceProcessor.duplicate();
					croppedProcessor.setRoi(new Rectangle(x,y,newWidth,newHeight));
					
					croppedProcessor=croppedProcessor.crop();
					
					ImagePlus outImage = new ImagePlus(dataset+"_"+slice+"_"+x+"_"+y,croppedProcessor);
					String outname = outfolder+dataset+"_"+slice+"_"+x+"_"+y+".tif";
					IJ.save(outImage,outname);
					y+=rectHeight;
				}
				// y restarts for each column, and x and y both restart for each slice.
				y=0;
				x+=rectwidth;
			}
			x=0;
			y=0;
		}
	}
}
