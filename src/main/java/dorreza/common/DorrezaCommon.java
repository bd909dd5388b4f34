/*
 * Shared window sizes, canvas size and fonts, kept as interface constants so the GUI classes can
 * use them directly.
 */
package dorreza.common;

import java.awt.Font;

public interface DorrezaCommon {

	public static final int frameWidth = 550;
	public static final int frameHeight = 450;
	
	public static final int largeframeWidth = 1000;
	public static final int largeframeHight = 600;
	
	public static final int IMAGE_CANVAS_DIMENSION = 512;
	
	public final static Font labelFONT = new Font("Arial", Font.BOLD, 13);
	public final static Font panelFONT = new Font("Arial", Font.BOLD, 10);
	public final static Font FONT = new Font("Arial", Font.PLAIN, 10);

}
