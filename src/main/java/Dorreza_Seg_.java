/*
 * ImageJ entry points that load a Dorreza project file and open its editing panel on the project's
 * reference image. main starts ImageJ itself and takes the project path from its first argument,
 * or from a fixed default when none is given; run, the plugin entry, asks for the file with a
 * chooser. Either way, a failed load shows an ImageJ error and returns before any panel is built.
 */
import ij.IJ;
import ij.ImageJ;
import ij.plugin.PlugIn;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import dorreza.backend.ProjectManager;
import dorreza.gui.DorrezaPanel;

public class Dorreza_Seg_ implements PlugIn {

    public static void main(String arg[]) {
        new ImageJ();

        ProjectManager projectManager = new ProjectManager();
        String file = arg.length > 0 ? arg[0] : "C:\\Users\\user\\Documents\\project\\laptop_data\\medaka_new\\medakaproject\\medakaproject.json";
        if (!projectManager.loadProject(file)) {
            IJ.error("Dorreza Seg", "Could not load the project " + file);
            return;
        }

        // The panel is built on the Swing event thread, after the project has loaded.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                new DorrezaPanel(projectManager.getCurrentImage(),projectManager);
            }
        });
    }

    public void run(String arg0) {
        ProjectManager projectManager= new ProjectManager();
        JFileChooser chooser = new JFileChooser();
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        chooser.setAcceptAllFileFilterUsed(false);
        // Cancelling the dialog, or a dialog error, skips loading and opens nothing.
        int rVal = chooser.showOpenDialog(null);
        if (rVal == JFileChooser.APPROVE_OPTION) {
            String file = chooser.getSelectedFile().toString();
            if (!projectManager.loadProject(file)) {
                IJ.error("Dorreza Seg", "Could not load the project " + file);
                return;
            }
            new DorrezaPanel(projectManager.getCurrentImage(),projectManager);
        }
    }
}
