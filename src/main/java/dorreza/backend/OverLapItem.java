/*
 * Holds one overlap found by OverlapManager: the intersection shape (currentRoi), the roi of the
 * selected region it was cut from (sourceRoi), the roi of the other region (destRoi), the ids of
 * those two regions, and a key passed along when a trimmed roi is written back. Every field has a
 * plain getter and setter, and nothing is checked, so any field may be null.
 */
package dorreza.backend;

import ij.gui.Roi;

public class OverLapItem {

    String id;
    String sourceRegionId;
    String destRegionId;
    Roi currentRoi;
    Roi sourceRoi;
    Roi destRoi;
    /**
     * Set either to the colored-region key or to the shortened region name, depending on which
     * OverlapManager search created the item; it is handed to RegionsManager.updateOverLapRoi with
     * the trimmed roi.
     */
    String destKey;

    public OverLapItem(String id, String sourceRegionId, String destRegionId, Roi currentRoi,Roi sourceRoi, Roi destRoi,String destKey) {
        this.id = id;
        this.sourceRegionId = sourceRegionId;
        this.destRegionId = destRegionId;
        this.currentRoi = currentRoi;
        this.sourceRoi = sourceRoi;
        this.destRoi = destRoi;
        this.destKey=destKey;
    }

    public String getDestKey() {
        return destKey;
    }

    public void setDestKey(String destKey) {
        this.destKey = destKey;
    }

    public Roi getCurrentRoi() {
        return currentRoi;
    }

    public void setCurrentRoi(Roi currentRoi) {
        this.currentRoi = currentRoi;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSourceRegionId() {
        return sourceRegionId;
    }

    public void setSourceRegionId(String sourceRegionId) {
        this.sourceRegionId = sourceRegionId;
    }

    public String getDestRegionId() {
        return destRegionId;
    }

    public void setDestRegionId(String destRegionId) {
        this.destRegionId = destRegionId;
    }

    public Roi getSourceRoi() {
        return sourceRoi;
    }

    public void setSourceRoi(Roi sourceRoi) {
        this.sourceRoi = sourceRoi;
    }

    public Roi getDestRoi() {
        return destRoi;
    }

    public void setDestRoi(Roi destRoi) {
        this.destRoi = destRoi;
    }
}
