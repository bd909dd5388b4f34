/*
 * Places a cropped mask back into a zero volume of the reference image's size and saves it as a
 * TIFF. Wherever a mask pixel is 0, the output pixel at the mask position shifted by a fixed
 * offset becomes 255. main reads both images and passes the reference dimensions to createTiff.
 */
package dorreza.main;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

public class CropMaskToOriginal {

	
	public static void main(String[] args) {
		
		
		ImagePlus image=IJ.openImage("/local/asmith_workspace/dorreza_data/medakaproject/data/slices/DorrezaRef.tif");
		ImagePlus mask=IJ.openImage("/local/segmentation/unet-master/Telencephalon-new2/Telencephalon-1.tif");
		String outpath="/local/segmentation/unet-master/Telencephalon-new2/";
		String name="Telencephalon";
		
		int startX=126;
		int startY=66;
		
		createTiff(image.getWidth(),image.getHeight(), image.getStackSize(), mask, startX,startY, outpath,name+".tif");
		
		
		
	}
	
	public static void createTiff(int width,int height, int size, ImagePlus mask, int startx,int starty, String outhpath, String name) {
		ImageStack imageStack = new ImageStack(width, height); 
		ImageStack maskStack=mask.getStack();
		
		for (int i=1;i<=size;i++) {
			ImageProcessor ip = new ByteProcessor(width,height, new byte[width*height]); 
			// Slices 1 to 50 stay all zero. From slice 51 on, mask slice i feeds output slice i,
			// so the mask needs at least size slices.
			if(i>50) {
				ImageProcessor maskProcessor=maskStack.getProcessor(i);
				for (int k=0;k<mask.getWidth();k++) {
					for (int l=0;l<mask.getHeight();l++) {
						
						if(maskProcessor.get(k, l)==0) {
							ip.set(startx+k,starty+l, 255);
						}
						
						
						
					}
				}
				
			}
			
			imageStack.addSlice(ip);
		}
		ImagePlus image = new ImagePlus("", imageStack); 
		
		IJ.save(image, outhpath+name);
	}

}
