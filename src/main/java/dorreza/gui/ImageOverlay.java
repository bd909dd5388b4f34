package dorreza.gui;

import java.awt.Composite;
import java.awt.Graphics;

/**
 * The overlay for a result image over the stack; DorrezaPanel gives it no image yet, so it draws nothing.
 */
public class ImageOverlay implements Overlay {

	private Composite composite;

	@Override
	public void setComposite(Composite composite) {
		this.composite = composite;
	}

	/**
	 * Leaves the canvas untouched, so adding this overlay changes no pixels.
	 */
	@Override
	public void paint(Graphics g, int x, int y, double magnification) {
	}
}
