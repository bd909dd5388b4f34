package dorreza.main;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ImageProcessor;

public class Slicer {

	// view 0: XZ views, one per row y (width x depth); view 1: YZ views, one per column x (height x depth)
	public ImagePlus reslice(ImagePlus image, int view) {
		ImageStack stack = image.getImageStack();
		int width = image.getWidth();
		int height = image.getHeight();
		int depth = stack.getSize();
		int outWidth = view == 0 ? width : height;
		int nSlices = view == 0 ? height : width;
		// A 100x80x20 stack gives 80 slices of 100x20 for view 0, or 100 slices of 80x20 for view
		// 1.
		ImageStack outStack = new ImageStack(outWidth, depth);
		for (int s=0; s<nSlices; s++) {
			// The output has the input's type, and get and set move raw values, so any bit depth
			// is copied unchanged.
			ImageProcessor outIp = stack.getProcessor(1).createProcessor(outWidth, depth);
			for (int z=0; z<depth; z++) {
				ImageProcessor ip = stack.getProcessor(z+1);
				for (int i=0; i<outWidth; i++) {
					if (view == 0) {
						outIp.set(i, z, ip.get(i, s));
					} else {
						outIp.set(i, z, ip.get(s, i));
					}
				}
			}
			outStack.addSlice(outIp);
		}
		return new ImagePlus(image.getTitle(), outStack);
	}
}
