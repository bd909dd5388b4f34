/*
 * Keeps a project's regions in memory and writes every edit straight back to disk. A region is a
 * zip of rois grouped by slice. Region files come from two folders: an original one and an updated
 * one. A region is read once, with the updated copy taking precedence, and then cached in regions.
 * Edits need a region selected through loadRegion; each edit changes the cached slice list in
 * place and then saveRegion rewrites the whole region into the updated folder. The colour channels
 * and the overlap updates read the same cached lists, so an edit to the selected region shows in
 * them at once.
 */
package dorreza.backend;

import ij.ImagePlus;
import ij.gui.PolygonRoi;
import ij.gui.Roi;
import ij.gui.ShapeRoi;
import ij.plugin.RoiScaler;
import ij.process.FloatPolygon;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import dorreza.main.Util;

public class RegionsManager {

    /**
     * Placeholder for "no region". It is the first entry of coloredRegions, addColoredRegion
     * treats it as clearing a channel, and getSelectedColoredRegions returns it for a key that has
     * no region.
     */
    private static final String NONE = "---";

    private ImagePlus imp;
    private ProjectManager manager;
    private RegionstoRois regionsIO;
    // every region read so far, slice to rois, shared by the selected region, the colour channels and the overlaps
    private Map<String, Map<Integer, List<Roi>>> regions;
    /**
     * The selected region as read from the original folder on each loadRegion. It is never cached
     * or saved, so it keeps showing the unedited rois.
     */
    private Map<Integer, List<Roi>> originalRois;
    private String selectedRegion;
    /**
     * Set only as a side effect of findRoi finding a match, and cleared by loadRegion.
     */
    private String selectedRoi;
    /**
     * Case-insensitive substring filter used by getRegions, and through it by loadRegion.
     */
    private String searchRegion;
    /**
     * Region names offered to the colour channels. NONE is always first, and addRegion never adds
     * a name twice.
     */
    private List<String> coloredRegions;
    /**
     * Colour key to region name. A key is present only while a region is assigned to it.
     */
    private Map<String, String> coloredChannels;
    private Map<String, Color> colors;

    public RegionsManager(ImagePlus imp, ProjectManager manager) {
        this.imp = imp;
        this.manager = manager;
        this.regionsIO = new RegionstoRois();
        this.regions = new HashMap<>();
        this.originalRois = new HashMap<>();
        this.searchRegion = "";
        this.coloredRegions = new ArrayList<>(Arrays.asList(NONE));
        this.coloredChannels = new HashMap<>();
        // the border colours of the window's colour boxes
        this.colors = new LinkedHashMap<>();
        // The LinkedHashMap keeps this insertion order, and getColoredKeys returns keys in that
        // order: green, red, blue, cyan, magenta.
        this.colors.put("green", new Color(225, 87, 89));
        this.colors.put("red", new Color(78, 121, 167));
        this.colors.put("blue", new Color(242, 142, 43));
        this.colors.put("cyan", new Color(213, 69, 144));
        this.colors.put("magenta", Color.magenta);
    }

    /**
     * Reads the path from the project manager's current metadata on every call, so it always
     * reflects the project that is loaded now.
     */
    private String getDir(String key) {
        return this.manager.getMetaInfo().getProjectDirectory().get(key);
    }

    /**
     * Builds the union of zip names from both folders. The TreeSet removes duplicates and sorts,
     * so a region present in both folders is listed once. The isDirectory check skips a folder
     * that does not exist, because Util.loadImages throws when it cannot list one.
     */
    public List<String> getRegions() {
        TreeSet<String> names = new TreeSet<>();
        for (String key : new String[] {Common.ORIGINALROIDIR, Common.UPDATEDROIDIR}) {
            if (new File(getDir(key)).isDirectory()) {
                for (String name : Util.loadImages(getDir(key))) {
                    if (name.endsWith(".zip") && name.toLowerCase().contains(this.searchRegion.toLowerCase())) {
                        names.add(name);
                    }
                }
            }
        }
        return new ArrayList<>(names);
    }

    public void setSearchRegion(String searchRegion) {
        this.searchRegion = searchRegion;
    }

    /**
     * Reads a region only the first time it is asked for, preferring the updated file. If neither
     * file exists, an empty map is cached, and later edits fill it. After the first read, changes
     * to the files on disk are not seen.
     */
    private Map<Integer, List<Roi>> getRegion(String name) {
        if (!this.regions.containsKey(name)) {
            File updated = new File(getDir(Common.UPDATEDROIDIR), name);
            this.regions.put(name, readRegion(updated.exists() ? updated.getPath() : getDir(Common.ORIGINALROIDIR) + name));
        }
        return this.regions.get(name);
    }

    /**
     * A missing file yields an empty mutable map instead of an error, so callers can add slices to
     * it.
     */
    private Map<Integer, List<Roi>> readRegion(String file) {
        return new File(file).exists() ? this.regionsIO.loadRois(file) : new HashMap<Integer, List<Roi>>();
    }

    /**
     * Only names that getRegions currently lists can be loaded, so an active search filter also
     * limits what can be selected. The original rois are re-read from disk every time, never taken
     * from the cache.
     */
    public boolean loadRegion(String name) {
        if (!getRegions().contains(name)) {
            return false;
        }
        this.selectedRegion = name;
        this.selectedRoi = null;
        getRegion(name);
        this.originalRois = readRegion(getDir(Common.ORIGINALROIDIR) + name);
        return true;
    }

    public String getSelectedRegion() {
        return this.selectedRegion;
    }

    public String getSelectedRoi() {
        return this.selectedRoi;
    }

    /**
     * Stores an empty list for a slice that has none, so callers can change the returned list in
     * place and the change lives in the cached region. A side effect is that merely reading an
     * empty slice adds it to the map.
     */
    private List<Roi> getSliceRois(Map<Integer, List<Roi>> region, int slice) {
        if (!region.containsKey(slice)) {
            region.put(slice, new ArrayList<Roi>());
        }
        return region.get(slice);
    }

    /**
     * With no region selected, this returns a new detached list, so anything added to it is lost.
     */
    public List<Roi> getRois(int slice) {
        return this.selectedRegion == null ? new ArrayList<Roi>() : getSliceRois(getRegion(this.selectedRegion), slice);
    }

    public List<Roi> getOriginalRois(int slice) {
        return getSliceRois(this.originalRois, slice);
    }

    /**
     * Returns a clone, so moving the result leaves the stored roi unchanged until updateRoi is
     * called. It returns null on a miss and leaves selectedRoi unchanged in that case.
     */
    private Roi findRoi(List<Roi> rois, String name) {
        for (Roi roi : rois) {
            if (roi.getName().equals(name)) {
                this.selectedRoi = name;
                return (Roi) roi.clone();
            }
        }
        return null;
    }

    public Roi getRoi(int slice, String name) {
        return findRoi(getRois(slice), name);
    }

    public Roi getOriginalRoi(int slice, String name) {
        return findRoi(getOriginalRois(slice), name);
    }

    /**
     * Slices are 1-based. With a stack of 5, slices 1 to 5 pass and 0 and 6 are refused.
     */
    private boolean canEdit(int slice) {
        return this.selectedRegion != null && slice >= 1 && slice <= this.imp.getStackSize();
    }

    /**
     * Flattens all slices in ascending slice order through the TreeMap and writes the whole region
     * in one file. Empty slice lists add nothing to the file, so a cleared slice disappears from
     * it. mkdirs creates the updated folder on the first save.
     */
    private void saveRegion(String name) {
        List<Roi> rois = new ArrayList<>();
        for (List<Roi> sliceRois : new TreeMap<>(getRegion(name)).values()) {
            rois.addAll(sliceRois);
        }
        new File(getDir(Common.UPDATEDROIDIR)).mkdirs();
        this.regionsIO.saveRois(getDir(Common.UPDATEDROIDIR) + name, rois);
    }

    /**
     * Renames the roi with the label that RegionstoRois computes for this image, roi and slice.
     * The tests expect labels that begin with the 4-digit slice, such as 0001-0105-0105.
     */
    private Roi named(Roi roi, int slice) {
        roi.setName(this.regionsIO.getLabel(this.imp, roi, -1, slice));
        return roi;
    }

    /**
     * A clone is stored, so the caller's roi is neither renamed nor tied to the region.
     */
    public boolean addRoi(Roi r, int slice, ImagePlus imp) {
        if (!canEdit(slice)) {
            return false;
        }
        getRois(slice).add(named((Roi) r.clone(), slice));
        saveRegion(this.selectedRegion);
        return true;
    }

    /**
     * Matches by name, and only the first match is replaced or removed (removed when newRoi is
     * null). If no name matches, it returns false and nothing is saved.
     */
    private boolean replaceRoi(Roi r, int slice, Roi newRoi) {
        if (!canEdit(slice)) {
            return false;
        }
        List<Roi> rois = getRois(slice);
        for (int i = 0; i < rois.size(); i++) {
            if (rois.get(i).getName().equals(r.getName())) {
                if (newRoi == null) {
                    rois.remove(i);
                } else {
                    rois.set(i, newRoi);
                }
                saveRegion(this.selectedRegion);
                return true;
            }
        }
        return false;
    }

    public boolean deleteRoi(Roi r, int slice) {
        return replaceRoi(r, slice, null);
    }

    /**
     * r must carry the name of a stored roi, as a roi returned by getRoi does, and a clone of it
     * takes that roi's place.
     */
    public boolean updateRoi(Roi r, int slice) {
        return replaceRoi(r, slice, (Roi) r.clone());
    }

    /**
     * An empty slice returns false without saving.
     */
    public boolean clearSlice(int slice) {
        if (!canEdit(slice) || getRois(slice).isEmpty()) {
            return false;
        }
        getRois(slice).clear();
        saveRegion(this.selectedRegion);
        return true;
    }

    /**
     * RoiScaler.scale is called with centred set to false, so coordinates are scaled from the
     * image origin, not from the roi's centre. For example, x 20 with sx 2 becomes 40, and then dx
     * is added. The scaled roi is a new object, so the old name is copied onto it.
     */
    private boolean transform(int slice, double dx, double dy, double sx, double sy) {
        if (!canEdit(slice) || getRois(slice).isEmpty()) {
            return false;
        }
        List<Roi> rois = getRois(slice);
        for (int i = 0; i < rois.size(); i++) {
            Roi roi = RoiScaler.scale(rois.get(i), sx, sy, false);
            roi.setLocation(roi.getXBase() + dx, roi.getYBase() + dy);
            roi.setName(rois.get(i).getName());
            rois.set(i, roi);
        }
        saveRegion(this.selectedRegion);
        return true;
    }

    public boolean translateX(double d, int slice) {
        return transform(slice, d, 0, 1, 1);
    }

    public boolean translateY(double d, int slice) {
        return transform(slice, 0, d, 1, 1);
    }

    public boolean scale(double sx, double sy, int slice) {
        return transform(slice, 0, 0, sx, sy);
    }

    private static final int AND = 0, OR = 1, XOR = 2, NOT = 3;

    /**
     * Walks the list backwards so that removing index i does not skip the next roi. For OR, XOR
     * and NOT, a roi the selection does not touch is left as it is. AND is applied to every roi,
     * so a roi outside the selection becomes empty and is removed. The region is saved only when
     * some roi changed; for example, orRois with a selection that touches nothing returns false
     * and writes no file.
     */
    private boolean combine(Roi r, int slice, int operation) {
        if (!canEdit(slice)) {
            return false;
        }
        boolean changed = false;
        List<Roi> rois = getRois(slice);
        for (int i = rois.size() - 1; i >= 0; i--) {
            Roi roi = rois.get(i);
            if (operation != AND && new ShapeRoi(roi).and(new ShapeRoi(r)).getBounds().isEmpty()) {
                continue;
            }
            ShapeRoi shape = new ShapeRoi(roi);
            if (operation == AND) {
                shape.and(new ShapeRoi(r));
            } else if (operation == OR) {
                shape.or(new ShapeRoi(r));
            } else if (operation == XOR) {
                shape.xor(new ShapeRoi(r));
            } else {
                shape.not(new ShapeRoi(r));
            }
            // An empty result drops the roi. Otherwise the shape is simplified back to a plain roi
            // where possible and keeps the old name.
            if (shape.getBounds().isEmpty()) {
                rois.remove(i);
            } else {
                Roi result = shape.trySimplify();
                result.setName(roi.getName());
                rois.set(i, result);
            }
            changed = true;
        }
        if (changed) {
            saveRegion(this.selectedRegion);
        }
        return changed;
    }

    public boolean andRois(Roi r, int slice) {
        return combine(r, slice, AND);
    }

    public boolean orRois(Roi r, int slice) {
        return combine(r, slice, OR);
    }

    public boolean xorRois(Roi r, int slice) {
        return combine(r, slice, XOR);
    }

    public boolean notRois(Roi r, int slice) {
        return combine(r, slice, NOT);
    }

    // replaces the rois on one side of the vertical midline by the mirror images of those on the other side
    private boolean mirror(int slice, ImagePlus imp, boolean toRight) {
        // A slice with no rois is refused before anything is cleared or saved.
        if (!canEdit(slice) || getRois(slice).isEmpty()) {
            return false;
        }
        int width = imp.getWidth();
        List<Roi> kept = new ArrayList<>();
        List<Roi> mirrored = new ArrayList<>();
        for (Roi roi : getRois(slice)) {
            Rectangle bounds = roi.getBounds();
            // The side is decided by the centre of the bounding box. For example, with width 128,
            // a roi at x 20 of width 30 has its centre at 35, which is below 64, so it counts as
            // left.
            boolean left = bounds.x + bounds.width / 2.0 < width / 2.0;
            // mirrorRight keeps the rois on the left and adds their mirror images, and mirrorLeft
            // does the opposite. Rois on the other side are dropped, not kept.
            if (left == toRight) {
                kept.add(roi);
                FloatPolygon polygon = roi.getFloatPolygon();
                for (int i = 0; i < polygon.npoints; i++) {
                    // Reflects each point about the vertical midline, so with width 128 a point at
                    // x 20 moves to 108. The mirrored rois become polygons with new slice labels.
                    polygon.xpoints[i] = width - polygon.xpoints[i];
                }
                mirrored.add(named(new PolygonRoi(polygon, Roi.POLYGON), slice));
            }
        }
        // Refills the same cached list object instead of replacing it, so the region map keeps
        // pointing at it.
        getRois(slice).clear();
        getRois(slice).addAll(kept);
        getRois(slice).addAll(mirrored);
        saveRegion(this.selectedRegion);
        return true;
    }

    public boolean mirrorRight(int slice, ImagePlus imp) {
        return mirror(slice, imp, true);
    }

    public boolean mirrorLeft(int slice, ImagePlus imp) {
        return mirror(slice, imp, false);
    }

    /**
     * The source is the image's current slice, not target minus 1, and the copies are relabelled
     * for the target slice. The copies are gathered before the target is cleared, which keeps the
     * result correct when the current slice and the target are the same slice.
     */
    public boolean copyNextSlice(int target, ImagePlus imp) {
        if (!canEdit(target)) {
            return false;
        }
        List<Roi> copies = new ArrayList<>();
        for (Roi roi : getRois(imp.getCurrentSlice())) {
            copies.add(named((Roi) roi.clone(), target));
        }
        getRois(target).clear();
        getRois(target).addAll(copies);
        saveRegion(this.selectedRegion);
        return true;
    }

    public List<String> getColoredKeys() {
        return new ArrayList<>(this.colors.keySet());
    }

    public Color getColor(String key) {
        return this.colors.get(key);
    }

    /**
     * Returns the live list, so changes made by the caller alter the channel choices.
     */
    public List<String> getColoredRegions() {
        return this.coloredRegions;
    }

    public void addRegion(String name) {
        if (!this.coloredRegions.contains(name)) {
            this.coloredRegions.add(name);
        }
    }

    /**
     * Removes the selected region from the choices and from every colour key that shows it.
     */
    public void removeRegion() {
        this.coloredRegions.remove(this.selectedRegion);
        this.coloredChannels.values().removeAll(Collections.singleton(this.selectedRegion));
    }

    public void addColoredRegion(String key, String name) {
        if (NONE.equals(name)) {
            this.coloredChannels.remove(key);
        } else {
            this.coloredChannels.put(key, name);
        }
    }

    public String getSelectedColoredRegions(String key) {
        return this.coloredChannels.containsKey(key) ? this.coloredChannels.get(key) : NONE;
    }

    public List<String> getActiveColoredKeys() {
        return new ArrayList<>(this.coloredChannels.keySet());
    }

    /**
     * The key must have a region assigned. The rois are read through the shared cache, so edits to
     * the selected region appear here too.
     */
    public List<Roi> getColoredRois(String key, int slice) {
        return loadRegionRois(this.coloredChannels.get(key), slice);
    }

    public List<Roi> loadRegionRois(String name, int slice) {
        return getSliceRois(getRegion(name), slice);
    }

    /**
     * Copies the slice entries into the caller's map; the lists themselves are shared with the
     * cache, not copied.
     */
    public void loadRois(String name, Map<Integer, List<Roi>> rois) {
        rois.putAll(getRegion(name));
    }

    /**
     * Replaces or removes (removes when newRoi's bounds are empty) the rois whose name matches
     * oldRoi in the named region, which need not be the selected one. That region is saved whether
     * or not anything matched.
     */
    public void updateOverLapRoi(int slice, Roi oldRoi, Roi newRoi, String name, String key) {
        List<Roi> rois = loadRegionRois(name, slice);
        for (int i = 0; i < rois.size(); i++) {
            if (rois.get(i).getName().equals(oldRoi.getName())) {
                if (newRoi.getBounds().isEmpty()) {
                    rois.remove(i);
                } else {
                    rois.set(i, newRoi);
                }
            }
        }
        saveRegion(name);
    }
}
