/*
 * Runs the particle analyzer once on the current slice of a mask image after inverting it in
 * place. It prints the names of the ROIs the analyzer adds to a RoiManager and saves them all as
 * ".roi" entries in one zip through saveRois.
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

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class TestMain2 {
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
			
			// getProcessor returns only the current slice, so any other slices of a stack are
			// neither inverted nor analysed.
			ImageProcessor ip = currentImage.getProcessor();
			ip.invert();
			ParticleAnalyzer.setRoiManager(roiManager);
			// Regions smaller than 500 pixels are skipped, and there is no upper size limit.
			ParticleAnalyzer analyzer = new ParticleAnalyzer(ParticleAnalyzer.ADD_TO_MANAGER, Analyzer.getMeasurements(), null,500,Double.POSITIVE_INFINITY);
			analyzer.analyze(currentImage);
			Roi[] roiList = roiManager.getRoisAsArray();
			for(Roi roi : roiList){
				System.out.println(roi.getName());
			}
			if (!saveRois("D:\\ZIB_DATA\\medaka_regions\\roizips\\Midbrain-zbrain.zip",Arrays.asList(roiList))) {
				IJ.error("Could not save the ROI zip");
			}
	}
	
	/**
	 * Writes each ROI as a named ".roi" entry in one zip and reports any IO failure, including a
	 * repeated entry name, as false. Each entry is flushed before the next one starts, and the
	 * stream is closed again in finally in case the loop failed.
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
	            out.flush();
	         }
	         out.close();
	         return true;
	      } catch (IOException e) {
	         return false;
	      } finally {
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
