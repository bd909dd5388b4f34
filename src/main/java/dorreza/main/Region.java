/*
 * Value holder for one region and the regions overlapping it; Jackson serializes it through its
 * getters as "id" and "overlappedRegions".
 */
package dorreza.main;

import java.util.Set;

public class Region {

	private String id;
	/**
	 * Holds the set reference passed in, so later changes to that set appear here.
	 */
	private Set<String> overlappedRegions;
	
	public Region(String id, Set<String> overlappedRegions) {
		this.id = id;
		this.overlappedRegions = overlappedRegions;
	}
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public Set<String> getOverlappedRegions() {
		return overlappedRegions;
	}
	public void setOverlappedRegions(Set<String> overlappedRegions) {
		this.overlappedRegions = overlappedRegions;
	}
	
	
	
}
