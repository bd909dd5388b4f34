/*
 * Segments every slice of each image in a folder into particles and writes their outlines as
 * binary polygon files. main derives an output subfolder name from each file name and calls
 * runextracter. runextracter thresholds and inverts each slice, lets ImageJ's particle analyzer
 * add outlines to a shared RoiManager, writes all outlines to one file per slice and each to its
 * own file named by a position label, then clears the manager. The same RoiManager serves every
 * image, so that clearing keeps outlines from piling up.
 */
package dorreza.main;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.Roi;
import ij.plugin.filter.Analyzer;
import ij.plugin.filter.ParticleAnalyzer;
import ij.plugin.frame.RoiManager;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageConverter;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class CellsExtracter {
    public static void main(String args[]) throws IOException {
        String inputPath = "D:\\ZIB_DATA\\EM\\labels\\";
        String outPath = "D:\\ZIB_DATA\\EM\\labels\\";
        ImageJ imageJ = new ImageJ();
        CellsExtracter extracter = new CellsExtracter();
        List<String> images = extracter.loadImages(inputPath);

        RoiManager roiManager = new RoiManager();
        for (String image :images) {
            image.replaceAll("\\s+","");
            // Names without a dot are skipped, since the extension is cut at the last dot.
            if (image.lastIndexOf(".") < 0) continue;
            String name = image;
            // Example: "cell stack (2).tif" becomes "cell stack (2)", then "cell_stack_(2)", then
            // "cell_stack_2" as the output subfolder.
            String removeTiff = name.substring(0,name.lastIndexOf("."));
            removeTiff = removeTiff.replaceAll(" ","_");
            removeTiff = removeTiff.replaceAll("[\\[\\](){}]","");
            extracter.runextracter(outPath, inputPath, image, image, removeTiff, roiManager);
            System.out.println(removeTiff);
        }

    }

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

    public void runextracter(String outdirectory, String directory, String inputfile, String image, String outfolder, RoiManager roiManager) throws IOException {
        ImagePlus loadedImage = IJ.openImage(directory+inputfile);
        // The copy is taken before the 8-bit conversion, so it keeps the original pixel type for
        // display.
        ImagePlus copImagePlus = loadedImage.duplicate();
        ImageConverter converter = new ImageConverter(loadedImage);
        converter.convertToGray8();
        ImageStack inputStack = loadedImage.getStack();
        loadedImage.show();
        copImagePlus.show();
        createDirectory(outdirectory+outfolder);

        // Stack processors are 1-based, hence i+1 both for the slice fetched and for the slice
        // number in file names and labels.
        for(int i=0; i < inputStack.getSize(); i++){
            ImageProcessor ip = inputStack.getProcessor(i+1);
            // Binarises the slice in place with an automatic threshold and then inverts it, which
            // also changes the stack of the shown image.
            ip.autoThreshold();
            ip.invert();

            new ImagePlus("temp", ip).show();
            
            // The analyzer adds outlines to the manager set here statically. A minimum size of 0
            // and an infinite maximum keep every particle, and measurements follow ImageJ's global
            // settings.
            ParticleAnalyzer.setRoiManager(roiManager);
            ParticleAnalyzer analyzer = new ParticleAnalyzer(ParticleAnalyzer.ADD_TO_MANAGER, Analyzer.getMeasurements(),
                    null, 0, Double.POSITIVE_INFINITY);
            analyzer.analyze(new ImagePlus("temp", ip));
            Roi[] roi = roiManager.getRoisAsArray();
            System.out.println("length-"+roi.length);
            drawRoi(roi, loadedImage.getWidth(), loadedImage.getHeight());
            // The per-slice file is named by slice number alone, with no extension.
            writePolygons(outdirectory+outfolder+"/"+(i+1), roi);

            for(int j=0;j<roi.length;j++){
                Roi r = roi[j];
                Polygon p = r.getPolygon();
                String label = getLabel(loadedImage, r, -1, i+1);
                r.setName(label);
                // Files are named by getLabel. Two particles whose bounding-box centres coincide
                // on a slice write to the same file, and the later one replaces the earlier.
                String outname = outdirectory+outfolder+"/"+label+".roi";
                writePolygon(outname, p.npoints, p.xpoints, p.ypoints);
            }
            // Clears the outlines so the next slice's array holds only its own particles.
            roiManager.reset();
            System.out.println(i + ", " + roi.length);


        }
    }

    private void drawRoi(Roi[] rois, int width, int height) {
        // Draws every outline two pixels wide on a blank float image of the source size and shows
        // it.
        FloatProcessor processor = new FloatProcessor(width, height);
        for(int i=0; i < rois.length; i++){
            Roi roi = rois[i];
            roi.setStrokeWidth(2);
            roi.drawPixels(processor);
        }

        ImagePlus image = new ImagePlus("test", processor);
        image.show();
    }

    private void createImage(Roi[] rois, int width, int height, String outname){
        ImageProcessor ip = new ColorProcessor(width, height);
        for (int i = 0; i < rois.length; i++) {
            Roi roi = rois[i];
            // Encodes the index plus one in the colour bytes, lowest byte in red: i = 299 gives
            // 300, so red is 44, green 1 and blue 0, and alpha takes the top byte.
            int rgba = i + 1;
            int r = rgba & 0xFF;
            int g = (rgba >> 8) & 0xFF;
            int b = (rgba >> 16) & 0xFF;
            int a = (rgba >> 24) & 0xFF;
            ip.setColor(new Color(r, g, b, a));
            ip.setLineWidth(2);
            ip.fill(roi);
        }

        ImagePlus image = new ImagePlus("test", ip);
        IJ.save(image, outname+".png");
    }

    //Writing the ROI polygons to a binary file
    private static void writePolygons(String outputfile, Roi[] rois) throws IOException {
        // File layout, all little-endian 32-bit ints: the polygon count, then one offset per
        // polygon, then for each polygon its point count followed by its x,y pairs.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new
                FileOutputStream(outputfile)));
        /*
         * writing the number of polygons; Little_endian byte ordering is
         * used
         */
        ByteBuffer faceOut = ByteBuffer.allocate(4);
        faceOut.order(ByteOrder.LITTLE_ENDIAN);
        faceOut.putInt(rois.length);
        out.write(faceOut.array());
        // Offsets count 4-byte words from the file start and point at each polygon's point-count
        // word. The first is rois.length + 1, past the count and the offset table; each polygon
        // then takes 2*npoints + 1 words. Two polygons of 3 and 4 points give offsets 3 and 10.
        int count = (rois.length+1);
        for (int i = 0; i < rois.length; i++) {
            Roi roi = rois[i];
            System.out.println(count);
            ByteBuffer faceOut1 = ByteBuffer.allocate(4);
            faceOut1.order(ByteOrder.LITTLE_ENDIAN);
            faceOut1.putInt(count);
            out.write(faceOut1.array());
            Polygon p = roi.getPolygon();
            int npoints = p.npoints*2;
            count += (npoints+1);
        }

        for (int i = 0; i < rois.length; i++) {
            Roi roi = rois[i];
            Polygon p = roi.getPolygon();
            int npoints = p.npoints;
            int xpoints[] = p.xpoints;
            int ypoints[] = p.ypoints;
            ByteBuffer faceP = ByteBuffer.allocate(4);
            faceP.order(ByteOrder.LITTLE_ENDIAN);
            faceP.putInt(npoints);
            out.write(faceP.array());
            for (int k = 0; k < npoints; k++) {
                int x = xpoints[k];
                int y = ypoints[k];
                ByteBuffer face = ByteBuffer.allocate(8);
                face.order(ByteOrder.LITTLE_ENDIAN);
                face.putInt(x);
                face.putInt(y);
                out.write(face.array());
            }
        }
        out.close();
    }


    private static String getLabel(ImagePlus imp, Roi roi, int n, int slice) {
        Rectangle r = roi.getBounds();
        // The label is the bounding-box centre as y-x, each part zero-padded to at least 4 digits.
        // Bounds (10, 20, 6, 4) give centre (13, 22) and "0022-0013"; on a stack, slice 3 makes it
        // "0003-0022-0013".
        int xc = r.x + r.width/2;
        int yc = r.y + r.height/2;
        // The caller passes -1, so this swap of y into x and n into y is not taken there.
        if (n >= 0) {
            xc = yc;
            yc = n;
        }
        if (xc < 0) xc = 0;
        if (yc < 0) yc = 0;
        int digits = 4;
        String xs = ""+xc;
        if (xs.length() > digits) digits = xs.length();
        String ys = ""+yc;
        if (ys.length() > digits) digits = ys.length();
        // Five digits are used when neither coordinate widened the field and the stack size or
        // height reaches 10000.
        if (digits==4 && imp != null && (imp.getStackSize()>=10000||imp.getHeight()>=10000))
            digits = 5;
        xs = "000000"+xc;
        ys = "000000"+yc;
        String label = ys.substring(ys.length()-digits)+"-"+xs.substring(xs.length()-digits);
        if (imp!=null && imp.getStackSize()>1) {
            String zs = "000000"+slice;
            label = zs.substring(zs.length()-digits)+"-"+label ;
        }
        return label;
    }

    private static void writePolygon(String outputfile, int npoints, int[] xpoints, int[] ypoints) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(outputfile)));
        // Writes bare x,y int pairs with no count, so a file holds file size / 8 points; 3 points
        // take 24 bytes.
        for(int k=0;k<npoints;k++){
            int x = xpoints[k];
            int y = ypoints[k];
            ByteBuffer face= ByteBuffer.allocate(8);
            face.order(ByteOrder.LITTLE_ENDIAN);
            face.putInt(x);
            face.putInt(y);
            out.write(face.array());
        }
        out.close();

    }

    boolean createDirectory(String project)
    {
        File file  = new File(project);
        {
            // mkdirs also creates missing parent folders; the method returns true whether or not
            // creation succeeded.
            if(!file.exists())
                file.mkdirs();
        }
        return true;
    }
}
