/*
 * An image canvas that, after ImageJ has painted the image, lets each added overlay draw on top in
 * the order the overlays were added. Each overlay receives the visible area's origin and the
 * magnification, so it can map image coordinates to the screen.
 */
package dorreza.gui;

import ij.ImagePlus;
import ij.gui.ImageCanvas;

import java.awt.Graphics;
import java.util.ArrayList;
import java.util.List;

/**
 * An ImageCanvas that paints its overlays over the image each time it paints.
 */
public class OverlayedImageCanvas extends ImageCanvas {

	private static final long serialVersionUID = 1L;
	private List<Overlay> overlays = new ArrayList<Overlay>();

	public OverlayedImageCanvas(ImagePlus imp) {
		super(imp);
	}

	public void addOverlay(Overlay overlay) {
		this.overlays.add(overlay);
	}

	@Override
	public void paint(Graphics g) {
		super.paint(g);
		for (Overlay overlay : this.overlays) {
			// Each overlay gets its own copy of the Graphics, so a composite or colour that one
			// overlay sets does not carry over to the next overlay or back to the canvas.
			Graphics overlayGraphics = g.create();
			overlay.paint(overlayGraphics, this.srcRect.x, this.srcRect.y, this.magnification);
			overlayGraphics.dispose();
		}
	}
}
