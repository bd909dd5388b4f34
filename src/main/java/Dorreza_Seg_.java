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
        projectManager.loadProject(file);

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
        int rVal = chooser.showOpenDialog(null);
        if (rVal == JFileChooser.APPROVE_OPTION) {
            String file = chooser.getSelectedFile().toString();
            projectManager.loadProject(file);
            new DorrezaPanel(projectManager.getCurrentImage(),projectManager);
        }
    }
}
