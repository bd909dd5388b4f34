/*
 * Static helpers for reading folder contents and making label masks. Both listing methods return
 * bare names, sorted, not full paths. Both throw IllegalArgumentException when a folder cannot be
 * listed, for example when it is missing.
 */
package dorreza.main;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Util {

	/**
	 * Despite the name, it returns every plain file in the folder, whatever its type. Subfolders
	 * are left out, and the names come back in sorted order.
	 */
	public static List<String> loadImages(String directory) {
		List<String> imageList = new ArrayList<String>();
		File[] files = new File(directory).listFiles();
		if (files == null) {
			throw new IllegalArgumentException("Cannot list folder " + directory);
		}
		for (File file : files) {
			if (file.isFile()) {
				imageList.add(file.getName());
			}
		}
		Collections.sort(imageList);
		return imageList;
	}

	/**
	 * The counterpart of loadImages: it returns only the subfolder names, sorted.
	 */
	public static String[] getDirectories(String directory) {
		List<String> dirList = new ArrayList<String>();
		File[] files = new File(directory).listFiles();
		if (files == null) {
			throw new IllegalArgumentException("Cannot list folder " + directory);
		}
		for (File file : files) {
			if (file.isDirectory()) {
				dirList.add(file.getName());
			}
		}
		String[] directories = dirList.toArray(new String[0]);
		Arrays.sort(directories);
		return directories;
	}

	// 8-bit stack in which the pixels equal to label become value and all others 0
	public static ImagePlus convert8BitThreshold(int width, int height, ImagePlus image, int value, int label) {
		ImageStack inStack = image.getImageStack();
		ImageStack outStack = new ImageStack(width, height);
		// Stack slices are 1-based. Every input slice produces one output slice.
		for (int i=1; i<=inStack.getSize(); i++) {
			ImageProcessor ip = inStack.getProcessor(i);
			// New byte processors start at 0, so only matching pixels need to be set. width and
			// height must not exceed the input's size, and value is stored in an 8-bit pixel, so
			// it belongs in 0 to 255.
			ImageProcessor outIp = new ByteProcessor(width, height);
			for (int x=0; x<width; x++) {
				for (int y=0; y<height; y++) {
					if (ip.get(x, y) == label) {
						outIp.set(x, y, value);
					}
				}
			}
			outStack.addSlice(outIp);
		}
		return new ImagePlus(image.getTitle(), outStack);
	}
}
