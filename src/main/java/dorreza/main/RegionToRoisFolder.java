/*
 * Writes region outlines as binary polygon files. For each file in the input folder, a cleaned
 * name is derived, the image is opened and converted to 8-bit gray, and each slice is thresholded
 * and particle-analysed into one shared RoiManager. Each particle outline is written to
 * outPath/XY/<cleaned name>/<slice>_<index>, and the manager is reset before the next slice. The
 * YZ and XZ folders are created but receive no files.
 */
package dorreza.main;

import ij.ImageJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.Roi;
import ij.plugin.filter.Analyzer;
import ij.plugin.filter.ParticleAnalyzer;
import ij.plugin.frame.RoiManager;
import ij.process.ImageConverter;
import ij.process.ImageProcessor;

import java.awt.Polygon;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class RegionToRoisFolder {

	public static void main(String[] args) throws IOException {


		String inputPath = "D:\\ZIB_DATA\\versions_comparision\\tif\\";
		String outPath = "D:\\ZIB_DATA\\versions_comparision\\2d_versions\\";
		String type = "";
		// ImageJ is started before the RoiManager window is created in process.
		new ImageJ();
		RegionToRoisFolder extracter= new RegionToRoisFolder();
		// With nameEnd 6, "brain.nii.gz" (12 characters) is cut to "brain.", and the extension
		// step then leaves "brain".
		extracter.process(inputPath,outPath,type,6,1.0,1.0,1.0);
	}

	public void process(String inputPath, String outPath, String type, int nameEnd, double downx, double downy, double downz) throws IOException {

		List<String> images = loadImages(inputPath);

		// One RoiManager serves every image; writePolygons resets it after each slice.
		RoiManager roiManager = new RoiManager();

		createDirectories(outPath);

		for(String image : images) {
			System.out.println(image);
			String name = image;

			if(image.endsWith(".gz") || image.endsWith(".GZ")) {
				name = image.substring(0,image.length()-nameEnd);
			}
			System.out.println(name);
			// A name with no dot makes lastIndexOf return -1, and substring then throws.
			String modifiedname = name.substring(0, name.lastIndexOf("."));
			modifiedname = modifiedname.replaceAll(" ", "_");
			modifiedname = modifiedname.replaceAll("[\\[\\](){}]","");
			modifiedname = type+modifiedname;
			createViews(inputPath,image,outPath,modifiedname,roiManager,downx,downy,downz);
		}
	}

	public void createDirectories(String outdir) {
		String tempXY = outdir+"/XY/";
		String tempYZ = outdir+"/YZ/";
		String tempXZ = outdir+"/XZ/";
		createDirectory(tempXY);
		createDirectory(tempYZ);
		createDirectory(tempXZ);
	}

	public void createViews(String inputdir,String filename, String outdir,String modifiedname, RoiManager roiManager, double downx, double downy, double downz) throws IOException {
		ImagePlus image = new ImagePlus(inputdir+filename);

		ImageConverter converter = new ImageConverter(image);
		// Converts the image to 8-bit gray in place, so autoThreshold in writePolygons works on
		// 8-bit slices.
		converter.convertToGray8();
		String tempFolder = filename.substring(0, filename.lastIndexOf("."));

		String tempXY = outdir+"/XY/"+modifiedname+"/";
		String tempYZ = outdir+"/YZ/";
		String tempXZ = outdir+"/XZ/";
		createDirectory(tempXY);

		writePolygons(roiManager,image.getImageStack(),tempXY,modifiedname,false);
	}

	public void writePolygons(RoiManager roiManager, ImageStack inputStack, String outdirectory,String modifiedname,  boolean rotation) throws IOException {

		for(int i=1;i<=inputStack.getSize();i++) {
			ImageProcessor ip = inputStack.getProcessor(i);
			
			if(rotation)  
				ip= ip.rotateLeft(); 
			// Thresholds and inverts the slice's own pixels, so the opened image's stack is
			// changed.
			ip.autoThreshold(); 
			ip.invert(); 
			// The static setter sends added particles to this manager; particles smaller than 2
			// pixels are skipped, and the measurements follow ImageJ's global settings.
			ParticleAnalyzer.setRoiManager(roiManager);
			(new ParticleAnalyzer(ParticleAnalyzer.ADD_TO_MANAGER, Analyzer.getMeasurements(), 
					null, 2.0, Double.POSITIVE_INFINITY)).analyze(new ImagePlus("temp",ip)); 
				// Holds only this slice's particles because of the reset below, so j counts from 0
				// in each slice; "3_0" is the first particle of slice 3.
				Roi[] rois = roiManager.getRoisAsArray(); 
				for(int j = 0;j < rois.length; j++ ) {
					Roi roi = rois[j];
					Polygon polygon = roi.getPolygon();

					String outputfile = outdirectory+i+"_"+j;
					writePolygon(outputfile,polygon.npoints,polygon.xpoints,polygon.ypoints);
				}

			roiManager.reset(); 

		}	
	}

	public List<String> loadImages(String directory){
		List<String> imageList = new ArrayList<String>();
		File folder = new File(directory);
		File[] listOfFiles = folder.listFiles();
		for (File file : listOfFiles) {
			if (file.isFile()) {
				imageList.add(file.getName());
			}
		}
		return imageList;
	}

	// Writes each polygon point as two little-endian ints (x, y).
	private static void writePolygon(String outputfile, int npoints, int[] xpoints, int[] ypoints) throws IOException {

		// No header or point count is written: a polygon of n points takes 8n bytes, so a 4-point
		// outline is 32 bytes, and a reader must derive the count from the file length.
		DataOutputStream out
		= new DataOutputStream(new BufferedOutputStream(new FileOutputStream(outputfile)));

		for(int k=0;k<npoints;k++) {

			int x = xpoints[k];
			int y = ypoints[k];
			
			ByteBuffer b = ByteBuffer.allocate(8);
			// The order must be set before the puts; DataOutputStream.writeInt alone would write
			// big-endian.
			b.order(ByteOrder.LITTLE_ENDIAN);
			b.putInt(x);
			b.putInt(y);
			out.write(b.array());
		}

		// Closing flushes the buffered bytes to the file.
		out.close();

	}

	/**
	 * mkdirs creates any missing parent folders; the method returns true whether or not creation
	 * worked.
	 */
	boolean createDirectory(String project) {		
		File file= new File(project);
		if(!file.exists()) {
			file.mkdirs();
		}
		return true;
	}
}
