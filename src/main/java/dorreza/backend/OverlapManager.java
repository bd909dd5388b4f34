/*
 * Finds where rois of the currently selected region intersect rois of other regions on the image's
 * current slice, and lets the user cut a chosen intersection out of one side. A search fills
 * OverLapItem maps; selectionRegion points selectedOverlapItems at one region's group;
 * getOverlapRoibyId sets selectedId and highlights that item; updateOverLapSource or
 * updateOverLapDest then trims a roi through RegionsManager and clears the selection. Shape work
 * uses ImageJ ShapeRoi boolean operations, and feedback is drawn as the image's roi and on the
 * overlay stored under the key "overlap".
 */
package dorreza.backend;

import ij.ImagePlus;
import ij.gui.Roi;
import ij.gui.ShapeRoi;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import dorreza.gui.RoiListOverlay;

public class OverlapManager {

    RegionsManager regionsManager;
    ImagePlus imp;
    /**
     * Filled only by findOverlapsCurrentSlice, keyed by overlap id; the selection methods read
     * selectedOverlapItems instead.
     */
    Map<String, OverLapItem> overLapItems;
    /**
     * Filled by findallOverlapsCurrentSlice: shortened region name to that region's overlaps keyed
     * by id; only regions with at least one kept overlap get an entry.
     */
    Map<String, Map<String, OverLapItem>> overlapByRegions;
    /**
     * Id of the overlap picked through getOverlapRoibyId; the empty string means nothing is
     * picked, and the update methods then return false.
     */
    String selectedId;
    String selectedRegion;
    /**
     * Refers to one group inside overlapByRegions, the same map object; it is null when
     * selectionRegion is given a name with no entry.
     */
    Map<String, OverLapItem> selectedOverlapItems;
    /**
     * Supplied by the caller; the methods below expect an entry under "overlap" and replace its
     * roi list to show or clear the highlighted partner roi.
     */
    private  Map<String, RoiListOverlay> roiOverlayList;

    final Composite transparency050 = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f);


    public static void main(String[] args) {


    }

    public OverlapManager(RegionsManager regionsManager, ImagePlus imp, Map<String, RoiListOverlay> roiOverlayList) {
        this.regionsManager = regionsManager;
        this.roiOverlayList = roiOverlayList;
        this.imp = imp;
        this.selectedId = "";
        this.selectedRegion = "";
        this.selectedOverlapItems = new HashMap<>();
        overLapItems = new HashMap<>();
        overlapByRegions = new HashMap<>();
    }

    /**
     * Rebuilds overlapByRegions for the current slice by testing each roi of the selected region
     * against each roi of every other region. Touching pairs are intersected, and the last piece
     * returned is kept only if its area is over 5 as reported by getStatistics, so pieces of area
     * 5 or less are dropped. Any failure, including one from RegionsManager, is rethrown as an
     * unchecked exception.
     */
    public void findallOverlapsCurrentSlice() {
        try {
            overlapByRegions.clear();
            List<Roi> selectedRegionRois = this.regionsManager.getRois(imp.getCurrentSlice());
            String selectedRegion = this.regionsManager.getSelectedRegion();

            for (String region : this.regionsManager.getRegions()) {
                System.out.println(region);
                // The selected region is skipped by a case-insensitive name match, so it is never
                // compared with itself.
                if (!region.equalsIgnoreCase(selectedRegion)) {
                    List<Roi> activeRois = this.regionsManager.loadRegionRois(region, imp.getCurrentSlice());
                    if (activeRois != null && activeRois.size() > 0) {
                        // Drops the last four characters of the region name to form the key, so
                        // the name must be at least four characters long; a ten-character name
                        // keeps its first six.
                        String regionKey = region.substring(0, region.length() - 4);
                        Map<String, OverLapItem> roverLapItems=new HashMap<>();

                        for (Roi aRoi : activeRois) {
                            for (Roi sRoi : selectedRegionRois) {
                                if (isPolygonOverLap(aRoi.getPolygon(), sRoi.getPolygon())) {
                                    Roi[] overlapRoiList = andRois(aRoi, sRoi);
                                    if (overlapRoiList.length > 0) {
                                        Roi overlapRoi = overlapRoiList[overlapRoiList.length - 1];
                                        double area = overlapRoi.getStatistics().area;
                                        if (area>5) {
                                            System.out.println();
                                            // The id is the shortened name plus the centre label
                                            // from getLabel; two overlaps whose bounds share a
                                            // centre on this slice get the same id, and the later
                                            // one replaces the earlier in the map.
                                            String id = regionKey + "_" + getLabel(imp, overlapRoi, -1);
                                            overlapRoi.setName(id);
                                            OverLapItem overLapItem = new OverLapItem(id, selectedRegion, region, overlapRoi, sRoi,aRoi,regionKey);
                                            roverLapItems.put(id, overLapItem);
                                        }
                                    }
                                }
                            }
                        }

                        if (roverLapItems.size()>0){
                            overlapByRegions.put(regionKey,roverLapItems);
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        for (String key: overlapByRegions.keySet()){
            System.out.println(key+" ----- "+overlapByRegions.get(key).size());
        }
    }


    /**
     * Variant driven by the colored-key choices: for each active colored key whose chosen region
     * is not "---", intersects that key's rois on the current slice with the selected region's
     * rois. Unlike findallOverlapsCurrentSlice it applies no area limit, resets overLapItems and
     * selectedId, and returns each shortened region name mapped to its overlap rois; a key whose
     * roi list is not null but has no overlaps still gets an empty list.
     */
    public Map<String, List<Roi>> findOverlapsCurrentSlice() {
        Map<String, List<Roi>> overLapMap = new HashMap<>();
        this.overLapItems.clear();
        this.selectedId = "";

        try {

            List<Roi> selectedRegionRois = this.regionsManager.getRois(imp.getCurrentSlice());
            String sourceRegionId = this.regionsManager.getSelectedRegion();

            for (String activeKey : this.regionsManager.getActiveColoredKeys()) {

                String activeRegion = this.regionsManager.getSelectedColoredRegions(activeKey);
                if (!activeRegion.equalsIgnoreCase("---")) {
                    List<Roi> activeRois = this.regionsManager.getColoredRois(activeKey, imp.getCurrentSlice());
                    List<Roi> overLappedRois = new ArrayList<>();
                    if (activeRois != null) {

                        String regionKey = activeRegion.substring(0, activeRegion.length() - 4);
                        for (Roi aRoi : activeRois) {
                            for (Roi sRoi : selectedRegionRois) {
                                if (isPolygonOverLap(aRoi.getPolygon(), sRoi.getPolygon())) {
                                    Roi[] overlapRoiList = andRois(aRoi, sRoi);
                                    if (overlapRoiList.length > 0) {
                                        Roi overlapRoi = overlapRoiList[overlapRoiList.length - 1];
                                        String id = regionKey + "_" + getLabel(imp, overlapRoi, -1);
                                        overlapRoi.setName(id);
                                        overLappedRois.add(overlapRoi);
                                        // Here the colored key, not the shortened name, is stored
                                        // as destKey.
                                        OverLapItem overLapItem = new OverLapItem(id, sourceRegionId, activeRegion, overlapRoi, sRoi,aRoi, activeKey);
                                        this.overLapItems.put(id, overLapItem);

                                    }
                                }
                            }
                        }
                        overLapMap.put(regionKey, overLappedRois);
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        System.out.println(overLapMap.size());

        return overLapMap;
    }

    /**
     * Only points selectedOverlapItems at the named group; unlike selectionRegionBySlice it
     * neither clears selectedId nor redraws.
     */
    public void selectionRegion(String region) {
            this.selectedRegion = region;
            this.selectedOverlapItems=this.overlapByRegions.get(region);
    }


    /**
     * Re-reads the group for the stored region choice from overlapByRegions, so it picks up the
     * result of a fresh search, then clears the picked id, the image roi and the overlay.
     */
    public void selectionRegionBySlice() {

            this.selectedId = "";
            this.selectedOverlapItems=this.overlapByRegions.get(this.selectedRegion);
        imp.resetRoi();
        ArrayList<Roi> rois=new ArrayList<>();
        this.roiOverlayList.get("overlap").setColor(Color.GREEN);
        this.roiOverlayList.get("overlap").setRoi(rois);
        imp.updateAndDraw();


    }


    public Set<String> getOverlapRegions() {
        return this.overlapByRegions.keySet();
    }


    public Map<String, OverLapItem> getSelectedOverlapItems() {
        return this.selectedOverlapItems;
    }

    /**
     * Collects the intersection rois of the selected group; returns an empty list when no group is
     * selected.
     */
    public List<Roi> getSelectedRegionOverlapRois() {
        List<Roi> rois=new ArrayList<>();
        if (this.selectedOverlapItems != null) {
            for (OverLapItem overLapItem : this.selectedOverlapItems.values()) {
                rois.add(overLapItem.getCurrentRoi());
            }
            return rois;
        }
        return rois;

    }

    public String getSelectedId() {
        return selectedId;
    }

    /**
     * Needs a picked id present in selectedOverlapItems; otherwise the lookup yields null and the
     * call throws.
     */
    public String getSourceRegion() {
        OverLapItem overLapItem=this.selectedOverlapItems.get(this.selectedId);
        return overLapItem.getSourceRegionId();
    }

    /**
     * Makes the picked intersection the image's active roi and shows, in green on the "overlap"
     * overlay, the destination roi it was cut from; the roi is bound to imp before setRoi.
     */
    private void showSelected(){
        imp.setColor(Color.YELLOW);
        OverLapItem overLapItem=this.selectedOverlapItems.get(this.selectedId);
        Roi newRoi=overLapItem.getCurrentRoi();
        newRoi.setImage(this.imp);
        imp.setRoi(newRoi);
        ArrayList<Roi> rois=new ArrayList<>();
        rois.add(overLapItem.getDestRoi());
        this.roiOverlayList.get("overlap").setColor(Color.GREEN);
        this.roiOverlayList.get("overlap").setRoi(rois);
        imp.updateAndDraw();

    }

    public String getDestRegion() {
        OverLapItem overLapItem=this.selectedOverlapItems.get(this.selectedId);
        return overLapItem.getDestRegionId();
    }



    /**
     * Records id before showSelected reads it, so these two steps must stay in this order; the id
     * must exist in selectedOverlapItems.
     */
    public Roi getOverlapRoibyId(String id) {
        this.selectedId=id;
        OverLapItem overLapItem=this.selectedOverlapItems.get(id);
        showSelected();
        return overLapItem.getCurrentRoi();
    }



    /**
     * Cuts the picked overlap out of the destination roi. Source and destination are intersected
     * again and every piece is merged with the stored intersection, so the removed area covers the
     * whole current overlap even when it is split into parts. XOR with the destination then
     * removes that union, since each merged piece comes from an intersection with the destination.
     * The old and new destination rois go to RegionsManager for the current slice, then the
     * selection and overlay are cleared; returns false when nothing is picked.
     */
    public boolean updateOverLapSource() {

        if (!this.selectedId.isEmpty()) {


            OverLapItem overLapItem=this.selectedOverlapItems.get(this.selectedId);

            Roi[] overlapRoiList = andRois(overLapItem.getDestRoi(), overLapItem.getSourceRoi());
            Roi tempRoi=overLapItem.getCurrentRoi();
            // merge all overlapping parts into one roi
            for (int i = 0; i < overlapRoiList.length; i++) {
                tempRoi = orRois(tempRoi, overlapRoiList[i]);
            }

            Roi outRoi = xorRois(overLapItem.getDestRoi(), tempRoi);
            // The new roi is named by its centre label alone, without the region prefix used for
            // overlap ids.
            String id = getLabel(imp, outRoi, -1);
            outRoi.setName(id);
            this.regionsManager.updateOverLapRoi(imp.getCurrentSlice(), overLapItem.getDestRoi(), outRoi, overLapItem.getDestRegionId(),overLapItem.getDestKey());
            this.selectedId = "";
            imp.resetRoi();
            ArrayList<Roi> rois=new ArrayList<>();
            this.roiOverlayList.get("overlap").setColor(Color.GREEN);
            this.roiOverlayList.get("overlap").setRoi(rois);
            imp.updateAndDraw();

            return true;
        }
        return false;
    }

    /**
     * Covers the current slice and up to ten slices after it, clamped to the stack end: with 50
     * slices and slice 45 current, maxSLices is min(10, 5) = 5 and slices 45 to 50 are visited.
     * Rois of the picked overlap's source and destination regions are loaded for the whole region
     * and read by slice number, with absent slices taken as empty; each touching pair is
     * intersected and the destination roi's trimmed shape computed by XOR, without the merge step
     * of updateOverLapSource.
     */
    public boolean updateOverlapMultipleSlices() {

        if (!this.selectedId.isEmpty()) {

            OverLapItem overLapItem=this.selectedOverlapItems.get(this.selectedId);

            // get rois greater than current slice

            int maxSLices=Math.min(10,imp.getStackSize()-imp.getCurrentSlice());
            int currentSlice=imp.getCurrentSlice();

            Map<Integer,List<Roi>> selectedregionsMap= new HashMap<>();
            this.regionsManager.loadRois(overLapItem.getSourceRegionId(),selectedregionsMap);

            Map<Integer,List<Roi>> activeRois= new HashMap<>();
            this.regionsManager.loadRois(overLapItem.getDestRegionId(), activeRois);

            for (int i=currentSlice;i<=currentSlice+maxSLices;i++){


                List<Roi> activeRoiList=activeRois.getOrDefault(i, new ArrayList<Roi>());
                List<Roi> selectedRegionList=selectedregionsMap.getOrDefault(i, new ArrayList<Roi>());

                for (Roi aRoi : activeRoiList) {
                    for (Roi sRoi : selectedRegionList) {
                        if (isPolygonOverLap(aRoi.getPolygon(), sRoi.getPolygon())) {
                            Roi[] overlapRoiList = andRois(aRoi, sRoi);
                            if (overlapRoiList.length > 0) {
                                Roi overlapRoi = overlapRoiList[overlapRoiList.length - 1];
                                System.out.println(overlapRoi.getStatistics().area);
                                Roi outRoi = xorRois(aRoi, overlapRoi);
                                String id = getLabel(imp, outRoi, -1);
                                outRoi.setName(id);
                            }
                        }
                    }
                }

                this.selectedId = "";
            }


            return false;
        }
        return false;
    }


    /**
     * Mirror of updateOverLapSource that cuts the merged overlap out of the source roi instead,
     * and passes the source roi and source region id to RegionsManager together with the item's
     * destKey.
     */
    public boolean updateOverLapDest() {

        if (!this.selectedId.isEmpty()) {

            OverLapItem overLapItem=this.selectedOverlapItems.get(this.selectedId);
            Roi[] overlapRoiList = andRois(overLapItem.getDestRoi(), overLapItem.getSourceRoi());
            Roi tempRoi=overLapItem.getCurrentRoi();
            // merge all overlapping parts into one roi
            for (int i = 0; i < overlapRoiList.length; i++) {
                tempRoi = orRois(tempRoi, overlapRoiList[i]);
            }
            Roi outRoi = xorRois(overLapItem.getSourceRoi(), tempRoi);
            String id = getLabel(imp, outRoi, -1);
            outRoi.setName(id);
            this.regionsManager.updateOverLapRoi(imp.getCurrentSlice(), overLapItem.getSourceRoi(), outRoi, overLapItem.getSourceRegionId(),overLapItem.getDestKey());
            this.selectedId = "";
            imp.resetRoi();
            ArrayList<Roi> rois=new ArrayList<>();
            this.roiOverlayList.get("overlap").setColor(Color.GREEN);
            this.roiOverlayList.get("overlap").setRoi(rois);
            imp.updateAndDraw();

            return true;
        }
        return false;
    }


    /**
     * Builds a zero-padded label from the centre of the roi's bounding box, y before x, with the
     * current slice prepended on a stack. Bounds x=10, y=20, width 30, height 40 give centre (25,
     * 40) and label "0040-0025", which becomes "0007-0040-0025" on slice 7. A non-negative n moves
     * the y centre into the x place and n into the y place.
     */
    private String getLabel(ImagePlus imp, Roi roi, int n) {
        Rectangle r = roi.getBounds();
        int xc = r.x + r.width / 2;
        int yc = r.y + r.height / 2;

        if (n >= 0) {
            xc = yc;
            yc = n;
        }
        // Negative centres are clamped to 0, so no minus sign ends up inside the padded text.
        if (xc < 0) {
            xc = 0;
        }
        if (yc < 0) {
            yc = 0;
        }
        // Width starts at 4 digits and widens to fit the longer coordinate; on an image with 10000
        // or more slices or rows it is at least 5, even when both coordinates fit in 4.
        int digits = 4;
        String xs = "" + xc;
        if (xs.length() > digits) {
            digits = xs.length();
        }
        String ys = "" + yc;
        if (ys.length() > digits) {
            digits = ys.length();
        }
        if (digits == 4 && imp != null && (imp.getStackSize() >= 10000 || imp.getHeight() >= 10000)) {
            digits = 5;
        }
        // Taking the last digits characters of a zero-prefixed string left-pads each number to the
        // chosen width.
        xs = "000000" + xc;
        ys = "000000" + yc;
        String label = ys.substring(ys.length() - digits) + "-" + xs.substring(xs.length() - digits);
        // The slice number is padded to the same width as the coordinates.
        if (imp != null && imp.getStackSize() > 1) {
            int slice = imp.getCurrentSlice();
            String zs = ("000000" + slice);
            label = zs.substring(zs.length() - digits) + "-" + label;
        }
        return label;
    }

    /**
     * XOR of the two shapes, returned as the simplest roi type trySimplify can produce; since XOR
     * is symmetric, the argument order does not change the result.
     */
    public Roi xorRois(Roi r, Roi currentRoi) {

        ShapeRoi r1 = new ShapeRoi(currentRoi);
        ShapeRoi r2 = new ShapeRoi(r);
        ShapeRoi r3 = r1.xor(r2);
        return r3.trySimplify();
    }

    /**
     * Union of the two shapes, simplified the same way as in xorRois.
     */
    public Roi orRois(Roi r, Roi currentRoi) {

        ShapeRoi r1 = new ShapeRoi(currentRoi);
        ShapeRoi r2 = new ShapeRoi(r);
        ShapeRoi r3 = r1.or(r2);
        return r3.trySimplify();
    }

    /**
     * Returns the intersection split into separate pieces by ShapeRoi.getRois; callers check for
     * an empty array and keep the last piece.
     */
    public Roi[] andRois(Roi r, Roi l) {

        ShapeRoi r1 = new ShapeRoi(l);
        ShapeRoi r2 = new ShapeRoi(r);
        ShapeRoi r3 = r1.and(r2);
        Roi[] roiList = r3.getRois();
        return roiList;
    }


    /**
     * Converts both polygons to shapes and treats a non-empty bounding box of their intersection
     * as overlap; a box with zero width or height counts as no overlap.
     */
    public boolean isPolygonOverLap(Polygon p1, Polygon p2) {

        return !new ShapeRoi(p1).and(new ShapeRoi(p2)).getBounds().isEmpty();
    }
}
