/*
 * Writes particle outlines from each file in a folder into one shared tree with XY, XZ and YZ
 * branches. Each volume is loaded through a NIfTI reader or ImagePlus, converted to 8-bit and
 * passed to DownSampleTiff. Slicer then makes two resliced stacks. For each slice of the three
 * views, writePolygons thresholds it and runs the particle analyzer into a shared RoiManager. It
 * writes every outline as raw point pairs into a folder named by the slice's 0-based index. Files
 * are told apart by a prefixed, cleaned name, and the manager is reset after every slice.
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
import ij.process.ImageConverter;
import ij.process.ImageProcessor;

import java.awt.Polygon;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import dorreza.nifti.Nifti_Reader;

public class RoiExtracterFolder {

    public static void main(String[] args) throws IOException {

        String inputPath = "C:\\Users\\user\\Documents\\project\\Fish15\\gene_clusters\\";
        String outPath = "C:\\Users\\user\\Documents\\project\\Fish15\\fish_ground_truth_slices\\";
        String type = "fish15_genes_clusters_";
        new ImageJ();
        RoiExtracterFolder extracter = new RoiExtracterFolder();
        // With nameEnd 6, "brain.nii.gz" loses its last six characters and becomes "brain.", which
        // the later cut at the last dot turns into "brain".
        extracter.process(inputPath, outPath, type,6, 1,1, 1);

    }

    /**
     * The XY, YZ and XZ roots are created once, before any file. The per-slice folders are made
     * inside createViews.
     */
    public void process(String inputPath, String outPath, String type, int nameEnd, double downx, double downy, double downz) throws IOException {
        RoiExtracterFolder extracter = new RoiExtracterFolder();
        List<String> images = extracter.loadImages(inputPath);
        RoiManager roiManager = new RoiManager();
        extracter.createDirectories(outPath);

        for (String image : images) {

            System.out.println(image);
            String name = image;
            // Only names ending in .gz or .GZ are shortened. Whatever is left must still contain a
            // dot, or the substring below cannot cut at it.
            if (image.endsWith(".gz") || image.endsWith(".GZ")) {
                name = image.substring(0,image.length()-nameEnd);
            }

            System.out.println(name);

            String modifiedname= name.substring(0, name.lastIndexOf("."));
            modifiedname = modifiedname.replaceAll(" ", "_");
            modifiedname = modifiedname.replaceAll("[\\[\\](){}]", "");
            // The prefix keeps outlines from different inputs apart, for example
            // "fish15_genes_clusters_brain_0".
            modifiedname = type + modifiedname ;
            extracter.createViews(inputPath, image, outPath, modifiedname, roiManager, downx, downy, downz);

        }
    }


    public void createDirectories(String  outdir)
    {

        String tempXY = outdir+"/XY/";
        String tempYZ = outdir+ "/YZ/";
        String tempXZ = outdir+"/XZ/";
        createDirectory(tempXY);
        createDirectory(tempYZ);
        createDirectory(tempXZ);
    }

    public ImagePlus getImage(String directory, String name)
    {
        ImagePlus image;

        // Any name containing "nii", including ".nii.gz", goes to Nifti_Reader. All other names
        // are opened as a plain ImagePlus path.
        if(name.contains("nii"))
        {
            Nifti_Reader nf = new Nifti_Reader();
            image = nf.load(directory,name);
        }
        else
            image = new ImagePlus(directory+ name);

        return image;
    }

    public void createViews(String inputdir, String filename, String outdir, String modifiedname, RoiManager roiManager,
                            double downx, double downy, double downz) throws IOException {

        ImagePlus image = getImage(inputdir, filename);
        ImageConverter converter = new ImageConverter(image);
        // The conversion changes image in place before it is downsampled, so all three views are
        // 8-bit.
        converter.convertToGray8();

        DownSampleTiff downSampleTiff = new DownSampleTiff();
        ImagePlus outimage = downSampleTiff.downsample(downx, downy, downz, image, "none");



        String tempFolder = filename.substring(0, filename.lastIndexOf("."));
        String tempXY = outdir+"/XY/";
        String tempYZ = outdir+ "/YZ/";
        String tempXZ = outdir+"/XZ/";


        Slicer slicer = new Slicer();
        ImagePlus yz = slicer.reslice(outimage, 1);
        // Both reslices come from the downsampled stack, so the three views share its scale.
        ImagePlus xz = slicer.reslice(outimage, 0);

        ImageStack xyStack = outimage.getImageStack();
        ImageStack xzStack = xz.getImageStack();
        ImageStack yzStack = yz.getImageStack();

        // Slice folders are named from 0, matching the index writePolygons puts in each output
        // path. They must exist before any outline file is opened inside them.
        for (int i = 0; i<xyStack.getSize(); i++)
            createDirectory(tempXY+i);

        for (int i = 0; i<xzStack.getSize(); i++)
            createDirectory(tempXZ+i);

        for (int i = 0; i<yzStack.getSize(); i++)
            createDirectory(tempYZ+i);

        writePolygons(roiManager,xyStack, tempXY, modifiedname,false);
        writePolygons(roiManager,xzStack, tempXZ, modifiedname,false);
        writePolygons(roiManager,yzStack, tempYZ,  modifiedname,false);
    }



    /**
     * Slices are processed in order. A slice is turned left first only when rotation is true.
     * Unlike runextracter, it thresholds without inverting, and the size range starts at 2.
     */
    public void writePolygons(RoiManager roiManager, ImageStack inputStack, String outdirectory, String modifiedname, boolean rotation) throws IOException {


        for (int i = 0; i < inputStack.getSize(); i++) {

            ImageProcessor ip = inputStack.getProcessor(i + 1);
            if(rotation)
                ip = ip.rotateLeft();

            ip.autoThreshold();
            ParticleAnalyzer.setRoiManager(roiManager);
            ParticleAnalyzer analyzer = new ParticleAnalyzer(ParticleAnalyzer.ADD_TO_MANAGER, Analyzer.getMeasurements(), null, 2, Double.POSITIVE_INFINITY);
            analyzer.analyze(new ImagePlus("temp", ip));

            Roi[] roi = roiManager.getRoisAsArray();
            for (int j = 0; j < roi.length; j++) {
                Roi r = roi[j];
                Polygon p = r.getPolygon();
                // Output names have no extension, for example outdir + "/XY/" + "4/" +
                // "fish15_genes_clusters_brain_0" for the first outline of slice index 4.
                String outputfile = outdirectory + i+"/" + modifiedname +"_" +j;
                writePolygon(outputfile,p.npoints, p.xpoints,p.ypoints );
            }
            // Resetting here stops outlines from one slice carrying over into the next slice's
            // array.
            roiManager.reset();
        }
    }

    public void pointReducer(Polygon p, String outputfile) throws IOException {


    }

    /**
     * Takes every regular file, with no filter on the name. The directory must exist, otherwise
     * listFiles yields null.
     */
    public List<String> loadImages(String directory) {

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


    /**
     * Thresholds, inverts and analyzes each slice with the size range starting at 1. It only
     * prints each outline's point count and writes no files.
     */
    public void runextracter(String outdirectory,String directory, String inputfile, String modifiedname, RoiManager roiManager) throws IOException {

        ImagePlus currentImage  = IJ.openImage(directory+inputfile);
        System.out.println(inputfile);

        ImageConverter converter = new ImageConverter(currentImage);
        converter.convertToGray8();
        ImageStack inputStack = currentImage.getStack();


        for (int i = 0; i < inputStack.getSize(); i++) {

            ImageProcessor ip = inputStack.getProcessor(i + 1);
            ip.autoThreshold();
            ip.invert();

            ParticleAnalyzer.setRoiManager(roiManager);
            ParticleAnalyzer analyzer = new ParticleAnalyzer(ParticleAnalyzer.ADD_TO_MANAGER,Analyzer.getMeasurements(), null, 1, Double.POSITIVE_INFINITY );
            analyzer.analyze(new ImagePlus("temp",ip));

            Roi[] roi = roiManager.getRoisAsArray();
            for (int j = 0; j < roi.length; j++) {
                Roi r = roi[j];
                Polygon p = r.getPolygon();

                String outname =  outdirectory + i+"/" + modifiedname +"_" +j;
                System.out.println("points in-"+p.npoints);

            }
            roiManager.reset();
        }

    }



    /**
     * Writes only the raw little-endian x,y pairs, 8 bytes per point, with no count header.
     */
    private static void writePolygon(String outputfile, int npoints, int[] xpoints, int[] ypoints) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(outputfile)));


        for (int k = 0; k < npoints; k++) {

            int x = xpoints[k];
            int y = ypoints[k];

            ByteBuffer face = ByteBuffer.allocate(8);
            face.order(ByteOrder.LITTLE_ENDIAN);
            face.putInt(x);
            face.putInt(y);
            out.write(face.array());

        }
        out.close();
    }

    /**
     * Creates any missing parents. It returns true whatever mkdirs reports.
     */
    boolean createDirectory(String project) {

        File file = new File(project);
        if (!file.exists()) {
            file.mkdirs();
        }
        return true;
    }

}
