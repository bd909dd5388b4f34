/*
 * Shows an image stack in an ImageJ window with panels for editing per-slice regions of interest.
 * A RegionsManager holds the data; handlers pass it the current slice, often with the image's
 * active selection, and call updateGui when it reports a change. updateGui pulls ROIs, names,
 * coloured regions and the selected region and ROI back into the overlays in roiOverlayList and
 * the JLists. Button and combo-box events, slice-bar changes and slice-key releases run on a
 * one-thread executor; list clicks, search typing and wheel moves refresh on their delivering
 * thread. showPanel1 must run before any refresh, as it creates the components these refreshes
 * touch.
 */
package dorreza.gui;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.gui.Roi;
import ij.gui.StackWindow;
import ij.plugin.StackReverser;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import dorreza.backend.Common;
import dorreza.backend.OverlapManager;
import dorreza.backend.Project;
import dorreza.backend.ProjectManager;
import dorreza.backend.RegionsManager;
import dorreza.backend.RoiToTiff;
import dorreza.deeplearning.DeeplearningPanel;
import dorreza.overlap.OverlapPanel;

/**
 * The window keeps the ImagePlus both in the inherited imp field and in displayImage. The handlers
 * read displayImage, mouseWheelMoved steps slices on imp, and changeStack together with
 * setImagePlus points both at a newly opened image.
 */
public class DorrezaPanel extends StackWindow {

	private static final long serialVersionUID = 1L;
	public static final int IMAGE_CANVAS_DIMENSION = 560;

	private RegionsManager regionManager;
	private ImagePlus displayImage;
	/**
	 * Opacity in percent for the result overlay; 33 becomes alpha 0.33 in overlayAlpha. That
	 * composite is computed once when the field is initialised, so changing this number later does
	 * not change the composite already set on resultOverlay.
	 */
	int overlayOpacity = 33;
	Composite overlayAlpha = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, overlayOpacity / 100f);
	private ImageOverlay resultOverlay;
	private JFrame frame;
	public final static Font FONT = new Font("Arial", Font.BOLD, 10);

	ActionEvent NEXT_BUTTON_PRESSED, PREVIOUS_BUTTON_PRESSED, SAVE_BUTTON_PRESSED;

	private JPanel projectPanel, functionsPanel, updatedRoiPanel, originalRoiPanel, othersPanel, allPanel, regionsPanel;
	private JPanel leftPanel, rightPanel, translatePanel, slicePanel;
	private JScrollPane scrollPanel, regionScrollPanel, orJScrollPane;

	/**
	 * Tasks queued here run one at a time, in submission order, on a single worker thread, so two
	 * queued button presses or slice changes never reach the RegionsManager at the same moment;
	 * dispose shuts it down.
	 */
	private final ExecutorService exec = Executors.newFixedThreadPool(1);
	private final CustomCanvas canvas;
	/**
	 * Overlays by key: "overlap", "region" and "markers" are added in the constructor, plus one
	 * for each key from getColoredKeys. The combo-box handlers look up "red", "green", "cyan",
	 * "blue" and "magenta", so those keys have to be among the coloured keys or the lookup yields
	 * null.
	 */
	private Map<String, RoiListOverlay> roiOverlayList;
	private RegionsManager regionsManager;
	/**
	 * Half-transparent source-over composite shared by every RoiListOverlay created here, so ROIs
	 * are drawn at 50 percent opacity over the image.
	 */
	final Composite transparency050 = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f);
	private JButton addButton, removeButton, updateButton, notButton, orButton, xorButton, copyRoi, copyPrevSLice,
			clearAllRoi, andButton, mirrorRight, mirrorLeft, addRegion, removeRegion, masksToTiff, changeStack,
			deepLearningButton, overlapPanelButton, settingButton, xposTranslate, scaleButton, applyAllSlice, yposTranslate,
			applyCurrentSlice;
	private JLabel selectedRegion, selectedRoi;
	private ProjectManager projectManager;
	private JTextField xtranslateField, ytranslateField, xscale, yscale;
	private JTextArea searchField;
	/**
	 * Each map holds one list: exampleList under "region" for the current slice's ROI names and
	 * regionsList under "regions" for region names; originalList below likewise uses "region" for
	 * the model ROIs.
	 */
	private Map<String, JList> exampleList, regionsList;
	private DeeplearningPanel deepLearningPanel;
	private OverlapPanel overlapGui;
	private SettingPanel settingsGui;
	private JComboBox redComboBox, greenComboBox, blueComboBox, cyanComboBox, magentaComboBox, pinkComboBox;
	private Map<String, JList> originalList;
	private boolean update;
	boolean hyperStack;
	/**
	 * Project metadata taken from the manager; its directory map supplies the folders for region
	 * files, slices and exports.
	 */
	Project project;
	private OverlapManager overlapManager;

	/**
	 * Builds overlays, lists and the layout for imp, using the manager's project metadata. Java
	 * runs the field initialisers, including listener and the three mouse listeners, right after
	 * the super call returns, so they are already set when the lists and buttons are wired below.
	 */
	public DorrezaPanel(ImagePlus imp, ProjectManager manager) {

		super(imp, new CustomCanvas(imp));
		canvas = (CustomCanvas) this.getCanvas();
		this.displayImage = imp;
		this.projectManager = manager;
		this.project = this.projectManager.getMetaInfo();
		this.exampleList = new HashMap<String, JList>();

		this.regionsList = new HashMap<String, JList>();
		this.originalList = new HashMap<String, JList>();

		roiOverlayList = new HashMap<String, RoiListOverlay>();
		// The usable screen is taken as 200 pixels smaller in each direction; on a 1920 by 1080
		// screen that is 1720 by 880, which the two zoom loops below use as their reference.
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		double screenWidth = screenSize.getWidth() - 200;
		double screenHeight = screenSize.getHeight() - 200;
		RoiListOverlay roiOverlapOverlay = new RoiListOverlay();
		roiOverlapOverlay.setComposite(this.transparency050);
		((OverlayedImageCanvas) this.ic).addOverlay(roiOverlapOverlay);

		this.roiOverlayList.put("overlap", roiOverlapOverlay);

		// The "overlap" overlay is put in roiOverlayList before the OverlapManager is built from
		// that map; the remaining overlays go into the same map object afterwards.
		this.regionManager = new RegionsManager(imp, manager);
		this.overlapManager = new OverlapManager(this.regionManager, imp, this.roiOverlayList);

		RoiListOverlay roiOverlay = new RoiListOverlay();
		roiOverlay.setComposite(this.transparency050);
		((OverlayedImageCanvas) this.ic).addOverlay(roiOverlay);
		this.roiOverlayList.put("region", roiOverlay);

		RoiListOverlay roiOverlayMarkers = new RoiListOverlay();
		roiOverlayMarkers.setComposite(this.transparency050);
		((OverlayedImageCanvas) this.ic).addOverlay(roiOverlayMarkers);
		this.roiOverlayList.put("markers", roiOverlayMarkers);
		// Each list comes from model() and gets its own listener: clicks on the updated-ROI list
		// select that ROI, clicks on the regions list load a region, and clicks on the model-ROI
		// list select the original ROI.
		JList current = model();
		this.exampleList.put("region", current);
		this.exampleList.get("region").addMouseListener(mouseListener);
		this.regionsList.put("regions", model());
		this.regionsList.get("regions").addMouseListener(regionsListener);
		this.originalList.put("region", model());
		this.originalList.get("region").addMouseListener(originalListener);

		// multi colored labels
		addColoredLabels();
		// zoom the canvas to fit the screen
		while (((this.ic.getWidth() < screenWidth / 2) || (this.ic.getHeight() < screenHeight / 2))
				&& (this.ic.getMagnification() < 16)) {
			// Zoom in step by step while the canvas is narrower or shorter than half the usable
			// screen and magnification is below 16. With 1720 by 880 usable, a 400 by 300 canvas
			// keeps zooming until it is at least 860 wide and 440 high. If a zoomIn leaves the
			// width unchanged, that step is undone and the loop ends, so a zoom that cannot grow
			// the canvas does not spin forever.
			int canvasWidth = this.ic.getWidth();
			this.ic.zoomIn(0, 0);
			if (canvasWidth == this.ic.getWidth()) {
				this.ic.zoomOut(0, 0);
				break;
			}
		}

		while (((this.ic.getWidth() > 0.75 * screenWidth) || (this.ic.getHeight() > 0.75 * screenHeight))
				&& this.ic.getMagnification() > 1 / 72.0) {
			// Then zoom out while either side exceeds 75 percent of the usable screen (1290 by 660
			// in the example) and magnification is above 1/72, again undoing and stopping on a
			// step that does not change the width.
			int canvasWidth = this.ic.getWidth();
			this.ic.zoomOut(0, 0);
			if (canvasWidth == this.ic.getWidth()) {
				this.ic.zoomIn(0, 0);
				break;
			}
		}

		// Clears the components StackWindow placed in the window so showPanel1 can lay out its own
		// panels; the canvas and, when present, the slice selector are added again inside
		// allPanel.
		removeAll();
		setTitle("Neuron mask organiser (NeMO)");

		// Added after the ROI overlays, with the 0.33 alpha held in overlayAlpha.
		this.resultOverlay = new ImageOverlay();
		this.resultOverlay.setComposite(this.overlayAlpha);
		((OverlayedImageCanvas) this.ic).addOverlay(this.resultOverlay);

		// The slice bar may be absent; when present it starts at the image's current slice and
		// each change queues a refresh on the executor.
		if (this.sliceSelector != null) {
			this.sliceSelector.setValue(imp.getCurrentSlice());
			this.sliceSelector.addAdjustmentListener(new AdjustmentListener() {

				@Override
				public void adjustmentValueChanged(final AdjustmentEvent e) {
					DorrezaPanel.this.exec.submit(new Runnable() {

						@Override
						public void run() {

							System.out.println("in slice");
							if (e.getSource() == DorrezaPanel.this.sliceSelector) {
								// Clears the active selection so a ROI drawn on the previous slice
								// is not applied by a later button press to the new slice; then
								// the lists, overlays and overlap panel are refreshed for the
								// slice now shown.
								DorrezaPanel.this.displayImage.killRoi();
								System.out.println(e.getValue());
								DorrezaPanel.this.sliceSelector.setValue(e.getValue());
								DorrezaPanel.this.updateGui();
								DorrezaPanel.this.updateOverlapPanel();
								DorrezaPanel.this.repaintAll();
							}
						}
					});

				}

			});
		}

		// Reacts on key release only; keyTyped and keyPressed do nothing. The refresh is queued on
		// the executor like the other handlers.
		KeyListener keyListener = new KeyListener() {

			@Override
			public void keyTyped(KeyEvent e) {
			}

			@Override
			public void keyReleased(final KeyEvent e) {
				DorrezaPanel.this.exec.submit(new Runnable() {

					@Override
					public void run() {

						// keys that change the displayed slice
						if ((e.getKeyCode() == KeyEvent.VK_LEFT) || (e.getKeyCode() == KeyEvent.VK_RIGHT)
								|| (e.getKeyCode() == KeyEvent.VK_LESS) || (e.getKeyCode() == KeyEvent.VK_GREATER) || (e.getKeyCode() == KeyEvent.VK_COMMA)
								|| (e.getKeyCode() == KeyEvent.VK_PERIOD) || (e.getKeyCode() == KeyEvent.VK_UP)
								|| (e.getKeyCode() == KeyEvent.VK_DOWN)) {
							// Same refresh as the slice bar: drop the selection, reload the
							// slice's ROIs and lists, update the overlap panel and repaint.
							DorrezaPanel.this.displayImage.killRoi();
							DorrezaPanel.this.updateGui();
							DorrezaPanel.this.updateOverlapPanel();
							DorrezaPanel.this.repaintAll();
						}
					}
				});
			}

			@Override
			public void keyPressed(KeyEvent e) {
			}
		};
		// Registered on both the window and the canvas so the refresh fires whichever of them has
		// keyboard focus.
		this.addKeyListener(keyListener);
		this.canvas.addKeyListener(keyListener);
		this.setSliceSelectorEnabled(true);

		showPanel1();
	}

	/**
	 * Enables or disables the slice bar; does nothing when the window has none.
	 */
	public void setSliceSelectorEnabled(boolean b) {
		if (this.sliceSelector != null) {
			this.sliceSelector.setEnabled(b);
		}
	}

	/**
	 * Re-validates the layout and repaints the panels and canvas. It dereferences panels created
	 * in showPanel1, so calling it before showPanel1 throws a NullPointerException.
	 */
	public void repaintAll() {
		this.invalidate();
		this.validate();
		this.functionsPanel.repaint();
		this.leftPanel.repaint();
		this.getCanvas().repaint();
		this.regionsPanel.repaint();
		this.updatedRoiPanel.repaint();
		this.regionsPanel.repaint();
		this.rightPanel.repaint();
		this.allPanel.repaint();
	}

	private void createColoredRegions() {
	}

	/**
	 * Creates every button, text field, label and combo box, wires them to the shared listener,
	 * arranges them in nested GridBag panels, puts the result in the window and then schedules a
	 * delayed refresh.
	 */
	private void showPanel1() {

		this.allPanel = new JPanel();

		this.addButton = new JButton("add roi");
		this.copyRoi = new JButton("copy next slice");
		this.copyPrevSLice = new JButton("copy prev. slice");
		this.clearAllRoi = new JButton("clear rois");
		this.removeButton = new JButton("remove roi");
		this.updateButton = new JButton("update roi");
		this.mirrorRight = new JButton("mirror right");
		this.mirrorLeft = new JButton("mirror left");
		this.addRegion = new JButton("add region");
		this.removeRegion = new JButton("remove region");
		this.masksToTiff = new JButton("masks to tiff");
		this.changeStack = new JButton("change stack");

		this.orButton = new JButton("or");
		this.notButton = new JButton("not");
		this.andButton = new JButton("and");
		this.xorButton = new JButton("xor");
		this.deepLearningButton = new JButton("open DL panel");
		this.overlapPanelButton = new JButton("open overlap panel");
		this.scaleButton = new JButton("scale");

		this.xposTranslate = new JButton("translate X");
		this.applyAllSlice = new JButton("apply all");
		this.yposTranslate = new JButton("translate Y");
		this.applyCurrentSlice = new JButton("apply current");

		// Translate fields start at 0.0 and scale fields at 1.0. The listener parses them with
		// Double.parseDouble, so text that is not a number throws inside the queued task and the
		// manager is not called.
		this.xtranslateField = new JTextField("0.0", 3);
		this.ytranslateField = new JTextField("0.0", 3);
		this.xscale = new JTextField("1.0", 3);
		this.yscale = new JTextField("1.0", 3);

		this.searchField = new JTextArea("");
		this.searchField.setColumns(4);
		this.searchField.setBackground(Color.WHITE);
		// Typing or deleting in the search box passes the whole text to the manager and rebuilds
		// the regions list; changedUpdate stays empty because a plain text document fires it only
		// for attribute changes.
		this.searchField.getDocument().addDocumentListener(new DocumentListener() {

			@Override
			public void changedUpdate(DocumentEvent arg0) {
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				try {
					updateSearchText(e);
				} catch (BadLocationException e1) {
					e1.printStackTrace();
				}

			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				try {
					updateSearchText(e);
				} catch (BadLocationException e1) {
					e1.printStackTrace();
				}
			}

		});
		// The labels show "--" until the manager reports a selected region or ROI; updatLabel
		// applies the same rule on each refresh.
		if (this.regionManager.getSelectedRegion() != null) {
			this.selectedRegion = new JLabel(this.regionManager.getSelectedRegion());
		} else {
			this.selectedRegion = new JLabel("--");
		}

		if (this.regionManager.getSelectedRoi() != null) {
			this.selectedRoi = new JLabel(this.regionManager.getSelectedRoi());
		} else {
			this.selectedRoi = new JLabel("--");
		}

		// Must run before the colour panel is filled below, since it creates the five combo boxes;
		// adding a null component to a container throws.
		udateColoredChannels();

		this.settingButton = new JButton("Settings");

		// One shared listener handles every button and combo box, choosing the action by comparing
		// the event source with each field.
		this.settingButton.addActionListener(this.listener);
		this.addButton.addActionListener(this.listener);
		this.removeButton.addActionListener(this.listener);
		this.updateButton.addActionListener(this.listener);
		this.mirrorRight.addActionListener(this.listener);
		this.mirrorLeft.addActionListener(this.listener);
		this.xposTranslate.addActionListener(this.listener);
		this.applyAllSlice.addActionListener(this.listener);
		this.yposTranslate.addActionListener(this.listener);
		this.copyRoi.addActionListener(this.listener);
		this.clearAllRoi.addActionListener(this.listener);
		this.copyPrevSLice.addActionListener(this.listener);
		this.applyCurrentSlice.addActionListener(this.listener);

		this.notButton.addActionListener(this.listener);
		this.orButton.addActionListener(this.listener);
		this.xorButton.addActionListener(this.listener);
		this.andButton.addActionListener(this.listener);
		this.addRegion.addActionListener(this.listener);
		this.removeRegion.addActionListener(this.listener);
		this.masksToTiff.addActionListener(this.listener);
		this.scaleButton.addActionListener(this.listener);
		this.changeStack.addActionListener(this.listener);
		this.deepLearningButton.addActionListener(this.listener);
		this.overlapPanelButton.addActionListener(this.listener);

		this.slicePanel = new JPanel();
		this.slicePanel.setBorder(BorderFactory.createTitledBorder("Color channels"));
		GridBagLayout sliceLayout = new GridBagLayout();
		this.slicePanel.setLayout(sliceLayout);
		GridBagConstraints sliceConstraints = new GridBagConstraints();

		sliceConstraints.anchor = GridBagConstraints.NORTHWEST;
		sliceConstraints.fill = GridBagConstraints.HORIZONTAL;
		sliceConstraints.gridwidth = 1;
		sliceConstraints.gridheight = 1;
		sliceConstraints.gridx = 0;
		sliceConstraints.gridy = 0;
		sliceConstraints.insets = new Insets(5, 5, 6, 6);
		this.slicePanel.add(this.greenComboBox, sliceConstraints);
		sliceConstraints.gridy++;
		this.slicePanel.add(this.redComboBox, sliceConstraints);
		sliceConstraints.gridy++;
		this.slicePanel.add(this.magentaComboBox, sliceConstraints);
		sliceConstraints.gridy++;
		this.slicePanel.add(this.cyanComboBox, sliceConstraints);
		sliceConstraints.gridy++;
		this.slicePanel.add(this.blueComboBox, sliceConstraints);
		sliceConstraints.gridy++;

		this.othersPanel = new JPanel();
		this.othersPanel.setBorder(BorderFactory.createTitledBorder("Others"));
		GridBagLayout othersLayout = new GridBagLayout();
		this.othersPanel.setLayout(othersLayout);
		GridBagConstraints othersConstraints = new GridBagConstraints();

		othersConstraints.anchor = GridBagConstraints.NORTHWEST;
		othersConstraints.fill = GridBagConstraints.HORIZONTAL;
		othersConstraints.gridwidth = 1;
		othersConstraints.gridheight = 1;
		othersConstraints.gridx = 0;
		othersConstraints.gridy = 0;
		othersConstraints.insets = new Insets(5, 5, 6, 6);
		this.othersPanel.add(this.addRegion, othersConstraints);
		othersConstraints.gridx++;
		this.othersPanel.add(this.removeRegion, othersConstraints);
		// These steps move to column 0 of the next row: after removeRegion gridx is 1, minus 2
		// gives -1, and the increment after gridy++ gives 0. The other panels repeat the pattern,
		// where gridx is 2 before the subtraction.
		othersConstraints.gridx -= 2;
		othersConstraints.gridy++;
		othersConstraints.gridx++;
		this.othersPanel.add(this.masksToTiff, othersConstraints);
		othersConstraints.gridx++;
		this.othersPanel.add(this.changeStack, othersConstraints);
		othersConstraints.gridx -= 2;
		othersConstraints.gridy++;
		othersConstraints.gridx++;
		this.othersPanel.add(this.overlapPanelButton, othersConstraints);
		othersConstraints.gridx++;
		this.othersPanel.add(this.deepLearningButton, othersConstraints);

		this.projectPanel = new JPanel();
		this.projectPanel.setBorder(BorderFactory.createTitledBorder("Project panel"));
		GridBagLayout projectLayout = new GridBagLayout();
		this.projectPanel.setLayout(projectLayout);
		GridBagConstraints projectConstraints = new GridBagConstraints();

		projectConstraints.anchor = GridBagConstraints.NORTHWEST;
		projectConstraints.fill = GridBagConstraints.HORIZONTAL;
		projectConstraints.gridwidth = 1;
		projectConstraints.gridheight = 1;
		projectConstraints.gridx = 0;
		projectConstraints.gridy = 0;
		projectConstraints.insets = new Insets(5, 5, 6, 6);
		// Traced positions: Settings at (0,0), the region caption and label at (0,1) and (1,1),
		// the ROI caption and label at (0,2) and (1,2); the constraint moves after the last add
		// place nothing.
		this.projectPanel.add(this.settingButton, projectConstraints);
		projectConstraints.gridy++;
		this.projectPanel.add(new JLabel("Selected region: "), projectConstraints);
		projectConstraints.gridx++;
		this.projectPanel.add(this.selectedRegion, projectConstraints);
		projectConstraints.gridx++;
		projectConstraints.gridy++;
		projectConstraints.gridx -= 2;
		this.projectPanel.add(new JLabel("Selected roi: "), projectConstraints);
		projectConstraints.gridx++;
		this.projectPanel.add(this.selectedRoi, projectConstraints);
		projectConstraints.gridy++;
		projectConstraints.gridx++;
		projectConstraints.gridy++;
		projectConstraints.gridx -= 2;

		this.translatePanel = new JPanel();
		this.translatePanel.setBorder(BorderFactory.createTitledBorder("Translate & scale"));
		GridBagLayout translateLayout = new GridBagLayout();
		this.translatePanel.setLayout(translateLayout);
		GridBagConstraints translateConstraints = new GridBagConstraints();

		translateConstraints.anchor = GridBagConstraints.NORTHWEST;
		translateConstraints.fill = GridBagConstraints.HORIZONTAL;
		translateConstraints.gridwidth = 1;
		translateConstraints.gridheight = 1;
		translateConstraints.gridx = 0;
		translateConstraints.gridy = 0;
		translateConstraints.insets = new Insets(5, 5, 6, 6);
		// Grid positions: X field and button in row 0, Y field and button in row 1, then X scale,
		// Y scale and the scale button in row 2.
		this.translatePanel.add(this.xtranslateField, translateConstraints);
		translateConstraints.gridx++;
		this.translatePanel.add(this.xposTranslate, translateConstraints);
		translateConstraints.gridx++;
		translateConstraints.gridy++;
		translateConstraints.gridx -= 2;
		this.translatePanel.add(this.ytranslateField, translateConstraints);
		translateConstraints.gridx++;
		this.translatePanel.add(this.yposTranslate, translateConstraints);
		translateConstraints.gridx++;
		translateConstraints.gridy++;
		translateConstraints.gridx -= 2;
		this.translatePanel.add(this.xscale, translateConstraints);
		translateConstraints.gridx++;
		this.translatePanel.add(this.yscale, translateConstraints);
		translateConstraints.gridx++;
		this.translatePanel.add(this.scaleButton, translateConstraints);

		this.functionsPanel = new JPanel();
		this.functionsPanel.setBorder(BorderFactory.createTitledBorder("Roi's functions"));
		GridBagLayout regionLayout = new GridBagLayout();
		this.functionsPanel.setLayout(regionLayout);
		GridBagConstraints functionConstraints = new GridBagConstraints();

		functionConstraints.anchor = GridBagConstraints.NORTHWEST;
		functionConstraints.fill = GridBagConstraints.HORIZONTAL;
		functionConstraints.gridwidth = 1;
		functionConstraints.gridheight = 1;
		functionConstraints.gridx = 0;
		functionConstraints.gridy = 0;
		functionConstraints.insets = new Insets(5, 5, 6, 6);
		// Two buttons per row over six rows: and/or, xor/not, add/update, remove/clear, mirror
		// left/right, copy previous/next.
		this.functionsPanel.add(this.andButton, functionConstraints);
		functionConstraints.gridx++;
		this.functionsPanel.add(this.orButton, functionConstraints);
		functionConstraints.gridx++;
		functionConstraints.gridy++;
		functionConstraints.gridx -= 2;
		this.functionsPanel.add(this.xorButton, functionConstraints);
		functionConstraints.gridx++;
		this.functionsPanel.add(this.notButton, functionConstraints);
		functionConstraints.gridx++;
		functionConstraints.gridy++;
		functionConstraints.gridx -= 2;
		this.functionsPanel.add(this.addButton, functionConstraints);
		functionConstraints.gridx++;
		this.functionsPanel.add(this.updateButton, functionConstraints);
		functionConstraints.gridx++;
		functionConstraints.gridy++;
		functionConstraints.gridx -= 2;
		this.functionsPanel.add(this.removeButton, functionConstraints);
		functionConstraints.gridx++;
		this.functionsPanel.add(this.clearAllRoi, functionConstraints);
		functionConstraints.gridx++;
		functionConstraints.gridy++;
		functionConstraints.gridx -= 2;
		this.functionsPanel.add(this.mirrorLeft, functionConstraints);
		functionConstraints.gridx++;
		this.functionsPanel.add(this.mirrorRight, functionConstraints);
		functionConstraints.gridx++;
		functionConstraints.gridy++;
		functionConstraints.gridx -= 2;
		this.functionsPanel.add(this.copyPrevSLice, functionConstraints);
		functionConstraints.gridx++;
		this.functionsPanel.add(this.copyRoi, functionConstraints);

		this.regionsPanel = new JPanel();
		this.regionsPanel.setBorder(BorderFactory.createTitledBorder("Regions panel"));
		GridBagLayout regionAnnotations = new GridBagLayout();
		this.regionsPanel.setLayout(regionAnnotations);
		GridBagConstraints regionConstraints = new GridBagConstraints();

		regionConstraints.anchor = GridBagConstraints.NORTHWEST;
		regionConstraints.fill = GridBagConstraints.HORIZONTAL;
		regionConstraints.gridwidth = 1;
		regionConstraints.gridheight = 1;
		// GridBag adds ipadx and ipady to a component's minimum size, so the search row and the
		// regions list each get 230 extra pixels of width and 50 of height.
		regionConstraints.ipady = 50;
		regionConstraints.ipadx = 230;
		regionConstraints.gridx = 0;
		regionConstraints.gridy = 0;
		regionConstraints.insets = new Insets(5, 5, 6, 6);
		// searchPanel keeps JPanel's default FlowLayout, which ignores the GridBag constraints
		// passed to its add calls, so the label and text area simply sit side by side in order.
		JPanel searchPanel = new JPanel();
		GridBagConstraints searchConstraints = new GridBagConstraints();
		searchConstraints.anchor = GridBagConstraints.NORTHWEST;
		searchConstraints.fill = GridBagConstraints.HORIZONTAL;
		searchConstraints.gridwidth = 1;
		searchConstraints.gridheight = 1;
		searchConstraints.ipady = 0;
		searchConstraints.ipadx = 0;
		searchConstraints.gridx = 0;
		searchConstraints.gridy = 0;
		searchPanel.add(new JLabel("Search: "), searchConstraints);

		searchConstraints.gridx++;
		searchPanel.add(this.searchField, searchConstraints);

		this.regionsPanel.add(searchPanel, regionConstraints);
		regionConstraints.gridy++;

		this.regionsPanel.add(this.regionsList.get("regions"), regionConstraints);

		// The scroll pane's minimum size is the regions panel's preferred size at this point, so
		// the GridBag parent will not shrink it below that; horizontal scrolling is turned off.
		this.regionScrollPanel = new JScrollPane(this.regionsPanel);
		this.regionScrollPanel.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		Dimension d = this.regionsPanel.getPreferredSize();
		this.regionScrollPanel.setMinimumSize(d);

		this.updatedRoiPanel = new JPanel();
		this.updatedRoiPanel.setBorder(BorderFactory.createTitledBorder("Updated rois"));
		GridBagLayout boxAnnotation = new GridBagLayout();
		this.updatedRoiPanel.setLayout(boxAnnotation);
		GridBagConstraints roiPanelConstraints = new GridBagConstraints();

		roiPanelConstraints.anchor = GridBagConstraints.NORTHWEST;
		roiPanelConstraints.fill = GridBagConstraints.HORIZONTAL;
		roiPanelConstraints.gridwidth = 1;
		// ipady 100 and ipadx 230 give the updated-ROI list 100 extra pixels of height and 230 of
		// width over its minimum.
		roiPanelConstraints.ipady = 100;
		roiPanelConstraints.ipadx = 230;
		roiPanelConstraints.gridheight = 1;
		roiPanelConstraints.gridx = 0;
		roiPanelConstraints.gridy = 0;
		this.updatedRoiPanel.add(this.exampleList.get("region"), roiPanelConstraints);
		roiPanelConstraints.gridy++;

		this.scrollPanel = new JScrollPane(this.updatedRoiPanel);
		this.scrollPanel.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		this.scrollPanel.setMinimumSize(this.updatedRoiPanel.getPreferredSize());

		this.originalRoiPanel = new JPanel();
		this.originalRoiPanel.setBorder(BorderFactory.createTitledBorder("Model rois"));
		GridBagLayout roiAnnotation = new GridBagLayout();
		this.originalRoiPanel.setLayout(roiAnnotation);
		GridBagConstraints originalPanelConstraints = new GridBagConstraints();

		originalPanelConstraints.anchor = GridBagConstraints.NORTHWEST;
		originalPanelConstraints.fill = GridBagConstraints.HORIZONTAL;
		originalPanelConstraints.gridwidth = 1;
		originalPanelConstraints.ipady = 100;
		originalPanelConstraints.ipadx = 230;
		originalPanelConstraints.gridheight = 1;
		originalPanelConstraints.gridx = 0;
		originalPanelConstraints.gridy = 0;
		this.originalRoiPanel.add(this.originalList.get("region"), originalPanelConstraints);
		originalPanelConstraints.gridy++;

		this.orJScrollPane = new JScrollPane(this.originalRoiPanel);
		this.orJScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		this.orJScrollPane.setMinimumSize(this.originalRoiPanel.getPreferredSize());

		// Left column, top to bottom: project panel, scrollable regions panel, colour channels,
		// other actions.
		this.leftPanel = new JPanel();
		GridBagLayout leftLayout = new GridBagLayout();
		GridBagConstraints leftConstraints = new GridBagConstraints();

		leftConstraints.anchor = GridBagConstraints.NORTHWEST;
		leftConstraints.fill = GridBagConstraints.HORIZONTAL;
		leftConstraints.gridwidth = 1;
		leftConstraints.gridheight = 1;
		leftConstraints.gridx = 0;
		leftConstraints.gridy = 0;

		this.leftPanel.setLayout(leftLayout);
		this.leftPanel.add(this.projectPanel, leftConstraints);
		leftConstraints.gridy++;

		this.leftPanel.add(this.regionScrollPanel, leftConstraints);
		leftConstraints.gridy++;

		this.leftPanel.add(this.slicePanel, leftConstraints);
		leftConstraints.gridy++;

		this.leftPanel.add(this.othersPanel, leftConstraints);
		leftConstraints.gridy++;

		// Right column, top to bottom: translate and scale, ROI functions, model ROIs, updated
		// ROIs.
		this.rightPanel = new JPanel();
		GridBagLayout rightLayout = new GridBagLayout();
		GridBagConstraints rightConstraints = new GridBagConstraints();

		rightConstraints.anchor = GridBagConstraints.NORTHWEST;
		rightConstraints.fill = GridBagConstraints.HORIZONTAL;
		rightConstraints.gridwidth = 1;
		rightConstraints.gridheight = 1;
		rightConstraints.gridx = 0;
		rightConstraints.gridy = 0;

		this.rightPanel.setLayout(rightLayout);
		this.rightPanel.add(this.translatePanel, rightConstraints);
		rightConstraints.gridy++;

		this.rightPanel.add(this.functionsPanel, rightConstraints);
		rightConstraints.gridy++;

		this.rightPanel.add(this.orJScrollPane, rightConstraints);
		rightConstraints.gridy++;

		this.rightPanel.add(this.scrollPanel, rightConstraints);
		rightConstraints.gridy++;

		GridBagLayout layout = new GridBagLayout();

		GridBagConstraints constraints = new GridBagConstraints();

		// Outer grid: left column at x 0 spanning two rows, canvas at x 1, right column at x 2
		// anchored top right. Only the canvas has weight 1 while every other cell has weight 0, so
		// it takes all extra space when the window is resized.
		constraints.anchor = GridBagConstraints.NORTHWEST;
		constraints.fill = GridBagConstraints.BOTH;
		constraints.gridwidth = 1;
		constraints.gridheight = 2;
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.weightx = 0d;
		constraints.weighty = 0d;
		this.allPanel.setLayout(layout);
		this.allPanel.add(this.leftPanel, constraints);
		constraints.gridx++;

		constraints.weightx = 1d;
		constraints.weighty = 1d;
		constraints.gridheight = 2;
		this.allPanel.add(this.canvas, constraints);
		constraints.gridy++;

		// The slice bar goes into row 1 of the canvas column with no weight.
		constraints.weightx = 0d;
		constraints.weighty = 0d;
		if (this.sliceSelector != null)
			this.allPanel.add(this.sliceSelector, constraints);

		constraints.gridy--;
		constraints.gridx++;
		constraints.anchor = GridBagConstraints.NORTHEAST;
		constraints.weightx = 0d;
		constraints.weighty = 0d;
		constraints.gridheight = 1;
		constraints.gridwidth = 1;
		this.allPanel.add(this.rightPanel, constraints);
		constraints.gridy++;

		GridBagLayout wingb = new GridBagLayout();
		GridBagConstraints winc = new GridBagConstraints();
		winc.anchor = GridBagConstraints.NORTHWEST;
		winc.fill = GridBagConstraints.BOTH;
		winc.weightx = 1;
		winc.weighty = 1;
		setLayout(wingb);
		add(this.allPanel, winc);

		// When IJ.isJava18() is true, waits 50 ms, packs the window to its preferred size, forbids
		// shrinking below it and fills it for the current slice.
		if (IJ.isJava18()) {
			IJ.wait(50);
			pack();
			setMinimumSize(getPreferredSize());
			this.updateGui();
			this.repaintAll();
		}

		// Keeps the canvas's drawing area equal to its bounds whenever the layout resizes it.
		this.canvas.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent ce) {
				Rectangle r = DorrezaPanel.this.canvas.getBounds();
				DorrezaPanel.this.canvas.setDstDimensions(r.width, r.height);
			}
		});

		// One-shot refresh 200 ms after layout, run on the timer's own thread; cancel ends that
		// thread after the single run.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				DorrezaPanel.this.updateGui();
				DorrezaPanel.this.repaintAll();
				timer.cancel();
			}
		}, 200);

	}

	/**
	 * The overlap panel exists only after its button has been pressed; until then slice changes do
	 * not touch it.
	 */
	private void updateOverlapPanel() {
		if (this.overlapGui != null)
			this.overlapGui.updateSlice();
	}

	/**
	 * Creates one half-transparent overlay for each coloured key the manager reports at
	 * construction and stores it under that key; updateColoredLabels and the combo-box handlers
	 * later fill these overlays.
	 */
	private void addColoredLabels() {

		for (String key : this.regionManager.getColoredKeys()) {
			RoiListOverlay roiOverlay = new RoiListOverlay();
			roiOverlay.setComposite(this.transparency050);
			((OverlayedImageCanvas) this.ic).addOverlay(roiOverlay);
			this.roiOverlayList.put(key, roiOverlay);
		}
	}

	/**
	 * Reads the full current text rather than the change, so typing "ab" calls setSearchRegion
	 * with "a" and then with "ab"; the regions list is then rebuilt from getRegions.
	 */
	private void updateSearchText(DocumentEvent e) throws BadLocationException {
		Document doc = e.getDocument();
		String searchText = doc.getText(0, doc.getLength());
		System.out.println();
		this.regionManager.setSearchRegion(searchText);
		this.updateRegionsLists();

	}

	/**
	 * For each active coloured key, loads that colour's ROIs on the current slice and sets the
	 * overlay's colour and contents. Only keys created by addColoredLabels have overlays, so an
	 * active key added later would make get return null here.
	 */
	private void updateColoredLabels() {

		for (String key : this.regionManager.getActiveColoredKeys()) {

			List<Roi> rois = this.regionManager.getColoredRois(key,
					this.displayImage.getCurrentSlice());
			this.roiOverlayList.get(key).setColor(this.regionManager.getColor(key));
			this.roiOverlayList.get(key).setRoi(rois);

		}

	}

	/**
	 * Refreshes the two selection labels, showing "--" when the manager has no selected region or
	 * ROI.
	 */
	private void updatLabel() {
		if (this.regionManager.getSelectedRegion() != null) {
			this.selectedRegion.setText(this.regionManager.getSelectedRegion());
		} else {
			this.selectedRegion.setText("--");
		}

		if (this.regionManager.getSelectedRoi() != null) {
			this.selectedRoi.setText(this.regionManager.getSelectedRoi());
		} else {
			this.selectedRoi.setText("--");
		}

	}

	/**
	 * Every branch runs on the executor. ROI operations take the current slice from displayImage
	 * and call updateGui only when the manager returns true, so a refused operation leaves the
	 * display as it was.
	 */
	private ActionListener listener = new ActionListener() {

		@Override
		public void actionPerformed(final ActionEvent e) {

			DorrezaPanel.this.exec.execute(new Runnable() {

				@Override
				public void run() {

					if (e.getSource() == DorrezaPanel.this.addButton) {

						// Add, remove and update need an active selection and return quietly
						// without one; the selection is cleared before the manager call, and the
						// Roi object read here is what the manager receives.
						Roi r = DorrezaPanel.this.displayImage.getRoi();
						if (r == null) {
							return;
						}

						DorrezaPanel.this.displayImage.killRoi();
						if (DorrezaPanel.this.regionManager.addRoi(r, DorrezaPanel.this.displayImage.getCurrentSlice(),
								DorrezaPanel.this.displayImage)) {
							DorrezaPanel.this.updateGui();
						}

					} else if (e.getSource() == DorrezaPanel.this.removeButton) {

						Roi r = DorrezaPanel.this.displayImage.getRoi();
						if (r == null) {
							return;
						}

						DorrezaPanel.this.displayImage.killRoi();
						if (DorrezaPanel.this.regionManager.deleteRoi(r,
								DorrezaPanel.this.displayImage.getCurrentSlice())) {
							DorrezaPanel.this.updateGui();
						}

					} else if (e.getSource() == DorrezaPanel.this.updateButton) {

						Roi r = DorrezaPanel.this.displayImage.getRoi();
						if (r == null) {
							return;
						}

						DorrezaPanel.this.displayImage.killRoi();
						if (DorrezaPanel.this.regionManager.updateRoi(r,
								DorrezaPanel.this.displayImage.getCurrentSlice())) {
							DorrezaPanel.this.updateGui();
						}

					} else if (e.getSource() == DorrezaPanel.this.xposTranslate) {

						// Translates by the X field's value on the current slice; a field value of
						// 2.5 passes 2.5.
						String input = DorrezaPanel.this.xtranslateField.getText();
						double value = Double.parseDouble(input);
						if (DorrezaPanel.this.regionManager.translateX(value,
								DorrezaPanel.this.displayImage.getCurrentSlice())) {
							DorrezaPanel.this.updateGui();
						}

					}

					else if (e.getSource() == DorrezaPanel.this.applyAllSlice) {

						// Uses the X field with its sign flipped: a field value of 2.5 calls
						// translateX with -2.5 on the current slice.
						String input = DorrezaPanel.this.xtranslateField.getText();
						double value = Double.parseDouble(input);
						if (DorrezaPanel.this.regionManager.translateX(-1 * value,
								DorrezaPanel.this.displayImage.getCurrentSlice())) {
							DorrezaPanel.this.updateGui();
						}

					} else if (e.getSource() == DorrezaPanel.this.yposTranslate) {

						String input = DorrezaPanel.this.ytranslateField.getText();
						double value = Double.parseDouble(input);
						if (DorrezaPanel.this.regionManager.translateY(value,
								DorrezaPanel.this.displayImage.getCurrentSlice())) {
							DorrezaPanel.this.updateGui();
						}

					}

					else if (e.getSource() == DorrezaPanel.this.applyCurrentSlice) {

						// Uses the Y field with its sign flipped: a field value of 2.5 calls
						// translateY with -2.5 on the current slice.
						String input = DorrezaPanel.this.ytranslateField.getText();
						double value = Double.parseDouble(input);
						if (DorrezaPanel.this.regionManager.translateY(-1 * value,
								DorrezaPanel.this.displayImage.getCurrentSlice())) {
							DorrezaPanel.this.updateGui();
						}

					}

					else if (e.getSource() == DorrezaPanel.this.notButton) {

						// The logical operations require a selection but, unlike add, remove and
						// update, leave it active after the call.
						Roi r = DorrezaPanel.this.displayImage.getRoi();
						if (r == null) {
							return;
						}
						if (DorrezaPanel.this.regionManager.notRois(r,
								DorrezaPanel.this.displayImage.getCurrentSlice())) {
							DorrezaPanel.this.updateGui();
						}

					} else if (e.getSource() == DorrezaPanel.this.orButton) {

						Roi r = DorrezaPanel.this.displayImage.getRoi();
						if (r == null) {
							return;
						}
						if (DorrezaPanel.this.regionManager.orRois(r,
								DorrezaPanel.this.displayImage.getCurrentSlice())) {

							DorrezaPanel.this.updateGui();
						}

					} else if (e.getSource() == DorrezaPanel.this.andButton) {

						Roi r = DorrezaPanel.this.displayImage.getRoi();
						if (r == null) {
							return;
						}
						if (DorrezaPanel.this.regionManager.andRois(r,
								DorrezaPanel.this.displayImage.getCurrentSlice())) {
							DorrezaPanel.this.updateGui();
						}

					} else if (e.getSource() == DorrezaPanel.this.xorButton) {

						Roi r = DorrezaPanel.this.displayImage.getRoi();
						if (r == null) {
							return;
						}
						if (DorrezaPanel.this.regionManager.xorRois(r,
								DorrezaPanel.this.displayImage.getCurrentSlice())) {
							DorrezaPanel.this.updateGui();
						}

					} else if (e.getSource() == DorrezaPanel.this.mirrorRight) {

						// A selection must exist, but the manager receives only the slice number
						// and the image, not the Roi read here.
						Roi r = DorrezaPanel.this.displayImage.getRoi();
						if (r == null) {
							return;
						}

						if (DorrezaPanel.this.regionManager.mirrorRight(
								DorrezaPanel.this.displayImage.getCurrentSlice(), DorrezaPanel.this.displayImage)) {

							DorrezaPanel.this.updateGui();
						}

					} else if (e.getSource() == DorrezaPanel.this.copyRoi) {

						Roi r = DorrezaPanel.this.displayImage.getRoi();
						if (r == null) {
							return;
						}

						// Target slice is one after the current one: on slice 5 the manager
						// receives 6. No bound is checked here, so on the last slice the value
						// passed is one past the stack size.
						if (DorrezaPanel.this.regionManager.copyNextSlice(
								DorrezaPanel.this.displayImage.getCurrentSlice() + 1, DorrezaPanel.this.displayImage)) {

							DorrezaPanel.this.updateGui();
						}

					} else if (e.getSource() == DorrezaPanel.this.clearAllRoi) {

						if (DorrezaPanel.this.regionManager.clearSlice(DorrezaPanel.this.displayImage.getCurrentSlice())) {

							DorrezaPanel.this.updateGui();
						}

					} else if (e.getSource() == DorrezaPanel.this.copyPrevSLice) {

						Roi r = DorrezaPanel.this.displayImage.getRoi();
						if (r == null) {
							return;
						}

						// Target slice is one before the current one: on slice 5 the manager
						// receives 4, and on slice 1 it receives 0.
						if (DorrezaPanel.this.regionManager.copyNextSlice(
								DorrezaPanel.this.displayImage.getCurrentSlice() - 1, DorrezaPanel.this.displayImage)) {

							DorrezaPanel.this.updateGui();
						}

					} else if (e.getSource() == DorrezaPanel.this.mirrorLeft) {

						Roi r = DorrezaPanel.this.displayImage.getRoi();
						if (r == null) {
							return;
						}

						if (DorrezaPanel.this.regionManager.mirrorLeft(DorrezaPanel.this.displayImage.getCurrentSlice(),
								DorrezaPanel.this.displayImage)) {
							DorrezaPanel.this.updateGui();
						}

					} else if (e.getSource() == DorrezaPanel.this.addRegion) {
						// The chooser starts in the project's updated-ROI directory and accepts
						// files only. Just the file name, without its folder, goes to addRegion;
						// then the colour combo boxes are refilled and the view refreshed.
						JFileChooser fileChooser = new JFileChooser();
						fileChooser.setCurrentDirectory(
								new File(DorrezaPanel.this.project.getProjectDirectory().get(Common.UPDATEDROIDIR)));
						fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
						fileChooser.setAcceptAllFileFilterUsed(false);
						int rVal = fileChooser.showOpenDialog(null);

						if (rVal == JFileChooser.APPROVE_OPTION) {

							String file = fileChooser.getSelectedFile().getName();

							DorrezaPanel.this.regionManager.addRegion(file);


							DorrezaPanel.this.updateSelectedChannels();
							DorrezaPanel.this.updateGui();
						}

					} else if (e.getSource() == DorrezaPanel.this.removeRegion) {

						// Removes a region chosen by the manager itself; the panel passes no
						// argument.
						DorrezaPanel.this.regionManager.removeRegion();
						DorrezaPanel.this.updateSelectedChannels();
						DorrezaPanel.this.updateGui();

					} else if (e.getSource() == DorrezaPanel.this.masksToTiff) {

						// Exports go to a tiff folder below the project directory; the image
						// width, height and slice count set the output dimensions.
						String outPath = DorrezaPanel.this.project.getProjectDirectory().get(Common.PROJECTDIR) + "/tiff/";

						DorrezaPanel.convertRoiToTiff(
								new File(DorrezaPanel.this.project.getProjectDirectory().get(Common.UPDATEDROIDIR)),
								outPath, DorrezaPanel.this.displayImage.getWidth(),
								DorrezaPanel.this.displayImage.getHeight(),
								DorrezaPanel.this.displayImage.getImageStackSize());

					} else if (e.getSource() == DorrezaPanel.this.deepLearningButton) {
						System.out.println("in deep learning ");
						// Created on the first click and reused on later clicks; invokeLater runs
						// the panel on the event dispatch thread, since this task is on the
						// executor thread.
						if (DorrezaPanel.this.deepLearningPanel == null) {

							DorrezaPanel.this.deepLearningPanel = new DeeplearningPanel(DorrezaPanel.this.regionManager,
									DorrezaPanel.this.projectManager);
						}
						SwingUtilities.invokeLater(DorrezaPanel.this.deepLearningPanel);
					} else if (e.getSource() == DorrezaPanel.this.overlapPanelButton) {
						System.out.println("in over lap ");
						// Same lazy creation and hand-off to the event thread as the learning
						// panel, sharing the manager and overlap manager built in the constructor.
						if (DorrezaPanel.this.overlapGui == null) {
							DorrezaPanel.this.overlapGui = new OverlapPanel(DorrezaPanel.this.regionManager,
									DorrezaPanel.this.projectManager, DorrezaPanel.this.overlapManager);
						}
						SwingUtilities.invokeLater(DorrezaPanel.this.overlapGui);
					} else if (e.getSource() == DorrezaPanel.this.settingButton) {

						if (DorrezaPanel.this.settingsGui == null) {
							DorrezaPanel.this.settingsGui = new SettingPanel(DorrezaPanel.this.projectManager);
						}
						SwingUtilities.invokeLater(DorrezaPanel.this.settingsGui);

					}

					else if (e.getSource() == DorrezaPanel.this.changeStack) {
						// The chooser starts in the slices directory. IJ.openImage returns null
						// when the file cannot be opened, and then the current image stays;
						// otherwise the new image replaces displayImage and the window's image.
						JFileChooser fileChooser = new JFileChooser();
						fileChooser.setCurrentDirectory(
								new File(DorrezaPanel.this.project.getProjectDirectory().get(Common.SLICESDIR)));
						fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
						fileChooser.setAcceptAllFileFilterUsed(false);
						int rVal = fileChooser.showOpenDialog(null);

						if (rVal == JFileChooser.APPROVE_OPTION) {

							File imageName = fileChooser.getSelectedFile();
							try {

								System.out.println(imageName.getCanonicalPath());
								ImagePlus image = IJ.openImage(imageName.getCanonicalPath());
								if (image != null) {
									DorrezaPanel.this.displayImage = image;
									DorrezaPanel.this.setImagePlus(DorrezaPanel.this.displayImage);
								}

							} catch (IOException e1) {
								e1.printStackTrace();
							}

						}
					} else if (e.getSource() == DorrezaPanel.this.redComboBox) {

						// Assigns the chosen region to the red channel, empties the red overlay at
						// once, then refreshes, which refills overlays for active keys. An empty
						// combo box returns null from getSelectedItem, and toString then throws.
						String item = DorrezaPanel.this.redComboBox.getSelectedItem().toString();

						DorrezaPanel.this.regionManager.addColoredRegion("red", item);

						DorrezaPanel.this.roiOverlayList.get("red").setRoi(new ArrayList<Roi>());
						DorrezaPanel.this.updateGui();

					} else if (e.getSource() == DorrezaPanel.this.greenComboBox) {

						String item = DorrezaPanel.this.greenComboBox.getSelectedItem().toString();
						DorrezaPanel.this.regionManager.addColoredRegion("green", item);
						DorrezaPanel.this.roiOverlayList.get("green").setRoi(new ArrayList<Roi>());
						System.out.println("ingreen");
						DorrezaPanel.this.updateGui();

					} else if (e.getSource() == DorrezaPanel.this.cyanComboBox) {

						String item = DorrezaPanel.this.cyanComboBox.getSelectedItem().toString();

						DorrezaPanel.this.regionManager.addColoredRegion("cyan", item);
						DorrezaPanel.this.roiOverlayList.get("cyan").setRoi(new ArrayList<Roi>());
						DorrezaPanel.this.updateGui();

					} else if (e.getSource() == DorrezaPanel.this.blueComboBox) {

						String item = DorrezaPanel.this.blueComboBox.getSelectedItem().toString();

						DorrezaPanel.this.regionManager.addColoredRegion("blue", item);

						DorrezaPanel.this.roiOverlayList.get("blue").setRoi(new ArrayList<Roi>());
						DorrezaPanel.this.updateGui();

					}

					else if (e.getSource() == DorrezaPanel.this.magentaComboBox) {

						String item = DorrezaPanel.this.magentaComboBox.getSelectedItem().toString();

						DorrezaPanel.this.regionManager.addColoredRegion("magenta", item);
						DorrezaPanel.this.roiOverlayList.get("magenta").setRoi(new ArrayList<Roi>());
						DorrezaPanel.this.updateGui();

					}

					else if (e.getSource() == DorrezaPanel.this.scaleButton) {
						// Passes separate X and Y factors from the two fields to the manager for
						// the current slice, such as 2.0 and 0.5.
						String xinput = DorrezaPanel.this.xscale.getText();
						String yinput = DorrezaPanel.this.yscale.getText();
						double xvalue = Double.parseDouble(xinput);
						double yvalue = Double.parseDouble(yinput);
						if (DorrezaPanel.this.regionManager.scale(xvalue, yvalue,
								DorrezaPanel.this.displayImage.getCurrentSlice())) {
							DorrezaPanel.this.updateGui();
						}

					}

				}
			});
		}

	};

	/**
	 * Runs the export in a SwingWorker: the user picks a ROI file under dir, and its folder with a
	 * trailing slash, its name, the image width, height and slice count and the output path go to
	 * RoiToTiff.
	 */
	private static void convertRoiToTiff(File dir, String outPath, int width, int height,
			int stackSize) {

		SwingWorker sw1 = new SwingWorker() {

			@Override
			protected String doInBackground() throws Exception {

				JFileChooser fileChooser = new JFileChooser();
				fileChooser.setCurrentDirectory(dir);
				fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
				fileChooser.setAcceptAllFileFilterUsed(false);
				int rVal = fileChooser.showOpenDialog(null);

				if (rVal == JFileChooser.APPROVE_OPTION) {

					String originalRoiDirectory = fileChooser.getSelectedFile().getParent();

					String currentRegion = fileChooser.getSelectedFile().getName();

					RoiToTiff roitoTiff = new RoiToTiff();
					roitoTiff.createRoiToTiff(originalRoiDirectory + "/", currentRegion, width, height, stackSize, outPath);

				}

				return "done";
			}

			@Override
			protected void process(List chunks) {

			}

			// done runs once doInBackground finishes, whether it returned or threw, so this
			// message also appears after the chooser is cancelled.
			@Override
			protected void done() {
				JOptionPane.showMessageDialog(null, "Successfully created Tif file");
			}
		};
		sw1.execute();

	}

	/**
	 * Swaps the image shown: the inherited imp field, the canvas and the image's back reference to
	 * this window all point to the new ImagePlus before the repaint.
	 */
	public void setImagePlus(ImagePlus imp) {
		super.imp = imp;
		((CustomCanvas) super.getCanvas()).setImagePlus(imp);
		imp.setWindow(this);
		repaint();
	}

	@Override
	public void dispose() {
		// Stops the executor from taking new tasks; its worker thread is not a daemon, so without
		// this it would outlive the window.
		this.exec.shutdown();
		super.dispose();
	}

	/**
	 * Builds a list pre-filled with one blank entry, showing 5 rows of 20 pixels (100 high) and
	 * 100 pixels wide, with multiple selection allowed. The click listeners use the single-item
	 * getters, so with several rows selected the lowest selected row counts.
	 */
	public JList model() {
		DefaultListModel traces = new DefaultListModel();

		traces.addElement(" ");
		final JList list = new JList(traces);
		list.setVisibleRowCount(5);
		list.setFixedCellHeight(20);
		list.setFixedCellWidth(100);
		list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		return list;
	}

	/**
	 * Refills all five combo boxes with the manager's coloured regions, then reselects each
	 * channel's stored region; on a non-editable combo box setSelectedItem ignores a value that is
	 * not in its list.
	 */
	public void updateSelectedChannels() {
		this.greenComboBox.removeAllItems();
		this.redComboBox.removeAllItems();
		this.blueComboBox.removeAllItems();
		this.cyanComboBox.removeAllItems();
		this.magentaComboBox.removeAllItems();

		for (String item : this.regionManager.getColoredRegions()) {
			this.greenComboBox.addItem(item);
			this.redComboBox.addItem(item);
			this.blueComboBox.addItem(item);
			this.cyanComboBox.addItem(item);
			this.magentaComboBox.addItem(item);

		}

		this.greenComboBox.setSelectedItem(this.regionManager.getSelectedColoredRegions("green"));
		this.redComboBox.setSelectedItem(this.regionManager.getSelectedColoredRegions("red"));
		this.blueComboBox.setSelectedItem(this.regionManager.getSelectedColoredRegions("blue"));
		this.cyanComboBox.setSelectedItem(this.regionManager.getSelectedColoredRegions("cyan"));
		this.magentaComboBox.setSelectedItem(this.regionManager.getSelectedColoredRegions("magenta"));

	}

	/**
	 * Creates the five combo boxes from the manager's coloured regions, each with a coloured line
	 * border and the shared listener; showPanel1 calls it before building the colour panel.
	 */
	public void udateColoredChannels() {
		this.greenComboBox = new JComboBox(this.regionManager.getColoredRegions().toArray());
		this.greenComboBox.setBorder(BorderFactory.createLineBorder(new Color(225, 87, 89)));
		this.greenComboBox.addActionListener(this.listener);

		this.redComboBox = new JComboBox(this.regionManager.getColoredRegions().toArray());
		this.redComboBox.setBorder(BorderFactory.createLineBorder(new Color(78, 121, 167)));
		this.redComboBox.addActionListener(this.listener);

		this.blueComboBox = new JComboBox(this.regionManager.getColoredRegions().toArray());
		this.blueComboBox.setBorder(BorderFactory.createLineBorder(new Color(242, 142, 43)));
		this.blueComboBox.addActionListener(this.listener);

		this.cyanComboBox = new JComboBox(this.regionManager.getColoredRegions().toArray());
		this.cyanComboBox.setBorder(BorderFactory.createLineBorder(new Color(213, 69, 144)));
		this.cyanComboBox.addActionListener(this.listener);

		this.magentaComboBox = new JComboBox(this.regionManager.getColoredRegions().toArray());
		this.magentaComboBox.setBorder(BorderFactory.createLineBorder(Color.magenta));
		this.magentaComboBox.addActionListener(this.listener);

	}

	/**
	 * Refresh order: overlay of the current slice's ROIs, then the updated, regions and model
	 * lists, the coloured overlays and the labels. Any exception is printed and ends this refresh,
	 * so if drawExamples throws, the lists and labels keep their old contents.
	 */
	private void updateGui() {
		try {
			this.drawExamples();
			this.updateExampleLists();
			this.updateRegionsLists();
			this.updateOriginalLists();
			this.updateColoredLabels();
			this.updatLabel();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A null ROI list from the manager empties the overlay, so ROIs from a previous slice are not
	 * left drawn; updateAndDraw then repaints the image.
	 */
	private void drawExamples() {
		List<Roi> rois;

		rois = this.regionManager.getRois(this.displayImage.getCurrentSlice());
		if (rois != null) {
			this.roiOverlayList.get("region").setColor(Color.YELLOW);
			this.roiOverlayList.get("region").setRoi(rois);

		} else {
			this.roiOverlayList.get("region").setRoi(new ArrayList<Roi>());
		}

		this.displayImage.updateAndDraw();
	}

	@SuppressWarnings("unused")
	private void drawmarkers() {
		ArrayList<Roi> rois;

		rois = new ArrayList<Roi>();
		rois.add(new Roi(
				new Rectangle(Math.round(this.displayImage.getWidth() / 2), 0, 5, this.displayImage.getHeight())));
		rois.add(new Roi(
				new Rectangle(0, Math.round(this.displayImage.getHeight() / 2), this.displayImage.getWidth(), 5)));

		if (rois != null) {
			this.roiOverlayList.get("markers").setColor(Color.RED);
			this.roiOverlayList.get("markers").setRoi(rois);

		} else {
			this.roiOverlayList.get("markers").setRoi(new ArrayList<Roi>());
		}

		this.displayImage.updateAndDraw();
	}

	@SuppressWarnings("unused")
	private void reverseStack() {
		StackReverser reverser = new StackReverser();
		reverser.flipStack(this.displayImage);

	}

	/**
	 * Lists the names of the current slice's ROIs; setListData replaces the items, while removeAll
	 * only detaches child components of the JList.
	 */
	private void updateExampleLists() {
		this.exampleList.get("region").removeAll();
		Vector<String> listModel = new Vector<String>();

		List<Roi> rois = this.regionManager.getRois(this.displayImage.getCurrentSlice());

		if (rois != null) {
			for (Roi roi : rois) {

				listModel.addElement(roi.getName());
			}
		}
		this.exampleList.get("region").setListData(listModel);
		this.exampleList.get("region").setForeground(Color.BLACK);
	}

	/**
	 * Same as the updated-ROI list but filled from the manager's model ROIs for the current slice;
	 * a null list leaves it empty.
	 */
	private void updateOriginalLists() {
		this.originalList.get("region").removeAll();
		Vector<String> listModel = new Vector<String>();

		List<Roi> rois = this.regionManager.getOriginalRois(this.displayImage.getCurrentSlice());

		if (rois != null) {
			for (Roi roi : rois) {
				listModel.addElement(roi.getName());
			}
		}
		this.originalList.get("region").setListData(listModel);
		this.originalList.get("region").setForeground(Color.BLACK);
	}

	/**
	 * Lists the region names from getRegions; a null result leaves the list empty.
	 */
	private void updateRegionsLists() {
		this.regionsList.get("regions").removeAll();
		Vector<String> listModel = new Vector<String>();

		List<String> rois = this.regionManager.getRegions();

		if (rois != null) {
			for (String roi : rois) {
				listModel.addElement(roi);
			}
		}
		this.regionsList.get("regions").setListData(listModel);
		this.regionsList.get("regions").setForeground(Color.BLACK);
	}

	/**
	 * A single click on a selected row makes that ROI the image's selection; double clicks are
	 * ignored. The list updates its selection on mouse press, so getSelectedIndex already gives
	 * the clicked row.
	 */
	private MouseListener mouseListener = new MouseAdapter() {
		@Override
		public void mouseClicked(MouseEvent mouseEvent) {
			JList theList = (JList) mouseEvent.getSource();
			if (mouseEvent.getClickCount() == 1) {
				int index = theList.getSelectedIndex();
				if (index >= 0) {
					String item = theList.getSelectedValue().toString();
					DorrezaPanel.this.showSelected(item, index);
				}
			}
		}
	};

	private MouseListener originalListener = new MouseAdapter() {
		@Override
		public void mouseClicked(MouseEvent mouseEvent) {
			JList theList = (JList) mouseEvent.getSource();
			if (mouseEvent.getClickCount() == 1) {
				int index = theList.getSelectedIndex();
				if (index >= 0) {
					String item = theList.getSelectedValue().toString();
					DorrezaPanel.this.showOriginalSelected(item, index);
				}
			}
		}
	};

	/**
	 * A single click loads the named region in the manager and refreshes only when loading
	 * succeeds; this runs on the event thread, not on the executor.
	 */
	private MouseListener regionsListener = new MouseAdapter() {
		@Override
		public void mouseClicked(MouseEvent mouseEvent) {
			JList theList = (JList) mouseEvent.getSource();
			if (mouseEvent.getClickCount() == 1) {
				int index = theList.getSelectedIndex();
				if (index >= 0) {
					String item = theList.getSelectedValue().toString();
					if (DorrezaPanel.this.regionManager.loadRegion(item)) {
						DorrezaPanel.this.updateGui();
						DorrezaPanel.this.repaintAll();
					}
				}
			}
		}
	};

	/**
	 * Makes the named ROI of the current slice the image's active selection, drawn in yellow, so
	 * the ROI buttons then act on it. A null result from getRoi makes setImage throw.
	 */
	private void showSelected(String classKey, int index) {

		this.displayImage.setColor(Color.YELLOW);
		Roi newRoi = this.regionManager.getRoi(this.displayImage.getCurrentSlice(), classKey);
		newRoi.setImage(this.displayImage);
		this.displayImage.setRoi(newRoi);

		this.displayImage.updateAndDraw();
		this.updateGui();

	}

	/**
	 * Same as showSelected, but takes the ROI from the model set and draws it in green.
	 */
	private void showOriginalSelected(String classKey, int index) {

		this.displayImage.setColor(Color.GREEN);
		Roi newRoi = this.regionManager.getOriginalRoi(this.displayImage.getCurrentSlice(), classKey);
		newRoi.setImage(this.displayImage);
		this.displayImage.setRoi(newRoi);

		this.displayImage.updateAndDraw();
		this.updateGui();

	}

	private void doAction(ActionEvent action) {

	}

	@Override
	public synchronized void mouseWheelMoved(MouseWheelEvent e) {

		synchronized (this) {

			// Ctrl or Shift with the wheel zooms around the cursor: its image position is
			// converted to screen coordinates, wheel up (negative rotation) zooms in, and the
			// method returns without a refresh.
			int rotation = e.getWheelRotation();
			boolean ctrl = (e.getModifiers() & InputEvent.CTRL_MASK) != 0;
			if ((ctrl || IJ.shiftKeyDown()) && this.ic != null) {
				Point loc = this.ic.getCursorLoc();
				int x = this.ic.screenX(loc.x);
				int y = this.ic.screenY(loc.y);
				if (rotation < 0)
					this.ic.zoomIn(x, y);
				else
					this.ic.zoomOut(x, y);
				return;
			}

			// Otherwise each wheel event moves one slice through ImageJ's slice commands, positive
			// rotation forward; the refresh then runs on the event thread, and it also runs when
			// rotation is 0.
			if (rotation > 0) {
				IJ.run(this.imp, "Next Slice [>]", "");
			} else if (rotation < 0) {
				IJ.run(this.imp, "Previous Slice [<]", "");
			}

			this.updateGui();
			this.repaintAll();
		}
	}

	/**
	 * Sets the slice unless the image is locked, in which case it beeps and reports the lock in
	 * the status bar.
	 */
	@SuppressWarnings("unused")
	private void setSlice(ImagePlus imp, int n) {
		if (imp.isLocked()) {
			IJ.beep();
			IJ.showStatus("Image is locked");
		} else
			imp.setSlice(n);
	}

	/**
	 * Starts an ImageJ instance and loads an image file with IJ.openImage; no DorrezaPanel is
	 * built here.
	 */
	public static void main(String args[]) {
		new ImageJ();
		IJ.openImage("/local/user_workspace/dorreza_data/DorrezaRef.tif");
	}
}
