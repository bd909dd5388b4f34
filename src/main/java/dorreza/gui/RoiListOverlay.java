/*
 * An Overlay that draws the outline of every roi in its list in one colour. It uses an optional
 * composite, for example for transparency. Points are shifted by the visible area's origin and
 * scaled by the magnification before drawing, so the outlines follow the canvas view.
 */
package dorreza.gui;

import ij.gui.Roi;
import ij.process.FloatPolygon;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Draws the outlines of a list of rois in one colour.
 */
public class RoiListOverlay implements Overlay {

	private List<Roi> rois = new ArrayList<Roi>();
	private Color color = Color.YELLOW;
	private Composite composite;

	public void setRoi(List<Roi> rois) {
		// Copies the list, so later changes to the caller's list do not change what is drawn.
		this.rois = new ArrayList<Roi>(rois);
	}

	public void setColor(Color color) {
		this.color = color;
	}

	@Override
	public void setComposite(Composite composite) {
		this.composite = composite;
	}

	@Override
	public void paint(Graphics g, int x, int y, double magnification) {
		Graphics2D g2d = (Graphics2D) g;
		// With no composite set, the Graphics keeps its own.
		if (this.composite != null) {
			g2d.setComposite(this.composite);
		}
		g2d.setColor(this.color);
		for (Roi roi : this.rois) {
			FloatPolygon polygon = roi.getFloatPolygon();
			int[] xpoints = new int[polygon.npoints];
			int[] ypoints = new int[polygon.npoints];
			for (int i = 0; i < polygon.npoints; i++) {
				// For example, a point at x 50 with the view starting at x 40 and magnification 2
				// is drawn at x 20.
				xpoints[i] = (int) Math.round((polygon.xpoints[i] - x) * magnification);
				ypoints[i] = (int) Math.round((polygon.ypoints[i] - y) * magnification);
			}
			g2d.drawPolygon(xpoints, ypoints, polygon.npoints);
		}
	}
}
