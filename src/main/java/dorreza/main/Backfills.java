/*
 * Reads every regular file in a folder as an ImageJ ROI. Each ROI is renamed by adding a fixed
 * offset to the leading number of its dash-separated name, shifted by a fixed x/y translation, and
 * written into one ROI zip archive. loadImages supplies the file names, writeOriginal does the
 * rename and shift, and saveRois writes the zip. A vertex-based polygon overlap test is also
 * offered.
 */
package dorreza.main;

import ij.gui.Roi;
import ij.io.RoiDecoder;
import ij.io.RoiEncoder;

import java.awt.Polygon;
import java.awt.geom.Rectangle2D;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Backfills {
    public static void main(String args[]) throws IOException {
        Backfills backfills = new Backfills();
        String directory = "D:\\SpinalBackfills\\RoiSet\\";
        String outZip = "D:\\SpinalBackfills\\BackfillsRois.zip";
        backfills.writeOriginal(directory, outZip);
    }

    /**
     * Returns only regular file names, not subfolders, in the order listFiles gives, which is
     * unspecified. If the folder is missing, listFiles returns null and the loop throws
     * NullPointerException.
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

    public void writeOriginal(String directory, String outZip) throws IOException{
        List<String> rois = loadImages(directory);
        List<Roi> roiList = new ArrayList<Roi>();
        int translateX = 440;
        int translateY = 1116;
        int z = 110;
        for(String roiName : rois){
            RoiDecoder roiDecoder = new RoiDecoder(directory+"/"+roiName);
            Roi roi = roiDecoder.getRoi();
            String roiOldName = roi.getName();
            String rsplitName[] = roiOldName.split("-");
            
            //new roiName
            String roiNewName = String.valueOf(z+Integer.parseInt(rsplitName[0]))+"-"+rsplitName[1]+"-"+rsplitName[2];
            roi.setName(roiNewName);

            //Translate old roi
            
            Rectangle2D r = roi.getFloatBounds();
            // Moves the ROI's top-left corner and keeps its shape; bounds at (10.5, 20) move to
            // (450.5, 1136).
            roi.setLocation(r.getX()+translateX, r.getY()+translateY);
            roiList.add(roi);
        }
        // saveRois reports failure only as false, so it is turned into an exception here.
        if(!saveRois(outZip, roiList))
            throw new IOException("could not write " + outZip);
    }

       
  

    private boolean saveRois(String filename, List<Roi> rois) {
        DataOutputStream out = null;
        try {
            ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(filename));
            out = new DataOutputStream(new BufferedOutputStream(zos));
            RoiEncoder re = new RoiEncoder(out);
            for (Roi roi : rois) {
                // Each ROI becomes its own zip entry named after the ROI. Two ROIs with the same
                // name make putNextEntry throw a ZipException, which ends in a false result.
                zos.putNextEntry(new ZipEntry(roi.getName() + ".roi"));
                re.write(roi);
                // Flushing pushes the buffered bytes into the current entry before the next
                // putNextEntry; without it, one ROI's bytes could land in the following entry.
                out.flush();
            }
            out.close();
        } catch (IOException e) {
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
        return true;
    }

    /**
     * Returns true as soon as any vertex of one polygon lies inside the other. Only vertices are
     * tested, so two bars crossing in a plus shape, with no corner of either inside the other,
     * give false.
     */
    public boolean isPolygonOverLap(Polygon p1, Polygon p2){
        for(int i = 0; i < p2.npoints; i++){
            if(p1.contains(p2.xpoints[i], p2.ypoints[i]))
                return true;
        }
        for(int i = 0; i < p1.npoints; i++){
            if(p2.contains(p1.xpoints[i], p1.ypoints[i]))
                return true;
        }
        return false;
    }

    public void checkOverlap(String directory) throws IOException {
        List<String> rois = loadImages(directory);
        List<Roi> roiList = new ArrayList<Roi>();

        Map<String, List<String>> regionsRoi = new HashMap<String, List<String>>();
        List<String> mauthners = new ArrayList<String>();
        mauthners.add("0001-0007-0170.roi");
        mauthners.add("0001-0008-0170.roi");
        regionsRoi.put("mauthner",mauthners );

        List<String> mauthnerNewSet = new ArrayList<String>();
        mauthnerNewSet.add("0001-0007-0170.roi");
        mauthnerNewSet.add("0001-0008-0170.roi");
        regionsRoi.put("mauthner",mauthners );




        for(String roiName : rois){
            RoiDecoder roiDecoder = new RoiDecoder(directory+"/"+roiName);
            Roi roi = roiDecoder.getRoi();
            // Unlike writeOriginal, each ROI is named after its file name, extension included.
            roi.setName(roiName);
            roiList.add(roi);
        }

        
    }
}
