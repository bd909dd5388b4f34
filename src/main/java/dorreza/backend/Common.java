/*
 * Shared constants: the keys under which ProjectManager stores project folder paths in its
 * directory map, and three Arial fonts (bold 13, bold 10, plain 10) for labels, panels and general
 * text.
 */
package dorreza.backend;

import java.awt.Font;

public class Common {

    public static final String PROJECTDIR = "PROJECTDIR";
    public static final String ORIGINALROIDIR = "ORIGINALROIDIR";
    public static final String UPDATEDROIDIR = "UPDATEDROIDIR";
    public static final String ROIHISTORYDIR = "ROIHISTORYDIR";
    public static final String SLICESDIR = "SLICESDIR";
    public static final String BACKUPROIDIR = "BACKUPROIDIR";
    public static final Font labelFONT= new Font("Arial",Font.BOLD,13);
    public static final Font panelFONT= new Font("Arial",Font.BOLD,10);
    public static final Font FONT= new Font("Arial",Font.PLAIN,10);


}
