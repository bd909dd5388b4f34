/*
 * Builds a blank 8-bit volume titled labels, 278 slices of 1401 by 2045 zero pixels, sets its
 * voxel size to 0.592 by 0.592 by 1.5 microns and saves it; IJ.save picks TIFF from the .tif
 * extension.
 */
package dorreza.main;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.measure.Calibration;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

public class CreateEmptyStack {

	public static void main(String[] args) {
		int width=1401;
		int height=2045;

		ImageStack imageStack = new ImageStack();
		for (int i=1;i<=278;i++) {
			ImageProcessor imageProc = new ByteProcessor(width, height);
	        imageStack.addSlice(imageProc);
		}
       
        ImagePlus image=new ImagePlus("labels", imageStack);
        
        Calibration c = new Calibration();
        c.pixelWidth = 0.592;
    	c.pixelHeight = 0.592;
   	 	c.pixelDepth = 1.5;
   	 	c.setUnit("micron");
        
        image.setCalibration(c);
        IJ.save(image, "D:\\ZIB_DATA\\medaka\\210814_huc_hoechst_tERK\\210814_huc_hoechsr_tERK_nrrd\\empty_stack.tif");
	}

}
