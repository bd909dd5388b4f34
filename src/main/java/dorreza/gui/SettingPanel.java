/*
 * Builds and shows a small Swing settings window for a project: two read-only text areas showing
 * directory values from the project manager's metadata, and a button whose background colour can
 * be changed through a colour-chooser dialog. The constructor only stores the project manager. All
 * panels and controls are created in run(), so the frame stays empty until run() is called. The
 * shared action listener touches the button and panel fields, which works only because run()
 * creates them before attaching the listener.
 */
package dorreza.gui;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import dorreza.backend.Common;
import dorreza.backend.ProjectManager;
import dorreza.common.DorrezaCommon;

/**
 * 
 * Panel shows basic information on the project.
 * Like, default paths, colour information and others.
 * 
 */

public class SettingPanel implements Runnable, DorrezaCommon, ItemListener {
    /**
     * Closing it hides rather than disposes it (see run), so the same frame object can be shown
     * again.
     */
    final JFrame frame = new JFrame("Settings Panel");
    private JPanel settingsPanel;
    private JPanel mainPanel;
    
    //text areas to keep localfolder directories (roi , model and etc)
    private JTextArea roiDir;
    private JTextArea modelDir;

    //to chose the RoiColor
    private JButton roicolor;
    private JColorChooser roiColorChooser;

    private ProjectManager projectManager;
    
    //single-thread executor
    private final ExecutorService exec = Executors.newFixedThreadPool(1);

    /**
     * Constructor
     * @param projectManager
     */
    public SettingPanel(ProjectManager projectManager){
	this.projectManager = projectManager;
    }

    @Override
    public void itemStateChanged(ItemEvent e) {

    }


    /**
     * This field initialiser runs before the constructor body, but it reads roicolor and
     * settingsPanel only when an event arrives, after run() has assigned them.
     */
    private ActionListener listener = new ActionListener() {
	@Override
	public void actionPerformed(ActionEvent e) {
	    String command = e.getActionCommand();
	    System.out.println(e.getSource());
	    System.out.println(command);
	    System.out.println(roicolor);
	    // A JButton's action command defaults to its text, so clicks on roicolor arrive here as
	    // "Change Color"; the comparison ignores case.
	    if (command.equalsIgnoreCase("Change Color")) {
		Color bg = roicolor.getBackground();
		System.out.println("panel");
		// Opens a modal chooser seeded with the current button colour. It returns null when the
		// dialog is cancelled, which leaves the colour unchanged. The chosen colour is kept only
		// as the button background.
		Color c = JColorChooser.showDialog(settingsPanel, "JColorChooser Sample", bg);
		if (c != null) {
		    roicolor.setBackground(c);
		}
	    }
	}
    };

    /**
     * Setting panel contains three main object.
     * roi and model directory settings and color preferences.
     */
    @Override
    public void run() {
	// Closing the window hides it instead of disposing it or ending the application.
	this.frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		
	// We set the frame's background to gray
	this.frame.getContentPane().setBackground(Color.GRAY);

	//We set the frame's size
	this.frame.setSize(750, 300);

	//Set the frame on the center of the screen
	this.frame.setLocationRelativeTo(null);

	this.settingsPanel = new JPanel();
		
	this.roicolor = new JButton("Change Color");
	this.roicolor.setBackground(Color.YELLOW);
	this.roicolor.addActionListener(this.listener);

	// roiDir shows the value stored under Common.UPDATEDROIDIR and modelDir the one under
	// Common.ORIGINALROIDIR. Both are read once here, so later metadata changes appear only when
	// run() builds new areas.
	Map<String, String> settings = this.projectManager.getMetaInfo().getProjectDirectory();
	this.roiDir = new JTextArea(settings.get(Common.UPDATEDROIDIR));
	this.roiDir.setEditable(false);

	this.modelDir = new JTextArea(settings.get(Common.ORIGINALROIDIR));
	this.modelDir.setEditable(false);

	GridBagLayout settingLayout = new GridBagLayout();
	this.settingsPanel.setLayout(settingLayout);
	GridBagConstraints settingConstraints = new GridBagConstraints();

	// One constraints object is reused for every cell, and only gridx and gridy change between
	// adds; GridBagLayout copies the constraints at add time.
	settingConstraints.anchor = GridBagConstraints.NORTHWEST;
	settingConstraints.fill = GridBagConstraints.HORIZONTAL;
	settingConstraints.gridwidth = 1;
	settingConstraints.gridheight = 1;
	settingConstraints.gridx = 0;
	settingConstraints.gridy = 0;

	this.settingsPanel.add(new JLabel("Regions Dir: "), settingConstraints);
	settingConstraints.gridx++;
	this.settingsPanel.add(this.roiDir, settingConstraints);
	settingConstraints.gridx++;

	// gridx was stepped to 2 after the text area, so subtracting 2 returns it to column 0 for the
	// next row.
	settingConstraints.gridy++;
	settingConstraints.gridx -= 2;
	this.settingsPanel.add(new JLabel("Models Dir: "), settingConstraints);
	settingConstraints.gridx++;
	this.settingsPanel.add(this.modelDir, settingConstraints);

	// Trace: after the model area gridx is 1, so -= 2 gives -1 and ++ gives 0. This puts the
	// colour label in column 0 and the button in column 1, aligned with the rows above.
	settingConstraints.gridy++;
	settingConstraints.gridx -= 2;
	settingConstraints.gridx++;
	this.settingsPanel.add(new JLabel("Roi Color: "), settingConstraints);
	settingConstraints.gridx++;
	this.settingsPanel.add(this.roicolor, settingConstraints);
	settingConstraints.gridx++;

	this.mainPanel = new JPanel();

	GridBagLayout leftLayout = new GridBagLayout();
	GridBagConstraints leftConstraints = new GridBagConstraints();
	leftConstraints.anchor = GridBagConstraints.NORTHWEST;
	leftConstraints.fill = GridBagConstraints.HORIZONTAL;
	leftConstraints.gridwidth = 1;
	leftConstraints.gridheight = 1;
	leftConstraints.gridx = 0;
	leftConstraints.gridy = 0;
		
	this.mainPanel.setLayout(leftLayout);
	// settingsPanel sits alone in the single cell of mainPanel, which becomes the frame's content.
	this.mainPanel.add(this.settingsPanel, leftConstraints);
		
	this.frame.add(this.mainPanel);

	//And show it
	this.frame.setVisible(true);
    }

}
