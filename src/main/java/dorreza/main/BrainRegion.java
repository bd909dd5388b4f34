/*
 * A node of a region tree, bound to JSON by Jackson. Each node has a name, a numeric lut value and
 * child nodes, which can nest to any depth.
 */
package dorreza.main;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class BrainRegion {

	String name;
	double lut;
	List<BrainRegion> children;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public double getLut() {
		return lut;
	}
	public void setLut(double lut) {
		this.lut = lut;
	}
	public List<BrainRegion> getChildren() {
		return children;
	}
	public void setChildren(List<BrainRegion> children) {
		this.children = children;
	}
}
