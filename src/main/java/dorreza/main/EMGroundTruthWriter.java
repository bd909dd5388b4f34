/*
 * Builds a labelled 8-bit volume the size of a given image from per-region NIfTI masks. parseJson
 * flattens the region tree into lists keyed by depth. generateGroudTruth walks the depths from
 * deepest up, skips the root at depth 0, and for each region whose mask file exists calls
 * writeMask to stamp the region's lut value. The shared imagestack field carries the volume
 * between these calls and is saved at the end.
 */
package dorreza.main;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dorreza.nifti.Nifti_Reader;

/**
 * Class to create groud truth to evaluate the registration of the brain between dorreza and EM data  
 */
public class EMGroundTruthWriter {
	/**
	 * Working label volume, created in generateGroudTruth and replaced after every writeMask call.
	 */
	ImageStack imagestack;

	public static void main(String[] args) {
		String json="/local/meteor/meteor/fishexplorer/public/jsons/dorreza_wholebrain.json";
		String directory="/local/EM/mece_register/";
		EMGroundTruthWriter mgwriter=new EMGroundTruthWriter();
		
		
		ImagePlus image=IJ.openImage("/local/EM/fish1EM.tif");
		mgwriter.generateGroudTruth(image,json,directory);
	}

	/**
	 * @param image	Image whose dimensions define the ground truth stack
	 * @param json	Path to the brain region hierarchy json
	 * @param directory	Directory containing the region masks
	 */
	public void generateGroudTruth(ImagePlus image,String json,String directory) {
		Map<Integer, List<BrainRegion>> depthMap=parseJson(json);
		
		 List<Integer> list=new ArrayList<Integer>(depthMap.keySet());
		 List<String> imagefiles=loadImages(directory);
		// deepest regions are written first
		Collections.sort(list, Collections.reverseOrder());
		
		int stacksize=image.getStackSize();
		int width=image.getWidth();
		int height=image.getHeight();
		
		imagestack = new ImageStack(width, height); 	
		for (int i=1;i<=stacksize;i++) {
			ImageProcessor ip = new ByteProcessor(width,height, new byte[width*height]);
	        imagestack.addSlice(ip);
		}
		int count=0;
		 for(Integer depth:list) {
			 
			 if(depth>0) {
				 List<BrainRegion> regionsIndepth =depthMap.get(depth);
				 
				 for(BrainRegion region:regionsIndepth) {
					 // Mask file names are the region name without parentheses and with spaces as
					 // underscores, so a region named Left lobe (a) is looked up as
					 // Left_lobe_a.nii.gz.
					 String newname=region.getName().replace("(", "").replace(")", "").replace(" ", "_");
					 
					 String tifffile=newname+".nii.gz";
					 if(imagefiles.contains(tifffile)) {
						 System.out.println(tifffile);
						 count=count+1;
						 ImagePlus regionmask=getImage(directory,tifffile);
						 
						 ImageStack regionStack=regionmask.getImageStack();
						 int lutvalue=(int) region.getLut();
						 writeMask(width,height,  imagestack, regionStack, stacksize, lutvalue);
					 }
					
				 }
			 }
			
		 }
		 
		 IJ.save(new ImagePlus("em_groundtruth",imagestack), "/scratch/visual/jdoe/em_groundtruth.tif");
		 System.out.println(count);
		
	}

	/**
	 * Names containing nii anywhere go through Nifti_Reader. Anything else is opened by ImagePlus
	 * from directory plus name, so directory must end with a separator.
	 */
	public ImagePlus getImage(String directory,String name) {
		 ImagePlus image;
		 
		 if(name.contains("nii")) {
			 Nifti_Reader nf=new Nifti_Reader();
			 image=nf.load(directory,name);
		 }
		 else {
			 image=new ImagePlus(directory+name);
		 }
		return image;
	}

	public void writeMask(int width,int height, ImageStack imagestack,ImageStack currentStack,  int size,int value) {
		System.out.println(value);
		ImageStack newimageStack = new ImageStack(width, height); 
		
		for (int i=1;i<=size;i++) {
			ImageProcessor ip1 = imagestack.getProcessor(i);
			ImageProcessor ip2= currentStack.getProcessor(i);
			
			for(int k=0;k<width;k++) {
				for(int j=0;j<height;j++) {
					// A pixel is labelled only where the mask is positive and the volume is still
					// 0, so the first region written keeps the pixel; with deepest regions first,
					// children win over their ancestors. The mask must cover width by height on
					// each of size slices.
					if(ip2.get(k, j)>0) {
						if(ip1.get(k, j)==0) {
							ip1.set(k, j,value);
						}
						
					}
				}
			}
			
			// The same processors, already changed in place, go into the new stack, which then
			// replaces the field.
			newimageStack.addSlice(ip1);
			
		
		}
		this.imagestack=newimageStack;
	}
	public Map<Integer,List<BrainRegion>> parseJson(String json){

		BrainRegion regions=loadJson(json);
		 Map<Integer,List<BrainRegion>> depthMap=new HashMap<Integer,List<BrainRegion>>();
		parseTree(regions,depthMap,0);
		return depthMap;
	}
	
	/**
	 * Depth-first walk that appends each region to the list for its depth, with the root at 0.
	 * Siblings keep their JSON order, and a null children list ends the branch.
	 */
	public void parseTree(BrainRegion regions, Map<Integer,List<BrainRegion>> depthMap, int depth) {
		
		List<BrainRegion> regionsList=new ArrayList<BrainRegion>();
		if(depthMap.containsKey(depth)){
			regionsList=depthMap.get(depth);
			
		}
		regionsList.add(regions);
		depthMap.put(depth, regionsList);
		
		if(regions.getChildren()!=null) {
			for(BrainRegion region:regions.getChildren()) {
				parseTree(region,depthMap,depth+1);
			}
		}
		else {
			return;
		}
		
		
		
	}
	
	
	public List<String> loadImages(String directory) {
		List<String> imageList=new ArrayList<String>();
		 File folder = new File(directory);
		  File[] images = folder.listFiles();
		
		  for (File file : images) {
			  // Only regular files are listed; listFiles returns null if directory is not a
			  // readable directory.
			  if (file.isFile()) {
				   imageList.add(file.getName());
				  }
			 
		  }
		  
		 return imageList;
	}
	
	
	public BrainRegion loadJson(String fileName) {
		ObjectMapper mapper = new ObjectMapper();
		
		try {
			File projectFile=new File(fileName);
			
			BrainRegion regions=mapper.readValue(projectFile,BrainRegion.class);
			return regions;
		
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		}catch (JsonMappingException  e) {
			e.printStackTrace();
		}  catch (IOException e) {
			e.printStackTrace();
		}
		throw new IllegalArgumentException("could not read the region hierarchy " + fileName);
	}

}
