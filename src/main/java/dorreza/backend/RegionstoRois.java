/*
 * Converts binary region images into zip archives of ImageJ ROIs and reads those archives back.
 * convertToRois walks a directory and hands each image to convertImage, which thresholds every
 * slice and runs the particle analyzer into a shared RoiManager. It names each ROI after its slice
 * and bounding-box centre using getLabel, then writes the list with saveRois. loadRois reverses
 * this, grouping decoded ROIs by the slice number parsed back out of each entry name. The
 * RoiManager is created on the first convertImage call and emptied after every slice, so each
 * slice's particles are collected separately.
 */
package dorreza.backend;

import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.Roi;
import ij.io.RoiDecoder;
import ij.io.RoiEncoder;
import ij.plugin.filter.Analyzer;
import ij.plugin.filter.ParticleAnalyzer;
import ij.plugin.frame.RoiManager;
import ij.process.ImageProcessor;

import java.awt.Rectangle;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import dorreza.main.Util;

public class RegionstoRois {

	/**
	 * Shared by all convertImage calls; the particle analyzer adds into it, and it is reset after
	 * each slice and after each image.
	 */
	private RoiManager roiManager;
	

	public static void main(String[] args) throws IOException {
		String inputDir = "C:\\Users\\user\\Documents\\workspace\\laptop_data\\"
				+ "dorreza_new\\medakaproject\\data\\fusestacks_8bit\\";
		String outDir = "C:\\Users\\user\\Documents\\workspace\\laptop_data\\medaka_new\\"
				+ "medakaproject\\data\\fused_8bit_zip\\";
		
		RegionstoRois rois = new RegionstoRois();		
		rois.convertToRois(inputDir, outDir, false);
	
	}

	public void convertToRois(String inputDir, String outDir, boolean invert) throws IOException {
		List<String> regions = Util.loadImages(inputDir);
		for (String region : regions) {
			
			// Drops the last four characters, which assumes a dot plus a three-letter extension,
			// e.g. "a.tif" gives "a.zip".
			String name = region.substring(0, region.length()-4);
			String outName = outDir + "//" + name + ".zip";
			ImagePlus regionImage = new ImagePlus(inputDir + region);
			convertImage(regionImage, outName, invert);
		}
	}

	public void convertImage(ImagePlus regionImage, String outName, boolean invert) {
		if (roiManager == null){
			roiManager = new RoiManager();
		}
		List<Roi> roiList = new ArrayList<Roi>();
		ImageStack inputStack = regionImage.getImageStack();
		for (int i=1; i <= inputStack.getSize(); i++) {
		    ImageProcessor ip = inputStack.getProcessor(i);
			// Binarizes the slice with ImageJ's default automatic threshold; the optional invert
			// swaps foreground and background before particles are traced.
			ip.autoThreshold();
			if (invert) {ip.invert();}
			// Must come before the analyzer is constructed so that ADD_TO_MANAGER puts particles
			// into this manager.
			ParticleAnalyzer.setRoiManager(roiManager);   
			// Keeps particles of at least 2 pixels with no upper size limit, and gives no results
			// table.
			ParticleAnalyzer analyzer = new ParticleAnalyzer(ParticleAnalyzer.ADD_TO_MANAGER , 
					Analyzer.getMeasurements(), null, 2, Double.POSITIVE_INFINITY); 
			analyzer.analyze(new ImagePlus("temp", ip));
			// Holds only this slice's particles, because the manager is reset at the end of every
			// pass.
			Roi[] roi = roiManager.getRoisAsArray();
			for (int j=0; j<roi.length; j++) {
			    Roi r = roi[j];
				// n is -1, so the label uses the bounding-box centre as x and y and prefixes slice
				// i.
				String label = getLabel(regionImage, r, -1, i);
				r.setName(label);
				roiList.add(r);
			}
			roiManager.reset();
		}
		System.out.println(roiList.size());
		saveRois(outName, roiList);
		roiManager.reset();
		
	}
	
	/**
	 * Builds a zero-padded name "slice-y-x" from the bounding-box centre, e.g. bounds x=10 w=20
	 * y=30 h=4 give centre (20,32), so "0032-0020", or "0003-0032-0020" on slice 3 of a stack. If
	 * n is 0 or more, the centre y moves into x and n becomes y.
	 */
	public String getLabel(ImagePlus imp, Roi roi, int n, int slice) {
        Rectangle r = roi.getBounds();
        int xc = r.x + r.width/2;
        int yc = r.y + r.height/2;
        if (n>=0) {xc = yc; yc = n;}
        if (xc<0) xc = 0;
        if (yc<0) yc = 0;
        int digits = 4;
        String xs = "" + xc;
        if (xs.length()>digits) digits = xs.length();
        String ys = "" + yc;
        if (ys.length()>digits) digits = ys.length();
        // A stack of 10000+ slices or an image 10000+ pixels tall gets five digits even when the
        // centre numbers fit in four.
        if (digits==4 && imp!=null && (imp.getStackSize()>=10000 || imp.getHeight()>=10000))
        		digits = 5;
        // Pads with six zeros and keeps the last digits characters, so 32 becomes "0032" at four
        // digits.
        xs = "000000" + xc;
        ys = "000000" + yc;
        String label = ys.substring(ys.length()-digits)
            + "-" + xs.substring(xs.length()-digits);
        if (imp!=null && imp.getStackSize()>1) {
        	xs = "000000" + slice;
            label = xs.substring(xs.length()-digits) + "-" + label;
        }
        return label;
	}
	
	/**
	 * Writes each ROI as its own "<name>.roi" zip entry; returns false on an IOException and true
	 * otherwise.
	 */
	public boolean saveRois(String filename, List<Roi> rois) {
		DataOutputStream out = null;
		try {
			ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(filename));
			// The encoder writes through this buffer, so the flush after each write is what pushes
			// the bytes into the current entry before the next putNextEntry.
			out = new DataOutputStream(new BufferedOutputStream(zos));
			RoiEncoder re = new RoiEncoder(out);
			Set<String> labels = new HashSet<String>();
			Iterator<Roi> it = rois.iterator();
			while (it.hasNext()) {
				Roi roi = it.next();
				String label = roi.getName();
				// a zip holds each name once: a second roi with the same centre gets a suffix
				for (int n = 1; !labels.add(label); n++)
					label = roi.getName() + "-" + n;
				zos.putNextEntry(new ZipEntry(label+".roi"));
				re.write(roi);
				out.flush();
			}
			// Closing the data stream also closes the zip and finishes the archive; the finally
			// block closes it again if an exception came first.
			out.close();
		}
		catch (IOException e) {
			return false;
		}
		finally {
			if (out!=null)
				try {out.close();} catch (IOException e) {}
		}
		return true;
	}

	// Reads a region zip written by saveRois; a roi's slice is the first number of its getLabel name,
	// or 1 where the name has no slice number (a single-slice image)
	public Map<Integer, List<Roi>> loadRois(String filename) {
		// Keyed by slice number; each list keeps the order of entries in the zip.
		Map<Integer, List<Roi>> slices = new HashMap<Integer, List<Roi>>();
		try (ZipInputStream zis = new ZipInputStream(new FileInputStream(filename))) {
			for (ZipEntry entry = zis.getNextEntry(); entry != null; entry = zis.getNextEntry()) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				// Copies the entry's bytes until read reports the end of the entry.
				for (int n = zis.read(buffer); n > 0; n = zis.read(buffer)) {
					bytes.write(buffer, 0, n);
				}
				// Removes the ".roi" suffix, leaving the label given by saveRois.
				String name = entry.getName().substring(0, entry.getName().length() - 4);
				Roi roi = new RoiDecoder(bytes.toByteArray(), entry.getName()).getRoi();
				roi.setName(name);
				// One dash means no slice prefix, e.g. "0032-0020" goes to slice 1, while
				// "0003-0032-0020" goes to slice 3.
				Integer slice = name.indexOf('-') == name.lastIndexOf('-') ? 1 : Integer.valueOf(name.substring(0, name.indexOf('-')));
				if (!slices.containsKey(slice)) {
					slices.put(slice, new ArrayList<Roi>());
				}
				slices.get(slice).add(roi);
			}
		}
		catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return slices;
	}

}
