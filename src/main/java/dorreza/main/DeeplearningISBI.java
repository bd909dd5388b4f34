/*
 * Splits an image stack and its label stack into one PNG per slice, named by slice number, written
 * into two separate directories.
 */
package dorreza.main;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;

public class DeeplearningISBI {
	
	public static void main(String[] args) {
		
		DeeplearningISBI dp = new DeeplearningISBI();
		String imagePath="/local/segmentation/finaldata/train/image/";
		ImagePlus image=IJ.openImage("/local/segmentation/finaldata/train-volume.tif");
		ImagePlus mask=IJ.openImage("/local/segmentation/finaldata/train-label1.tif");
		String maskPath="/local/segmentation/finaldata/train/label/";
		
		dp.creadImages(image,mask,imagePath,maskPath);
	}

	private void creadImages(ImagePlus image, ImagePlus mask, String imagePath, String maskPath) {
		ImageStack imageStack=image.getImageStack();
		ImageStack maskStack=mask.getImageStack();
		
		// The label stack is read with the image's slice count, so it must have at least as many
		// slices; the same number names both files, which pairs each image with its label.
		for (int i=1;i<=image.getStackSize();i++) {
			System.out.println(i);
			IJ.save(new ImagePlus("", imageStack.getProcessor(i)),imagePath+i+".png");
			IJ.save(new ImagePlus("", maskStack.getProcessor(i)),maskPath+i+".png");
		}
	}

}
