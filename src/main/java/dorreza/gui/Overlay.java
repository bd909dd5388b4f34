package dorreza.gui;

import java.awt.Composite;
import java.awt.Graphics;

/**
 * Something drawn over the image of an OverlayedImageCanvas.
 */
public interface Overlay {

	/**
	 * Paints over the canvas, the image's pixel (x, y) being at the canvas's top left corner.
	 */
	public void paint(Graphics g, int x, int y, double magnification);

	/**
	 * Sets how this overlay's drawing blends with the image beneath it.
	 */
	public void setComposite(Composite composite);
}
