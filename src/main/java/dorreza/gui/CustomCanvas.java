package dorreza.gui;

import ij.ImagePlus;

import java.awt.Rectangle;

/**
 * The canvas of the NeMO window: it follows the window's size and can show another stack.
 */
public class CustomCanvas extends OverlayedImageCanvas {

	private static final long serialVersionUID = 1L;

	public CustomCanvas(ImagePlus imp) {
		super(imp);
	}

	// shows as much of the image as fits width x height at the present magnification
	public void setDstDimensions(int width, int height) {
		this.dstWidth = width;
		this.dstHeight = height;
		// For example, width 500 at magnification 2 shows 250 image pixels, capped at the image
		// width.
		int srcWidth = Math.min(this.imageWidth, (int) Math.ceil(width / this.magnification));
		int srcHeight = Math.min(this.imageHeight, (int) Math.ceil(height / this.magnification));
		// Clamps the origin so the view stays inside the image. With x 100, image width 300 and
		// view width 250, x becomes 50.
		int x = Math.max(0, Math.min(this.srcRect.x, this.imageWidth - srcWidth));
		int y = Math.max(0, Math.min(this.srcRect.y, this.imageHeight - srcHeight));
		this.srcRect = new Rectangle(x, y, srcWidth, srcHeight);
		repaint();
	}

	/**
	 * Swaps the image while keeping the window size, then refits the view to the new dimensions.
	 */
	public void setImagePlus(ImagePlus imp) {
		this.imp = imp;
		this.imageWidth = imp.getWidth();
		this.imageHeight = imp.getHeight();
		setImageUpdated();
		setDstDimensions(this.dstWidth, this.dstHeight);
	}
}
