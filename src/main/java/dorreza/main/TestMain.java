/*
 * Finds the connected regions on each slice of a mask stack and writes them into one ROI zip, each
 * named by its slice and position. main thresholds and inverts each slice and runs ImageJ's
 * particle analyzer into a shared RoiManager. It copies the ROIs found into a map keyed by slice,
 * then clears the manager so the next slice starts empty. Afterwards it selects each ROI's slice,
 * names the ROI with getLabel, and passes the whole list to saveRois.
 */
package dorreza.main;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.Roi;
import ij.io.RoiEncoder;
import ij.plugin.filter.Analyzer;
import ij.plugin.filter.ParticleAnalyzer;
import ij.plugin.frame.RoiManager;
import ij.process.ImageProcessor;
import ij.process.ImageStatistics;

import java.awt.Rectangle;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class TestMain {

		public static void main(String [] args){
			System.out.println("IN");
			ImageJ ij = new ImageJ();
			RoiManager roiManager = new RoiManager();
			String inputfile = "D:\\ZIB_DATA\\medaka_regions\\tiffs\\Midbrain.tif";
			ImagePlus currentImage = IJ.openImage(inputfile);
			currentImage.show();
			ImageStack inputStack = currentImage.getStack();
			ImageStack newStack = new ImageStack(currentImage.getWidth(),currentImage.getHeight());
			System.out.println(inputStack.getWidth());
			System.out.println(inputStack.getHeight());
			Map<Integer,List<Roi>> roiMap = new HashMap<Integer, List<Roi>>();
			for(int i=0;i<inputStack.getSize();i++){
				ImageProcessor ip = inputStack.getProcessor(i+1);
				ip.autoThreshold();
				ip.invert();
				ParticleAnalyzer.setRoiManager(roiManager);
				// Regions smaller than 500 pixels are ignored, and there is no upper size limit.
				ParticleAnalyzer analyzer = new ParticleAnalyzer(ParticleAnalyzer.ADD_TO_MANAGER, Analyzer.getMeasurements(), null,500,Double.POSITIVE_INFINITY);
				analyzer.analyze(new ImagePlus("temp",ip));
				Roi[] roi = roiManager.getRoisAsArray();
				if(roi.length>0){
					ImageStatistics stats1 = roi[0].getStatistics();
					// A slice's ROIs are kept only when the first ROI is smaller than the whole
					// frame, so a region filling the entire slice drops every ROI of that slice.
					if(stats1.area < currentImage.getWidth()*currentImage.getHeight()){
						for(int j=0; j < roi.length; j++){
							Roi r = roi[j];
							ImageStatistics stats = r.getStatistics();
							// Map keys are 1-based slice numbers, which match setSlice below.
							if(!roiMap.containsKey(i+1)){
								List<Roi> rois = new ArrayList<Roi>();
								rois.add(r);
								roiMap.put(i+1, rois);		
							}else{
								List<Roi> rois = roiMap.get(i+1);
								rois.add(r);
								roiMap.put(i+1, rois);
							}		
						}
						roiManager.reset();
					}
					// The manager is reset whenever it held ROIs, so getRoisAsArray never returns
					// ROIs left over from an earlier slice.
					roiManager.reset();
				}
			}
			
			List<Roi> finalRoi = new ArrayList<>();
			for(Integer slice : roiMap.keySet()){
				// The slice is selected before naming because getLabel takes the slice prefix from
				// the current slice.
				currentImage.setSlice(slice);
				List<Roi> rois = roiMap.get(slice);
				for(Roi r : rois){
					// Passing −1 makes the label use the centre of the ROI's bounding box for both
					// coordinates.
					String name = getLabel(currentImage,r,-1);
					r.setName(name);
					finalRoi.add(r);
				}
				
			}
			
			if (!saveRois("D:\\ZIB_DATA\\medaka_regions\\roizips\\Midbrain-zbrain.zip",finalRoi)) {
				IJ.error("Could not save the ROI zip");
			}
		}
		
		/**
		 * Builds a "slice-y-x" label from the centre of the ROI's bounds, with each part
		 * zero-padded to 4 digits; the width becomes 5 when the image has 10000 or more slices or
		 * rows, and grows further if a coordinate needs it. Example: bounds at x 10, y 20, 30 wide
		 * and 40 tall give centre (25, 40); on slice 3 of a stack the label is "0003-0040-0025". A
		 * single-slice image gets no slice prefix.
		 */
		private static String getLabel(ImagePlus imp, Roi roi, int n) {
	        Rectangle r = roi.getBounds();
	        int xc = r.x+r.width/2;
	        int yc = r.y+r.height/2;
	        // When n is 0 or more, the y centre moves into the x position and n takes the y
	        // position.
	        if (n>=0) {xc=yc; yc=n;}
	        // Negative centres are clamped to 0 so the padding below never has to handle a minus
	        // sign.
	        if (xc<0) xc = 0;
	        if (yc<0) yc = 0;
	        int digits = 4;
	        String xs = xc+"";
	        if (xs.length()>digits) digits = xs.length();
	        String ys = yc+"";
	        if (ys.length()>digits) digits = ys.length();
	        if (digits==4 && imp!=null && (imp.getStackSize()>=10000||imp.getHeight()>=10000))
	        	digits = 5;
	        xs = "000000"+xc;
	        ys = "000000"+yc;
	        String label = ys.substring(ys.length()-digits)+"-"+xs.substring(xs.length()-digits);
	        if (imp!=null && imp.getStackSize()>1) {
	           int slice = imp.getCurrentSlice();
	           String zs = "000000"+slice;
	           label = zs.substring(zs.length()-digits)+"-"+label;
	        }
	        return label;
		}

		/**
		 * Writes each ROI as an entry named after the ROI plus ".roi" in one zip, and returns
		 * false instead of throwing on any IO failure. Two ROIs with the same label, such as equal
		 * centres on one slice, make putNextEntry fail, so the whole save reports false.
		 */
		private static boolean saveRois(String filename, List<Roi> rois) {
	      DataOutputStream out = null;
	      try {
	         ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(filename));
	         out = new DataOutputStream(new BufferedOutputStream(zos));
	         RoiEncoder re = new RoiEncoder(out);

	         for (Roi roi : rois) {

	            zos.putNextEntry(new ZipEntry(roi.getName() + ".roi"));
	            re.write(roi);
	            // Flushing pushes the buffered encoder bytes into the current entry before the
	            // next entry starts.
	            out.flush();
	         }
	         out.close();
	         return true;
	      } catch (IOException e) {
	         return false;
	      } finally {
	         // This close also covers a failure partway through the loop; after the normal close
	         // above it simply runs a second time.
	         if (out != null) {
	            try {
	               out.close();
	            } catch(IOException e) {
	               // already closed or unclosable; nothing more to do
	            }
	         }
	      }
	   }
}
