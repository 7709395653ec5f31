package com.t4l.frames;

import com.t4l.Application;
import com.t4l.Tech4Learning;
import com.t4l.action.ActionManager;
import com.t4l.action.AddAction;
import com.t4l.animation.DVCapturePanel;
import com.t4l.awt.MiscAWT;
import com.t4l.border.RoundedBorder;
import com.t4l.doc.SimpleDocumentManager;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.i18n.LocalizedTabbedPane;
import com.t4l.i18n.LocalizedToggleButton;
import com.t4l.i18n.LocalizedToolbarButton;
import com.t4l.job.JobManager;
import com.t4l.job.swing.JobManagerLabeledIdler;
import com.t4l.plaf.EmptyButtonUI;
import com.t4l.plaf.OptionsTabbedPaneUI;
import com.t4l.plaf.RoundedBorderUI;
import com.t4l.plaf.mac.CircleButtonUI;
import com.t4l.prefs.PreferenceHandler;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.PaddedIcon;
import com.t4l.swing.Toolbar;
import com.t4l.swing.library.LibraryUtils;
import com.t4l.swing.timeline.BasicTimelineUI;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.animation.VisualTreeAnimation;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.OverlayLayout;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class FRWindow extends ApplicationFrame implements PreferenceHandler {

    LocalizedLabel durationLabel = new LocalizedLabel();
    LocalizedLabel sizeLabel = new LocalizedLabel();

    DVCapturePanel capturePanel;

    LocalizedToggleButton cameraButton = new LocalizedToggleButton(
            new PaddedIcon(Tech4Learning.getIcon("frames/resources/buttonCameraMode.png"), new Insets(5,1,5,8)));

    LocalizedToggleButton editButton = new LocalizedToggleButton(
            new PaddedIcon(Tech4Learning.getIcon("frames/resources/buttonEditMode.png"), new Insets(5, 8, 5, 1)));

    AbstractButton zoomInTimeline = new LocalizedToolbarButton(
            Tech4Learning.getIcon("resources/zoomIn.gif"), "ZoomInTooltip",
            Strings.getDefaultStrings(), "ZoomIn");

    AbstractButton zoomOutTimeline = new LocalizedToolbarButton(
            Tech4Learning.getIcon("resources/zoomOut.gif"),
            Strings.Get("ZoomOutTooltip"), Strings.getDefaultStrings(),
            "ZoomOut");

    FRActions actions = new FRActions(true, actionListener);
    SimpleDocumentManager docManager;
    FRSelectionModel selectionModel;
    ActionManager actionManager; // All the action / undo stuff
    FRDocumentEditor docEditor;
    FRPreview vcp;

    // The card layout switching between the preview, the empty panel and the camera capture
    CardLayout cardLayout = new CardLayout();
    EmptyAnimationPanel emptyPanel = new EmptyAnimationPanel();
    JPanel cardPanel = new JPanel(cardLayout);

    VisualTreeAnimation animation;
    public VisualCanvasGroup visualRoot;
    
    // the tree showing the frames
    FRFrameTree frameTree;
    HorizontalToolbar toolbar = new HorizontalToolbar();

    JScrollPane frameScrollPane;

    // the options view
    FRInspector inspector;

    FRStoryboard storyboard;

    /**
     * Deactivating the window ends any text selection via deselectText.
     */
    WindowListener soundWindowListener = new WindowAdapter() {
        public void windowDeactivated(WindowEvent e) {
            deselectText.run();
        }
    };

    public FRController controller;

    OnionSkinPanel onionSkin = new OnionSkinPanel();

    LocalizedTabbedPane leftTabs = new LocalizedTabbedPane();
    LocalizedTabbedPane rightTabs = new LocalizedTabbedPane();

    JPanel previewControls = new JPanel();
    JPanel previewControls1 = new JPanel(new GridBagLayout());
    // holds the edit and camera mode controls
    JPanel previewControls2 = new JPanel(controlsLayout);
    JobManagerLabeledIdler jobMangerMonitor;

    JPanel editModeControls = new JPanel(new GridBagLayout());
    JPanel cameraModeControls = new JPanel(new GridBagLayout());
    
    LocalizedButton snapshotButton = new LocalizedButton();
    FRLibraryPanel library;
    Toolbar addFrameToolbar = new Toolbar();
    public FRTimeline timeline;

    /**
     * Polled until Frames reports the registration check is done; it then unschedules itself
     * before unblocking, so unBlock() runs only once.
     */
    private Runnable blockRegRunnable = new Runnable() {
        public void run() {
            if (Frames.checkedRegistration()) {
                ActionManager.stopRunnable(blockRegRunnable);
                unBlock();
            }
        }
    };

    public FRWindow() {
        super("Frames");
        LibraryUtils.initialize(this, FRRegistrar.global.getCode());
        library = new FRLibraryPanel(this);
        // Closing from the window frame does nothing by itself; closing has to be handled by a
        // listener or an action.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        setIconImage();

        // init() sets up the data structures and members used below
        init();

        // Needs animation, selectionModel, docEditor and actionManager, so it must stay after
        // init().
        timeline = new FRTimeline(this, animation.getListModelView(), 0, 24,
                selectionModel, docEditor, actionManager);
        timeline.setInverted(true);

        // A failure here is only printed, and construction continues.
        try {
            frameTree = new FRFrameTree(this);
        }
        catch (Throwable e) {
            System.out.println(e);
            e.printStackTrace();
        }

        // Writes the mirror default only when no value is stored, so an existing user choice is
        // kept.
        if( ! PreferenceManager.roaming.containsKey("dvcamera.mirror")){
        	PreferenceManager.roaming.setBoolean("dvcamera.mirror", false);
        }
        
    	getDefaultDimension();
        capturePanel = new DVCapturePanel(this, new Dimension(324, 240), false, false) {
            // Left empty; snapshots are taken by the snapshotButton listener through
            // getCaptureImage instead.
            public void doSnapshot() {}
        };
        capturePanel.addPropertyChangeListener(new PropertyChangeListener(){
			public void propertyChange(PropertyChangeEvent evt) {
				if(evt.getPropertyName() != null && evt.getPropertyName().equals("mode change")){
					// A new mode of "capture_panel" shows the "vcp" card and enables snapshots.
					// Any other mode shows the capture card and disables them.
					if(evt.getNewValue() == "capture_panel"){
						cardLayout.show(cardPanel, "vcp");
						snapshotButton.setEnabled(true);
					}
					else {
						cardLayout.show(cardPanel, "capture");
						snapshotButton.setEnabled(false);
					}
				}
			}
        });
        // CardLayout shows the first card added, and this one is added before "vcp" and "empty",
        // so the capture card is visible first.
        cardPanel.add(capturePanel, "capture");

        docManager.addDocumentEditor(docEditor);
        selectionModel.addChangeListener(selectionModelListener);

        inspector = new FRInspector(this);
        storyboard = new FRStoryboard(this);

        vcp.addPropertyChangeListener(vcpListener);

        getContentPane().setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();

        // The add-frame tools below the frame list
        LocalizedToolbarButton addBlankFrameButton = new LocalizedToolbarButton(
                actions.addFrameBlank,
                3, false, false, false,
                Strings.getDefaultStrings(), "Frames.addFrameBlank");
        LocalizedToolbarButton addFrameFromFileButton = new LocalizedToolbarButton(
                actions.addFrameFile,
                3, false, false, false,
                Strings.getDefaultStrings(), "Frames.addFrameFile");
        LocalizedToolbarButton addFrameFromFolderButton = new LocalizedToolbarButton(
                actions.addFrameFolder,
                3, false, false, false,
                Strings.getDefaultStrings(), "Frames.addFrameFolder");

        addFrameToolbar.add(addBlankFrameButton);
        addFrameToolbar.add(addFrameFromFileButton);
        addFrameToolbar.add(addFrameFromFolderButton);
        addFrameToolbar.setTextVisible(false);
        snapshotButton.setIcon(new PaddedIcon(Tech4Learning.getIcon("frames/resources/buttonSnapPicture.png"),
                new Insets(0, 1, 0, 0)));
        snapshotButton.setToolTipText(new LocalizedString.Basic("CAPTURE_TIP"));
        snapshotButton.setOpaque(false);
        snapshotButton.setBorderPainted(false);
        
        int frameTopPadding = 5;
        int frameBottomPadding = 5;
        int frameLeftPadding = 10;
        int frameRightPadding = 10;
        // Low-resolution mode shrinks the outer window padding from 5/10 to 2/4.
        if (Application.LOW_RESOLUTION_MODE) {
            frameTopPadding = 2;
            frameBottomPadding = 2;
            frameLeftPadding = 4;
            frameRightPadding = 4;
        }
        c.gridx = 0;
        c.gridy = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 10.0;
        c.weighty = 0.0;
        c.anchor= GridBagConstraints.WEST;
        c.insets = new Insets(frameTopPadding, frameLeftPadding,5, frameRightPadding);
        c.gridwidth = GridBagConstraints.REMAINDER;

        JPanel toolbarPanel = new JPanel(new GridBagLayout());

        getContentPane().add(toolbarPanel, c);

        c.gridy++;
        c.gridwidth = 1;
        c.weightx = 0.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.BOTH;
        
        c.insets = new Insets(0, frameLeftPadding,
                0, frameRightPadding);
        frameScrollPane = new JScrollPane(frameTree);
        frameScrollPane.setHorizontalScrollBarPolicy(
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        OptionsTabbedPaneUI ui = new OptionsTabbedPaneUI(leftTabs);
        OptionsTabbedPaneUI ui2 = new OptionsTabbedPaneUI(rightTabs);
        leftTabs.setUI(ui);
        rightTabs.setUI(ui2);
        leftTabs.add(frameScrollPane, "FrameList");
        
        leftTabs.add(storyboard, "Storyboard");
        // Minimum, preferred and maximum are all set to the same size, which fixes the left column
        // at 250x200.
        int lwidth = 250;
        int lheight = 200;
        frameScrollPane.setMinimumSize(new Dimension(lwidth, lheight));
        storyboard.setMinimumSize(new Dimension(lwidth, lheight));
        leftTabs.setMinimumSize(new Dimension(lwidth, lheight));
        frameScrollPane.setPreferredSize(new Dimension(lwidth, lheight));
        storyboard.setPreferredSize(new Dimension(lwidth, lheight));
        leftTabs.setPreferredSize(new Dimension(lwidth, lheight));
        frameScrollPane.setMaximumSize(new Dimension(lwidth, lheight));
        storyboard.setMaximumSize(new Dimension(lwidth, lheight));
        leftTabs.setMaximumSize(new Dimension(lwidth, lheight));
        JPanel middlePanel = new JPanel(new GridBagLayout());

        // Spans two rows, so the left tabs sit beside both the preview cards and the middle panel
        // below them.
        c.gridheight = 2;
        JPanel leftPanel = new JPanel(new GridBagLayout());
        getContentPane().add(leftPanel, c);
        c.gridx++;
        c.weightx = 1.0;
        c.gridheight = 1;

        cardPanel.add(vcp, "vcp");
        cardPanel.add(emptyPanel, "empty");

        getContentPane().add(cardPanel, c);
        c.gridy++;
        c.weighty = 0;

        getContentPane().add(middlePanel, c);

        // Moves back up to row 1 in the third column, so the right tabs span the same two rows as
        // the left panel.
        c.gridx++;
        c.weightx = 0.0;
        c.gridy--;
        c.gridheight = 2;
        c.fill = GridBagConstraints.BOTH;
  
        c.insets = new Insets(0, frameLeftPadding,
                0, frameRightPadding);

        JPanel optionsPanel = new JPanel();
        optionsPanel.setLayout(new BorderLayout(0, 4));
        optionsPanel.add(inspector, BorderLayout.CENTER);
        JPanel durationPanel = buildDurationEditorPanel();
        optionsPanel.add(durationPanel, BorderLayout.SOUTH);

        
        getContentPane().add(rightTabs, c);
        JPanel ppp = new JPanel();
        ppp.add(new JLabel("hello"));
        ppp.setBorder(new RoundedBorder());

        c.gridy++;
        c.fill = GridBagConstraints.HORIZONTAL;
        getContentPane().add(new JPanel(), c);

        c.gridy += 2;
        // A gridwidth of 0 is GridBagConstraints.REMAINDER, so the timeline panel on row 4 spans
        // the full width.
        c.gridwidth = 0;
        c.gridx = 0;
        c.weighty = 0.0;
        c.weightx = 0.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, frameLeftPadding,
                frameBottomPadding, frameRightPadding);
        c.gridheight = 1;
        JPanel timelinePanel = new JPanel(new GridBagLayout());
        getContentPane().add(timelinePanel, c);

        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.BOTH;
        c.insets = new Insets(0, 0, 0, 0);
        leftPanel.add(leftTabs, c);

        StubPanel stubPanel = new StubPanel(new GridBagLayout());
        c.gridy++;
        c.weighty = 0.0;
        c.insets = new Insets(0, 0, 0, 0);
        c.fill = GridBagConstraints.HORIZONTAL;
        leftPanel.add(stubPanel, c);

        c.gridx = 0;
        c.gridy = 0;
        c.insets = new Insets(5, 4, 2, 2);
        c.anchor = GridBagConstraints.WEST;
        c.weightx = 1.0;
        c.gridwidth = 1;
        c.fill = GridBagConstraints.NONE;
        // In low-resolution mode the add-frame buttons are left out, while the onion-skin control
        // is always added.
        if (!Application.LOW_RESOLUTION_MODE) {
            stubPanel.add(addFrameToolbar, c);
        }
        
        c.gridx = 1;
        c.anchor = GridBagConstraints.EAST;
        c.insets = new Insets(5, 0, 2, 8);
        stubPanel.add(onionSkin, c);

        // initializeShapes() is handed to the event dispatch thread. Any exception is logged and
        // construction continues.
        try {
            MiscAWT.runInEventDispatchThread(true,
                    new Runnable() {
                        public void run() {
                            initializeShapes();
                        }
                    });
        }
        catch (Exception e) {
            ErrorManager.println(e);
        }

        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.BOTH;
        c.insets = new Insets(0, 0, 0, 0);
        c.anchor = GridBagConstraints.CENTER;
        c.gridwidth = 1;
        c.gridheight = 1;
        middlePanel.add(previewControls, c);

        
        // Stacks previewControls1 (mode buttons and labels) on top of previewControls2 (edit or
        // camera controls). All three panels are made non-opaque below so both layers stay
        // visible.
        previewControls.setLayout(new OverlayLayout(previewControls));
        
        previewControls.add(previewControls1);
        previewControls.add(previewControls2);

        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.NONE;
        c.insets = new Insets(5, 0, 0, 0);
        c.anchor = GridBagConstraints.NORTHWEST;
        
        JToolBar modeToolbar = new JToolBar();
        modeToolbar.setFloatable(false);
        modeToolbar.add(editButton);
        modeToolbar.add(cameraButton);
        editButton.setToolTipText(new LocalizedString.Basic("EDIT_MODE_TIP"));
        cameraButton.setToolTipText(new LocalizedString.Basic("CAMERA_MODE_TIP"));
        previewControls1.add(modeToolbar, c);

        // In low-resolution mode a stretching spacer pushes the duration label down, and sizeLabel
        // is never added.
        if (Application.LOW_RESOLUTION_MODE) {
            c.gridy++;
            c.weighty = 1.0;
            c.fill = GridBagConstraints.VERTICAL;
            previewControls1.add(new JPanel(), c);
            c.gridy++;
            c.weighty = 0.0;
            c.fill = GridBagConstraints.NONE;
            previewControls1.add(durationLabel, c);
        }
        else {
            c.gridy++;
            previewControls1.add(durationLabel, c);
            c.gridy++;
            previewControls1.add(sizeLabel, c);
        }
        // durationLabel copies sizeLabel's font, so sizeLabel must get its 11pt font first.
        sizeLabel.setFont(sizeLabel.getFont().deriveFont(11f));
        durationLabel.setFont(sizeLabel.getFont());
        
        c.anchor = GridBagConstraints.SOUTHWEST;
        previewControls.setOpaque(false);
        previewControls1.setOpaque(false);
        previewControls2.setOpaque(false);
        previewControls2.add(editModeControls, "edit");
        previewControls2.add(cameraModeControls, "camera"); 
        
        c.gridx = 0;
        c.gridy = 0;
        c.insets = new Insets(5, 0, 0, 0);
        c.anchor = GridBagConstraints.NORTH;
        c.anchor = GridBagConstraints.NORTH;
        controller = new FRController(this);
        editModeControls.add(controller, c);
        
        c.gridy++;
        c.anchor = GridBagConstraints.EAST;
        jobMangerMonitor = new JobManagerLabeledIdler(
                JobManager.background);
        editModeControls.add(jobMangerMonitor, c); 
        
        c.gridy++;
        c.anchor = GridBagConstraints.SOUTHEAST;
        
        c.gridy++;
        c.gridx = 0; 
        c.gridy = 0;
        c.insets = new Insets(3, 3, 3, 3);
        c.anchor = GridBagConstraints.CENTER;
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        c.weighty = 1.0;
        
        c.gridx = 0;
        c.gridy = 0;

        BasicTimelineUI tui = timeline.getUI();
        
        // Lines the zoom-in button up with the timeline track below its thumb. For example, a
        // thumb of 16 and a top inset of 2 give 16 + 2 + 5 = 23.
        int trackOffset =
            tui.getThumbHeight() + timeline.getInsets().top + 5;
        
        c.insets = new Insets(trackOffset, 0, 0, 5);
        c.weightx = 0.0;
        c.weighty = 0.0;
        timelinePanel.add(zoomInTimeline, c);
        c.gridy++;
        c.insets = new Insets(0, 0, 0, 5);
        timelinePanel.add(zoomOutTimeline, c);
        c.gridy++;
        c.weighty = 1.0;
        c.insets = new Insets(0, 0, 0, 0);
        // The filler takes all spare height, so the zoom buttons stay at the top of the column.
        timelinePanel.add(new JPanel(), c);
        
        c.gridx++;
        c.gridy = 0;
        c.weightx = 1.0;
        // A gridheight of 0 is GridBagConstraints.REMAINDER, so the timeline spans every row of
        // its column.
        c.gridheight = 0;
        timelinePanel.add(timeline, c);
        
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.NORTH;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.insets = new Insets(5, 0, 0, 0);
        cameraModeControls.add(snapshotButton, c);
        c.gridy++;
        c.anchor = GridBagConstraints.EAST;
        cameraModeControls.add(new JobManagerLabeledIdler(
                JobManager.background), c);

        zoomInTimeline.addActionListener(addTimelineZoomActionListener);
        zoomOutTimeline.addActionListener(addTimelineZoomActionListener);
        zoomOutTimeline.setEnabled(false);
        timeline.addKeyListener(timelineKeyListener);
        timeline.addPropertyChangeListener(timelineListener);

        rightTabs.add(optionsPanel, "Options");
        rightTabs.add(library, "Library");
        Dimension d2 = new Dimension(250, 300);
        rightTabs.setPreferredSize(d2);
        rightTabs.setMinimumSize(d2);
        d2.height = 900;
        rightTabs.setMaximumSize(d2);

        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1.0;
        c.fill = GridBagConstraints.NONE;
        c.insets = new Insets(0, 0, 0, 0);
        c.anchor = GridBagConstraints.WEST;
        
        toolbarPanel.add(toolbar, c);
        c.gridx++;
        c.weightx = 0.0;
        c.anchor = GridBagConstraints.NORTHEAST;
        JButton warningButton = new JButton(new ImageIcon(
                Tech4Learning.class.getResource("resources/warning.gif")));
        warningButton.setUI(new EmptyButtonUI(true));
        // Shown only when Frames.screenSizeWrong is set. A click repeats the requirement check
        // against 1024x768.
        warningButton.setVisible(Frames.screenSizeWrong);
        warningButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Frames.checkMinimumRequirements(FRWindow.this,
                        new Dimension(1024, 768), "Frames", false, false, false);
            }
        });
        
        
        toolbarPanel.add(warningButton, c);
        
        pack();
        addWindowListener(soundWindowListener);
        cameraButton.addChangeListener(modeListener);
        editButton.addChangeListener(modeListener);
        snapshotButton.setUI(new CircleButtonUI(37f));
        
        ButtonGroup bg = new ButtonGroup();
        bg.add(cameraButton);
        bg.add(editButton);
        // Selected after modeListener is attached at 554-555, so the listener also sees the
        // starting edit mode. The ButtonGroup keeps edit and camera exclusive.
        editButton.setSelected(true);
       
        cameraButton.setUI(new RoundedBorderUI());
        editButton.setUI(new RoundedBorderUI());
        
        // Padding around the mode buttons
        cameraButton.setBorder(new EmptyBorder(3,4,3,4));
        
        editButton.setBorder(new EmptyBorder(3,4,3,4));
        cameraButton.setOpaque(false);
        
        editButton.setOpaque(false);
        
        // Hide the border and the background
        cameraButton.setBorderPainted(false);
        editButton.setBorderPainted(false);
        cameraButton.setContentAreaFilled(false);
        editButton.setContentAreaFilled(false);
        
        snapshotButton.addActionListener(
        		new ActionListener(){
        			public void actionPerformed(ActionEvent e) {
                        Dimension d = PreferenceManager.roaming.getDimension("Frames.frameDimension", new Dimension(800,600));
                        int w = visualRoot.getWidth();
                        int h = visualRoot.getHeight();
                        // A non-positive canvas size falls back to the "Frames.frameDimension"
                        // preference, or 800x600 when that is unset.
                        if(w <= 0) w = d.width;
                        if(h <= 0) h = d.height;
                        Dimension cd = new Dimension(w, h);
                        
                        BufferedImage bi = capturePanel.getCaptureImage(false);
                          
                        // Get the counter
                        Number n = (Number)visualRoot.getValue("snapshotCounter");
                        
                        if(n == null) n = new Integer(1);                        
                        int c = n.intValue();
                        String name = Strings.Get("SnapshotFrameName", c++);
                        
                        // increment it
                        visualRoot.setValue("snapshotCounter", new Integer(c));
                        // add the frame
                        addFrame(bi, name, true, true);
        			}
        		});
        // Restores the last left tab, defaulting to 0. The listener is added afterwards, so
        // restoring neither writes the preference back nor calls updateControls().
        int p = PreferenceManager.roaming.getInt("frame.storyboard.tab", 0);
        leftTabs.setSelectedIndex(p);
        leftTabs.addChangeListener(new ChangeListener() {

            public void stateChanged(ChangeEvent e) {
                int p = leftTabs.getSelectedIndex();
                PreferenceManager.roaming.setInt("frame.storyboard.tab", p);
                updateControls();
            }
        });
        // A double click on the preview content or the timeline selects index 0, the Options tab
        // added first at 519.
        MouseListener doubleClickListener = new MouseAdapter(){
        	public void mouseClicked(MouseEvent e){
        		if(e.getClickCount() == 2){
        			rightTabs.setSelectedIndex(0);
        		}
        	}
        };      
        vcp.getContentPanel().addMouseListener(doubleClickListener);
        timeline.addMouseListener(doubleClickListener);
        // Index 1 is the Library tab, added second at 520. Switching to it leaves any canvas mode
        // and clears the selection, then selects the Library again if those changes moved the tab.
        rightTabs.addChangeListener(new ChangeListener() {

            public void stateChanged(ChangeEvent event) {
                VisualCanvasPanel vcp = getVisualCanvasPanel();
                
                // The panel can be null here, in which case tab changes have no other effect.
                if(vcp == null) return;
                
                if (rightTabs.getSelectedIndex() == 1) {
                	int mode = vcp.getMode();
                	if(mode != VisualCanvasPanel.NO_MODE){
                		vcp.setMode(VisualCanvasPanel.NO_MODE);
                		getSelectionModel().setSelection(new DocumentNode[0]);
                		if(rightTabs.getSelectedIndex() != 1){
                			rightTabs.setSelectedIndex(1);
                		}
                	}
                }                
            }
        });
        preferencesPrepare();
        initializeMenuBar();
        this.getActionManager().addActionListener(actionManagerListener);
        updateControls();
        // Block the window until the registration has been checked
        block();
        ActionManager.scheduleTimedRunnable(blockRegRunnable, 50);
        // Focus reaching the storyboard or the frame tree ends any text selection via
        // deselectText.
        FocusListener textFocusListener = new FocusListener(){
			public void focusGained(FocusEvent e) {
				deselectText.run();
			}
			public void focusLost(FocusEvent e) {
			}
        };
        storyboard.addFocusListener(textFocusListener);
        frameTree.addFocusListener(textFocusListener);
        leftTabs.setToolTipTextAt(0, Strings.Get("FrameList_tip"));
        leftTabs.setToolTipTextAt(1, Strings.Get("Storyboard_tip"));
        rightTabs.setToolTipTextAt(0, Strings.Get("Options_tip"));
        rightTabs.setToolTipTextAt(1, Strings.Get("Library_tip"));
        // focusGained delegates to focusLost, so both events record the source and the time. Only
        // the four components registered below are tracked.
        FocusListener focusListener = new FocusListener(){
			public void focusLost(FocusEvent e) {
				Object src = e.getSource();
				lastMainComponentWithFocus = src;
				lastMainComponentFocusTime = System.currentTimeMillis();
			}
			public void focusGained(FocusEvent e) {
				focusLost(e);
			}
        };
    	storyboard.list.addFocusListener(focusListener);

    	frameTree.addFocusListener(focusListener);
    	timeline.addFocusListener(focusListener);
    	vcp.getContentPanel().addFocusListener(focusListener);
        // Every action stops playback before it runs.
        actionManager.addPreActionListener(new ActionListener(){
    		public void actionPerformed(ActionEvent event){
    			com.t4l.action.Action action = (com.t4l.action.Action)event.getSource();
    			stopPlayback();
    		}
    	});
        
        // "play" starts the timeline's play repaint on a later event-queue turn. The inspector
        // sheet is refreshed for every playback command.
        controller.addPlaybackActionListener(new ActionListener(){

			public void actionPerformed(ActionEvent e) {
				if("play".equals(e.getActionCommand())){
					SwingUtilities.invokeLater(new Runnable(){
						public void run(){
				    		timeline.startPlayRepaint();
						}
					});
				}
		        inspector.updateSheet();
			}
        });
        actionManager.addActionListener(new AddActionListener(this));
    }

    /**
     * Reacts to AddAction events from the action manager.
     */
    class AddActionListener implements ActionListener {

        ApplicationFrame frame;

        public AddActionListener(ApplicationFrame frame) {
        	this.frame = frame;
        }

        public void actionPerformed(ActionEvent e) {
        	Object src = e.getSource();
        	if (src instanceof AddAction) {
        		AddAction action = (AddAction) src;
        		// For type 0, each changed object gets the recorded attributes. The inspector
        		// sheet is refreshed except in freehand mode.
        		if (action.getType() == 0) {
        			Object[] obj = action.getChangedObjects();
        			for (int i = 0; i < obj.length; i++) {
        				assignRecordedAttributes(obj[i]);
        			}
                    if (getVisualCanvasPanel().getMode() !=
                            VisualCanvasPanel.FREEHAND_MODE) {
                        inspector.updateSheet();
                    }
        		}
                // For state 3, the canvas content is repainted when a panel exists.
                if (action.getState() == 3) {
                	 VisualCanvasPanel vcp = getVisualCanvasPanel();
             		if(vcp != null)
             			vcp.getContentPanel().repaint();
                }
        	}
        }
    }
    
    /**
     * Written by the focus listener on the frame tree, storyboard list, timeline and preview
     * content.
     */
    long lastMainComponentFocusTime = 0;
    Object lastMainComponentWithFocus;
    /**
     * Listener added to the main preview panel. Updates the controls
     * when its "VisualCanvas Property" changes.
     */
    PropertyChangeListener vcpListener = new PropertyChangeListener() {

        public void propertyChange(PropertyChangeEvent e) {
            // Only this property name triggers a refresh; other property changes are ignored.
            if (e.getPropertyName().equals("VisualCanvas Property")) {
                updateControls();
            }
        }
    };
}
