/*
 * Reads an array of voxel coordinates from JSON and places them on the slices of a reference TIFF.
 * createPointTiff, which main reaches through testInput, scales x and y, flips y, and divides z by
 * a slice spacing. It marks each point with 255 in a blank 8-bit stack the size of the reference
 * and saves that stack with the reference calibration. loadCentroids instead overlays a small oval
 * and an index label for each voxel on the reference image and shows it.
 */
package dorreza.main;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.OvalRoi;
import ij.gui.Overlay;
import ij.gui.Roi;
import ij.gui.TextRoi;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.Random;

public class RoyDataCheck {
	
	public static void main(String [] args){
		ImageJ ij = new ImageJ();
		RoyDataCheck data = new RoyDataCheck();		
		String inputfile = "D:\\example_transformed_brain\\example_transformed_brain\\2021-12-21_10-04-53_correlation_coor_registered.json";
		String tiff = "D:\\example_transformed_brain\\example_transformed_brain\\Elavl3-GCaMP5G.tif";
		String outputtiff = "D:\\example_transformed_brain\\example_transformed_brain\\points-registered.tif";
		data.testInput();
		
	}
	
	void testInput(){
		String inputfile = "D:\\example_transformed_brain\\example_transformed_brain\\2021-12-21_10-04-53_correlation_coor.json";
		String tiff = "D:\\example_transformed_brain\\example_transformed_brain\\2021-12-21_10-04-53_16.tif";
		String outputtiff = "D:\\example_transformed_brain\\example_transformed_brain\\points-original.tif";
		// With these factors, x and y are multiplied by 1.587 and z is divided by 12, so a voxel
		// with z 36 lands on slice 3.
		createPointTiff(inputfile, tiff, outputtiff,1.587f, 1.587f,12);
	}
	
	void loadCentroids(String inputfile,String tiff, final double x, final double y){
		ImagePlus refImage = new ImagePlus(tiff);
		ObjectMapper mapper = new ObjectMapper();
		ImageStack refstack = refImage.getImageStack();
		ImageProcessor slice7 = refstack.getProcessor(7);
		Overlay oroi = new Overlay();
		try {
			
			File projectFile = new File(inputfile);
			Voxel[] voxels = mapper.readValue(projectFile, 
		    Voxel[].class);
			int i=0;
			for(Voxel vox : voxels){
				// Each marker is a 2×2 oval whose top-left corner sits on the scaled point, and
				// its text label shares that corner; the ROI name and the label both carry the
				// voxel's index in the array.
				Roi roi = new OvalRoi(vox.getX()*x, vox.getY()*y,2,2);
				TextRoi roitext = new TextRoi(vox.getX()*x, vox.getY()*y, String.valueOf(i));
				Random rand = new Random();
				float r = rand.nextFloat();
				float g = rand.nextFloat();
				float b = rand.nextFloat();
				Color randomColor = new Color(r, g, b);
				roi.setName(String.valueOf(i));
				oroi.add(roi);
				oroi.add(roitext);
				i++;
			}
			refImage.setOverlay(oroi);
			refImage.show();
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	void createPointTiff(String inputfile, String inputtiff, String outputiff, float x, float y, float z){
		ImagePlus refImage = new ImagePlus(inputtiff);
		ObjectMapper mapper = new ObjectMapper();
		ImageStack refstack = refImage.getImageStack();
		ImageStack pointStack = new ImageStack();
		// One blank byte slice per reference slice keeps slice numbers identical between the
		// reference and the point stack.
		for(int i= 1; i<= refstack.getSize();i++){
			pointStack.addSlice(new ByteProcessor(refstack.getWidth(),refstack.getHeight()));
		}
		try {
			int outpoints=0;
			File projectFile = new File(inputfile);
			Voxel[] voxels = mapper.readValue(projectFile, 
		    Voxel[].class);
			for(Voxel vox : voxels){
				// Worked example with testInput's factors: a voxel at (100, 400) gives x 158.7 and
				// y |400−441|×1.587 = 65.07, which intValue truncates to 158 and 65; because of
				// abs, y 482 lands on the same row as y 400.
				Float xtran = vox.getX()*x;
				// flip the y axis around row 441
				Float ytrans = Math.abs(vox.getY()-441)*y;
				System.out.println(vox.getZ());
				Float ztrans = vox.getZ()/z;
				System.out.println(ztrans);
				System.out.println("x :" + xtran.intValue() + "ytrans :" + ytrans.intValue() + "z: " + ztrans.intValue());
				// Stack slices are numbered from 1, so a z below one spacing (under 12 here) or
				// beyond the last slice is counted in outpoints instead of drawn.
				if(ztrans.intValue() >= 1 && ztrans.intValue() <= refstack.getSize()){
					ImageProcessor ip = pointStack.getProcessor(ztrans.intValue());
					ip.set(xtran.intValue(), ytrans.intValue(), 255);
				}else{
					outpoints++;
				}
					
			}
			// Prints how many voxels were left out because their z fell outside the slice range.
			System.out.println(outpoints);
			ImagePlus outImage = new ImagePlus("outstack",pointStack);
			outImage.setCalibration(refImage.getCalibration());
			IJ.save(outImage, outputiff);
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
