/*
 * Copies each image that Util.loadImages lists for a folder into an output folder, renaming it
 * through a name table read from JSON and, when asked, turning every slice a quarter turn to the
 * left. processTiffs first builds the table from loadJson's entries, keyed by the text before each
 * name's first dot. It then walks the image list and either calls rotateImage or re-saves the
 * image unchanged. An image whose base name is missing from the table keeps that base name.
 */
package dorreza.main;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ImageProcessor;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RotateDorrezaTiffs {
	
	public static void main(String [] args){
		
		RotateDorrezaTiffs rotateTiffs = new RotateDorrezaTiffs();
		String folder = "D:\\ZIB_DATA\\medaka\\new_regions\\masks\\";
		String mecefile = "D:\\ZIB_DATA\\medaka\\new_regions\\medaka.json";
		String outFolder = "D:\\ZIB_DATA\\medaka\\new_regions\\masks_mece_names\\";
		rotateTiffs.processTiffs(folder,mecefile,outFolder,false);
	}
	
	public void processTiffs(String directory, String mecefile, String outFolder, Boolean rotate){
		List<MeceNames> namesList = loadJson(mecefile);
		final Map<String,String> namesMap = new HashMap<>();
		for(MeceNames mece : namesList){
			String name = mece.getName();
			// Only the text before the first dot becomes the key, so "a.b.tif" and "a.c.tif" both
			// map to "a", and the later entry in the JSON replaces the earlier one.
			String[] outname = name.split("\\.");
			namesMap.put(outname[0], mece.getMece_name());
		}
		System.out.println(namesMap);
		List<String> tifffiles = Util.loadImages(directory);
		for(String tiffName : tifffiles){
			String [] tiffNArray = tiffName.split("\\.");
			String outname = tiffNArray[0];
			if(namesMap.containsKey(outname)){
				outname = namesMap.get(outname);
			}
			// Paths are joined by plain concatenation, so the directory and outFolder must already
			// end with a separator; the output always gets a ".tif" extension whatever the input
			// had.
			String imagePath = directory + tiffName;
			String outImagePath = outFolder + outname + ".tif";
			System.out.println(outname);
			if(rotate){
				rotateImage(imagePath, outImagePath);			
			}else{
				ImagePlus inputImage = new ImagePlus(imagePath);
				IJ.save(inputImage, outImagePath);
			}
		}
	}
	
	public void rotateImage(String image, String outImageName){
		ImagePlus inputImage = new ImagePlus(image);
		ImageStack imageStack = inputImage.getImageStack();
		// Width and height are passed swapped because a quarter turn turns a W×H slice into an H×W
		// one, for example 400×300 into 300×400.
		ImageStack outImageStack = new ImageStack(inputImage.getHeight(),inputImage.getWidth());
		for(int i = 1; i <= imageStack.getSize(); i++){
			ImageProcessor processor = imageStack.getProcessor(i);
			ImageProcessor outproc = processor.rotateLeft();
			outImageStack.addSlice(outproc);
		}	
		
		ImagePlus outImage = new ImagePlus(inputImage.getTitle(),outImageStack);
		// The result keeps the source calibration and title, and the slices are added in their
		// original order.
		outImage.setCalibration(inputImage.getCalibration());
		IJ.save(outImage, outImageName);
	}
	
	public List<MeceNames> loadJson(String fileName){
		ObjectMapper mapper = new ObjectMapper();
		try {
			
			File projectFile = new File(fileName);
			
			List<MeceNames> regionsList = mapper.readValue(projectFile, 
		    new TypeReference<List<MeceNames>>() { });
			return regionsList;
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Reached only after a read or mapping failure has been printed, so callers never get null
		// back.
		throw new IllegalArgumentException("Cannot read the names json " + fileName);
	}

}
