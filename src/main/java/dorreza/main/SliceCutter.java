/*
 * Removes the first 10 pixel columns from every slice of a 16-bit reference stack and saves the
 * narrower stack to a new file. Each slice's remaining pixels are copied row by row into a fresh
 * short array, which is wrapped in a ShortProcessor with the source colour model.
 */
package dorreza.main;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

public class SliceCutter {
	public static void main(String[] args){
		String inputfile = "C:\\Users\\researcher\\Documents\\MZFDATA\\medaka_data\\DorrezaRef.tif";
		ImagePlus currentImage = IJ.openImage(inputfile);
		ImageStack inputStack = currentImage.getStack();
		ImageStack newStack = new ImageStack(inputStack.getWidth()-10,inputStack.getHeight());
		System.out.println(inputStack.getWidth());
		System.out.println(inputStack.getHeight());
		System.out.println((inputStack.getWidth()-9) * inputStack.getHeight());
		System.out.println((inputStack.getWidth()-10) * inputStack.getHeight());
		for(int i=1;i<=inputStack.getSize();i++){
			ImageProcessor ip = inputStack.getProcessor(i);
			// The array holds (width−10)×height values filled in row-major order; for a 100×2
			// slice, k runs from 0 to 179.
			short[] pixels = new short[(inputStack.getWidth()-10) * inputStack.getHeight()];
			int k=0;
			// copy each row without its first 10 columns
			for(int y = 0; y < inputStack.getHeight();y++ ){
				for(int x = 10 ; x < inputStack.getWidth();x++){
					// The cast keeps the low 16 bits; values above 32767 are stored as negative
					// shorts, but ShortProcessor reads them back as unsigned.
					pixels[k]=(short)ip.get(x, y);
					k++;
				}
			}
			ImageProcessor newip = new ShortProcessor(inputStack.getWidth()-10,inputStack.getHeight(),
									pixels,ip.getColorModel());
			newStack.addSlice(newip);
		}
		IJ.save(new ImagePlus("dorreza",newStack),"C:\\Users\\researcher\\Documents\\MZFDATA\\medaka_data\\DorrezaRef2.tif");
	}

}
