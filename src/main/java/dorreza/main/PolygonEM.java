/*
 * Pairs an AWT polygon with an integer id.
 */
package dorreza.main;

import java.awt.Polygon;

public class PolygonEM {

	Polygon polygon;
	int id;

	public PolygonEM(Polygon polygon, int id) {
		this.polygon = polygon;
		this.id = id;
	}

	public Polygon getPolygon() {
		return polygon;
	}

	public int getId() {
		return id;
	}
}
