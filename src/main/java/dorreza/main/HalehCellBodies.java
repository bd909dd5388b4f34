/*
 * A Voxel position together with a free-text othertypes string, read from JSON. Unknown keys are
 * ignored.
 */
package dorreza.main;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class HalehCellBodies extends Voxel {

	String othertypes;

	public String getOthertypes() {
		return othertypes;
	}
	public void setOthertypes(String othertypes) {
		this.othertypes = othertypes;
	}
}
