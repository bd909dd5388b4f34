/*
 * Keeps a map from strings to sets of strings, created empty by the constructor; main builds one
 * instance and hands a fixed directory to processRegions, which walks the names that
 * Util.loadImages returns.
 */
package dorreza.main;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RegionsPerVoxel {

    Map<String, Set<String>> voxelMap;

    public RegionsPerVoxel() {
        voxelMap = new HashMap<String, Set<String>>();
    }

    public static void main(String[] args) {
        RegionsPerVoxel regionsPerVoxel = new RegionsPerVoxel();
        regionsPerVoxel.processRegions("/local/new_mpin_cells_zbrain/mece_masks/");
    }

    public void processRegions(String dir){
        List<String> regions = Util.loadImages(dir);
        for(String s:regions){

        }
    }


}
