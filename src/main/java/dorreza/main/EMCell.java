/*
 * An id with the voxel coordinates it covers, read from JSON. The number of voxels is the array
 * length divided by 3.
 */
package dorreza.main;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class EMCell {

	int id;
	// x,y,z triples
	int[] voxels;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int[] getVoxels() {
		return voxels;
	}
	public void setVoxels(int[] voxels) {
		this.voxels = voxels;
	}
}
