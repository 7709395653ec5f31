/*
 * Builds the slide show transition editor with two views: a simple panel holding four quick-pick
 * toolbar buttons, an edit button and a small preview, and a detailed panel holding transition
 * name and option combo boxes and a larger preview. Both listeners write the chosen transition and
 * option into the sorter's slide show settings, and updateComponents reads those settings back
 * into the boxes and the buttons' selected states. Both preview panels are built on the same two
 * combo boxes. A daemon thread repaints both previews every 50 ms while the frame is focused. The
 * constructor fills the boxes first, then builds the panels, and starts the painter last.
 */
package com.t4l.slideshow.editor;

import com.t4l.Application;
import com.t4l.OSTricks;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.EditingPanel;
import com.t4l.editor.BasicEditor;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedComboBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.i18n.LocalizedToolbarButton;
import com.t4l.plaf.mac.PadButtonUI;
import com.t4l.slideshow.SlideShow;
import com.t4l.slideshow.SlideSorter;
import com.t4l.slideshow.VisualCanvasSlideShowSettings;
import com.t4l.swing.Toolbar;
import com.t4l.swing.ToolbarButton;
import com.t4l.transition.BricTransitionRenderer;
import com.t4l.transition.DefaultTransitions;
import com.t4l.transition.Transition;
import com.t4l.transition.TransitionManager;
import com.t4l.transition.TransitionOption;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;

/**
 * Editor for the slide show transition: a simple panel with quick
 * transition buttons and a detailed panel with name and option boxes.
 */
public class SlideShowTransitionEditor
    extends BasicEditor
{
    /**
     * Key used as both arguments when the detailed panel is registered with the editing panel, and
     * again when the edit button asks to show it.
     */
    private static final String DETAILED_PANEL_KEY = "SlideShow.TransitionEditor";
    private static final String MOTION_BLEND_KEY = "SlideShow.MotionBlendTransition";
    private static final String CIRCLE_KEY = "SlideShow.CircleTransition";
    private static final String SPLIT_KEY = "SlideShow.SplitTransition";
    private static final String PUSH_KEY = "SlideShow.PushTransition";

    /**
     * Settings source and sink: both listeners write the transition and option through it, and
     * updateComponents reads them back.
     */
    SlideSorter sorter;

    /**
     * Serves the edit button and the four quick buttons, telling them apart by event source. The
     * edit button only switches the editing panel to the detailed view and leaves the settings
     * alone. Each transition button pairs a fixed transition with a fixed option key: blend and
     * circle use "out", push uses "left", and split uses "horizontalIn".
     */
    ActionListener simpleTransitionListener = new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                if (e.getSource() == editButton)
                {
                    editingPanel.showPanel(detailedPanel,
                        DETAILED_PANEL_KEY);
                }
                else
                {
                    Transition newTransition = null;
                    // Starts as the no-option value. It is only used if one of the four buttons
                    // below matches and sets a transition.
                    TransitionOption newTransitionOption = DefaultTransitions.NoOption;

                    if (e.getSource() == motionBlendButton)
                    {
                        newTransition = BricTransitionRenderer.MOTION_BLEND;
                        newTransitionOption = new TransitionOption(
                                Strings.getDefaultStrings(),
                                "bricTransitions.options.out");
                    }
                    else if (e.getSource() == circleButton)
                    {
                        newTransition = BricTransitionRenderer.CIRCLE;
                        newTransitionOption = new TransitionOption(
                                Strings.getDefaultStrings(),
                                "bricTransitions.options.out");
                    }
                    else if (e.getSource() == pushButton)
                    {
                        newTransition = BricTransitionRenderer.PUSH;
                        newTransitionOption = new TransitionOption(
                                Strings.getDefaultStrings(),
                                "bricTransitions.options.left");
                    }
                    else if (e.getSource() == splitButton)
                    {
                        newTransition = BricTransitionRenderer.SPLIT;
                        newTransitionOption = new TransitionOption(
                                Strings.getDefaultStrings(),
                                "bricTransitions.options.horizontalIn");
                    }

                    // A source that matched none of the four buttons leaves newTransition null, so
                    // the settings stay as they were.
                    if (newTransition != null)
                    {
                        sorter.getSlideShowSettings().setTransitionName(newTransition);
                        sorter.getSlideShowSettings().setTransitionOption(newTransitionOption);
                    }
                }
            }
        };

    /**
     * Shared by both combo boxes. Whichever box fired, the current selections of both boxes are
     * written to the settings; a change in the name box first refreshes the option box for the new
     * transition.
     */
    ActionListener detailedTransitionListener = new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Runs before the option box is read below, so the option written to the settings
                // comes after the update for the newly chosen transition.
                if (e.getSource() == transitionNameBox)
                    SlideShow.updateTransitionOptions((Transition) transitionNameBox.getSelectedItem(), transitionOptionBox);

                sorter.getSlideShowSettings().setTransitionName(
                        (Transition) transitionNameBox.getSelectedItem());
                sorter.getSlideShowSettings().setTransitionOption(
                        (TransitionOption) transitionOptionBox.getSelectedItem());
            }
        };

    /**
     * Holds the sorted transitions from loadTransitions; both preview panels and the detailed
     * listener read its selection.
     */
    LocalizedComboBox transitionNameBox =
        new LocalizedComboBox(Strings.getDefaultStrings(), "SlideShow.TransitionBox", true);

    LocalizedComboBox transitionOptionBox =
        new LocalizedComboBox(Strings.getDefaultStrings(), "SlideShow.TransitionOptionBox");

    /**
     * Small preview for the simple panel; it is given the same name and option boxes as the
     * detailed preview.
     */
    SlideShow.TransitionPreviewPanel simplePreviewPanel =
        new SlideShow.TransitionPreviewPanel(transitionNameBox, transitionOptionBox);

    ToolbarButton motionBlendButton;
    ToolbarButton circleButton;
    ToolbarButton pushButton;
    ToolbarButton splitButton;
    /**
     * Opens the detailed panel rather than choosing a transition.
     */
    LocalizedButton editButton;

    JPanel detailedPanel = new JPanel();
    SlideShow.TransitionPreviewPanel detailedPreviewPanel =
        new SlideShow.TransitionPreviewPanel(transitionNameBox, transitionOptionBox);

    /**
     * Created and started once by startPreviewPanels. Its loop never exits, and as a daemon thread
     * it does not keep the JVM alive.
     */
    Thread transitionPainter;
    /** Repaints the preview panels often while the frame is focused, and idles otherwise. */
    Runnable transitionPainterRunnable =
        new Runnable()
        {
            public void run()
            {
                while (true)
                {
                    // While the frame is focused, the previews are repainted after each 50 ms
                    // sleep, so at most about 20 times a second; while unfocused, the loop sleeps
                    // 500 ms and repaints nothing.
                    if (appFrame.isFocused() == true)
                    {
                        try
                        {
                            Thread.sleep(50);
                        }
                        catch (Exception e)
                        {
                            // An interrupted sleep is swallowed and the loop goes on, so
                            // interrupting this thread does not stop it.
                            Thread.yield();
                        }
                        // repaint only queues a paint request, which Swing allows from a thread
                        // other than the event thread.
                        simplePreviewPanel.repaint();
                        detailedPreviewPanel.repaint();
                    }
                    else
                    {
                        try
                        {
                            Thread.sleep(500);
                        }
                        catch (Exception e)
                        {
                            Thread.yield();
                        }
                    }
                }
            }
        };

    boolean showStopForSound = true;

    /**
     * Hosts the detailed panel; it must be assigned before createDetailedPanel registers with it.
     */
    EditingPanel editingPanel;

    public SlideShowTransitionEditor(ApplicationFrame frame, EditingPanel ep, SlideSorter s)
    {
        super(frame);

        editingPanel = ep;
        sorter = s;

        // The boxes are filled before the panels place them, and editingPanel is assigned above
        // because createDetailedPanel needs it.
        loadTransitions();

        createSimplePanel();
        createDetailedPanel();
        // Started last so the painter only ever repaints previews that already exist.
        startPreviewPanels();
    }

    private void startPreviewPanels()
    {
        transitionPainter = new Thread(transitionPainterRunnable, "TransitionPainter");
        transitionPainter.setDaemon(true);
        transitionPainter.start();
    }

    private void loadTransitions()
    {
        // Null entries in the returned array are skipped below.
        Transition[] transitions =
            TransitionManager.getTransitions(true, false,
                new int[] {0});

        // The TreeSet orders entries by TransitionComparator and keeps only one of any entries
        // that comparator ranks equal, so the name box lists each transition once.
        TreeSet set = new TreeSet(new TransitionComparator());

        for (int i = 0; i < transitions.length; i++)
	    if (transitions[i] != null)
            {
                // The current locale is applied to each transition before it is added to the set
                // and to the box.
                transitions[i].updateLocale(Strings.GetLocale());
                set.add(transitions[i]);
            }

        transitions = (Transition[]) set.toArray(new Transition[set.size()]);

        // Cleared first so that calling this again would not append a second copy of every
        // transition.
        transitionNameBox.removeAllItems();
        for (int i = 0; i < transitions.length; i++)
            transitionNameBox.addItem(transitions[i]);

        // The option box is filled for whatever the name box now selects, before any listener is
        // attached.
        SlideShow.updateTransitionOptions(
                (Transition) transitionNameBox.getSelectedItem(), transitionOptionBox);

        // Attached only after the boxes are filled, so loading them does not push a transition
        // into the slide show settings.
        transitionNameBox.addActionListener(detailedTransitionListener);
        transitionOptionBox.addActionListener(detailedTransitionListener);
    }

    private void createDetailedPanel()
    {
        // Two-column grid: labels in column 0 take no spare width (weightx 0), and the boxes in
        // column 1 take all of it (weightx 1).
        detailedPanel.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = normalInsets;
        gbc.anchor = GridBagConstraints.LINE_START;
        gbc.fill = GridBagConstraints.HORIZONTAL;

        LocalizedLabel transitionNameLabel =
            new LocalizedLabel(Strings.getDefaultStrings(), "SlideShow.TransitionName");
        gbc.gridx = 0; gbc.gridy = 0; gbc.weightx = 0;
        detailedPanel.add(transitionNameLabel, gbc);

        gbc.gridx = 1; gbc.gridy = 0; gbc.weightx = 1;
        detailedPanel.add(transitionNameBox, gbc);

        LocalizedLabel transitionOptionLabel =
            new LocalizedLabel(Strings.getDefaultStrings(), "SlideShow.TransitionOption");
        gbc.gridx = 0; gbc.gridy = 1; gbc.weightx = 0;
        detailedPanel.add(transitionOptionLabel, gbc);

        gbc.gridx = 1; gbc.gridy = 1; gbc.weightx = 1;
        detailedPanel.add(transitionOptionBox, gbc);

        LocalizedLabel previewLabel =
            new LocalizedLabel(Strings.getDefaultStrings(), "SlideShow.TransitionPreview");
        gbc.gridx = 0; gbc.gridy = 2; gbc.weightx = 0;
        // The preview row is anchored to the top left so the label lines up with the top of the
        // taller preview.
        gbc.anchor = GridBagConstraints.NORTHWEST;
        detailedPanel.add(previewLabel, gbc);

        JPanel previewContainer = wrapPreviewPanel(detailedPreviewPanel);

        gbc.gridx = 1; gbc.gridy = 2;
        // NONE keeps the preview at its preferred square size instead of stretching it across the
        // column; REMAINDER lets it take the rest of the grid.
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridheight = GridBagConstraints.REMAINDER;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        detailedPanel.add(previewContainer, gbc);

        // Registered under the same key that the edit button passes to showPanel.
        editingPanel.registerPanel(detailedPanel, DETAILED_PANEL_KEY, DETAILED_PANEL_KEY);
    }

    private void createSimplePanel()
    {
        // Top and bottom padding is 10 pixels, or 2 in low resolution mode.
        int borderHeight = 10;
        if (Application.LOW_RESOLUTION_MODE == true)
            borderHeight = 2;
        simplePanel.setBorder(BorderFactory.createEmptyBorder(borderHeight, 0, borderHeight, 0));
        // Rows stack top to bottom: first the label, toolbar and edit button, then the preview.
        simplePanel.setLayout(new BoxLayout(simplePanel, BoxLayout.Y_AXIS));

        GridBagConstraints c = new GridBagConstraints();

        JPanel firstRow = new JPanel(new GridBagLayout());
        JPanel secondRow = new JPanel(new GridBagLayout());
        c.gridx = 0; c.gridy = 0; c.gridwidth = GridBagConstraints.REMAINDER;
        c.fill = GridBagConstraints.HORIZONTAL;
        simplePanel.add(firstRow);
        c.gridx = 0; c.gridy = 1;
        simplePanel.add(secondRow);

        LocalizedLabel transitionNameLabel =
            new LocalizedLabel(Strings.getDefaultStrings(), "SlideShow.TransitionName");
        c.insets = normalInsets;
        // The label takes all spare width (weightx 1.0), which pushes the toolbar and edit button
        // to the right end of the row.
        c.gridx = 0; c.gridy = 0; c.weightx = 1.0; c.gridwidth = 1;
        c.anchor = GridBagConstraints.LINE_START;
        firstRow.add(transitionNameLabel, c);

        // Button inset is 4 on Mac and 1 elsewhere.
        int inset = 1;
        if (OSTricks.usingMac == true)
            inset = 4;
        motionBlendButton = new LocalizedToolbarButton(
                new ImageIcon(SlideSorter.class.getResource("resources/buttonTransitionBlend.png")),
            null, "Blend", inset, false, false,
                Strings.getDefaultStrings(),
                MOTION_BLEND_KEY);
        circleButton = new LocalizedToolbarButton(
                new ImageIcon(SlideSorter.class.getResource("resources/buttonTransitionCircle.png")),
            null, "Circle", inset, false, false,
                Strings.getDefaultStrings(),
                CIRCLE_KEY);
        pushButton = new LocalizedToolbarButton(
                new ImageIcon(SlideSorter.class.getResource("resources/buttonTransitionPush.png")),
            null, "Push", inset, false, false,
                Strings.getDefaultStrings(),
                PUSH_KEY);
        splitButton = new LocalizedToolbarButton(
                new ImageIcon(SlideSorter.class.getResource("resources/buttonTransitionSplit.png")),
            null, "Split", inset, false, false,
                Strings.getDefaultStrings(),
                SPLIT_KEY);
        // All four buttons share one listener, which identifies the button by event source.
        motionBlendButton.addActionListener(simpleTransitionListener);
        circleButton.addActionListener(simpleTransitionListener);
        pushButton.addActionListener(simpleTransitionListener);
        splitButton.addActionListener(simpleTransitionListener);

        Toolbar toolbar = new Toolbar();
        toolbar.add(motionBlendButton);
        toolbar.add(circleButton);
        toolbar.add(pushButton);
        toolbar.add(splitButton);
        c.gridx = 1; c.gridy = 0; c.gridwidth = 1; c.weightx = 0.0;
        firstRow.add(toolbar, c);

        editButton = new LocalizedButton(Strings.getDefaultStrings(), "SlideShow.EditTransition");
        editButton.addActionListener(simpleTransitionListener);
        // On Mac the edit button uses PadButtonUI and has its border removed.
        if (OSTricks.usingMac == true)
        {
            editButton.setUI(new PadButtonUI());
            editButton.setBorder(null);
        }
        c.gridx = 2; c.gridy = 0;
        firstRow.add(editButton, c);

        JPanel previewContainer = wrapPreviewPanel(simplePreviewPanel);

        c.insets = normalInsets;
        // The preview is the only component in its row; with a CENTER anchor and no fill, it stays
        // centered at its preferred size.
        c.gridx = 1; c.gridy = 0; c.fill = GridBagConstraints.NONE; c.anchor = GridBagConstraints.CENTER;
        c.gridheight = GridBagConstraints.REMAINDER; c.gridwidth = GridBagConstraints.REMAINDER;
        secondRow.add(previewContainer, c);

        // Not opaque, so the parent's background shows through the panel and around the preview
        // frame.
        simplePanel.setOpaque(false);
        previewContainer.setOpaque(false);

        editButton.setToolTipText(
                new LocalizedString.Basic(Strings.getDefaultStrings(),
                        "SlideShow.EditTransitionTip"));
    }

    /**
     * Puts a preview inside a one-cell grid with a lowered etched border. The preview's preferred
     * and minimum sizes are both set to a square of 80 pixels, or 50 in low resolution mode. The
     * 2-pixel gaps have no effect with a single cell.
     */
    private JPanel wrapPreviewPanel(SlideShow.TransitionPreviewPanel previewPanel)
    {
        JPanel previewContainer =
            new JPanel(new GridLayout(1, 1, 2, 2));
        previewContainer.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
        int preferredSize = 80;
        if (Application.LOW_RESOLUTION_MODE == true)
            preferredSize = 50;
        previewPanel.setPreferredSize(new Dimension(preferredSize, preferredSize));
        previewPanel.setMinimumSize(new Dimension(preferredSize, preferredSize));
        previewContainer.add(previewPanel);
        return previewContainer;
    }

    /**
     * Accepts selection in slide mode when the output format is not 0.
     */
    public boolean acceptsSelection()
    {
        // The mode is null-checked before equals is called on it. The third condition limits this
        // editor to non-web output formats; the web export editor accepts only the web format, so
        // in slide mode exactly one of the two applies.
        return (appFrame.getMode() != null &&
               appFrame.getMode().equals("MDI_APPLICATION_FRAME_SLIDE_MODE") &&
               sorter.getSlideShowSettings().getOutputFormat() != VisualCanvasSlideShowSettings.WEB_OUTPUT_FORMAT);
    }

    /**
     * Accepts every node, including null; the mode and output-format test lives in
     * acceptsSelection.
     */
    public boolean acceptsObject(DocumentNode obj)
    {
        return true;
    }

    /**
     * Copies the current settings into the controls. Both boxes are set before the null check, so
     * a null transition is still passed to them.
     */
    public void updateComponents()
    {
        Transition transition = sorter.getSlideShowSettings().getTransitionName();
        TransitionOption transitionOption = sorter.getSlideShowSettings().getTransitionOption();

        transitionNameBox.setSelectedItem(transition);
        transitionOptionBox.setSelectedItem(transitionOption);

        // When no transition is set, the quick buttons keep whatever selected states they already
        // had.
        if (transition == null)
            return;

        transition.getKey();
        // Each quick button is selected exactly when the current transition equals that button's
        // constant; any other transition leaves all four unselected.
        if (transition.equals(BricTransitionRenderer.MOTION_BLEND))
            motionBlendButton.setSelected(true);
        else
            motionBlendButton.setSelected(false);
        if (transition.equals(BricTransitionRenderer.CIRCLE))
            circleButton.setSelected(true);
        else
            circleButton.setSelected(false);
        if (transition.equals(BricTransitionRenderer.PUSH))
            pushButton.setSelected(true);
        else
            pushButton.setSelected(false);
        if (transition.equals(BricTransitionRenderer.SPLIT))
            splitButton.setSelected(true);
        else
            splitButton.setSelected(false);
    }
}
