/*
 * Turns each file in a directory into image sets of slices across three views, saving every slice
 * as its own image file. main lists the input folder and calls createMultiscale. createMultiscale
 * opens each file and hands a copy to createViewsScales. That method gets two resliced stacks from
 * Slicer, kept as xz for axis 0 and yz for axis 1. For each scale factor it downsamples all three
 * views in their own plane, builds a folder tree named after the scaled size and the file's base
 * name, and writes numbered JPEGs. createViews writes the same tree at full size as PNGs.
 */
package dorreza.main;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.plugin.Scaler;
import ij.process.ImageProcessor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Reslicer {


    public static void main(String[] args) {
        String inputdir = "D:\\ZIB_DATA\\EM\\em_main_stack\\";
        String outdir = "D:\\ZIB_DATA\\EM\\SliceViews\\";
        double[] scales = new double[]{1.0};
        Reslicer reslicer = new Reslicer();
        List<String> files = reslicer.loadImages(inputdir);
        reslicer.createMultiscale(files,inputdir, outdir, scales);

    }

    /**
     * The input path is made by plain concatenation, so inputdir must end with a separator.
     * createViewsScales gets a duplicate, so its work runs on a copy of the opened stack.
     */
    private void createMultiscale(List<String> files, String inputdir, String outdir, double[] scales) {
        for (String image : files) {
            ImagePlus imagePlus = new ImagePlus(inputdir + image);
            createViewsScales(imagePlus.duplicate(), inputdir, image, outdir, scales);
        }

    }

    /**
     * Each new size is the old one times its factor, truncated by the int cast. For example, 1000
     * wide at 0.5 gives 500, and 3 slices at 0.5 give 1. A factor of 1 keeps that size, and a
     * small enough factor gives 0.
     */
    public ImagePlus downsample(double xscale, double yscale, double zscale, ImagePlus image, String options) {

        int newHeight = (int) (image.getHeight() * yscale);
        int newWidth = (int) (image.getWidth() * xscale);
        int newZ = (int) (image.getStackSize() * zscale);
        ImagePlus outImage = Scaler.resize(image, newWidth, newHeight, newZ, options);
        return outImage;
    }

    /**
     * Keeps only regular files whose names contain a dot, because createViewsScales cuts the name
     * at the last dot. The directory must exist and be readable, otherwise listFiles yields null
     * and the loop cannot run.
     */
    private List<String> loadImages(String directory) {
        List<String> imageList = new ArrayList<String>();

        File folder = new File(directory);
        File[] images = folder.listFiles();
        System.out.println(images);
        for (File file : images) {
            if (file.isFile() && file.getName().contains(".")) {
                imageList.add(file.getName());
            }
        }
        return imageList;
    }


    /**
     * mkdirs also creates any missing parent folders. The method returns true whatever mkdirs
     * reports.
     */
    private boolean createDirectory(String project) {

        File file = new File(project);
        if (!file.exists()) {
            file.mkdirs();
        }
        return true;
    }

    /**
     * Reslicing happens once, before the scale loop, so every scale starts from the same full-size
     * xz and yz stacks. Each downsample gets a duplicate, so those stacks stay unchanged from one
     * scale to the next.
     */
    public void createViewsScales(ImagePlus image, String inputdir, String filename, String outdir, double[] scales) {

        Slicer slicer = new Slicer();
        ImagePlus yz = slicer.reslice(image, 1);
        ImagePlus xz = slicer.reslice(image, 0);


        for (int j = 0; j < scales.length; j++) {

            // The z factor is 1, so scaleXY keeps the same slice count as image. The XY save loop
            // below relies on this, since it counts image's slices and not scaleXY's.
            ImagePlus scaleXY = downsample(scales[j], scales[j], 1, image.duplicate(), "bilinear");
            // each view is scaled in its own plane, as ImageToTiles does
            ImagePlus scaleXZ = downsample(scales[j], scales[j], 1, xz.duplicate(), "bilinear");
            ImagePlus scaleYZ = downsample(scales[j], scales[j], 1, yz.duplicate(), "bilinear");
            // The folder is named after the scaled XY size, so a 2048x1024 stack at scale 0.5
            // lands in "1024x512/". Two scales that give the same size write into the same folder.
            String foldername = scaleXY.getWidth() + "x" + scaleXY.getHeight();
            String outfolder = outdir + foldername + "/";

            // The base name stops at the last dot: "stack.tif" gives "stack" and "a.b.tif" gives
            // "a.b".
            String tempFolder = filename.substring(0, filename.lastIndexOf("."));
            String tempXY = tempFolder + "/XY/";
            String tempYZ = tempFolder + "/YZ/";
            String tempXZ = tempFolder + "/XZ/";

            // All three folders are created before any save, so every output path has an existing
            // parent.
            createDirectory(outfolder + tempXY);
            createDirectory(outfolder + tempYZ);
            createDirectory(outfolder + tempXZ);

            ImageStack xyStack = scaleXY.getImageStack();

            // ImageJ stack slices are numbered from 1, so the files are named 1.jpg, 2.jpg and so
            // on.
            for(int i=1;i<=image.getStackSize();i++) {
                ImageProcessor outProcessor = xyStack.getProcessor(i);
                ImagePlus outImage = new ImagePlus("" + i, outProcessor);
                String outname = outfolder + tempXY + i + ".jpg";
                IJ.save(outImage, outname);
            }

            ImageStack xzStack = scaleXZ.getImageStack();
            // The resliced views can have a different slice count from the XY stack, so each loop
            // counts its own stack.
            for (int i = 1; i <= scaleXZ.getStackSize(); i++) {
                ImagePlus outImage = new ImagePlus("" + i, xzStack.getProcessor(i));
                IJ.save(outImage, outfolder + tempXZ + i + ".jpg");
            }

            ImageStack yzStack = scaleYZ.getImageStack();
            for (int i = 1; i <= scaleYZ.getStackSize(); i++) {
                ImagePlus outImage = new ImagePlus("" + i, yzStack.getProcessor(i));
                IJ.save(outImage, outfolder + tempYZ + i + ".jpg");
            }

        }
    }


    /**
     * Writes the same XY, XZ and YZ tree directly under outdir, with no size folder and no
     * scaling, and saves PNG instead of JPEG.
     */
    public void createViews(ImagePlus image, String inputdir, String filename, String outdir) {
        String tempFolder = filename.substring(0, filename.lastIndexOf("."));
        String tempXY = tempFolder + "/XY/";
        String tempYZ = tempFolder + "/YZ/";
        String tempXZ = tempFolder + "/XZ/";
        createDirectory(outdir + tempXY);
        createDirectory(outdir + tempYZ);
        createDirectory(outdir + tempXZ);

        Slicer slicer = new Slicer();
        ImagePlus yz = slicer.reslice(image, 1);
        ImagePlus xz = slicer.reslice(image, 0);

        ImageStack xyStack = image.getImageStack();
        ImageStack xzStack = xz.getImageStack();
        ImageStack yzStack = yz.getImageStack();

        for (int i = 1; i <= image.getStackSize(); i++) {
            ImageProcessor outProcessor = xyStack.getProcessor(i);

            ImagePlus outImage = new ImagePlus("" + i, outProcessor);
            String outname = outdir + tempXY + i + ".png";
            IJ.save(outImage, outname);
        }

        for (int i = 1; i <= xz.getStackSize(); i++) {
            ImageProcessor outProcessor = xzStack.getProcessor(i);
            ImagePlus outImage = new ImagePlus("" + i, outProcessor);
            String outname = outdir + tempXZ + i + ".png";
            IJ.save(outImage, outname);
        }

        for (int i = 1; i <= yz.getStackSize(); i++) {
            ImageProcessor outProcessor = yzStack.getProcessor(i);
            ImagePlus outImage = new ImagePlus("" + i, outProcessor);
            String outname = outdir + tempYZ + i + ".png";
            IJ.save(outImage, outname);
        }
    }
}
