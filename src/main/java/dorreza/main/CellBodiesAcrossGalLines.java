/*
 * Loads cell positions and type strings from a JSON file. For every file in a folder, opened as an
 * image, it compares each cell's local brightness with an Otsu threshold of that cell's slice. It
 * counts how many cells typed "-1" are bright and how many other cells are very bright. Cells are
 * first grouped by slice index, then each image is converted to 8-bit and scanned with those
 * groups. Counts and the bright fraction are printed per image, and slice 104 is shown with
 * numbered markers.
 */
package dorreza.main;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.exc.UnrecognizedPropertyException;

import ij.ImageJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.OvalRoi;
import ij.gui.Overlay;
import ij.gui.Roi;
import ij.gui.TextRoi;
import ij.process.ImageConverter;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class CellBodiesAcrossGalLines {

    public static void main(String args[]) {
        String directory = "D:\\ZIB_DATA\\Datasets\\Gad1b-GFP\\";
        String cellsFile = "C:\\Users\\user\\Documents\\cells_data\\cells_new.json";
        CellBodiesAcrossGalLines calAcrossGalLines = new CellBodiesAcrossGalLines();
        calAcrossGalLines.processGalLine(directory,cellsFile);

        // This is created after processGalLine returns, so the ImageJ main window appears only
        // once every image has been processed.
        ImageJ imageJ = new ImageJ();

    }

    public List<HalehCellBodies> loadProject(String fileName){
        ObjectMapper mapper = new ObjectMapper();
        File projectFile;
        try {
            projectFile = new File(fileName);
            // The anonymous TypeReference keeps the List element type at runtime, so Jackson
            // builds cell objects instead of maps.
            List<HalehCellBodies> cellBodies = mapper.readValue(projectFile, new TypeReference<List< HalehCellBodies>>(){});		        
            return cellBodies;
        } catch (UnrecognizedPropertyException e) {
            e.printStackTrace();
        }catch (JsonGenerationException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only after a read failure, since success returns inside the try.
        throw new IllegalArgumentException("could not read the cells file " + fileName);
    }

    public void processGalLine(String directory, String jsonfile){
        List<HalehCellBodies> cells = loadProject(jsonfile);
        //First sort by slice
        Map<Integer, List<HalehCellBodies>> sortBySLice = new HashMap<Integer, List<HalehCellBodies>>();
        for(HalehCellBodies cell : cells){
            // Halves the cell's z and clamps it to at least 1, since stack slices are numbered
            // from 1. For example, z = 7 gives slice 3, and z = 1 gives 0, which becomes slice 1.
            int z = Math.max(1, (int) (cell.getZ()/2.0f));
           if(sortBySLice.containsKey(z)){
               List<HalehCellBodies> cellList = sortBySLice.get(z);
               cellList.add(cell);
               sortBySLice.put(z, cellList);
           }else{
               List<HalehCellBodies> tempList = new ArrayList<HalehCellBodies>();
               tempList.add(cell);
               sortBySLice.put(z, tempList);
           }
        }
        List<String> galLines = loadImages(directory);
        for(String galLine : galLines ){
            ImagePlus image = new ImagePlus(directory+galLine);
            ImageConverter converter = new ImageConverter(image);
            converter.convertToGray8();
            ImageStack imageStack = image.getImageStack();
            List<HalehCellBodies> cellsBySlice = new ArrayList<HalehCellBodies>();
            // Cells whose type equals "-1" (ignoring case) go to the excitatory totals, and all
            // others to the inhibitory totals. These counters reset for each image.
            String excitatory = "-1";
            String inhibitory = "-1";
            double correct = 0d;
            double falsePositive = 0d;
            double totalExt = 0d;
            double totalInh = 0d;
            Overlay oroi = new Overlay();
            for(int slice : sortBySLice.keySet()){
                List<HalehCellBodies> cell_list = sortBySLice.get(slice);
                // Slice numbers come from the grouping and are used as 1-based stack indexes; a
                // number above the stack size makes getProcessor throw.
                ImageProcessor ip = imageStack.getProcessor(slice);
                // The threshold is computed on a duplicate, so setting it leaves the slice
                // processor sampled below untouched.
                ImageProcessor copySlice = ip.duplicate();
                copySlice.setAutoThreshold("Otsu");
                int threshold = (int) copySlice.getMaxThreshold();
                int i = 0;
                for(HalehCellBodies cell : cell_list){
                    // Scales the cell coordinates by 1.25 before sampling, so x = 100 gives 125.
                    // The 16 by 16 box starts at that point, so it extends to the lower right of
                    // it.
                    int x = (int)(cell.getX()*1.25);
                    int y = (int)(cell.getY()*1.25);
                    Roi rectRoi = new Roi(x, y, 16, 16);
                    int averageVal = getRoiPixelsAverage(rectRoi, ip);
                    // Only cells of slice 104 are drawn, with i numbering them in the order of
                    // that slice's list.
                    if(slice ==104){
                        Roi roi = new OvalRoi(x, y, 10, 10);
                        TextRoi roitext = new TextRoi(x, y, String.valueOf(i));

                        Random rand = new Random();
                        float r = rand.nextFloat();
                        float g = rand.nextFloat();
                        float b = rand.nextFloat();
                        Color randomColor = new Color(r, g, b);
                        roi.setName(String.valueOf(i));
                        oroi.add(roi);
                        oroi.add(roitext);
                        i++;
                    }
                    if(cell.getOthertypes().equalsIgnoreCase(excitatory))
                        totalExt++;
                    else
                        totalInh++;
                    int value = averageVal;
                     // A "-1" cell at or above the threshold counts as correct. A "-1" cell
                     // reaches the else branch only below the threshold, so falsePositive counts
                     // only other cells at least 10 above it. Example: with threshold 90, a
                     // non-"-1" cell averaging 100 counts and one averaging 95 does not.
                     if(value >= threshold && cell.getOthertypes().equalsIgnoreCase(excitatory)){
                          System.out.println(value+"--"+threshold+"-- "+cell.getOthertypes());
                         correct++;
                     }else if(value >= threshold +10){
                         falsePositive++;
                     }
                }
            }
            System.out.println(correct);
            System.out.println(totalExt);
            System.out.println(falsePositive);
            System.out.println(totalInh);
            // With no "-1" cells, both values are 0 and the double division gives NaN instead of
            // throwing.
            double percentCorrect = correct/totalExt;
            System.out.println(percentCorrect);
            // Displays slice 104 with the markers; the stack must have at least 104 slices.
            ImagePlus outImage = new ImagePlus("test",imageStack.getProcessor(104));
            outImage.setOverlay(oroi);
            outImage.show();
        }
    }

    /**
     * Sums every pixel of the ROI's bounding rectangle, ignoring the ROI's shape, and returns the
     * mean truncated to int; a 16 by 16 box divides by 256.
     */
    public int getRoiPixelsAverage(Roi roi, ImageProcessor ip){
        Rectangle rect = roi.getBounds();
        int x0 = rect.x;
        int y0 = rect.y;
        double value = 0;
        int lastX = (x0+rect.width);
        int lastY = (y0+rect.height);
        for(int x = x0; x < lastX; x++ ){
            for(int y = y0; y < lastY; y++){
                value += ip.getPixel(x, y);
            }
        }
        double avg = value/(rect.width*rect.height);
        return (int)avg;
    }

    /**
     * Returns names of regular files only. With a missing folder, listFiles returns null and the
     * loop throws NullPointerException.
     */
    public List<String> loadImages(String directory){
        List<String> imageList = new ArrayList<String>();
        File folder = new File(directory);
        File[] images = folder.listFiles();

        for (File file : images) {
            if (file.isFile()) {
                imageList.add(file.getName());
            }
        }
        return imageList;
    }
}
