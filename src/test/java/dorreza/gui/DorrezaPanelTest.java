/*
 * Drives the Swing panel on a demo project loaded into a temporary folder, and also checks
 * RoiListOverlay's drawing directly. The panel tests cover the region list, its yellow roi
 * drawing, the "and" operation that saves an updated region zip, and the "change stack" file
 * chooser. Each panel test must call open() first, because open() builds the panel on the event
 * thread and stores it in the panel field that the helpers read. Buttons, labels and lists are
 * located by walking the component tree with find. File writes and dialogs are awaited by polling
 * with sleeps.
 */
package dorreza.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.Roi;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import dorreza.DemoProject;
import dorreza.backend.ProjectManager;
import dorreza.backend.RegionstoRois;

public class DorrezaPanelTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Set by open() on the event dispatch thread; each panel test disposes it when done.
	 */
	private DorrezaPanel panel;

	@Test
	public void startOpensTheWindowOnTheProject() throws Exception {
		ProjectManager projectManager = open();
		assertTrue(this.panel.isVisible());
		assertEquals("Neuron mask organiser (NeMO)", this.panel.getTitle());
		// find matches a JList when one of its items' string forms equals the given text, so this
		// returns the region list.
		JList regions = find(this.panel, JList.class, "telencephalon.zip");
		assertEquals(Arrays.asList("tectum.zip", "telencephalon.zip"), items(regions));

		// a click on a region selects it and draws its rois in yellow
		regions.setSelectedIndex(1);
		// The click event, with a click count of 1, follows the index change so the panel's mouse
		// handling sees the second region selected.
		regions.dispatchEvent(new MouseEvent(regions, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 25, 1, false));
		assertEquals("telencephalon.zip", find(this.panel, JLabel.class, "telencephalon.zip").getText());
		CustomCanvas canvas = (CustomCanvas) this.panel.getCanvas();
		BufferedImage shown = new BufferedImage(canvas.getWidth(), canvas.getHeight(), BufferedImage.TYPE_INT_RGB);
		canvas.paint(shown.getGraphics());
		// More than 100 pixels passing the yellowish test show that the region's roi outlines were
		// painted.
		assertTrue(yellowish(shown) > 100);

		// "and" keeps the part of the region's rois inside the selection
		String data = projectManager.getMetaInfo().getProjectDirectory().get("PROJECTDIR");
		this.panel.getImagePlus().setRoi(new Roi(40, 40, 10, 10));
		// The selection must be set on the panel's image before "and" is pressed, because the
		// operation combines the region's rois with it.
		find(this.panel, AbstractButton.class, "and").doClick();
		File saved = new File(data, "regions_updated/telencephalon.zip");
		// Saving happens off the test thread, so this polls up to 50 times at 100 ms (about 5 s)
		// for the file, then waits 200 ms more to give the write time to finish.
		for (int wait = 0; wait < 50 && !saved.exists(); wait++) {
			Thread.sleep(100);
		}
		Thread.sleep(200);
		Roi roi = new RegionstoRois().loadRois(saved.getPath()).get(1).get(0);
		// 100 contained points means the whole 10x10 selection at (40,40) survived the
		// intersection on slice 1.
		assertEquals(100, roi.getContainedPoints().length);
		this.panel.dispose();
	}

	@Test
	public void changeStackKeepsTheStackForAFileThatIsNoImageAndFitsTheViewToASmallerOne() throws Exception {
		ProjectManager projectManager = open();
		ImagePlus stack = this.panel.getImagePlus();
		String data = projectManager.getMetaInfo().getProjectDirectory().get("PROJECTDIR");
		// demo.json, one folder above the data folder, is not an image, so the panel must keep the
		// very same ImagePlus.
		chooseStack(new File(data, "../demo.json"));
		assertSame(stack, this.panel.getImagePlus());

		File small = new File(data, "slices/small.tif");
		IJ.saveAsTiff(IJ.createImage("small", "8-bit black", 64, 48, 2), small.getPath());
		chooseStack(small);
		assertEquals(64, this.panel.getImagePlus().getWidth());
		// After loading the 64x48 two-slice stack, the view's source rectangle must cover exactly
		// the whole smaller image.
		assertEquals(new Rectangle(0, 0, 64, 48), this.panel.getCanvas().getSrcRect());
		this.panel.dispose();
	}

	private ProjectManager open() throws Exception {
		final ProjectManager projectManager = DemoProject.load(this.folder.getRoot());
		// invokeAndWait builds the panel on the event thread and returns only once the panel field
		// is set.
		SwingUtilities.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				DorrezaPanelTest.this.panel = new DorrezaPanel(projectManager.getCurrentImage(), projectManager);
			}
		});
		return projectManager;
	}

	// presses "change stack" and picks the file in its chooser
	private void chooseStack(final File file) throws Exception {
		find(this.panel, AbstractButton.class, "change stack").doClick();
		JFileChooser chooser = null;
		// Polls up to 5 s for a visible JDialog whose first content component is a JFileChooser.
		// chooser stays null if no such dialog appears in that time.
		for (int wait = 0; wait < 50 && chooser == null; wait++) {
			Thread.sleep(100);
			for (Window window : Window.getWindows()) {
				if (window.isVisible() && window instanceof JDialog
						&& ((JDialog) window).getContentPane().getComponent(0) instanceof JFileChooser) {
					chooser = (JFileChooser) ((JDialog) window).getContentPane().getComponent(0);
				}
			}
		}
		final JFileChooser shown = chooser;
		// Selecting and approving on the event thread acts like a user pressing the chooser's
		// approve button.
		SwingUtilities.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				shown.setSelectedFile(file);
				shown.approveSelection();
			}
		});
		// Gives the panel a second to load the chosen file before the caller checks it.
		Thread.sleep(1000);
	}

	@Test
	public void roiListOverlayDrawsOutlinesWhereTheImageIsShown() {
		BufferedImage image = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
		RoiListOverlay overlay = new RoiListOverlay();
		overlay.setColor(Color.RED);
		overlay.setRoi(Arrays.asList(new Roi(10, 10, 20, 20)));
		// image pixel (5, 5) at the canvas's corner, zoomed twice
		overlay.paint(image.getGraphics(), 5, 5, 2.0);
		assertEquals(Color.RED.getRGB(), image.getRGB(10, 30));
		assertEquals(Color.RED.getRGB(), image.getRGB(50, 30));
		assertEquals(Color.RED.getRGB(), image.getRGB(30, 10));
		// Canvas (30,30) is image point (20,20), inside the rectangle but unfilled, since only the
		// outline is drawn. (70,70) is image (40,40) and (20,4) is image (15,7), both outside the
		// rectangle.
		assertEquals(0xff000000, image.getRGB(30, 30));
		assertEquals(0xff000000, image.getRGB(70, 70));
		assertEquals(0xff000000, image.getRGB(20, 4));
	}

	/**
	 * Counts pixels whose red and green each exceed blue by more than 60. Yellow (255,255,0)
	 * counts; white and black do not.
	 */
	private static int yellowish(BufferedImage image) {
		int count = 0;
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				Color color = new Color(image.getRGB(x, y));
				count += color.getRed() - color.getBlue() > 60 && color.getGreen() - color.getBlue() > 60 ? 1 : 0;
			}
		}
		return count;
	}

	private static List<String> items(JList list) {
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < list.getModel().getSize(); i++) {
			items.add(list.getModel().getElementAt(i).toString());
		}
		return items;
	}

	/**
	 * Depth-first search returning the first match or null. A JList matches by its items, while a
	 * JLabel or AbstractButton matches by exact text. Other types never match, since
	 * text.equals(null) is false.
	 */
	private static <T extends Component> T find(Container container, Class<T> type, String text) {
		for (Component component : container.getComponents()) {
			if (type.isInstance(component) && (component instanceof JList ? items((JList) component).contains(text)
					: text.equals(component instanceof JLabel ? ((JLabel) component).getText()
							: component instanceof AbstractButton ? ((AbstractButton) component).getText() : null))) {
				return type.cast(component);
			}
			if (component instanceof Container) {
				T found = find((Container) component, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
