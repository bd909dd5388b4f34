/*
 * Swing window for setting up a deep-learning project and fusing predicted region folders. run
 * builds the frame with radio-style checkbox groups, a slider for the training percentage, and two
 * buttons whose listeners pass fixed ActionEvent instances to doAction. doAction tells those
 * events apart by identity. Fuse Regions asks for a directory, then calls RegionFusions.fuseFolder
 * on the Swing event thread for each of its subdirectories, writing into the project's
 * ORIGINALROIDIR and advancing the progress bar. Create Project prints the selected region and the
 * project directory.
 */
package dorreza.deeplearning;

import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.text.NumberFormat;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import dorreza.backend.Common;
import dorreza.backend.ProjectManager;
import dorreza.backend.RegionsManager;
import dorreza.main.Util;

public class DeeplearningPanel implements Runnable,ItemListener {

	/**
	 * Hidden rather than disposed on close, so the same frame and its fields stay alive for the
	 * panel's lifetime.
	 */
	final JFrame frame = new JFrame("DEEP LEARNING");

	/**
	 * Training percentage, starting at 30 to match the slider's initial value.
	 */
	int percentval = 30;
	private RegionsManager regionManager;
	private ProjectManager projectManager;
	private Checkbox fullImage;
	private Checkbox patchImage;

	private Checkbox imagesize256;
	private Checkbox imagesize512;

	private Checkbox trainTest;
	private Checkbox trainValTest;

	private Checkbox binaryc;
	private Checkbox multiclass;
	
	/**
	 * Sentinel events: doAction compares with ==, so only these exact instances trigger an action,
	 * whatever their id or command.
	 */
	final ActionEvent PROCESS_BUTTON_PRESSED = new ActionEvent(this,0,"Feature");
	final ActionEvent FUSE_BUTTON_PRESSED = new ActionEvent(this,0,"fuse");
	RegionFusions regionFusions;
	
	JProgressBar pbar;
	private JPanel jpbarPanel;
	
	    JFormattedTextField fusiondata;

	public DeeplearningPanel (RegionsManager regionManager, 
			ProjectManager projectManager) {
		this.regionManager = regionManager;
		this.projectManager = projectManager;
		regionFusions = new RegionFusions();
	}

	/**
	 * Records the slider value only once the user has stopped dragging, when getValueIsAdjusting
	 * is false.
	 */
	public void stateChanged(ChangeEvent e) {
		JSlider source = (JSlider) e.getSource();
		if (!source.getValueIsAdjusting()) {
		      percentval = source.getValue();
		      System.out.println(percentval);
		}
	}
	
	@Override
	public void itemStateChanged(ItemEvent e) {
	
	}
	
	@Override
	public void run() {
		frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
        frame.getContentPane().setBackground(Color.GRAY);
        frame.setSize(750, 250);
        frame.setLocationRelativeTo(null);
       
        JPanel learningP = new JPanel();
        // With a null layout, the two child panels appear only where their setBounds calls place
        // them.
        learningP.setLayout(null);
        JPanel learningJPanel = new JPanel();
        learningJPanel.setBorder(BorderFactory.createTitledBorder("Create Project"));
        
        JPanel options = new JPanel();
        options.setBorder(BorderFactory.createTitledBorder("Project Options"));
        
        // Checkboxes sharing a CheckboxGroup act as radio buttons, so one choice per group is
        // selected.
        CheckboxGroup checkboxGroup = new CheckboxGroup();
        options.setBounds(10, 5, 500, 200);
        
        JPanel fusionOptions = new JPanel();
        fusionOptions.setBorder(BorderFactory.createTitledBorder("Fusion panel"));
        fusionOptions.setBounds(505, 10, 200, 200);
        
        fullImage = new Checkbox("Full image", checkboxGroup, true);
        patchImage = new Checkbox("Patch image", checkboxGroup, false);
        options.add(new JLabel("Image type : "));
        options.add(fullImage);
        options.add(patchImage);
        
        CheckboxGroup checkboxGroup1 = new CheckboxGroup();
        options.setBounds(10, 10, 500, 200);
        
        imagesize256 = new Checkbox("256x256", checkboxGroup1, false);
        imagesize512 = new Checkbox("512x512", checkboxGroup1, true);
        options.add(new JLabel("Image size : "));
        options.add(imagesize256);
        options.add(imagesize512);
        
        CheckboxGroup splitGroup1 = new CheckboxGroup();
        options.setBounds(5, 5, 500, 200);
        trainTest = new Checkbox("train/test", splitGroup1, true);
        trainValTest = new Checkbox("train/validate/test", splitGroup1, false);
        options.add(new JLabel("Split strategy : "));
        options.add(trainTest);
        options.add(trainValTest);
        
        JPanel sliderPanel = new JPanel();
        JFormattedTextField tf = new JFormattedTextField(NumberFormat.getNumberInstance());
        tf.setPreferredSize(new Dimension(50, 20));
        tf.setText(String.valueOf(percentval));
        // Ranges from 0 to 100, starts at 30 and snaps to ticks every 5, so percentval moves in
        // steps of 5.
        JSlider percentageSlider = new JSlider(JSlider.HORIZONTAL, 0, 100, 30);
        percentageSlider.setMajorTickSpacing(5);
        percentageSlider.setSnapToTicks(true);
        percentageSlider.setPaintTicks(true);
        percentageSlider.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent event) {
                // Fires on every change, including mid-drag, and keeps the text field in step with
                // the slider.
                percentval = ((JSlider) event.getSource()).getValue();
                System.out.println(percentval);
                tf.setText(String.valueOf(percentval));
            }
        });
        sliderPanel.add(new JLabel("Training dataset (%) : "));
        sliderPanel.add(new JLabel("1"));
        sliderPanel.add(percentageSlider);
        sliderPanel.add(new JLabel("100"));
        sliderPanel.add(tf);
        options.add(sliderPanel);
        
        CheckboxGroup classificationGroup1 = new CheckboxGroup();
        // The last setBounds on options, so this is the position and size the panel keeps.
        options.setBounds(5, 10, 500, 200);
        binaryc = new Checkbox("binary", classificationGroup1, true);
        multiclass = new Checkbox("multi-class", classificationGroup1, false);
        options.add(new JLabel("Classification : "));
        options.add(binaryc);
        options.add(multiclass);
        binaryc.addItemListener(this);
        multiclass.addItemListener(this);
        
        JPanel buttonsPanel = new JPanel();
		// The bounds given here do not take effect, because buttonsPanel keeps JPanel's default
		// flow layout.
		buttonsPanel.add(addButton("Create Project", null, 25, 150, 200, 50, PROCESS_BUTTON_PRESSED));
		
		JPanel fuseButtonPanel = new JPanel();
		fuseButtonPanel.add(addButton("Fuse Regions", null, 25, 150, 200, 50, FUSE_BUTTON_PRESSED));
		jpbarPanel = new JPanel();
		pbar = new JProgressBar();
		pbar.setMinimum(0);
		pbar.setMaximum(100);
		jpbarPanel.add(pbar);
		
		fusionOptions.add(fuseButtonPanel);
		fusionOptions.add(jpbarPanel);
		
        options.add(buttonsPanel);
        learningP.add(options);
        learningP.add(fusionOptions);
        frame.add(learningP);
        frame.setVisible(true);
	}
	
	/**
	 * Sets the maximum before the value so that a value above the old maximum is not clamped.
	 */
	public void updateGui(int max, int value) {
		pbar.setMaximum(max);
		pbar.setValue(value);
	}

	public void doAction(ActionEvent event) {
		
		if (event == PROCESS_BUTTON_PRESSED) {
			System.out.println("in process button");
			System.out.println(regionManager.getSelectedRegion());
			System.out.println(projectManager.getMetaInfo().getProjectDir());
			
		}
		if (event == FUSE_BUTTON_PRESSED) {
			JFileChooser fileChooser = new JFileChooser();
			
			fileChooser.setCurrentDirectory(new File(projectManager.getMetaInfo().getProjectDir()));
			fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			fileChooser.setAcceptAllFileFilterUsed(false);

			int rVal = fileChooser.showOpenDialog(null);
			if (rVal == JFileChooser.APPROVE_OPTION) {
				File imageName = fileChooser.getSelectedFile();
				String inputDir = imageName.getAbsolutePath();
				final String[] directories = Util.getDirectories(inputDir);
				
				// Each prediction stack is resized to 2045 by 2045 and then cropped to 1401 by
				// 2045.
				final int isotropicSize = 2045;
				final int originalWidth = 1401;
				final int originalHeight = 2045;
				
				// The maximum equals the directory count, so the value i+1 means i+1 directories
				// are done.
				pbar.setMaximum(directories.length);
				pbar.setValue(0);
				
				// The whole loop runs on the event thread, where queued repaints would wait until
				// it ends; update with the bar's graphics paints the progress at once instead.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						pbar.setValue(1);
						pbar.update(pbar.getGraphics());
						for (int i=0; i<directories.length; i++) {
							// The output directory is the project's ORIGINALROIDIR and is looked
							// up again for each region.
							String ouputDir = projectManager.getProjectDirByName(Common.ORIGINALROIDIR);
							regionFusions.fuseFolder(inputDir, directories[i], ouputDir, isotropicSize,
								originalWidth, originalHeight);
							pbar.setValue(i+1);
							pbar.update(pbar.getGraphics());
						}
					}
				});
			}
		}
	}

	/**
	 * The listener captures action, so each button sends its own sentinel event to doAction.
	 */
	private JButton addButton(String label, ImageIcon icon, int x, int y, int width, int height,
			ActionEvent action) {
		JButton button = new JButton(label, icon);
		button.setFont(Common.labelFONT);
		button.setBorderPainted(false);
		button.setFocusPainted(false);
		button.setBackground(new Color(192, 192, 192));
		button.setForeground(Color.WHITE);
		button.setBounds(x, y, width, height);
		button.addActionListener(new ActionListener(){

			@Override
			public void actionPerformed(ActionEvent e) {
				doAction(action);
			}});
		return button;
	}

}
