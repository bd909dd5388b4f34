/*
 * Turns every slice of a stack into a binary 8-bit mask, with 255 where the source pixel is above
 * zero and 0 elsewhere, and saves all the masks as one stack.
 */
package dorreza.main;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

public class Template {

	public static void main(String[] args){
		String inputfile = "/local/correlation_analysis_results/new_data_for_researcher/tiffs/ZBrain2_0.tif";
		ImagePlus currentImage = IJ.openImage(inputfile);
		ImageStack currentStack = currentImage.getImageStack();
		ImageStack imageStack = new ImageStack(currentImage.getWidth(),currentImage.getHeight());
		for(int i=1; i<=currentStack.getSize(); i++){
			ImageProcessor processor = currentStack.getProcessor(i);
			// Each slice gets a fresh zero-filled byte array, so only pixels above zero need to be
			// written.
			ImageProcessor ip = new ByteProcessor(currentImage.getWidth(),currentImage.getHeight(),new byte[currentImage.getWidth()*currentImage.getHeight()]);
			System.out.println(currentImage.getWidth());
			// binary mask: every non-zero pixel becomes 255
			for(int j=0; j< currentImage.getHeight(); j++){
				for(int k=0; k<currentImage.getWidth(); k++){
					if(processor.get(k, j)>0){
						ip.set(k, j, 255);
					}
						
				}
			}
			imageStack.addSlice(ip);
		}
		
		IJ.save(new ImagePlus("template",imageStack), 
				"/local/correlation_analysis_results/new_data_for_researcher/tiffs/template.tif");
	}
	
}
