/*
 * Draws cell positions from a JSON file onto image stacks for viewing. Each Voxel record read by
 * Jackson becomes a numbered oval and a text label at its x and y, multiplied by the given scale
 * factors. The same overlay is attached to the anatomy stack and to the reference stack, and both
 * are shown. main opens the ImageJ window, then calls showRois twice with different slices and
 * scales.
 */
package dorreza.main;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import ij.ImageJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.OvalRoi;
import ij.gui.Overlay;
import ij.gui.Roi;
import ij.gui.TextRoi;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.Random;

public class LoadHalehRois {
	public static void main(String[] args) throws IOException {
		String tifffile= "/scratch/visual/researcher/labdata/20190826_f1_anat_registered.tif";
		String reftifffile= "C:\\Users\\researcher\\Documents\\lab_data\\Ref20131120pt14pl2.tif";
		String fileName="/scratch/visual/researcher/labdata/outputjsons/20190826_f1__Allbrain_ROIs_allcells.json";
		String tifffile1= "/scratch/visual/researcher/labdata/20190826_f1_anat.tif";
		String fileName1="/scratch/visual/researcher/labdata/antsjsons/20190826_f1__Allbrain_ROIs_allcells.json";
		String final_json="C:\\Users\\researcher\\Documents\\lab_data\\lab_cells_new.json";
		
		// Starts ImageJ so that the later show() calls have an application window to appear in.
		ImageJ ij = new ImageJ();
		
		LoadHalehRois rois=new LoadHalehRois();
		rois.showRois(tifffile,reftifffile,fileName, 80, 1.25, 1.25);
		rois.showRois(tifffile1,reftifffile,fileName1, 29, 2.0, 2.0);

	}
	
	public void readCsvFile(String file) {
	}
	
	/**
	 * Marks each voxel with a 2x2 oval and its index on the reference image only; for example, a
	 * voxel x of 100 with x factor 1.25 is placed at 125.
	 */
	public void overlayRois(String reftifffile, String fileName, int slice, double x, double y) {
ImagePlus refImage=new ImagePlus(reftifffile);
		
		ObjectMapper mapper = new ObjectMapper();
		
		ImageStack refStack = refImage.getImageStack();
		
		ImageProcessor refProcessor = refStack.getProcessor(80);
		
		Overlay overlay = new Overlay();
		try {
			File projectFile = new File(fileName);
			// Jackson reads the file as a JSON array of Voxel objects; read or mapping errors are
			// printed, and no image is shown.
			Voxel vWrap[] = mapper.readValue(projectFile,Voxel[].class);
			int i=0;
			
			for(Voxel voxel: vWrap) {
				// OvalRoi takes the top-left corner, so each 2x2 circle is centred one pixel right
				// of and below the scaled point.
				Roi roi = new OvalRoi(voxel.getX()*x,voxel.getY()*y, 2.0,2.0);
				// The label text equals the array position, and the oval gets the same number as
				// its name, so each oval and its label match.
				TextRoi roitext = new TextRoi(voxel.getX()*x,voxel.getY()*y,String.valueOf(i));
				
				Random rand = new Random();
				
				float r = rand.nextFloat();
				float g = rand.nextFloat();
				float b = rand.nextFloat();
				Color color=new Color(r,g,b);
				
				roi.setName(String.valueOf(i));
				overlay.add(roi);
				overlay.add(roitext);
				i++;
			}
			refImage.setOverlay(overlay);
			refImage.show();
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Same as overlayRois, but with 10x10 ovals, and the overlay is shown on both the anatomy
	 * stack and the reference stack.
	 */
	public void showRois(String tifffile, String reftifffile, String fileName, int slice, double x, double y) {

		ImagePlus image = new ImagePlus(tifffile);
		ImagePlus refImage=new ImagePlus(reftifffile);
		
		ObjectMapper mapper = new ObjectMapper();
		
		ImageStack stack = image.getImageStack();
		ImageStack refStack = refImage.getImageStack();
		
		ImageProcessor processor = stack.getProcessor(slice);
		ImageProcessor refProcessor = refStack.getProcessor(80);
		
		ImagePlus impPre = new ImagePlus("test",processor);
		ImagePlus refimp = new ImagePlus("test",refProcessor);
		
		Overlay overlay = new Overlay();
		try {
			File projectFile = new File(fileName);
			Voxel vWrap[] = mapper.readValue(projectFile,Voxel[].class);
			int i=0;
			
			for(Voxel voxel: vWrap) {
				// With the top-left corner at the scaled point, each 10x10 oval is centred 5
				// pixels right of and below it.
				Roi roi = new OvalRoi(voxel.getX()*x,voxel.getY()*y, 10.0,10.0);
				int z = (int) (voxel.getZ()/2.0f);
				TextRoi roitext = new TextRoi(voxel.getX()*x,voxel.getY()*y,String.valueOf(i));
				
				Random rand = new Random();
				
				float r = rand.nextFloat();
				float g = rand.nextFloat();
				float b = rand.nextFloat();
				Color color=new Color(r,g,b);
				
				roi.setName(String.valueOf(i));
				overlay.add(roi);
				overlay.add(roitext);
				i++;
			}
			// One Overlay instance is attached to both images, so a change to it affects both
			// displays.
			image.setOverlay(overlay);
			image.show();
			
			refImage.setOverlay(overlay);
			refImage.show();
			
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
