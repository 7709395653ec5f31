/*
 * Builds the settings panel for the Cool3D filter: six toggle buttons choose the shape and eight
 * push buttons rotate the object or move the camera. The shape buttons call a shared action
 * listener directly. The control buttons instead start a background thread on mouse press, which
 * replays that listener on the Swing event thread every 110 ms until release. Each replayed step
 * writes the shape, the rotation on all three axes and the camera location into the filter, then
 * fires a change event. The adjustingControls flag is shared by the listeners and updatePanel so
 * that nested calls return early.
 */
package com.t4l.raster.filters.editors;

import com.t4l.OSTricks;
import com.t4l.editor.Editor;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.i18n.LocalizedToggleButton;
import com.t4l.image.ImageUtilities;
import com.t4l.plaf.mac.SquareButtonUI;
import com.t4l.plaf.windows.RoundedXPButtonUI;
import com.t4l.raster.filters.Cool3D;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.swing.FloatSlider;
import com.t4l.util.Strings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

@SuppressWarnings("unused")

public class Cool3DEditor extends ImageFilterEditor {

  /**
   * Resource keys for the control buttons' tool tips, looked up through
   * Strings.getDefaultStrings() in the SimplePanel constructor.
   */
  private static String CONTROL_BUTTON1_TIP = "Cool3D.CounterClockwise";
  private static String CONTROL_BUTTON2_TIP = "Cool3D.Up";
  private static String CONTROL_BUTTON3_TIP = "Cool3D.Clockwise";
  private static String CONTROL_BUTTON4_TIP = "Cool3D.Left";
  private static String CONTROL_BUTTON6_TIP = "Cool3D.Right";
  private static String CONTROL_BUTTON7_TIP = "Cool3D.Out";
  private static String CONTROL_BUTTON8_TIP = "Cool3D.Down";
  private static String CONTROL_BUTTON9_TIP = "Cool3D.In";

  String SHAPELABEL_KEY = "Cool3D.Shape";

  String CONTROLSLABEL_KEY = "Cool3D.Controls";

  /**
   * Every button writes to this filter, and the panel's listeners read the field on each event, so
   * a filter set later through setImageFilter is the one they change.
   */
  Cool3D filter;

  /**
   * setupShapeButtons reads this once while the panel is built; because it starts as Cool3D.CUBE,
   * the cube button is the one selected at first.
   */
  String shape = Cool3D.CUBE;

  float xrot = 0;
  float yrot = 0;
  float zrot = 0;
  int camloc = 0;
  /**
   * Angle step sent to the filter for one action, made positive or negative by the button. A held
   * button repeats it roughly every 110 ms plus the time the step itself takes.
   */
  float rotspeed = 0.15f;

  int EFFECT_MIN = 0;
  int EFFECT_MAX = 100;
  int EFFECT_INIT = 50;

  LocalizedToggleButton CUBE_BUTTON;

  LocalizedToggleButton SPHERE_BUTTON;

  LocalizedToggleButton CONE_BUTTON;

  LocalizedToggleButton PYRAMID_BUTTON;

  LocalizedToggleButton GEM_BUTTON;

  LocalizedToggleButton CYLINDER_BUTTON;

  LocalizedButton CONTROL_BUTTON1;

  LocalizedButton CONTROL_BUTTON2;

  LocalizedButton CONTROL_BUTTON3;

  LocalizedButton CONTROL_BUTTON4;

  LocalizedButton CONTROL_BUTTON5;

  LocalizedButton CONTROL_BUTTON6;

  LocalizedButton CONTROL_BUTTON7;

  LocalizedButton CONTROL_BUTTON8;

  LocalizedButton CONTROL_BUTTON9;

  SimplePanel simplePanel;

  /**
   * Re-entry guard shared by both listeners and updatePanel; while it is true, any listener call
   * returns at once without touching the filter or firing an event.
   */
  boolean adjustingControls = false;

  /**
   * The panel is built once here, so getPanel returns the same instance on every call.
   */
  public Cool3DEditor(Cool3D filter) {

    super(filter);

    this.filter = filter;

    simplePanel = new SimplePanel();
  }

  public JPanel getPanel() {

    return simplePanel;
  }

  public void updatePanel() {

    simplePanel.updatePanel();
  }

  /**
   * A filter of any other type throws IllegalArgumentException. A null argument also fails the
   * type test, so building the message calls getName on null and throws NullPointerException
   * instead.
   */
  public void setImageFilter(ImageFilter filter) {

    if (!(filter instanceof Cool3D))
      throw new IllegalArgumentException(
          "Trying to set an unknown ImageFilter: " + filter.getName());

    this.filter = (Cool3D) filter;
  }

  /**
   * Lays out the shape and control buttons and holds the listeners and the press-and-hold thread
   * state that drive the filter.
   */
  class SimplePanel extends JPanel {

    FloatSlider amountSlider;

    /**
     * Turns one button event into filter updates. It is called by the shape buttons on a click and
     * by the repeat thread on the event thread for a held control button.
     */
    ActionListener actionListener = new ActionListener() {

      public void actionPerformed(ActionEvent e) {

        if (adjustingControls)
          return;

        adjustingControls = true;

        Object source = e.getSource();

        // Stays null when a control button is the source, so a rotation or zoom step leaves the
        // filter's shape unchanged.
        String nshape = null;

        if (source == CUBE_BUTTON)
          nshape = Cool3D.CUBE;

        if (source == SPHERE_BUTTON)
          nshape = Cool3D.SPHERE;

        if (source == CONE_BUTTON)
          nshape = Cool3D.CONE;

        if (source == PYRAMID_BUTTON)
          nshape = Cool3D.PYRAMID;

        if (source == GEM_BUTTON)
          nshape = Cool3D.GEM;

        if (source == CYLINDER_BUTTON)
          nshape = Cool3D.CYLINDER;

        if (nshape != null)
          filter.setShape(nshape);

        // These locals shadow the editor's fields, and all four values are written on every call.
        // For example, pressing CONTROL_BUTTON2 sends xrot 0, yrot 0 and zrot 0.15, and a shape
        // click sends zero rotation on every axis.
        float xrot = 0;
        float yrot = 0;
        float zrot = 0;
        // The camera location starts from the filter's current value, so zoom steps add up: from
        // 40, CONTROL_BUTTON7 gives 50 and CONTROL_BUTTON9 gives 30.
        int camloc = filter.getCAM_LOC();

        if (source == CONTROL_BUTTON1)
          xrot = -rotspeed;

        if (source == CONTROL_BUTTON2)
          zrot = rotspeed;

        if (source == CONTROL_BUTTON3)
          xrot = rotspeed;

        if (source == CONTROL_BUTTON4)
          yrot = rotspeed;

        if (source == CONTROL_BUTTON6)
          yrot = -rotspeed;

        if (source == CONTROL_BUTTON7)
          camloc = camloc + 10;

        if (source == CONTROL_BUTTON8)
          zrot = -rotspeed;

        if (source == CONTROL_BUTTON9)
          camloc = camloc - 10;

        filter.setX_ROT(xrot);
        filter.setY_ROT(yrot);
        filter.setZ_ROT(zrot);
        filter.setCAM_LOC(camloc);

        // The change event is fired while adjustingControls is still true, so any nested call into
        // these listeners during it returns early.
        fireChangeListener(new ChangeEvent(this));

        adjustingControls = false;
      }
    };

    /**
     * Volatile because the event thread writes it on release while the repeat thread reads it in
     * its loop condition.
     */
    volatile boolean mousePressed = false;

    /**
     * Identifies the only repeat thread allowed to keep looping; each new press replaces it, which
     * ends the loop of any earlier thread.
     */
    volatile Thread repeatThread;

    /**
     * Saved on press so every repeated step reports the pressed button as its source and the
     * action listener picks the matching case.
     */
    ActionEvent mouseActionEvent;

    MouseAdapter mouseAdapter = new MouseAdapter() {

      public void mousePressed(MouseEvent e) {

        mousePressed = true;

        mouseActionEvent = new ActionEvent(e.getSource(), e.getID(), e.paramString());

        // The controlButtonPressed object is never started itself. It is run as a Runnable inside
        // a fresh thread, so its loop sees that new thread as the current thread.
        Thread t = new Thread(controlButtonPressed);

        repeatThread = t;

        t.start();
      }

      public void mouseReleased(MouseEvent e) {

        // Only clears the flag; the repeat thread sees it at its next loop check, so one more step
        // can still run after release.
        mousePressed = false;
      }
    };

    // Repeats the pressed control button's action while the mouse is held down.
    Thread controlButtonPressed = new Thread() {

      // The first step runs at once on press, then one step per pass. The loop ends when the
      // button is released or a newer press replaces repeatThread.
      public void run() {

        while (mousePressed && Thread.currentThread() == repeatThread) {

          try {

            // invokeAndWait blocks this thread until the step has finished on the event thread, so
            // steps never pile up in the event queue.
            SwingUtilities.invokeAndWait(new Runnable() {

              public void run() {

                actionListener.actionPerformed(mouseActionEvent);
              }
            });

            // Thread.sleep pauses the calling repeat thread, not the controlButtonPressed object.
            sleep(110);

          } catch (Exception e) {

            // Any exception from the step or the sleep is swallowed and the loop goes on while the
            // button is still held.
            Thread.yield();
          }
        }
      }
    };

    /**
     * Forwards a change event to the editor's listeners unless an update is already in progress.
     */
    ChangeListener changeListener = new ChangeListener() {

      public void stateChanged(ChangeEvent e) {

        if (adjustingControls)
          return;

        adjustingControls = true;

        fireChangeListener(e);

        adjustingControls = false;
      }
    };

    /**
     * Creates and styles the buttons, then places them in a grid: row 0 holds the shape label and
     * shape toolbar, row 1 the controls label and control toolbar, and row 2 a filler panel.
     */
    public SimplePanel() {

      super(new GridBagLayout());

      JLabel shapeslabel = new LocalizedLabel(SHAPELABEL_KEY);

      shapeslabel.setFont(Editor.defaultFont);

      shapeslabel.setOpaque(false);

      JLabel controlslabel = new LocalizedLabel(CONTROLSLABEL_KEY);

      controlslabel.setFont(Editor.defaultFont);

      controlslabel.setOpaque(false);

      CUBE_BUTTON = new LocalizedToggleButton(ImageUtilities.getIcon(Cool3D.class.getResource(
          "resources/cool3d/cool3d_cube_button.png"
        )));

      CUBE_BUTTON.addActionListener(actionListener);

      CUBE_BUTTON.setToolTipText(new LocalizedString.Basic(Strings.getDefaultStrings(), Cool3D.CUBE));

      CUBE_BUTTON.setOpaque(false);

      SPHERE_BUTTON = new LocalizedToggleButton(ImageUtilities.getIcon(Cool3D.class.getResource(
          "resources/cool3d/cool3d_sphere_button.png"
        )));

      SPHERE_BUTTON.addActionListener(actionListener);

      SPHERE_BUTTON.setToolTipText(new LocalizedString.Basic(Strings.getDefaultStrings(),
          Cool3D.SPHERE));

      SPHERE_BUTTON.setOpaque(false);

      PYRAMID_BUTTON = new LocalizedToggleButton(ImageUtilities.getIcon(Cool3D.class.getResource(
          "resources/cool3d/cool3d_pyramid_button.png"
        )));

      PYRAMID_BUTTON.addActionListener(actionListener);

      PYRAMID_BUTTON.setToolTipText(new LocalizedString.Basic(Strings.getDefaultStrings(),
          Cool3D.PYRAMID));

      PYRAMID_BUTTON.setOpaque(false);

      CONE_BUTTON = new LocalizedToggleButton(ImageUtilities.getIcon(Cool3D.class.getResource(
          "resources/cool3d/cool3d_cone_button.png"
        )));

      CONE_BUTTON.addActionListener(actionListener);

      CONE_BUTTON.setToolTipText(new LocalizedString.Basic(Strings.getDefaultStrings(), Cool3D.CONE));

      CONE_BUTTON.setOpaque(false);

      GEM_BUTTON = new LocalizedToggleButton(ImageUtilities.getIcon(Cool3D.class.getResource(
          "resources/cool3d/cool3d_gem_button.png"
        )));

      GEM_BUTTON.addActionListener(actionListener);

      GEM_BUTTON.setToolTipText(new LocalizedString.Basic(Strings.getDefaultStrings(), Cool3D.GEM));

      GEM_BUTTON.setOpaque(false);

      CYLINDER_BUTTON = new LocalizedToggleButton(ImageUtilities.getIcon(Cool3D.class.getResource(
          "resources/cool3d/cool3d_cylinder_button.png"
        )));

      CYLINDER_BUTTON.addActionListener(actionListener);

      CYLINDER_BUTTON.setToolTipText(new LocalizedString.Basic(Strings.getDefaultStrings(),
          Cool3D.CYLINDER));

      CYLINDER_BUTTON.setOpaque(false);

      // The group lets only one shape toggle be selected at a time.
      ButtonGroup group = new ButtonGroup();

      group.add(CUBE_BUTTON);
      group.add(SPHERE_BUTTON);
      group.add(PYRAMID_BUTTON);
      group.add(CONE_BUTTON);
      group.add(GEM_BUTTON);
      group.add(CYLINDER_BUTTON);

      // Runs after the group is filled, so selecting the initial button goes through the group.
      setupShapeButtons();

      CONTROL_BUTTON1 = new LocalizedButton(ImageUtilities.getIcon(Cool3D.class.getResource(
          "resources/cool3d/cool3d_spin_left_button.png"
        )));

      // Control buttons get only the mouse listener, not the action listener, so their steps come
      // from the repeat thread on press rather than from clicks.
      CONTROL_BUTTON1.addMouseListener(mouseAdapter);

      CONTROL_BUTTON1.setToolTipText(new LocalizedString.Basic(Strings.getDefaultStrings(),
          CONTROL_BUTTON1_TIP));

      CONTROL_BUTTON1.setOpaque(false);

      CONTROL_BUTTON2 = new LocalizedButton(ImageUtilities.getIcon(Cool3D.class.getResource(
          "resources/cool3d/cool3d_rot_up_button.png"
        )));

      CONTROL_BUTTON2.addMouseListener(mouseAdapter);

      CONTROL_BUTTON2.setToolTipText(new LocalizedString.Basic(Strings.getDefaultStrings(),
          CONTROL_BUTTON2_TIP));

      CONTROL_BUTTON2.setOpaque(false);

      CONTROL_BUTTON3 = new LocalizedButton(ImageUtilities.getIcon(Cool3D.class.getResource(
          "resources/cool3d/cool3d_spin_right_button.png"
        )));

      CONTROL_BUTTON3.addMouseListener(mouseAdapter);

      CONTROL_BUTTON3.setToolTipText(new LocalizedString.Basic(Strings.getDefaultStrings(),
          CONTROL_BUTTON3_TIP));

      CONTROL_BUTTON3.setOpaque(false);

      CONTROL_BUTTON4 = new LocalizedButton(ImageUtilities.getIcon(Cool3D.class.getResource(
          "resources/cool3d/cool3d_rot_left_button.png"
        )));

      CONTROL_BUTTON4.addMouseListener(mouseAdapter);

      CONTROL_BUTTON4.setToolTipText(new LocalizedString.Basic(Strings.getDefaultStrings(),
          CONTROL_BUTTON4_TIP));

      CONTROL_BUTTON4.setOpaque(false);

      CONTROL_BUTTON6 = new LocalizedButton(ImageUtilities.getIcon(Cool3D.class.getResource(
          "resources/cool3d/cool3d_rot_right_button.png"
        )));

      CONTROL_BUTTON6.addMouseListener(mouseAdapter);

      CONTROL_BUTTON6.setToolTipText(new LocalizedString.Basic(Strings.getDefaultStrings(),
          CONTROL_BUTTON6_TIP));

      CONTROL_BUTTON6.setOpaque(false);

      CONTROL_BUTTON7 = new LocalizedButton(ImageUtilities.getIcon(Cool3D.class.getResource(
          "resources/cool3d/cool3d_zoom_out_button.png"
        )));

      CONTROL_BUTTON7.addMouseListener(mouseAdapter);

      CONTROL_BUTTON7.setToolTipText(new LocalizedString.Basic(Strings.getDefaultStrings(),
          CONTROL_BUTTON7_TIP));

      CONTROL_BUTTON7.setOpaque(false);

      CONTROL_BUTTON8 = new LocalizedButton(ImageUtilities.getIcon(Cool3D.class.getResource(
          "resources/cool3d/cool3d_rot_down_button.png"
        )));

      CONTROL_BUTTON8.addMouseListener(mouseAdapter);

      CONTROL_BUTTON8.setToolTipText(new LocalizedString.Basic(Strings.getDefaultStrings(),
          CONTROL_BUTTON8_TIP));

      CONTROL_BUTTON8.setOpaque(false);

      CONTROL_BUTTON9 = new LocalizedButton(ImageUtilities.getIcon(Cool3D.class.getResource(
          "resources/cool3d/cool3d_zoom_in_button.png"
        )));

      CONTROL_BUTTON9.addMouseListener(mouseAdapter);

      CONTROL_BUTTON9.setToolTipText(new LocalizedString.Basic(Strings.getDefaultStrings(),
          CONTROL_BUTTON9_TIP));

      CONTROL_BUTTON9.setOpaque(false);

      // All fourteen buttons get square Mac-style painting on a Mac and rounded XP-style painting
      // everywhere else.
      if (OSTricks.usingMac) {
        CUBE_BUTTON.setUI(new SquareButtonUI(CUBE_BUTTON, false, false));
        SPHERE_BUTTON.setUI(new SquareButtonUI(SPHERE_BUTTON, false, false));
        PYRAMID_BUTTON.setUI(new SquareButtonUI(PYRAMID_BUTTON, false, false));
        CONE_BUTTON.setUI(new SquareButtonUI(CONE_BUTTON, false, false));
        GEM_BUTTON.setUI(new SquareButtonUI(GEM_BUTTON, false, false));
        CYLINDER_BUTTON.setUI(new SquareButtonUI(CYLINDER_BUTTON, false, false));
        CONTROL_BUTTON1.setUI(new SquareButtonUI(CONTROL_BUTTON1, false, false));
        CONTROL_BUTTON2.setUI(new SquareButtonUI(CONTROL_BUTTON2, false, false));
        CONTROL_BUTTON3.setUI(new SquareButtonUI(CONTROL_BUTTON3, false, false));
        CONTROL_BUTTON4.setUI(new SquareButtonUI(CONTROL_BUTTON4, false, false));
        CONTROL_BUTTON6.setUI(new SquareButtonUI(CONTROL_BUTTON6, false, false));
        CONTROL_BUTTON7.setUI(new SquareButtonUI(CONTROL_BUTTON7, false, false));
        CONTROL_BUTTON8.setUI(new SquareButtonUI(CONTROL_BUTTON8, false, false));
        CONTROL_BUTTON9.setUI(new SquareButtonUI(CONTROL_BUTTON9, false, false));
      } else {
        CUBE_BUTTON.setUI(new RoundedXPButtonUI());
        SPHERE_BUTTON.setUI(new RoundedXPButtonUI());
        PYRAMID_BUTTON.setUI(new RoundedXPButtonUI());
        CONE_BUTTON.setUI(new RoundedXPButtonUI());
        GEM_BUTTON.setUI(new RoundedXPButtonUI());
        CYLINDER_BUTTON.setUI(new RoundedXPButtonUI());
        CONTROL_BUTTON1.setUI(new RoundedXPButtonUI());
        CONTROL_BUTTON2.setUI(new RoundedXPButtonUI());
        CONTROL_BUTTON3.setUI(new RoundedXPButtonUI());
        CONTROL_BUTTON4.setUI(new RoundedXPButtonUI());
        CONTROL_BUTTON6.setUI(new RoundedXPButtonUI());
        CONTROL_BUTTON7.setUI(new RoundedXPButtonUI());
        CONTROL_BUTTON8.setUI(new RoundedXPButtonUI());
        CONTROL_BUTTON9.setUI(new RoundedXPButtonUI());
      }

      // The same constraints object is reused and edited between the add calls; each add applies
      // the values set at that moment.
      GridBagConstraints gbc = new GridBagConstraints();

      gbc.fill = GridBagConstraints.NONE;

      gbc.gridheight = 1;
      gbc.gridwidth = 1;
      gbc.gridx = 0;
      gbc.gridy = 0;

      gbc.insets = normalInsets;

      gbc.ipadx = 0;
      gbc.ipady = 0;

      gbc.weightx = 0.0;
      gbc.weighty = 0.0;

      gbc.anchor = GridBagConstraints.NORTHWEST;

      add(shapeslabel, gbc);

      gbc.anchor = GridBagConstraints.WEST;

      gbc.gridx++;
      add(shapeControls(), gbc);

      gbc.anchor = GridBagConstraints.NORTHWEST;
      gbc.gridx = 0;
      gbc.gridy++;
      add(controlslabel, gbc);

      gbc.anchor = GridBagConstraints.WEST;
      gbc.gridx++;
      add(rotationControls(), gbc);

      // The filler takes all extra width and height, so the label and toolbar rows stay packed in
      // the top-left corner.
      gbc.weightx = 1.0;
      gbc.weighty = 1.0;

      gbc.gridx = 0;
      gbc.gridy++;
      gbc.fill = GridBagConstraints.BOTH;
      gbc.gridheight = GridBagConstraints.REMAINDER;
      gbc.gridwidth = GridBagConstraints.REMAINDER;

      add(new JPanel(), gbc);

      setOpaque(false);
    }

    /**
     * Places the shape buttons three per row.
     */
    private JComponent shapeControls() {

      JToolBar toolBar = new JToolBar();

      toolBar.setFloatable(false);

      toolBar.setLayout(new GridBagLayout());

      GridBagConstraints gbc = new GridBagConstraints();

      gbc.anchor = GridBagConstraints.CENTER;
      gbc.insets = normalInsets;
      gbc.gridwidth = 1;
      gbc.gridy = 0;
      gbc.gridx = 0;
      toolBar.add(CUBE_BUTTON, gbc);
      gbc.gridx = 1;
      toolBar.add(SPHERE_BUTTON, gbc);
      gbc.gridx = 2;
      toolBar.add(PYRAMID_BUTTON, gbc);
      // Row 1 is left empty; GridBagLayout gives an empty row no height, so the buttons still show
      // as two adjacent rows.
      gbc.gridy = 2;
      gbc.gridx = 0;
      toolBar.add(CONE_BUTTON, gbc);
      gbc.gridx = 1;
      toolBar.add(GEM_BUTTON, gbc);
      gbc.gridx = 2;
      toolBar.add(CYLINDER_BUTTON, gbc);

      return toolBar;
    }

    /**
     * Places the control buttons in a three-by-three grid whose middle cell, (1,1), is left empty.
     */
    private JComponent rotationControls() {

      JToolBar toolBar = new JToolBar();

      toolBar.setFloatable(false);

      toolBar.setLayout(new GridBagLayout());

      GridBagConstraints gbc = new GridBagConstraints();

      gbc.anchor = GridBagConstraints.CENTER;
      gbc.insets = normalInsets;
      gbc.gridwidth = 1;
      gbc.gridy = 0;
      gbc.gridx = 0;
      toolBar.add(CONTROL_BUTTON1, gbc);
      gbc.gridx = 1;
      toolBar.add(CONTROL_BUTTON2, gbc);
      gbc.gridx = 2;
      toolBar.add(CONTROL_BUTTON3, gbc);
      gbc.gridy++;
      gbc.gridx = 0;
      toolBar.add(CONTROL_BUTTON4, gbc);
      gbc.gridx = 2;
      toolBar.add(CONTROL_BUTTON6, gbc);
      gbc.gridy++;
      gbc.gridx = 0;
      toolBar.add(CONTROL_BUTTON7, gbc);
      gbc.gridx = 1;
      toolBar.add(CONTROL_BUTTON8, gbc);
      gbc.gridx = 2;
      toolBar.add(CONTROL_BUTTON9, gbc);

      return toolBar;
    }

    /**
     * Resets the filter with the guard set, so listener calls made during the reset return early
     * and fire no change events.
     */
    public void updatePanel() {

      adjustingControls = true;
      filter.reset();

      adjustingControls = false;
    }

    /**
     * Selects the toggle button matching the shape field. The checks compare references, so a
     * matching but separate String instance selects nothing.
     */
    private void setupShapeButtons() {

      if (shape == Cool3D.CUBE)
        CUBE_BUTTON.setSelected(true);

      if (shape == Cool3D.SPHERE)
        SPHERE_BUTTON.setSelected(true);

      if (shape == Cool3D.CONE)
        CONE_BUTTON.setSelected(true);

      if (shape == Cool3D.PYRAMID)
        PYRAMID_BUTTON.setSelected(true);

      if (shape == Cool3D.GEM)
        GEM_BUTTON.setSelected(true);

      if (shape == Cool3D.CYLINDER)
        CYLINDER_BUTTON.setSelected(true);
    }

  }

}
