/*
 * Shows a Swing window for browsing the region overlaps held by an OverlapManager. The window has
 * a list of regions that have overlaps, a list of overlap ROIs for the selected region, and labels
 * naming the selected overlap's source and destination regions. run must execute first, because it
 * creates the frame, lists and labels that every update method writes to. Clicking a region
 * selects it in the manager and refills the ROI list, and clicking a ROI looks it up and refreshes
 * the labels. The overlap buttons hand their manager call to one worker thread, and updateSlice
 * recomputes everything for the current slice.
 */
package dorreza.overlap;

import ij.gui.Roi;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import dorreza.backend.OverlapManager;
import dorreza.backend.ProjectManager;
import dorreza.backend.RegionsManager;
import dorreza.common.DorrezaCommon;

public class OverlapPanel implements Runnable, DorrezaCommon, ItemListener {

    /**
     * HIDE_ON_CLOSE, set in run, keeps this frame and its contents after closing, so it can be
     * shown again.
     */
    final JFrame frame = new JFrame("Overlap Panel");
    private RegionsManager regionManager;
    private ProjectManager projectManager;
    private OverlapManager overlapManager;

    private JPanel overlapPanel;
    private JPanel overlapRoiPanel;
    private JPanel regionsPanel;
    private JPanel mainPanel;
    private JButton addOverlapA;
    private JButton addOverlapB;
    private JButton addOverlapEqually;
    private JLabel regionA;
    private JLabel regionB;

    /**
     * Each map holds one JList under the key "regions". In regionsList it shows the regions with
     * overlaps, and in overlapList it shows the ROI names of the selected region.
     */
    private Map<String, JList> regionsList;
    private Map<String, JList> overlapList;
    private JScrollPane overlapJScrollPanel;
    private JScrollPane regionScrollPanel;

    /**
     * A single thread runs button actions one at a time, in click order, away from the event
     * dispatch thread.
     */
    private final ExecutorService exec = Executors.newFixedThreadPool(1);

    public OverlapPanel(RegionsManager regionManager,  ProjectManager projectManager, OverlapManager overlapManager)
    {
        this.regionManager = regionManager;
        this.projectManager = projectManager;
        this.overlapManager = overlapManager;
    }

    @Override
    public void itemStateChanged(ItemEvent e) {

    }
    private MouseListener regionsListener = new MouseAdapter(){
        public void mouseClicked(MouseEvent mouseEvent) {
            JList theList = (JList) mouseEvent.getSource();
            // Reacts to single clicks only. getSelectedIndex is -1 when nothing is selected, for
            // example after a click on empty space below the last row.
            if (mouseEvent.getClickCount() == 1) //1 mouse click
            {
                int index = theList.getSelectedIndex();
                if (index >= 0)
                {
                    String item = theList.getSelectedValue().toString();
                    // The manager's selection must change before updateOverlapsByRegion runs,
                    // because that method reads the ROIs of the selected region.
                    overlapManager.selectionRegion(item);
                    updateOverlapsByRegion();
                }
            }
        }
    };

    private ActionListener listener = new ActionListener()
    {
        public void actionPerformed(ActionEvent e)
        {
            exec.submit(new Runnable() {
                public void run() {
                    // The button is identified inside the task, and the region list is rebuilt
                    // only when the manager reports a change.
                    if (e.getSource() == addOverlapA)
                    {
                        System.out.println("add overlap A");
                        boolean updatedFlag = overlapManager.updateOverLapSource();
                        if (updatedFlag)
                            updateGui();
                    }
                    else if (e.getSource() == addOverlapB)
                    {
                        System.out.println("add overlap B");
                        boolean updatedFlag = overlapManager.updateOverLapDest();
                        if (updatedFlag)
                            updateGui();
                    }
                }
            });
        }
    };

    public void updateSlice()
    {
        try
        {
            // Overlaps are recomputed for the current slice before the region is chosen by slice,
            // and both happen before the lists and labels are redrawn from the manager. Any
            // exception is printed, and the panel keeps its previous content.
            overlapManager.findallOverlapsCurrentSlice();
            overlapManager.selectionRegionBySlice();

            updateRegions();
            updateOverlapsByRegion();
            updateOverlapLabel();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void updateGui()
    {
        try
        {
            // Refreshes only the region list. The ROI list and the labels keep their content until
            // a region or a ROI is clicked.
            overlapManager.findallOverlapsCurrentSlice();
            updateRegions();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void run()
    {
        frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
        frame.getContentPane().setBackground(Color.GRAY);
        frame.setSize(750, 300);
        frame.setLocationRelativeTo(null);

        // The lists are created here, so the listeners and the update methods rely on run having
        // finished.
        regionsList = new HashMap<>();
        overlapList = new HashMap<>();
        regionsList.put("regions", model());
        regionsList.get("regions").addMouseListener(regionsListener);

        overlapList.put("regions", model());
        overlapList.get("regions").addMouseListener(overLapListener);

        regionA = new JLabel("--");
        regionB = new JLabel("--");

        regionsPanel = new JPanel();
        regionsPanel.setBorder(BorderFactory.createTitledBorder("Overlap with regions"));
        GridBagLayout regionAnnotations = new GridBagLayout();
        regionsPanel.setLayout(regionAnnotations);
        GridBagConstraints regionConstraints = new GridBagConstraints();
        regionConstraints.anchor = GridBagConstraints.NORTHWEST;
        regionConstraints.fill = GridBagConstraints.HORIZONTAL;
        regionConstraints.gridwidth = 1;
        regionConstraints.gridheight = 1;
        // Adds 150 and 100 pixels of internal padding, so the list stays tall and wide even when
        // it has few entries.
        regionConstraints.ipady = 150;
        regionConstraints.ipadx = 100;
        regionConstraints.gridx = 0;
        regionConstraints.gridy = 0;
        regionConstraints.insets = new Insets(5, 5, 6, 6);
        regionsPanel.add(regionsList.get("regions"), regionConstraints);

        regionScrollPanel = new JScrollPane(regionsPanel);
        regionScrollPanel.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        Dimension d = regionsPanel.getPreferredSize();
        // Setting the minimum size to the panel's preferred size stops GridBagLayout from
        // shrinking the scroll pane to nothing when space is short.
        regionScrollPanel.setMinimumSize(d);

        addOverlapA = new JButton("add overlap A");
        addOverlapB = new JButton("add overlap B");
        addOverlapEqually = new JButton("add overlap equally");


        addOverlapA.addActionListener(listener);
        addOverlapB.addActionListener(listener);
        addOverlapEqually.addActionListener(listener);

        overlapPanel = new JPanel();
        overlapPanel.setBorder(BorderFactory.createTitledBorder("Overlap functions"));
        GridBagLayout overlapLayout = new GridBagLayout();
        overlapPanel.setLayout(overlapLayout);
        GridBagConstraints overlapConstraints = new GridBagConstraints();
        overlapConstraints.anchor = GridBagConstraints.NORTHWEST;
        overlapConstraints.fill = GridBagConstraints.HORIZONTAL;
        overlapConstraints.gridwidth = 1;              // 1 column wide
        overlapConstraints.gridheight = 1;              // 1 row in height
        overlapConstraints.gridx = 0;                  // starts in column 0
        overlapConstraints.gridy = 0;                  // starts at row 0
        overlapConstraints.insets = new Insets(5, 5, 6, 6);


        overlapPanel.add(new JLabel("Region A: "), overlapConstraints);
        overlapConstraints.gridx++;
        overlapPanel.add(regionA, overlapConstraints);

        // These three steps move to column 0 of the next row. After regionA at (1,0), gridx goes
        // to 2 and then 0 while gridy goes to 1, so the Region B label lands at (0,1).
        overlapConstraints.gridx++;
        overlapConstraints.gridy++;
        overlapConstraints.gridx -= 2;

        overlapPanel.add(new JLabel("Region B: "), overlapConstraints);
        overlapConstraints.gridx++;
        overlapPanel.add(regionB, overlapConstraints);

        overlapConstraints.gridx++;
        overlapConstraints.gridy++;
        overlapConstraints.gridx -= 2;
        overlapPanel.add(addOverlapA, overlapConstraints);
        overlapConstraints.gridx++;
        overlapPanel.add(addOverlapB, overlapConstraints);

        overlapConstraints.gridx++;
        overlapConstraints.gridy++;
        overlapConstraints.gridx -= 2;

        overlapRoiPanel = new JPanel();
        overlapRoiPanel.setBorder(BorderFactory.createTitledBorder("Overlap rois"));
        GridBagLayout overlapRoisAnnotations = new GridBagLayout();
        overlapRoiPanel.setLayout(overlapRoisAnnotations);
        GridBagConstraints overlapRoisConstraints = new GridBagConstraints();
        overlapRoisConstraints.anchor = GridBagConstraints.NORTHWEST;
        overlapRoisConstraints.fill = GridBagConstraints.HORIZONTAL;
        overlapRoisConstraints.gridwidth = 1;
        overlapRoisConstraints.gridheight = 1;
        overlapRoisConstraints.ipady = 150;
        overlapRoisConstraints.ipadx = 100;
        overlapRoisConstraints.gridx = 0;
        overlapRoisConstraints.gridy = 0;
        overlapRoisConstraints.insets = new Insets(5, 5, 6, 6);
        overlapRoiPanel.add(overlapList.get("regions"), overlapRoisConstraints);

        overlapJScrollPanel = new JScrollPane(overlapRoiPanel);
        overlapJScrollPanel.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        Dimension d1 = overlapRoiPanel.getPreferredSize();
        overlapJScrollPanel.setMinimumSize(d1);

        mainPanel = new JPanel();
        GridBagLayout leftLayout = new GridBagLayout();
        GridBagConstraints leftConstraints = new GridBagConstraints();
        leftConstraints.anchor = GridBagConstraints.NORTHWEST;
        leftConstraints.fill = GridBagConstraints.HORIZONTAL;
        leftConstraints.gridwidth = 1;  // 1 columns wide
        leftConstraints.gridheight = 1; // 1 rows in height
        leftConstraints.gridx = 0;      // starts in column 0
        leftConstraints.gridy = 0; // starts at row 0
        // overlaps
        mainPanel.setLayout(leftLayout);
        // The three panels share one row: the region list in column 0, the ROI list in column 1,
        // and the labels and buttons in column 2.
        mainPanel.add(regionScrollPanel, leftConstraints);
        leftConstraints.gridx++;
        mainPanel.add(overlapJScrollPanel, leftConstraints);

        leftConstraints.gridx++;
        mainPanel.add(overlapPanel, leftConstraints);

        leftConstraints.gridx++;
        // Fills the region list before the frame becomes visible.
        updateGui();


        frame.add(mainPanel);
        frame.setVisible(true);

    }

    private void updateOverlapLabel()
    {
        // An empty selected id means no overlap is selected, so both labels fall back to "--".
        // getSelectedId must not return null.
        if (overlapManager.getSelectedId().length() > 0)
        {
            regionA.setText(overlapManager.getSourceRegion());
            regionB.setText(overlapManager.getDestRegion());
        }
        else
        {
            regionA.setText("--");
            regionB.setText("--");
        }

    }
    public void repaintAll()
    {
        // Repaints only the panel that holds the ROI list.
        overlapRoiPanel.repaint();
    }

    public void updateRegions()
    {
        regionsList.get("regions").removeAll();
        // Builds a new Vector in the set's iteration order and installs it with setListData, which
        // replaces the list's model. The blank placeholder row from model() disappears at this
        // point.
        Set<String> overLapRegions = overlapManager.getOverlapRegions();

        Vector<String> listModel = new Vector();
        for(String regionName : overLapRegions)
            listModel.addElement(regionName);

        regionsList.get("regions").setListData(listModel);
        regionsList.get("regions").setForeground(Color.BLACK);
    }


    public void updateOverlapsByRegion()
    {
        overlapList.get("regions").removeAll();
        // Each ROI is listed by its name, so ROIs with equal names appear as identical rows.
        List<Roi> overLapMapRois = overlapManager.getSelectedRegionOverlapRois();

        Vector<String> listModel = new Vector();
        for(Roi roi : overLapMapRois)
            listModel.addElement(roi.getName());


        overlapList.get("regions").setListData(listModel);
        overlapList.get("regions").setForeground(Color.BLACK);
    }

    private MouseListener overLapListener = new MouseAdapter(){
        public void mouseClicked(MouseEvent mouseEvent) {
            JList theList = (JList) mouseEvent.getSource();
            if (mouseEvent.getClickCount() == 1) //1 mouse click
            {
                int index = theList.getSelectedIndex();
                if (index >= 0)
                {
                    String item = theList.getSelectedValue().toString();
                    System.out.println(item);

                    // The return value is not used here. The labels are then read again from the
                    // manager's source and destination regions.
                    overlapManager.getOverlapRoibyId(item);
                    updateOverlapLabel();
                }
            }
        }
    };

    /**
     * Builds a list with one blank row, so it has a visible size before real data arrives. Cells
     * are fixed at 100 by 20 pixels with five rows visible. Several rows can be selected, but the
     * listeners read only the first selected one.
     */
    public JList model()
    {
        DefaultListModel traces = new DefaultListModel();
        traces.addElement(" ");
        JList  list = new JList(traces);
        list.setVisibleRowCount(5);
        list.setFixedCellHeight(20);
        list.setFixedCellWidth(100);
        list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        return list;
    }
}
