/*
 * Finds which labelled regions overlap each other and writes the result as JSON. setNameMap runs
 * first: it maps a cleaned form of each region image's file name to that file name, and it gives
 * each file name an empty overlap set. Then, for each subfolder of the ROI directory, every ROI
 * file is decoded and each pair of ROIs is tested with isPolygonOverLap. Each overlap between two
 * different regions is added to both regions' sets, so the relation stays symmetric. Last, the
 * sets become Region objects, and a histogram of overlap counts is printed.
 */
package dorreza.main;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import ij.gui.Roi;
import ij.io.RoiDecoder;

import java.awt.Polygon;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FindRegionsOverlap {

	/**
	 * Maps the cleaned name (extension and ".gz" removed, spaces turned into underscores, brackets
	 * removed, type prefix added) back to the original image file name.
	 */
	Map<String, String> keyMap = new HashMap<String, String>();
	/**
	 * Keyed by original image file name; each value holds the file names of the regions found to
	 * overlap it, and the sets are created only by setNameMap.
	 */
	Map<String, Set<String>> overLapMap = new HashMap<String, Set<String>>();
	
	public static void main(String[] args) throws IOException {
		FindRegionsOverlap overlap = new FindRegionsOverlap();
		overlap.checkOverlap("/local/new_mpin_cells_zbrain/roi_old_slices/XY/","/local/new_mpin_cells_zbrain/mece_other/");
	}

	/**
	 * Returns bare file names, not paths, of regular files only, in the order listFiles gives
	 * them; if the path is not a readable directory, listFiles returns null and the loop throws
	 * NullPointerException.
	 */
	public List<String> loadImages(String directory){
		List<String> imageList = new ArrayList<String>();
		File folder = new File(directory);
        File[] listOfFiles = folder.listFiles(); 
        for (File file : listOfFiles) {
            if (file.isFile()) {
            	imageList.add(file.getName());
            }
        }
		return imageList;
	}
	
	public void checkOverlap(String directory, String imageDir) throws IOException {
		String[] subfolders = getSubFolders(directory);
		List<String> images = loadImages(imageDir);
		setNameMap(images, "");

		System.out.println(keyMap);

		for(String subfolder : subfolders) {
			List<String> roiNames = loadImages(directory+subfolder);
			List<Roi> roiList = new ArrayList<Roi>();
			for(String roiName : roiNames) {
				// Every file in the subfolder is read as an ImageJ ROI; its file name is stored as
				// the ROI name so the pair loop can map it back to a region.
				RoiDecoder roiDecoder = new RoiDecoder(directory+subfolder+"/"+roiName);
				Roi roi = roiDecoder.getRoi();

				roi.setName(roiName);
				roiList.add(roi);
			}

			Roi[] roiArray = new Roi[roiList.size()];
			roiList.toArray(roiArray); 
			// j starts at i+1, so each unordered pair is tested once: 4 ROIs give 6 tests.
			for(int i=0;i<roiArray.length;i++) {
				for(int j=i+1; j<roiArray.length;j++) {
					boolean overlap = isPolygonOverLap(roiArray[i].getPolygon(), roiArray[j].getPolygon());
					String roi1Name = roiArray[i].getName();
					// Drops the last two characters of the ROI file name, e.g. "abc_1" (length 5)
					// becomes "abc"; this stripped name must equal a keyMap key built by
					// setNameMap.
					String roi1Name_ = roi1Name.substring(0,roi1Name.length()-2);
					String roi2Name = roiArray[j].getName();
					String roi2Name_ = roi2Name.substring(0,roi2Name.length()-2);
					if(overlap) {
						// Two ROIs of the same region (stripped names equal, case ignored) are not
						// counted as overlapping.
						if(!roi1Name_.equalsIgnoreCase(roi2Name_)) {
							String key1 = keyMap.get(roi1Name_);
							String key2 = keyMap.get(roi2Name_);
							// The sets are changed in place; because they are sets, a pair found
							// overlapping in several subfolders is stored only once.
							Set<String> key1Set = overLapMap.get(key1);
							key1Set.add(key2);
							overLapMap.put(key1, key1Set);
							Set<String> key2Set = overLapMap.get(key2);
							key2Set.add(key1);
							overLapMap.put(key2, key2Set);
						}
					}
				}
			}

		}

		List<Region> overlapInfo = new ArrayList<Region>();
		// Histogram from overlap count to the number of regions with that count, e.g. three
		// regions with 2 overlaps each give {2=3}.
		Map<Integer, Integer> regionsOverlapCount = new HashMap<Integer, Integer>();
		for(String name : overLapMap.keySet()) {
			System.out.println(name + " --- " + overLapMap.get(name).size());
			
			// The Region receives the same Set instance held in overLapMap.
			Region overlap = new Region(name,overLapMap.get(name));
			if(!regionsOverlapCount.containsKey(overLapMap.get(name).size())) {
				regionsOverlapCount.put(overLapMap.get(name).size(), 1);
			}
			else {
				int count = regionsOverlapCount.get(overLapMap.get(name).size());
				count = count + 1;
				regionsOverlapCount.put(overLapMap.get(name).size(), count);

			}
			
			overlapInfo.add(overlap);
		}
		
		System.out.println(regionsOverlapCount);
		ObjectMapper mapper = new ObjectMapper();
		mapper.enable(SerializationFeature.INDENT_OUTPUT);
		try {
			// Jackson writes a JSON array of objects with "id" and "overlappedRegions" taken from
			// Region's getters; a write error is printed and not rethrown.
			mapper.writeValue(new File("/local/new_mpin_cells_zbrain/roi_old_slices/test.json"), overlapInfo);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true when any vertex of either polygon lies inside the other. Polygons whose edges
	 * cross with no vertex inside the other, such as two thin rectangles forming a plus sign, give
	 * false.
	 */
	public boolean isPolygonOverLap(Polygon p1, Polygon p2) {
		for(int i=0;i<p2.npoints;i++) {
			if(p1.contains(p2.xpoints[i], p2.ypoints[i])) {
				return true;
			}
		}
		// p1 may lie wholly inside p2
		for(int i=0;i<p1.npoints;i++) {
			if(p2.contains(p1.xpoints[i], p1.ypoints[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Example: "My Region (L).nii.gz" loses ".gz", then ".nii", then becomes "My_Region_(L)" and
	 * finally "My_Region_L". A name without a dot makes lastIndexOf return -1, and substring then
	 * throws.
	 */
	public void setNameMap(List<String> images, String type) {
		for(String image : images) {
			String name = image;

			if(image.endsWith(".gz") || image.endsWith(".GZ")) {
				name = image.substring(0,image.length()-3);
			}

			String modifiedname = name.substring(0, name.lastIndexOf("."));
			modifiedname = modifiedname.replaceAll(" ", "_");
			modifiedname = modifiedname.replaceAll("[\\[\\](){}]","");
			modifiedname = type+modifiedname;

			keyMap.put(modifiedname,image);
			// This must run before the overlap loop, which expects a set for every mapped file
			// name; two files that clean to the same name keep only the later one in keyMap.
			overLapMap.put(image, new HashSet<String>());
		}
	}

	/**
	 * Returns the names of immediate subdirectories only; File.list returns null if the path is
	 * not a directory.
	 */
	public String[] getSubFolders(String directory) {
		File file = new File(directory);

		String[] directories = file.list(new FilenameFilter() {
			@Override
			public boolean accept(File current, String name) {
				return new File(current, name).isDirectory();
			}
		});
		return directories;
	}
}
