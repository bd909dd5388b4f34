/*
 * Turns a region zip into an 8-bit mask stack saved as TIFF. The output image is named after the
 * region file. Slices that the zip holds no rois for stay 0 throughout.
 */
package dorreza.backend;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.Roi;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.io.File;
import java.util.List;
import java.util.Map;

public class RoiToTiff {

    // writes outPath/<region>.tif, 255 inside the region's rois on their slices and 0 elsewhere
    public void createRoiToTiff(String dir, String regionFile, int width, int height, int stackSize, String outPath) {
        ImageStack stack = new ImageStack(width, height);
        // Starts with stackSize slices, all zero.
        for (int i = 0; i < stackSize; i++) {
            stack.addSlice(new ByteProcessor(width, height));
        }
        Map<Integer, List<Roi>> rois = new RegionstoRois().loadRois(dir + regionFile);
        // The zip's slice keys are 1-based, which is the numbering ImageStack.getProcessor
        // expects.
        for (Integer slice : rois.keySet()) {
            ImageProcessor ip = stack.getProcessor(slice);
            ip.setColor(255);
            for (Roi roi : rois.get(slice)) {
                ip.fill(roi);
            }
        }
        new File(outPath).mkdirs();
        // Removes the last four characters, the .zip extension, so tectum.zip becomes tectum.
        // outPath is concatenated directly, so it must end with a separator.
        String name = regionFile.substring(0, regionFile.length() - 4);
        IJ.saveAsTiff(new ImagePlus(name, stack), outPath + name + ".tif");
    }
}
