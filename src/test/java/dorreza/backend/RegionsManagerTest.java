/*
 * Tests RegionsManager and its helpers against the demo project: a 128x128 stack of five slices
 * holding two regions, tectum and telencephalon. The project is copied once per class. Before each
 * test the updated-regions folder is emptied and a new manager is built, so no edits leak between
 * tests. saved() reads the region back from disk, which shows that each edit was actually written.
 */
package dorreza.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.Roi;

import java.awt.Rectangle;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import dorreza.DemoProject;
import dorreza.gui.RoiListOverlay;

public class RegionsManagerTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();
    private static ProjectManager manager;
    private static String data;
    private ImagePlus imp;
    private RegionsManager regions;

    @BeforeClass
    public static void loadProject() throws Exception {
        manager = DemoProject.load(folder.getRoot());
        // The project folder path, to which the tests append relative names such as
        // regions_updated/.
        data = manager.getMetaInfo().getProjectDirectory().get(Common.PROJECTDIR);
    }

    @Before
    public void openWindowState() {
        // listFiles returns null before the first save has created the folder.
        File[] updated = new File(data, "regions_updated").listFiles();
        for (File file : updated == null ? new File[0] : updated) {
            file.delete();
        }
        // The image is shared by all tests. Tests that depend on the current slice set it
        // themselves with slice().
        this.imp = manager.getCurrentImage();
        this.regions = new RegionsManager(this.imp, manager);
    }

    private static Map<Integer, List<Roi>> saved(String region) {
        return new RegionstoRois().loadRois(data + "regions_updated/" + region);
    }

    /**
     * Area as the number of pixels the roi contains.
     */
    private static int area(Roi roi) {
        return roi.getContainedPoints().length;
    }

    @Test
    public void listsSearchesAndLoadsRegions() {
        // Names come back sorted, and the search matches regardless of case.
        assertEquals(Arrays.asList("tectum.zip", "telencephalon.zip"), this.regions.getRegions());
        this.regions.setSearchRegion("TELEN");
        assertEquals(Arrays.asList("telencephalon.zip"), this.regions.getRegions());

        assertTrue(this.regions.loadRegion("telencephalon.zip"));
        assertEquals("telencephalon.zip", this.regions.getSelectedRegion());
        assertEquals(1, this.regions.getRois(3).size());
        assertEquals("0003-0050-0046", this.regions.getOriginalRois(3).get(0).getName());
        assertTrue(this.regions.getRois(5).isEmpty());
        Roi copy = this.regions.getRoi(3, "0003-0050-0046");
        assertEquals("0003-0050-0046", this.regions.getSelectedRoi());
        // The copy returned by getRoi is detached, so moving it leaves the stored roi at x 25.
        copy.setLocation(0, 0);
        assertEquals(25, this.regions.getRois(3).get(0).getBounds().x);
    }

    @Test
    public void eachEditIsSavedToTheUpdatedRegion() {
        this.regions.loadRegion("telencephalon.zip");
        Roi original = this.regions.getRois(1).get(0);
        Rectangle bounds = original.getBounds();

        assertTrue(this.regions.addRoi(new Roi(100, 100, 10, 10), 1, this.imp));
        // The added roi is appended after the demo roi on slice 1 and relabelled.
        assertEquals(Arrays.asList("0001-0050-0046", "0001-0105-0105"), names(saved("telencephalon.zip").get(1)));

        Roi moved = this.regions.getRoi(1, "0001-0105-0105");
        moved.setLocation(110, 100);
        assertTrue(this.regions.updateRoi(moved, 1));
        // Index 1 is the added roi, which updateRoi replaced with its moved version.
        assertEquals(110, saved("telencephalon.zip").get(1).get(1).getBounds().x);
        assertTrue(this.regions.deleteRoi(moved, 1));
        assertEquals(1, saved("telencephalon.zip").get(1).size());

        assertTrue(this.regions.translateX(3, 1));
        assertTrue(this.regions.translateY(-2, 1));
        Rectangle translated = saved("telencephalon.zip").get(1).get(0).getBounds();
        assertEquals(bounds.x + 3, translated.x);
        assertEquals(bounds.y - 2, translated.y);
        assertTrue(this.regions.scale(2, 0.5, 1));
        Rectangle scaled = saved("telencephalon.zip").get(1).get(0).getBounds();
        // Scaling from the origin doubles x and halves the height. A tolerance of one pixel allows
        // for rounding.
        assertEquals(2 * translated.x, scaled.x, 1);
        assertEquals(translated.height / 2.0, scaled.height, 1);

        // The image's current slice, 4, is the source. Its roi is copied to slice 5 and relabelled
        // for slice 5.
        assertTrue(this.regions.copyNextSlice(5, slice(this.imp, 4)));
        assertEquals("0005-0050-0046", saved("telencephalon.zip").get(5).get(0).getName());
        assertTrue(this.regions.clearSlice(5));
        // An emptied slice leaves no entry in the saved file.
        assertFalse(saved("telencephalon.zip").containsKey(5));

        Roi left = this.regions.getRois(2).get(0);
        assertTrue(this.regions.mirrorRight(2, this.imp));
        List<Roi> mirrored = saved("telencephalon.zip").get(2);
        assertEquals(2, mirrored.size());
        // mirrorRight keeps the left roi and adds its mirror image. The mirror's left edge is 128
        // minus the roi's right edge; for example, x 20 with width 30 gives 78.
        assertEquals(128 - left.getBounds().x - left.getBounds().width, mirrored.get(1).getBounds().x, 1);
        assertTrue(this.regions.mirrorLeft(2, this.imp));
        // mirrorLeft keeps the mirrored copy on the right and mirrors it back, so the new second
        // roi lands at the original x.
        assertEquals(2, saved("telencephalon.zip").get(2).size());
        assertEquals(left.getBounds().x, saved("telencephalon.zip").get(2).get(1).getBounds().x, 1);

        // two rois with the same centre are both saved, and so are the slices after them
        assertTrue(this.regions.addRoi(new Roi(20, 20, 10, 10), 2, this.imp));
        assertTrue(this.regions.addRoi(new Roi(22, 22, 6, 6), 2, this.imp));
        // The two mirror rois plus the two added ones.
        assertEquals(4, saved("telencephalon.zip").get(2).size());
        assertTrue(saved("telencephalon.zip").containsKey(4));
    }

    @Test
    public void combinesTheSelectionWithTheOverlappedRois() {
        this.regions.loadRegion("telencephalon.zip");
        Roi selection = new Roi(40, 40, 60, 60);
        // This roi lies outside the 40..100 selection, so AND on slice 1 removes it.
        this.regions.addRoi(new Roi(110, 110, 10, 10), 1, this.imp);
        int[] before = new int[5];
        int[] overlap = new int[5];
        for (int slice = 1; slice <= 4; slice++) {
            Roi roi = this.regions.getRois(slice).get(0);
            before[slice] = area(roi);
            // Area of the part inside the selection, measured before any edit.
            overlap[slice] = area(new ij.gui.ShapeRoi(roi).and(new ij.gui.ShapeRoi(selection)));
        }
        assertTrue(this.regions.andRois(selection, 1));
        assertTrue(this.regions.orRois(selection, 2));
        assertTrue(this.regions.xorRois(selection, 3));
        assertTrue(this.regions.notRois(selection, 4));
        Map<Integer, List<Roi>> saved = saved("telencephalon.zip");
        assertEquals(1, saved.get(1).size());
        assertEquals(overlap[1], area(saved.get(1).get(0)), 2);
        // The selection covers 60x60, or 3600 pixels. OR gives area plus 3600 minus the overlap,
        // XOR subtracts the overlap twice, and NOT removes it. A tolerance of 2 allows for edge
        // pixels.
        assertEquals(before[2] + 3600 - overlap[2], area(saved.get(2).get(0)), 2);
        assertEquals(before[3] + 3600 - 2 * overlap[3], area(saved.get(3).get(0)), 2);
        assertEquals(before[4] - overlap[4], area(saved.get(4).get(0)), 2);
        assertEquals("0004-0050-0046", saved.get(4).get(0).getName());
    }

    @Test
    public void refusesEditsWithoutRegionOutsideTheStackOrWithoutMatch() {
        // With no region selected, the list is empty and detached, and edits are refused.
        assertTrue(this.regions.getRois(1).isEmpty());
        assertFalse(this.regions.addRoi(new Roi(1, 1, 5, 5), 1, this.imp));
        assertFalse(this.regions.clearSlice(1));

        this.regions.loadRegion("telencephalon.zip");
        // Slices 0 and 6 lie outside the 1 to 5 range of the stack.
        assertFalse(this.regions.addRoi(new Roi(1, 1, 5, 5), 0, this.imp));
        assertFalse(this.regions.addRoi(new Roi(1, 1, 5, 5), 6, this.imp));
        assertFalse(this.regions.copyNextSlice(6, slice(this.imp, 5)));
        assertFalse(this.regions.deleteRoi(new Roi(1, 1, 5, 5), 1));
        assertFalse(this.regions.orRois(new Roi(110, 110, 5, 5), 1));
        // None of the refused edits wrote a file.
        assertFalse(new File(data, "regions_updated/telencephalon.zip").exists());

        // NOT with the whole image empties slice 1, and the slice then drops out of the file.
        assertTrue(this.regions.notRois(new Roi(0, 0, 128, 128), 1));
        assertTrue(this.regions.getRois(1).isEmpty());
        assertFalse(saved("telencephalon.zip").containsKey(1));
    }

    @Test
    public void colourChannelsShareTheRegionsRois() {
        assertEquals(Arrays.asList("green", "red", "blue", "cyan", "magenta"), this.regions.getColoredKeys());
        this.regions.addRegion("tectum.zip");
        // NONE always comes first in the list.
        assertEquals(Arrays.asList("---", "tectum.zip"), this.regions.getColoredRegions());
        this.regions.addColoredRegion("red", "tectum.zip");
        assertEquals(Arrays.asList("red"), this.regions.getActiveColoredKeys());
        assertEquals("---", this.regions.getSelectedColoredRegions("green"));
        assertEquals(1, this.regions.getColoredRois("red", 3).size());

        this.regions.loadRegion("tectum.zip");
        this.regions.clearSlice(3);
        // The channel and the selected region share one cached list, so clearing the slice empties
        // the channel too.
        assertTrue(this.regions.getColoredRois("red", 3).isEmpty());

        this.regions.removeRegion();
        // removeRegion acts on the selected region, tectum, and removes it from both the choices
        // and the red channel.
        assertEquals(Arrays.asList("---"), this.regions.getColoredRegions());
        assertTrue(this.regions.getActiveColoredKeys().isEmpty());
    }

    @Test
    public void masksToTiffFillsTheRegionsRois() {
        String out = data + "tiff/";
        new RoiToTiff().createRoiToTiff(data + "regions_org/", "tectum.zip", 128, 128, 5, out);
        ImagePlus tiff = IJ.openImage(out + "tectum.tif");
        assertEquals(5, tiff.getStackSize());
        assertEquals(8, tiff.getBitDepth());
        // A point inside tectum's roi on slice 3 is 255. A point outside it, and the same point on
        // slice 1, are 0.
        assertEquals(255, tiff.getStack().getProcessor(3).get(68, 72));
        assertEquals(0, tiff.getStack().getProcessor(3).get(5, 5));
        assertEquals(0, tiff.getStack().getProcessor(1).get(68, 72));
    }

    @Test
    public void overlapIsFoundAndGivenToTheSelectedRegion() {
        this.regions.loadRegion("telencephalon.zip");
        slice(this.imp, 3);
        Map<String, RoiListOverlay> overlays = new HashMap<>();
        overlays.put("overlap", new RoiListOverlay());
        OverlapManager overlaps = new OverlapManager(this.regions, this.imp, overlays);
        overlaps.findallOverlapsCurrentSlice();
        // The overlap regions are named without the .zip extension.
        assertEquals(Collections.singleton("tectum"), overlaps.getOverlapRegions());

        overlaps.selectionRegion("tectum");
        Roi overlap = overlaps.getSelectedRegionOverlapRois().get(0);
        assertEquals(overlap, overlaps.getOverlapRoibyId(overlap.getName()));
        int tectumArea = area(this.regions.loadRegionRois("tectum.zip", 3).get(0));
        // Subtracting the overlap from tectum shrinks it by that area. Only tectum is written;
        // telencephalon stays unsaved.
        assertTrue(overlaps.updateOverLapSource());

        Roi tectum = saved("tectum.zip").get(3).get(0);
        assertEquals(tectumArea - area(overlap), area(tectum), 3);
        overlaps.findallOverlapsCurrentSlice();
        assertTrue(overlaps.getOverlapRegions().isEmpty());
        assertFalse(new File(data, "regions_updated/telencephalon.zip").exists());
    }

    @Test
    public void anEnclosedRoiIsFoundAndGivenAwayWhole() {
        this.regions.loadRegion("telencephalon.zip");
        // Telencephalon now covers all of slice 3, so tectum's roi lies wholly inside it.
        assertTrue(this.regions.orRois(new Roi(0, 0, 128, 128), 3));
        slice(this.imp, 3);
        Map<String, RoiListOverlay> overlays = new HashMap<>();
        overlays.put("overlap", new RoiListOverlay());
        OverlapManager overlaps = new OverlapManager(this.regions, this.imp, overlays);
        overlaps.findallOverlapsCurrentSlice();
        overlaps.selectionRegion("tectum");
        String id = overlaps.getSelectedRegionOverlapRois().get(0).getName();
        overlaps.getOverlapRoibyId(id);
        assertFalse(overlaps.updateOverlapMultipleSlices());
        overlaps.getOverlapRoibyId(id);
        assertTrue(overlaps.updateOverLapSource());
        // Given away whole, tectum's roi leaves slice 3 empty, so the slice drops out of the file.
        assertFalse(saved("tectum.zip").containsKey(3));
    }

    /**
     * Returns the image so a call can set the current slice and pass the image in one expression.
     */
    private static ImagePlus slice(ImagePlus imp, int slice) {
        imp.setSlice(slice);
        return imp;
    }

    private static List<String> names(List<Roi> rois) {
        String[] names = new String[rois.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = rois.get(i).getName();
        }
        return Arrays.asList(names);
    }
}
