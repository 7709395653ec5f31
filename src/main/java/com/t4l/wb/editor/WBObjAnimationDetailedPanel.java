/*
 * Builds the Swing panel that edits one object animation's path, duration, trigger, timing,
 * looping, size, stretch and fade, and holds a small preview player. Control listeners push each
 * change into the ObjAnimationPropertiesEditor, and updateContents reads the editor's current
 * ObjectAnimationSequence back into the controls. The shared isAdjustingSequence counter keeps
 * those programmatic updates from being written straight back to the editor. The inner
 * ObjectAnimationController plays the preview by hooking the editor's timer and turning slider
 * positions or elapsed wall-clock time into a time on the canvas's VisualPathControls. The
 * constructor needs a non-null editor and must build the controller before installGUI lays it out.
 */
package com.t4l.wb.editor;

import com.obberex.inspector.InspectorGridBagLayout;
import com.obberex.plaf.RoundRectButtonUI;
import com.t4l.doc.SelectionModel;
import com.t4l.editor.Editor;
import com.t4l.editor.ObjAnimationPropertiesConstants;
import com.t4l.editor.ObjAnimationPropertiesEditor;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedComboBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedSlider;
import com.t4l.i18n.LocalizedSpinner;
import com.t4l.i18n.LocalizedString;
import com.t4l.i18n.LocalizedToggleButton;
import com.t4l.image.ImageUtilities;
import com.t4l.obj.animation.ObjectAnimationMgr;
import com.t4l.obj.animation.ObjectAnimationSequence;
import com.t4l.swing.PaddedIcon;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.SetObjectAnimationValuesAction;
import com.t4l.visual.controls.VisualPathControls;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Hashtable;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class WBObjAnimationDetailedPanel
    extends JPanel
    implements ObjAnimationPropertiesConstants {

private static final long serialVersionUID = 2L;

  /**
   * Re-entrancy guard shared by the control listeners and updateContents: while it is above zero,
   * the listeners ignore events, so updateContents can set control values without echoing them
   * back to the editor. It is a counter rather than a flag so that nested increments unwind
   * correctly in their finally blocks.
   */
  int isAdjustingSequence = 0;

  JLabel pathLabel = new LocalizedLabel("objAnimLabels.path");
  JLabel durationLabel = new LocalizedLabel("objAnimLabels.duration");
  JLabel triggerLabel = new LocalizedLabel("objAnimLabels.trigger");
  JLabel timingLabel = new LocalizedLabel("objAnimLabels.timing");
  JLabel loopLabel = new LocalizedLabel("objAnimLabels.loop");
  JLabel sizeLabel = new LocalizedLabel("objAnimLabels.size");
  JLabel stretchLabel = new LocalizedLabel("objAnimLabels.stretch");
  JLabel fadeLabel = new LocalizedLabel("objAnimLabels.fade");
  JLabel percentSymbol = new JLabel("%");
  JLabel secondsLabel = new LocalizedLabel("objAnimLabels.seconds.abbrev");
  JLabel previewSectionLabel = new LocalizedLabel("objAnimLabels.preview.section");
  JLabel previewLabel = new LocalizedLabel("objAnimLabels.preview");

  /**
   * Resolves the icon relative to the lazily loaded WebBlender class, which is cached in
   * WebBlenderClass so later lookups skip classForName; a missing class surfaces as
   * NoClassDefFoundError while the class initializes.
   */
  static Icon horizIcon = new ImageIcon(
      (WBObjAnimationDetailedPanel.WebBlenderClass == null  ?
    WBObjAnimationDetailedPanel.WebBlenderClass = classForName("com.t4l.wb.WebBlender")  :  WBObjAnimationDetailedPanel.WebBlenderClass)
    .getResource("resources/stretchHorizIcon.png"));
  static Icon vertIcon = new ImageIcon(
    	  (WBObjAnimationDetailedPanel.WebBlenderClass == null  ?
     	    	    WBObjAnimationDetailedPanel.WebBlenderClass = classForName("com.t4l.wb.WebBlender")  :  WBObjAnimationDetailedPanel.WebBlenderClass)
      .getResource("resources/stretchVertIcon.png"));

  JLabel stretchHorizIcon = new JLabel(horizIcon);
  JLabel stretchVertIcon = new JLabel(vertIcon);

  JPanel instructionalTextBoxWrapper = new JPanel();
  JTextArea instructionalTextBox = new JTextArea();

  LocalizedCheckBox oscillateCheckbox = new LocalizedCheckBox("objAnimProps.loop.reverse");

  private LocalizedComboBox pathComboBox = new LocalizedComboBox();
  private LocalizedToggleButton createPathBtn;
  private LocalizedSpinner duration;
  private LocalizedComboBox triggerComboBox;
  private LocalizedToggleButton selectTriggerBtn;
  private LocalizedSpinner delay;
  private JPanel delayPanel;
  private LocalizedComboBox timingComboBox;
  private LocalizedComboBox loopCycles;
  private LocalizedComboBox fadeComboBox;
  private LocalizedSpinner size;

  private LocalizedSlider stretch;

  /**
   * Preview player; it is also laid out as the last row of this panel and listed as exempt from
   * enabling and disabling.
   */
  ObjectAnimationController m_controller;

  JPanel previewControls;
  JSlider previewSlider;

  ObjAnimationPropertiesEditor editor;

  HierarchyListener hierarchyListener;

  long previewStartTime = 0L;

  double startWidth = 0, startHeight = 0;

/**
 * Some components should be excluded from the enabled/disabled
 * controls when the animation preview is started - namely the
 * preview controls and labels.
 */
  private JComponent[] exemptComponents;

  /**
   * Builds every control, wires the hierarchy, GUI and editor listeners, and prepares the
   * instructional text panel; it throws IllegalArgumentException when editor is null.
   */
  public WBObjAnimationDetailedPanel(ObjAnimationPropertiesEditor editor)
      throws IllegalArgumentException {
    super(new GridBagLayout());
		ObjAnimationPropertiesEditor.initLocalizedComboBox(pathComboBox, "objAnimDetail.pathComboboxTip", PATH_TYPE_SELECTION_TEXT,
				2);

    createPathBtn = new LocalizedToggleButton(
        new LocalizedString.Basic("objAnimProps.create.path"));
    createPathBtn.setToolTipText(new LocalizedString.Basic("objAnim.createPathButtonTip"));

    // Duration in seconds: starts at 5.0, ranges from 1.0 to 60.0 in 0.5 steps, and is shown with
    // one decimal place.
    duration = new LocalizedSpinner(new SpinnerNumberModel(5.0, 1.0, 60.0,
        0.5), "objAnimDetail.durationSpinnerTip");
    duration.setEditor(new JSpinner.NumberEditor(duration, "#0.0"));

    triggerComboBox = new LocalizedComboBox();

		ObjAnimationPropertiesEditor.initLocalizedComboBox(triggerComboBox, "objAnimDetail.triggerComboboxTip",
				TRIGGER_SELECTION_TEXT, 0);

    selectTriggerBtn = new LocalizedToggleButton(
        new LocalizedString.Basic("objAnimProps.select.trigger"));
    selectTriggerBtn.setToolTipText(new LocalizedString.Basic("objAnim.selectTriggerButtonTip"));

    // Initial delay in seconds, from 0.0 to 30.0; it only appears, inside delayPanel, for the
    // delay trigger type.
    delay = new LocalizedSpinner(new SpinnerNumberModel(0.0, 0.0, 30.0,
        0.5), "objAnimDetail.delaySpinnerTip");
    delay.setEditor(new JSpinner.NumberEditor(delay, "#0.0"));

    delayPanel = new JPanel(new BorderLayout());
    delayPanel.add(delay, BorderLayout.WEST);
    delayPanel.add(secondsLabel, BorderLayout.EAST);

    timingComboBox = new LocalizedComboBox();

		ObjAnimationPropertiesEditor.initLocalizedComboBox(timingComboBox, "objAnimDetail.timingComboboxTip",
				TIMING_SELECTION_TEXT, 0);

    loopCycles = new LocalizedComboBox();

		ObjAnimationPropertiesEditor.initLocalizedComboBox(loopCycles, "objAnimDetail.loopCyclesComboboxTip",
				CYCLE_SELECTION_TEXT, 0);

    // Item order matters: index 0 is none, 1 is fade in and 2 is fade out, and both the action
    // listener and updateContents rely on these indices.
    fadeComboBox = new LocalizedComboBox("objAnimDetail.fadeComboBoxTip");
    fadeComboBox.addItem(new LocalizedString.Basic("objAnimProps.fade.none"));
    fadeComboBox.addItem(new LocalizedString.Basic("objAnimProps.fade.in"));
    fadeComboBox.addItem(new LocalizedString.Basic("objAnimProps.fade.out"));

    // Size as a percentage of the object's scale, starting at 100 and stepping by 10 between 0 and
    // 1000.
    size = new LocalizedSpinner(
    		new SpinnerNumberModel(100, 0, 1000, 10), "objAnimDetail.sizeSpinnerTip");

    // Stretch runs from -95 to 95. Negative values shrink the vertical scale and positive values
    // shrink the horizontal scale, so -95 leaves 5% of the height. The width is pinned to 80
    // pixels by setting the preferred, minimum and maximum sizes.
    stretch = new LocalizedSlider(JSlider.HORIZONTAL, -95, 95, 0);
    int defaultHeight = stretch.getPreferredSize().height;
      Dimension preferredDimension = new Dimension(80, defaultHeight);
      stretch.setPreferredSize(preferredDimension);
      stretch.setMinimumSize(preferredDimension);
      stretch.setMaximumSize(preferredDimension);
    stretch.setToolTipText(new LocalizedString.Basic(
        "objAnimDetail.stretchSliderTip"));
    // With a spacing of 95 the ticks fall at -95, 0 and 95, marking the two extremes and the
    // unstretched centre.
    stretch.setMinorTickSpacing(95);
    stretch.setPaintTicks(true);

    previewControls = new JPanel(new GridBagLayout());

    previewSlider = new JSlider(0, 1000);

    // Ties path fading on the canvas to whether this panel is showing, and stops the preview when
    // the panel is hidden.
    hierarchyListener = new HierarchyListener() {
     @Override
			public void hierarchyChanged(HierarchyEvent e) {
        boolean isShowing = isShowing();
        editor.getVisualPathControls().setFadingActive(isShowing);
        // Stop this animation preview routine if the panel is no
        // longer visible.
        if (HierarchyEvent.SHOWING_CHANGED == e.getChangeFlags()
            && !isShowing
            && 0 != e.getComponent()
                .getWidth()
            && 0 != e.getComponent()
                .getHeight()) {
          // Pausing first removes the timer hook; setting the slider to 0 then fires
          // sliderListener, which sets the canvas time back to 0.
          m_controller.pause();
          m_controller.slider.setValue(0);
        }
      }
    };

    // Only the hierarchy listener object exists at this point, and it is not registered yet, so
    // failing here leaves nothing attached to the editor.
    if (null == editor) {
      throw new IllegalArgumentException(
          "Can't create a DetailedPanel with a null ObjAnimationEditor reference");
    }

    this.editor = editor;

    // Must be built before exemptComponents and installGUI, because both reference it. The
    // controller's own constructor already calls the editor, so the editor field has to be
    // assigned first.
    m_controller = new ObjectAnimationController(30, // fps
        editor.getSelectionModel());

    // The controller and the preview section label stay enabled while everything else is disabled
    // during playback, so the pause button stays usable.
    exemptComponents =
        new JComponent[] {m_controller, previewSectionLabel};

    addHierarchyListener(hierarchyListener);
    installGUI();
    installListeners();

    instructionalTextBox.setEditable(false);
    instructionalTextBox.setWrapStyleWord(true);
    instructionalTextBox.setLineWrap(true);
    instructionalTextBox.setFocusable(false);

    // Gives the host a fixed 100x70 area for the instruction text, which wraps inside it by word.
    instructionalTextBoxWrapper.setPreferredSize(new Dimension(100, 70));

    instructionalTextBoxWrapper.setLayout(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();
    c.weightx = 1;
    c.weighty = 1;
    c.fill = GridBagConstraints.BOTH;
    c.anchor = GridBagConstraints.SOUTH;
    c.insets = new Insets(5, 10, 10, 10);
    instructionalTextBoxWrapper.add(instructionalTextBox, c);

    editor.installEventKeyListeners(delay);
    editor.installEventKeyListeners(duration);
    editor.installEventKeyListeners(stretch);
    editor.installEventKeyListeners(size);
  }

  /**
   * Install the properties panel.
   */
  protected void installGUI() {
    // A preferred width of 10 lets the GridBag weight of 1 stretch the combo box to the available
    // space, instead of its widest item setting the column width.
    Dimension d = pathComboBox.getPreferredSize();
    d.width = 10;
    pathComboBox.setPreferredSize((Dimension) d.clone());
    JPanel pathPanel = new JPanel(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();
    c.gridx = 0;
    c.gridy = 0;
    c.weightx = 1;
    c.weighty = 1;
    c.insets = new Insets(0, 0, 0, 8);
    c.anchor = GridBagConstraints.WEST;
    c.fill = GridBagConstraints.HORIZONTAL;
    pathPanel.add(pathComboBox, c);
    // gridx is advanced twice, so column 1 stays empty and the button sits in column 2, anchored
    // to the east edge.
    c.gridx++;
    c.weightx = 0;
    c.gridx++;
    c.anchor = GridBagConstraints.EAST;
    c.insets = new Insets(0, 0, 0, 0);
    pathPanel.add(createPathBtn, c);
    InspectorGridBagLayout layout = new InspectorGridBagLayout(this, false);
    layout.addRow(pathLabel, pathPanel, true);
    layout.addRow(durationLabel, Editor.createPanel(duration, secondsLabel),
        false);
    JComponent[] triggerControls = { selectTriggerBtn, delayPanel };
    layout.addRow(triggerLabel, Editor.createAlignedPanel(triggerComboBox,
        triggerControls), true);
    layout.addRow(timingLabel, timingComboBox, false);
    layout.addGap();
    layout.addSeparator();
    layout.addGap();
    layout.addRow(loopLabel, loopCycles, false);
    layout.addRow(null, oscillateCheckbox, false);
    layout.addGap();
    layout.addSeparator();
    layout.addGap();
    layout
    .addRow(sizeLabel, Editor.createPanel(size, percentSymbol), false);
    layout.addRow(stretchLabel,
        Editor.createPanel(stretchHorizIcon, stretch, stretchVertIcon), false);
    layout.addRow(fadeLabel, fadeComboBox, false);
    layout.addGap();
    layout.addSeparator();
    layout.addGap();
    // The preview controller spans the full row, width 2, below the final separator.
    layout.addRow(m_controller, 2, true);
    layout.addGap();
    layout.addGap();
    setBorder(new EmptyBorder(7, 7, 7, 7));
  }

  /**
   * Get the common center of all selected VisualMember's
   */
  protected Point2D getSelectionCenter() {
    // Returns the centre of the bounding box that encloses every selected VisualMember, not an
    // average of their centres; selected nodes that are not VisualMembers are skipped. For
    // example, bounds (0,0,10,10) and (20,0,10,10) unite to x 0..30, giving the centre (15,5).
    DocumentNode[] nodes = editor.getSelection();
    Rectangle2D sum = null;
    for (int i = 0; i < nodes.length; i++) {
      if (nodes[i] instanceof VisualMember) {
        VisualMember member = (VisualMember) nodes[i];
        if (sum == null) {
          sum = member.getBounds();
        } else {
          sum = sum.createUnion(member.getBounds());
        }
      }
    }
    return new Point2D.Double(sum.getCenterX(), sum.getCenterY());
  }

  /**
   * Install all the listeners that update the editor.
   */
  private void installListeners() {
    // One listener serves the duration, delay, size and stretch controls, and tells them apart by
    // event source. Duration and delay are sent with the editor's current event key.
    ChangeListener changeListener = new ChangeListener() {
     @Override
			public void stateChanged(ChangeEvent e) {
        // Skip events caused by updateContents setting the controls.
        if (isAdjustingSequence > 0) {
          return;
        }
        isAdjustingSequence++;
        try {
          if (e.getSource() == duration) {
              editor.setValue("duration",
                  duration.getValue(),
                  editor.getEventKey());
          } else if (e.getSource() == delay) {
              editor.setValue("initialDelay",
                  delay.getValue(),
                  editor.getEventKey());
          } else if (
              e.getSource() == size || e.getSource() == stretch) {
            // Example: size 100 with stretch -20 gives scaleY = 100*(100-20)/100 = 80 and scaleX =
            // 100, which are stored as 1.0 and 0.8. Stretch +30 instead gives scaleX 70, stored as
            // 0.7, with scaleY 1.0.
            double sizeCtlValue = ((Number) size.getValue()).doubleValue();
            // if the control values for size and stretch indicate a
            // positive change on size then whether the percentage change
            // goes to scaleX or
            // scaleY depends on whether stretch is positive or
            // negative. So set the scaleX factor and the scaleY factor
            // to the size value and then change the pertinent factor,
            // scaleX or scaleY, if the stretch control indicates any
            // stretch.
            double scaleXfactor = sizeCtlValue;
            double scaleYfactor = sizeCtlValue;
            double stretchCtlValue = new Integer(
                stretch.getValue()).doubleValue();

            if (0.0 > stretchCtlValue) {
              scaleYfactor = sizeCtlValue * (100.0 + stretchCtlValue)/100.0;
            } else if (0.0 < stretchCtlValue) {
              scaleXfactor = sizeCtlValue * (100.0 - stretchCtlValue)/100.0;
            }

            Hashtable values = new Hashtable();
            // The controls work in percent, while the stored scale factors are fractions, so 100
            // becomes 1.0.
            values.put("scaleX", new Double(scaleXfactor/100.0));
            values.put("scaleY", new Double(scaleYfactor/100.0));
            editor.setValues(values, editor.getEventKey());
          }
        } finally {
          isAdjustingSequence--;
        }
      }
    };
    // Handles the combo boxes and the oscillate checkbox. All of these except oscillate are
    // written with a null event key.
    ActionListener actionListener = new ActionListener() {
     @Override
			public void actionPerformed(ActionEvent e) {
        if (isAdjustingSequence > 0) {
          return;
        }
        isAdjustingSequence++;
        try {
          if (e.getSource() == oscillateCheckbox) {
            editor
                .setValue("oscillating",
                    oscillateCheckbox.isSelected());
          } else if (e.getSource() == loopCycles) {
            // Index 0 is stored as the -999 sentinel, which means loop forever. Any other index is
            // stored directly as the cycle count, so index 3 becomes 3 cycles.
            int idx = loopCycles.getSelectedIndex();
            if ( 0 == idx) {
              // index 0 means loop forever
              editor.setValue("loopCycles", -999.0f, null);
            } else {
              editor.setValue("loopCycles", idx, null);
            }
          } else if (e.getSource() == pathComboBox) {
            // Stores the selected path type's key; choosing the custom path also presses the
            // create-path button, which switches the canvas into path-drawing mode.
            LocalizedString.Basic s = (LocalizedString.Basic) pathComboBox
                .getSelectedItem();
            editor.setValue("pathType", s.getKey(), null);
            /*
             * load/create a new path
             */
            if (s.getKey() == "objAnimProps.path.custom") {
              createPathBtn.doClick();
            }
          } else if (e.getSource() == timingComboBox) {
            editor
                .setValue("timingIdx", new Integer(timingComboBox.getSelectedIndex()),
                    null);
          } else if (e.getSource() == fadeComboBox){
              // Each choice writes the fading flag together with both opacities in one setValues
              // call: fade in goes from 0 to 1, fade out from 1 to 0, and none keeps both at 1
              // with fading off.
              if (fadeComboBox.getSelectedIndex() == 1){
                  Hashtable values = new Hashtable();
                  values.put("fading", Boolean.TRUE);
                  values.put("initialOpacity", new Double(0));
                  values.put("finalOpacity", new Double(1));
                  //Set new opacities on action by 'setValues()'
                  editor.setValues(values, null);
                 
                }else if (fadeComboBox.getSelectedIndex() == 2){
                  Hashtable values = new Hashtable();
                  values.put("fading", Boolean.TRUE);
                  values.put("initialOpacity", new Double(1));
                  values.put("finalOpacity", new Double(0));
                  //Set new opacities on action by 'setValues()'
                  editor.setValues(values, null);
                }else{
                  Hashtable values = new Hashtable();
                  values.put("fading", Boolean.FALSE);
                  values.put("initialOpacity", new Double(1));
                  values.put("finalOpacity", new Double(1));
                  //Set new opacities on action by 'setValues()'
                  editor.setValues(values, null);
                }
          } else if (e.getSource() == triggerComboBox) {
            // The trigger choice is stored as a numeric type: 1 for select, 2 for delay, 3 for
            // canvas.
            Object value = triggerComboBox.getSelectedItem();

            String key = ((LocalizedString.Basic)value).getKey();

            // Choosing the select trigger also presses the select-trigger button when it is not
            // already down, so the canvas enters trigger-choosing mode at once.
            if ("objAnimProps.trigger.select".equals(key)) {
              editor.setValue("triggerType", 1.0f, null);
              if (!selectTriggerBtn.isSelected()) {
                selectTriggerBtn.doClick();
              }
            } else if ("objAnimProps.trigger.canvas".equals(key)) {
              editor.setValue("triggerType", 3.0f, null);
            } else if ("objAnimProps.trigger.delay".equals(key)) {
              editor.setValue("triggerType", 2.0f, null);
            }

            // Refreshes which trigger sub-controls are visible. This runs while the guard is still
            // raised, so the values it sets do not fire back into this listener.
            updateContents();
          }
        } finally {
            isAdjustingSequence--;
        }
      }
    };

    // Spinners and the slider report through change events, while combo boxes and the checkbox
    // report through action events.
    duration.addChangeListener(changeListener);
    delay.addChangeListener(changeListener);
    pathComboBox.addActionListener(actionListener);
    triggerComboBox.addActionListener(actionListener);
    oscillateCheckbox.addActionListener(actionListener);
    loopCycles.addActionListener(actionListener);
    timingComboBox.addActionListener(actionListener);
    size.addChangeListener(changeListener);
    stretch.addChangeListener(changeListener);
    fadeComboBox.addActionListener(actionListener);

    // The two toggle buttons switch the canvas's VisualPathControls mode: clicking a button enters
    // its mode, or returns to the default mode if that mode is already active. The other button is
    // cleared, so at most one button is down.
    ActionListener pathControlsModeActionListener = new ActionListener() {
      @Override
			public void actionPerformed(ActionEvent e) {
        VisualPathControls vpc = editor.getVisualPathControls();
        if (e.getSource() == selectTriggerBtn) {
          if (vpc.getMode() != VisualPathControls.MODE_CHOOSE_TRIGGER) {
            vpc.setMode(VisualPathControls.MODE_CHOOSE_TRIGGER);
          } else {
            vpc.setMode(VisualPathControls.MODE_DEFAULT);
          }
          createPathBtn.setSelected(false);
        } else if (e.getSource() == createPathBtn) {
          if (vpc.getMode() != VisualPathControls.MODE_CREATE_CUSTOM_PATH) {
            vpc.setMode(VisualPathControls.MODE_CREATE_CUSTOM_PATH);
          } else {
            vpc.setMode(VisualPathControls.MODE_DEFAULT);
          }
          selectTriggerBtn.setSelected(false);
        }
      }
    };
    selectTriggerBtn.addActionListener(pathControlsModeActionListener);
    createPathBtn.addActionListener(pathControlsModeActionListener);
    VisualPathControls vpc = editor.getVisualPathControls();
    // Keeps both buttons and the instruction text in step with the canvas mode, including mode
    // changes made outside this panel.
    vpc.addChangeListener(new ChangeListener() {
      @Override
			public void stateChanged(ChangeEvent e) {
        VisualPathControls vpc = editor.getVisualPathControls();
        selectTriggerBtn.setSelected(vpc.getMode() == VisualPathControls.MODE_CHOOSE_TRIGGER);
        createPathBtn.setSelected(vpc.getMode() == VisualPathControls.MODE_CREATE_CUSTOM_PATH);

        if (selectTriggerBtn.isSelected()) {
          instructionalTextBox.setText(Strings.Get("objAnimDetail.chooseTriggerInstruction"));
        } else if (createPathBtn.isSelected()) {
          instructionalTextBox.setText(Strings.Get("objAnimDetail.createPathInstruction"));
        } else {
          instructionalTextBox.setText("");
        }
      }
    });
  }

  /**
   * Hands out the padded wrapper panel rather than the bare text area, so the host gets the
   * 5/10-pixel insets.
   */
  public JComponent getInstructionalTextBox() {
    return instructionalTextBoxWrapper;
  }

/**
 * Set the enabled flag of all components who are not in the
 * exemptions list (for example the preview component is one of the
 * exempt components).
 */
  private static void setChildrenEnabled(JComponent parent, boolean b,
                                         JComponent[]exemptions) {
    // Walks the component tree: JPanels are entered rather than disabled, other components get the
    // flag directly, and an exempt component is skipped along with its whole subtree. Because the
    // controller is exempt, its buttons keep their state.
    for (int i = 0; i < parent.getComponentCount(); i++) {
      Component comp = parent.getComponent(i);
      // if any exemption applies then skip to the next child.
      if (contains(exemptions, comp)) {
        continue;
      }

      if (comp instanceof JPanel) {
        setChildrenEnabled((JPanel) comp, b, exemptions);
      } else {
        comp.setEnabled(b);
      }
    }
  }

/**
 * Determine if a given array contains a given object (by identity).
 *
 * @return true if the 'array' contains the 'object', otherwise false.
 */
  private static boolean contains(Object[]array, Object obj) {
    // Compares with ==, so only the exact component instances listed count as exemptions.
    for (int i = 0; i < array.length; i++) {
      if (array[i] == obj) {
        return true;
      }
    }
    return false;
  }

  /**
   * Set the value of a combo box according to some text String in one of
   * the string arrays defined for animation properties.
   */
  private void setComboBoxValue(JComboBox cb, String cbType, ObjectAnimationSequence seq) {
    // Scans every item and selects the one whose key matches the sequence's value; when nothing
    // matches, the current selection is left unchanged.
    for (int i = 0; i < cb.getItemCount(); i++) {
      LocalizedString.Basic ls = (LocalizedString.Basic) cb.getItemAt(i);
      if (cbType.equals("path")) {
        if (ls.getKey().equals(seq.getPathType())) {
          cb.setSelectedIndex(i);
        }
      } else if (cbType.equals("timing")) {
          // The timing index is mapped through TIMING_SELECTION_TEXT to a key and then compared
          // with each item's key.
          if (ls.getKey().equals(ObjAnimationPropertiesConstants.TIMING_SELECTION_TEXT[seq.getTimingIdx()])) {
          cb.setSelectedIndex(i);
        }
      } else if (cbType.equals("trigger")) {
        // Trigger matches always select on triggerComboBox, whatever box is passed in.
        if (seq.getTriggerType() == ObjectAnimationSequence.TRIGGER_SELECT && ls.getKey().equals("objAnimProps.trigger.select")) {
        triggerComboBox.setSelectedIndex(i);
      } else if (seq.getTriggerType() == 2 && ls.getKey().equals("objAnimProps.trigger.delay")) {
        triggerComboBox.setSelectedIndex(i);
      } else if (seq.getTriggerType() == ObjectAnimationSequence.TRIGGER_CANVAS && ls.getKey().equals("objAnimProps.trigger.canvas")) {
          triggerComboBox.setSelectedIndex(i);
        }
      }
    }
  }

  /**
   * Update contents in response to a change of properties.
   */
  public void updateContents() {
    // Copies the editor's current sequence into the controls under the isAdjustingSequence guard,
    // so none of these writes return to the editor.
    isAdjustingSequence++;
    try {
      ObjectAnimationSequence seq = editor.getObjectAnimationSequence();
      // With no sequence, or while the preview plays, every non-exempt control is disabled and the
      // values are left as they were.
      if (seq == null ||
          m_controller.playing) {
        setChildrenEnabled(this, false, exemptComponents);
      } else {
        setChildrenEnabled(this, true, exemptComponents);
        // Delay triggers show the delay spinner, select triggers show the select-trigger button,
        // and any other trigger hides both.
        if (seq.getTriggerType() == 2) {
          delayPanel.setVisible(true);
          selectTriggerBtn.setVisible(false);
      } else if (seq.getTriggerType() == ObjectAnimationSequence.TRIGGER_SELECT) {
        delayPanel.setVisible(false);
        selectTriggerBtn.setVisible(true);
        } else {
          delayPanel.setVisible(false);
          selectTriggerBtn.setVisible(false);
        }
        duration.setValue(new Double(seq.getDuration()));
        delay.setValue(new Double(seq.getInitialDelay()));
        setComboBoxValue(pathComboBox, "path", seq);
        setComboBoxValue(timingComboBox, "timing", seq);
        setComboBoxValue(triggerComboBox, "trigger", seq);

        oscillateCheckbox.setSelected(seq.isOscillating());
        // The -999 loop-forever sentinel maps back to index 0; any other count is used directly as
        // the combo index.
        if (-999 == seq.getLoopCycles()) {
          loopCycles.setSelectedIndex(0);
        } else {
            loopCycles.setSelectedIndex(seq.getLoopCycles());
        }

        /*
         * 'Create Path' button is only visible when a custom path is
         * loaded.
         */
        createPathBtn.setVisible("objAnimProps.path.custom".equals(seq
                .getPathType()));

        // Only the three opacity pairs written by the fade listener map to items. Any other pair
        // sets index -1, which clears the selection.
        if ( seq.getInitialOpacity() == 0 && seq.getFinalOpacity() == 1){
            fadeComboBox.setSelectedIndex(1);
              }
              else if ( seq.getInitialOpacity() == 1 && seq.getFinalOpacity() == 0){
            fadeComboBox.setSelectedIndex(2);
          }
              else if ( seq.getInitialOpacity() == 1 && seq.getFinalOpacity() == 1){
                  fadeComboBox.setSelectedIndex(0);
                }
              else {
                  fadeComboBox.setSelectedIndex(-1);
                }
        
        // Reverses the size and stretch mapping: the larger factor gives the size, and the ratio
        // of the smaller to the larger gives the stretch amount. Example: scaleX 1.0 and scaleY
        // 0.8 give size 100, extra 0.2, and stretch -20, because X is the larger factor; this
        // round-trips the listener's example.
        double xFactor = seq.getScaleX();
        double yFactor = seq.getScaleY();
        double max = Math.max(xFactor, yFactor);

        size.setValue(new Integer((int) (max * 100 + 0.5)));

        double min = Math.min(xFactor, yFactor);
        /*
         * The ratio of min and max should always be <= 1 so the
         * following should always be >= 0:
         */
        double extra = 1.0 - min/max;
        // A wider-than-tall scale means Y was shrunk, which the listener produces from a negative
        // stretch. Equal factors give extra 0 either way.
        if (xFactor > yFactor) {
          stretch.setValue(-(int) (extra * 100 + 0.5));
        } else {
          stretch.setValue((int)(extra * 100 + 0.5));
        }
      }
    } finally {
        isAdjustingSequence--;
    }
  }


  /**
   * Switch the controls to the animation preview (animation mode 2),
   * if they are currently in property editing mode (animation mode 0).
   */
  private void resetControlsForAnimationPreview() {
    // This switches only from property editing mode,
    // starting the preview slider at 0.
    if (ObjectAnimationMgr.PROPERTY_EDITING_MODE != editor.getObjectAnimationMgr().getAnimationMode()) {
      return;
    }
    previewSlider.setValue(0);
    editor.getObjectAnimationMgr().setAnimationMode(ObjectAnimationMgr.ANIMATION_PREVIEW_MODE);
  }

  /**
   * Reset the controls for property editing (animation mode 0),
   * if they are currently in animation preview mode (animation mode 2).
   */
  private void resetControlsForPropertyEditing() {
    // Used when playback stops; it moves the preview slider to its end and returns to property
    // editing, but only from preview mode.
    if (ObjectAnimationMgr.ANIMATION_PREVIEW_MODE != editor.getObjectAnimationMgr().getAnimationMode()) {
      return;
    }
    previewSlider.setValue(1000);
    editor.getObjectAnimationMgr().setAnimationMode(ObjectAnimationMgr.PROPERTY_EDITING_MODE);
  }

  /**
   * Preview player row with rewind, play/pause and a time slider. The current time lives in the
   * canvas's VisualPathControls, and this class keeps the slider and that time in step.
   */
  public class ObjectAnimationController
      extends JPanel {
  private static final long serialVersionUID = 2521194252148800353L;
    public static final String FPS_PROPERTY = "fps key";
    public static final String TIME_PROPERTY = "time key";
    public static final String PLAYING_PROPERTY = "playing key";

	/**
	 * The stop image serves as the pause icon. The images load relative to the lazily cached
	 * WebBlenderFrame class.
	 */
	private final BufferedImage stopImage = ImageUtilities
			.createBufferedImage((WebBlenderFrameClass == null ? (WebBlenderFrameClass = classForName("com.t4l.wb.WebBlenderFrame"))
					: WebBlenderFrameClass).getResource("resources/stop.png"));
	private final BufferedImage fastForwardImage = ImageUtilities
			.createBufferedImage((WebBlenderFrameClass == null ? (WebBlenderFrameClass = classForName("com.t4l.wb.WebBlenderFrame"))
					: WebBlenderFrameClass).getResource("resources/ff.png"));
    /**
     * Rewind has no image of its own; it is the fast-forward image mirrored.
     */
    private final BufferedImage rewindImage = ImageUtilities.flipHorizontal(fastForwardImage);
    private final BufferedImage playImage = ImageUtilities
			.createBufferedImage((WebBlenderFrameClass == null ? (WebBlenderFrameClass = classForName("com.t4l.wb.WebBlenderFrame"))
					: WebBlenderFrameClass).getResource("resources/play.png"));
  private final ImageIcon playIcon = new ImageIcon(playImage);
  /**
   * The rewind icon is given the play image's bounds, so both round buttons get icon areas of the
   * same size.
   */
  private final Icon rewindIcon = new PaddedIcon(new ImageIcon(rewindImage),
      new Rectangle(0, 0, playImage.getWidth(), playImage.getHeight()));
  private final ImageIcon pauseIcon = new ImageIcon(stopImage);
  LocalizedToggleButton playButton = new LocalizedToggleButton(playIcon);
  LocalizedButton rewindButton;
  LocalizedSlider slider;

  /**
   * Slider positions run from 0 to 1000, mapped linearly onto the duration.
   */
  private int SLIDER_MAXIMUM = 1000;

  ActionListener buttonListener;

  /**
   * Guard so that updateSlider can move the slider without sliderListener calling setTime again,
   * which would loop back into updateSlider.
   */
  int adjustingSlider = 0;
  ChangeListener sliderListener;

  /**
   * lastStartTime is the wall-clock millisecond when play began. The selection fields are
   * recomputed by updateCachedValues from the enabled sequences in the selection.
   */
  long lastStartTime = 0;
  double selectionDuration = 0;
  double selectionRuntime = 0;
  boolean oneDurationPresent = false;

  ActionListener actionListener;

  /**
   * Read by updateContents to disable editing while a preview runs.
   */
  boolean playing;

    public ObjectAnimationController(int fps, SelectionModel selectionModel) {
      super(new GridBagLayout());

      playButton.setToolTipText(
          new LocalizedString.Basic("objAnimDetail.preview.play"));

      rewindButton = new LocalizedButton(rewindIcon);
      rewindButton.setToolTipText(
          new LocalizedString.Basic("objAnimDetail.preview.rewind"));
        slider = new LocalizedSlider(0, SLIDER_MAXIMUM);
      slider.setToolTipText(
          new LocalizedString.Basic("objAnimDetail.preview.slider"));

      // The current icon, not the selected flag, tells whether the button means play or pause.
      buttonListener = new ActionListener() {
       @Override
			public void actionPerformed(ActionEvent e) {
          if (playButton == e.getSource()) {
            if (playButton.getIcon() == playIcon) {
              resetControlsForAnimationPreview();
              play();
            } else {
              resetControlsForPropertyEditing();
              pause();
            }
          } else if (rewindButton == e.getSource()) {
            pause();
            slider.setValue(0);
            System.out
                .println("In buttonListener, rewindButton case: e.getActionCommand() = "
                    + e.getActionCommand());
          }
        }
      };

      // Maps a slider position to seconds: position 500 of 1000 with a 4-second duration sets the
      // time to 0.5*4 = 2.0.
      sliderListener = new ChangeListener() {
       @Override
			public void stateChanged(ChangeEvent e) {
          if (adjustingSlider > 0) {
            return;
          }
          adjustingSlider++;
          try {
            float f = (float) slider.getValue();
            f = f / (float) SLIDER_MAXIMUM;
            f = (float) (f * editor.getDuration());
            setTime(f);
          } finally {
            adjustingSlider--;
          }
        }
      };

      // Runs on every tick of the editor's timer while registered. Time is measured from
      // lastStartTime, so a delayed tick jumps ahead instead of drifting.
      actionListener = new ActionListener() {
       @Override
			public void actionPerformed(ActionEvent e) {
        if (!playing) {
          return;
        }

          float elapsedTime = (float) (System.currentTimeMillis() - lastStartTime);
          elapsedTime = elapsedTime / 1000;
        // Once the elapsed time passes the longest runtime, the time is clamped to the end,
        // editing mode is restored and playback stops, which also unhooks this listener.
        if (elapsedTime > selectionRuntime) {
          setTime((float) selectionRuntime);
          resetControlsForPropertyEditing();
          pause();
        } else {
          setTime(elapsedTime);
        }
      }
    };

      playing = false;

      rewindButton.setUI(new RoundRectButtonUI());
      playButton.setUI(new RoundRectButtonUI());

      Shape circle = new Ellipse2D.Float(0, 0, 100, 100);
      rewindButton.putClientProperty("JButton.shape", circle);
      playButton.putClientProperty("JButton.shape", circle);

      playButton.setIcon(playIcon);

      GridBagConstraints c = new GridBagConstraints();
      c.gridx = 0;
      c.gridy = 0;
      c.weightx = 0.0f;
      c.weighty = 1.0f;
      add(previewLabel, c);
      c.gridx++;
      add(rewindButton, c);
      c.gridx++;
      add(playButton, c);
      c.gridx++;
      Dimension d = slider.getPreferredSize();
      d.width = 10;
      d.height = 25;
      // A preferred width of 10 lets the weight of 1 stretch the slider across the rest of the
      // row; the height is fixed at 25.
      slider.setPreferredSize((Dimension) d.clone());
      c.fill = GridBagConstraints.HORIZONTAL;
      c.weightx = 1;
      add(slider, c);

      playButton.addActionListener(buttonListener);
      rewindButton.addActionListener(buttonListener);
      // The slider is set before its listener is attached, so only the explicit setTime(0) touches
      // the canvas time.
      slider.setValue(0);
      setTime(0);
      slider.addChangeListener(sliderListener);

      // Cached durations are recomputed when the selection changes, and when a
      // SetObjectAnimationValuesAction passes through the document manager.
      selectionModel.addChangeListener(new ChangeListener() {
       @Override
			public void stateChanged(ChangeEvent e) {
          updateCachedValues();
        }
      });
      editor.getDocumentManager().addActionListener(new ActionListener() {
       @Override
			public void actionPerformed(ActionEvent e) {
          if (!(e.getSource() instanceof SetObjectAnimationValuesAction)) {
            return;
          }
          updateCachedValues();
        }
      });
    }

    /**
     * Finds the longest duration and runtime over the enabled sequences of selected VisualMembers
     * that support object animation. onlyDuration becomes -2 as soon as two durations differ.
     * Example: durations 2 and 3, each looping 2 cycles with the first oscillating, give runtimes
     * 8 and 6, a maximum of 8, and a hidden slider.
     */
    protected void updateCachedValues() {
        double maxDuration = -1;
          double maxRuntime = -1;
          double onlyDuration = -1;

      SelectionModel model = editor.getSelectionModel();
      DocumentNode[] node = model.getSelection();
      for (int a = 0; a < node.length; a++) {
        if (node[a] instanceof VisualMember
            && ((VisualMember) node[a])
                .isObjectAnimationSupported()) {
        ObjectAnimationSequence seq = ((VisualMember) node[a])
            .getObjectAnimationSequence();
        if (seq.isEnabled()) {
          if (onlyDuration == -1) {
            onlyDuration = seq.getDuration();
          } else if (onlyDuration != seq.getDuration()) {
            onlyDuration = -2;
          }
          double duration = seq.getDuration();
          maxDuration = Math.max(duration, maxDuration);

          // Looping forever makes the runtime Double.MAX_VALUE, so timer playback never reaches
          // the end on its own. Oscillating doubles the runtime for the return trip.
          double runtime = seq.getLoopCycles() == -999 ? Double.MAX_VALUE
              : duration * seq.getLoopCycles();
          if (seq.isOscillating()) {
            runtime = runtime * 2;
          }

          maxRuntime = Math.max(runtime, maxRuntime);
        }
      }
    }
        // With nothing enabled, the -1 starting values clamp to 0.
        selectionDuration = Math.max(0, maxDuration);
    oneDurationPresent = onlyDuration > 0;
    
    selectionRuntime = Math.max(0, maxRuntime);
    // The slider only shows when every enabled sequence shares one positive duration.
    slider.setVisible(oneDurationPresent);
        // Keeps the canvas time within the new longest duration.
        if (getTime() > selectionDuration) {
      setTime((float) selectionDuration);
    }
  }

  public float getDuration() {
    return (float) editor.getDuration();
  }

  /**
   * Does nothing if already playing. Otherwise it records the start time, hooks the editor timer
   * and swaps to the pause icon. It then fires PLAYING_PROPERTY and calls updateContents, which
   * now sees playing set and disables editing.
   */
  public void play() {
      if (playing) {
      return;
    }

    lastStartTime = System.currentTimeMillis();

    playing = true;

    editor.getTimer().addActionListener(actionListener);

    playButton.setIcon(pauseIcon);
    playButton.setSelected(true);
    playButton.setToolTipText(
        new LocalizedString.Basic("objAnimDetail.preview.pause"));

    firePropertyChange(PLAYING_PROPERTY, false, true);
    // Must follow setting playing, because updateContents uses that flag to choose between
    // enabling and disabling.
    WBObjAnimationDetailedPanel.this.updateContents();
  }

  /**
   * Mirrors play: does nothing if already stopped, otherwise it unhooks the timer, restores the
   * play icon and re-enables editing through updateContents.
   */
  public void pause() {
      if (!playing) {
      return;
    }
    playing = false;

    editor.getTimer().removeActionListener(actionListener);

    playButton.setIcon(playIcon);
    playButton.setSelected(false);
    playButton.setToolTipText(
        new LocalizedString.Basic("objAnimDetail.preview.play"));

    firePropertyChange(PLAYING_PROPERTY, true, false);
    WBObjAnimationDetailedPanel.this.updateContents();
  }

  public boolean isLooping() {
      return editor.isLooping();
  }

  public void setLooping(boolean b) {
      editor.setValue("looping", b);
  }

  public boolean isOscillating() {
      return editor.isOscillating();
  }

  public void setOscillating(boolean b) {
      editor.setValue("oscillating", b);
  }

  /**
   * Writes the new duration to the editor and repositions the slider.
   */
  public void setDuration(float f, Object eventKey) {
      editor.setValue("duration", f, eventKey);
    updateSlider();
  }

  /**
   * Places the slider at the current time's fraction of selectionDuration, wrapped into one cycle.
   * Example: time 3 of 2 seconds gives 1.5 % 1 = 0.5, so position 500. Time 4 gives exactly 0,
   * which is forced to 1 because the time is positive, so the slider shows the end (1000) rather
   * than the start.
   */
  protected void updateSlider() {
      float fraction = (float) (getTime() / selectionDuration);
    fraction = fraction % 1;
    if (fraction == 0 && getTime() > 0) {
      fraction = 1;
    }
      int v = (int) (fraction * SLIDER_MAXIMUM);
      if (v > SLIDER_MAXIMUM) {
        v = SLIDER_MAXIMUM;
    }
    // Raises the guard so this programmatic move does not trigger setTime.
    adjustingSlider++;
    slider.setValue(v);
    adjustingSlider--;
  }

  /**
   * The time is held by the VisualPathControls attached to the editor's canvas panel, not by this
   * controller.
   */
  public float getTime() {
      VisualPathControls vpc = VisualPathControls.get(editor.getVisualCanvasPanel());

    return vpc.getTime();
  }

  /**
   * Set the time in seconds.
   */
  public void setTime(float t) {
    // Negative times are rejected with IllegalArgumentException.
    if (t < 0) {
      throw new IllegalArgumentException("time = " + t);
    }
        VisualPathControls vpc = VisualPathControls.get(editor.getVisualCanvasPanel());

    // The slider is repositioned only when the path controls report that they accepted the time.
    if (vpc.setTime(t)) {
      updateSlider();
    }
  }
  }

  /**
   * Lazily filled caches for the classes used to locate image resources.
   */
  static Class WebBlenderClass;
	static Class WebBlenderFrameClass;

	/**
	 * Returns the {@link Class} for a given class name.
	 * 
	 * @param className
	 * @return the class
	 * @throws NoClassDefFoundError if the class cannot be found
	 */
	static Class classForName(final String className) {
		// Loads a class by name. A ClassNotFoundException becomes a NoClassDefFoundError with the
		// original exception as its cause, and any other throwable is rethrown unchanged.
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			final NoClassDefFoundError er = new NoClassDefFoundError();
			er.initCause(e);
			throw er;
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Re-throws the given throwable without declaring it.
	 * 
	 * @param <T>
	 * @param t
	 * @throws T
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(
			final Throwable t) throws T {
		// Because of erasure the cast to T is unchecked and performs no check, so any throwable,
		// checked ones included, propagates without being declared. The RuntimeException return
		// type only lets callers write throw rethrow(t); the method never returns normally.
		throw (T) t;
	}

}
