/*
 * Builds the shadow and reflection controls of a look editor and keeps them in step with the
 * effect properties held by LookEditor. A compact row (checkbox, effect toolbar, edit button) and
 * a detailed subpanel (second checkbox and toolbar, angle panel, amount and opacity sliders) show
 * the same state. The action and change listeners turn user input into property tables passed to
 * setProperties, then call updateComponents to redraw both sets of controls from getProperty. A
 * shared adjusting counter mutes both listeners while updateComponents sets controls in code, so
 * those updates are not written back as new property changes.
 */
package com.t4l.editor.gui;

import com.obberex.inspector.InspectorGridBagLayout;
import com.obberex.plaf.BevelButtonUI;
import com.obberex.plaf.ButtonCluster;
import com.t4l.Tech4Learning;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.LookEditor;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedSlider;
import com.t4l.i18n.LocalizedString;
import com.t4l.i18n.LocalizedToggleButton;
import com.t4l.swing.AnglePanel;
import com.t4l.swing.PaddedIcon;
import com.t4l.util.Strings;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.Hashtable;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Slider and angle values are stored as properties scaled by SHADOW_MAX, REFLECTION_MAX and
 * SHADOW_OFFSET_MAX, and divided by the same maxima on the way back.
 */
public class BasicShadowLookEditor extends LookEditor {


  // max amount of a shadow
  static float SHADOW_MAX = 20f;

  // max amount of reflection
  static float REFLECTION_MAX = 1f;

  // max displacement of a shadow
  static float SHADOW_OFFSET_MAX = 100f;
  
  /**
   * Shifts between the angle panel's angle and the stored "shadow-angle": a panel angle of π/2 is
   * stored as 0, and updateComponents adds the offset back.
   */
  private float ANGLE_OFFSET = -((float)Math.PI/2f);



  protected static final BufferedImage SHADOW_DROP_IMAGE = Tech4Learning.getImage("editor/gui/resources/shadow_drop.png");
  protected static final BufferedImage SHADOW_REFLECTION_IMAGE = Tech4Learning.getImage("editor/gui/resources/shadow_reflection.png");
  protected static final BufferedImage SHADOW_PERSPECTIVE_IMAGE = Tech4Learning.getImage("editor/gui/resources/shadow_perspective.png");
  
  /**
   * Height of the tallest of the three images; each icon below is padded to it so the toolbar
   * buttons are all the same height.
   */
  private static final int maxIconHeight = Math.max(Math.max(SHADOW_DROP_IMAGE.getHeight(), SHADOW_REFLECTION_IMAGE.getHeight()), SHADOW_PERSPECTIVE_IMAGE.getHeight());
  
  /**
   * The padding rectangle keeps each image's own width and only grows its height to maxIconHeight.
   */
  protected static final Icon SHADOW_DROP_ICON = new PaddedIcon(SHADOW_DROP_IMAGE, new Rectangle(0,0,SHADOW_DROP_IMAGE.getWidth(),maxIconHeight));
  protected static final Icon SHADOW_REFLECTION_ICON = new PaddedIcon(SHADOW_REFLECTION_IMAGE, new Rectangle(0,0,SHADOW_REFLECTION_IMAGE.getWidth(),maxIconHeight));
  protected static final Icon SHADOW_PERSPECTIVE_ICON = new PaddedIcon(SHADOW_PERSPECTIVE_IMAGE, new Rectangle(0,0,SHADOW_PERSPECTIVE_IMAGE.getWidth(),maxIconHeight));

  /**
   * Both checkboxes use the same label; shadow1 sits in the compact row and shadow2 in the
   * detailed panel, and updateComponents copies shadow1's state to shadow2.
   */
  LocalizedCheckBox shadow1 = new LocalizedCheckBox("BasicShadowLookEditor.ShadowCheckbox", true);
  LocalizedCheckBox shadow2 = new LocalizedCheckBox("BasicShadowLookEditor.ShadowCheckbox", true);
  
  /**
   * Toolbar for the compact row; its button states are computed from the properties and then
   * mirrored onto shadowToolbar2.
   */
  JToolBar shadowToolbar1 = new JToolBar();
  LocalizedToggleButton shadowDrop1 = new LocalizedToggleButton(SHADOW_DROP_ICON);
  LocalizedToggleButton shadowReflection1 = new LocalizedToggleButton(SHADOW_REFLECTION_ICON);
  LocalizedToggleButton shadowPerspective1 = new LocalizedToggleButton(SHADOW_PERSPECTIVE_ICON);

  JToolBar shadowToolbar2 = new JToolBar();
  LocalizedToggleButton shadowDrop2 = new LocalizedToggleButton(SHADOW_DROP_ICON);
  LocalizedToggleButton shadowReflection2 = new LocalizedToggleButton(SHADOW_REFLECTION_ICON);
  LocalizedToggleButton shadowPerspective2 = new LocalizedToggleButton(SHADOW_PERSPECTIVE_ICON);

  LocalizedButton editButton = new LocalizedButton("BasicShadowLookEditor.Edit");

  /**
   * The two sliders are used as fractions of their own range, so the same code works whatever
   * minimum and maximum they have.
   */
  LocalizedSlider opacity = new LocalizedSlider();
  LocalizedSlider amount = new LocalizedSlider();

  /**
   * Supplies both an angle and a displacement, stored as "shadow-angle" and "shadow-offset".
   */
  AnglePanel angle = new AnglePanel(true);

  
  LocalizedLabel opacityLabel = new LocalizedLabel("BasicShadowLookEditor.OpacityLabel");
  LocalizedLabel angleLabel = new LocalizedLabel("BasicShadowLookEditor.AngleLabel");
  LocalizedLabel amountLabel = new LocalizedLabel("BasicShadowLookEditor.AmountLabel");

  /**
   * A counter rather than a flag, because the outer updateComponents calls the detailed panel's
   * updateComponents while already adjusting; the count only falls back to 0 after both finally
   * blocks run.
   */
  private int adjusting = 0;

  /**
   * Handles the checkboxes, the effect buttons and the edit button; each branch puts only the
   * properties it changes into the table.
   */
  ActionListener actionListener = new ActionListener() {

    public void actionPerformed(ActionEvent e) {
      // don't record events when adjusting by coding
      if (adjusting > 0) return;

      Component src = (Component) e.getSource();

      Hashtable table = new Hashtable();

      // The edit button only opens the detailed panel, so it returns before any properties are
      // written.
      if (src == editButton) {

        BasicShadowLookEditor.this.showSubpanel(detailedPanel, Strings.Get("BasicShadowLookEditor.SubpanelTitle"));
        return;
      }
      else if (src == shadow1) {
        // The checkboxes change only "effect-active" and leave "effect" and "shadow-type" as they
        // were, so turning the effect back on restores the last effect chosen.
        table.put("effect-active", new Boolean(shadow1.isSelected()));
      }
      else if (src == shadow2) {
        table.put("effect-active", new Boolean(shadow2.isSelected()));
      }
      else if (src == shadowDrop1 || src == shadowDrop2) {
        table.put("effect-active", Boolean.TRUE);
        table.put("shadow-type", "drop");
        table.put("effect", "shadow");
      }
      else if (src == shadowReflection1 || src == shadowReflection2) {
        // Reflection does not set "shadow-type", so the previous shadow type is kept for when a
        // shadow is chosen again.
        table.put("effect-active", Boolean.TRUE);
        table.put("effect", "reflection");
      }
      else if (src == shadowPerspective1 || src == shadowPerspective2) {
        table.put("effect-active", Boolean.TRUE);
        table.put("effect", "shadow");
        table.put("shadow-type", "perspective");
      }
      // Button actions are passed with a null key, while slider and angle changes pass eventKey.
      setProperties(table, null);
      updateComponents();
    }
  };
  ChangeListener changeListener = new ChangeListener() {

    public void stateChanged(ChangeEvent e) {
      if (adjusting > 0) return;
      Component src = (Component) e.getSource();

      Hashtable table = new Hashtable();
      if (src == amount) {
        // Maps the slider to 0..1 and then to the property range; with a range of 0 to 100, a
        // value of 50 gives 0.5 and a "shadow-amount" of 0.5 × 20 = 10.
        float amountFraction = (amount.getValue() - (float) amount.getMinimum()) / (amount.getMaximum() - (float) amount.getMinimum());
        // The choice between reflection and shadow keys depends on shadowReflection1, which
        // updateComponents keeps matching the "effect" property.
        if (shadowReflection1.isSelected()) {
          table.put("reflection-amount", new Float(amountFraction * REFLECTION_MAX));
        }
        else
          table.put("shadow-amount", new Float(amountFraction * SHADOW_MAX));
      }
      else if (src == angle) {
        // Java's % keeps the sign, so a panel angle of 0 is stored as -π/2 rather than 3π/2;
        // updateComponents adds 2π before its own % to read it back.
        float theta = (float)((angle.getAngle() + ANGLE_OFFSET) % (2*Math.PI));
        table.put("shadow-angle", new Float(theta));
        // A displacement of 0.25 is stored as a "shadow-offset" of 25.
        float distance = angle.getDisplacement() * SHADOW_OFFSET_MAX;
        table.put("shadow-offset", new Float(distance));

      }
      else if (src == opacity) {
        // Opacity is stored as the raw 0..1 fraction, with no maximum applied.
        float opacityFraction = (opacity.getValue() - (float) opacity.getMinimum()) / (opacity.getMaximum() - (float) opacity.getMinimum());
        if (shadowReflection1.isSelected())
          table.put("reflection-opacity", new Float(opacityFraction));
        else
          table.put("shadow-opacity", new Float(opacityFraction));
      }
      // Sent with eventKey, a field of LookEditor; the same three components are passed to
      // installEventKeyListeners in the DetailedPanel constructor.
      setProperties(table, eventKey);
      updateComponents();
    }
  };



  /**
   * Inner class, so it reads and changes the outer editor's controls and properties directly; the
   * constructor adds the listeners and this class's updateComponents sets slider values and
   * visibility.
   */
  class DetailedPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    public DetailedPanel() {
      super(new GridBagLayout());
      GridBagConstraints c = new GridBagConstraints();
      JPanel contents = new JPanel(new GridBagLayout());
      c.gridx = 0;
      c.gridy = 0;
      c.weightx = 1;
      c.weighty = 1;
      c.fill = GridBagConstraints.BOTH;
      c.insets = new Insets(5, 5, 5, 5);
      add(contents, c);

      // Each addRow call pairs a label or checkbox with its control, giving one row in the
      // contents panel.
      InspectorGridBagLayout layout = new InspectorGridBagLayout(contents, false);
      layout.addRow(shadow2, shadowToolbar2, false);

      layout.addRow(angleLabel, angle, false);
      
      layout.addRow(amountLabel, amount, true);
      layout.addRow(opacityLabel, opacity, true);

      // A preferred width of only 20 keeps the sliders from setting the panel's width.
      amount.setPreferredSize(new Dimension(20, amount.getPreferredSize().height));
      opacity.setPreferredSize(new Dimension(20, opacity.getPreferredSize().height));

      amount.addChangeListener(changeListener);
      angle.addChangeListener(changeListener);
      opacity.addChangeListener(changeListener);

      installEventKeyListeners(amount);
      installEventKeyListeners(angle);
      installEventKeyListeners(opacity);

      angle.setToolTipText(new LocalizedString.Basic("BasicShadowLookEditor.AnglePanelTip"));
    }

    /**
     * Shows or hides controls for the current effect and moves the sliders and angle panel to the
     * stored values, with listener events muted by adjusting.
     */
    public void updateComponents() {
      adjusting++;
      try {
        String effect = (String) getProperty("effect");
        Boolean active = (Boolean) getProperty("effect-active");
        // Values stay 0 for any control the current effect does not use, so those controls are
        // reset to their minimum or zero position.
        float opacityValue = 0, angleValue = 0, amountValue = 0, distanceValue = 0;
        // A missing, empty or inactive effect hides every slider and the angle panel and clears
        // the compact row's buttons.
        if (effect == null || effect.equals("") || !active) {
          shadow1.setSelected(false);  
          opacity.setVisible(false);
          opacityLabel.setVisible(false);
          angle.setVisible(false);
          angleLabel.setVisible(false);
          amount.setVisible(false);
          amountLabel.setVisible(false);
          
          shadowReflection1.setSelected(false);
          shadowDrop1.setSelected(false);
          shadowPerspective1.setSelected(false);
        }
        else {
          shadow1.setSelected(true);
          if (effect.equals("reflection")) {
            amount.setToolTipText(new LocalizedString.Basic("BasicShadowLookEditor.AmountReflectionSliderTip"));
            opacity.setToolTipText(new LocalizedString.Basic("BasicShadowLookEditor.OpacityReflectionSliderTip"));
            shadowReflection1.setSelected(true);
            shadowDrop1.setSelected(false);
            shadowPerspective1.setSelected(false);

            opacityValue = ((Number)getProperty("reflection-opacity")).floatValue();
            // Divides by the maximum to get back the 0..1 fraction used by the slider: a stored
            // "reflection-amount" of 0.5 becomes half of the slider's range.
            amountValue = ((Number)getProperty("reflection-amount")).floatValue() / REFLECTION_MAX;

            angle.setVisible(false);
            angleLabel.setVisible(false);

            amount.setVisible(true);
            amountLabel.setVisible(true);
            opacity.setVisible(true);
            opacityLabel.setVisible(true);
          }
          else if (effect.equals("shadow")) {
            amount.setToolTipText(new LocalizedString.Basic("BasicShadowLookEditor.AmountShadowSliderTip"));
            opacity.setToolTipText(new LocalizedString.Basic("BasicShadowLookEditor.OpacityShadowSliderTip"));

            String type = (String) getProperty("shadow-type");
            // Drop is the only type that reads and shows the angle and offset.
            if (type.equals("drop")) {
              shadowReflection1.setSelected(false);
              shadowDrop1.setSelected(true);
              shadowPerspective1.setSelected(false);


              opacityValue = ((Number)getProperty("shadow-opacity")).floatValue();
              amountValue = ((Number)getProperty("shadow-amount")).floatValue() / SHADOW_MAX;
              angleValue = ((Number)getProperty("shadow-angle")).floatValue();
              distanceValue = ((Number)getProperty("shadow-offset")).floatValue() / SHADOW_OFFSET_MAX;
              
              
              opacity.setVisible(true);
              opacityLabel.setVisible(true);
              angle.setVisible(true);
              angleLabel.setVisible(true);
              amount.setVisible(true);
              amountLabel.setVisible(true);
              
            }
            else if (type.equals("perspective")) {
              shadowReflection1.setSelected(false);
              shadowDrop1.setSelected(false);
              shadowPerspective1.setSelected(true);

              opacityValue = ((Number)getProperty("shadow-opacity")).floatValue();
              amountValue = ((Number)getProperty("shadow-amount")).floatValue() / SHADOW_MAX;

              angle.setVisible(false);
              angleLabel.setVisible(false);

              amount.setVisible(true);
              amountLabel.setVisible(true);
              // Perspective shows only the amount slider; its angle and opacity stay hidden.
              opacity.setVisible(false);
              opacityLabel.setVisible(false);
            }
            else {
              // Unknown types are only reported on standard error; values stay 0 and visibility is
              // not changed.
              System.err.println("Unrecognized shadow type = \"" + type + "\"");
            }
          }
          else {
            System.err.println("Unrecognized effect type = \"" + effect + "\"");
          }
        }

        // The inverse of the listener's mapping, with the result truncated to an int: with a range
        // of 0 to 100, an opacity of 0.456 sets the slider to 45.
        opacity.setValue((int) (opacityValue * (opacity.getMaximum() - opacity.getMinimum())) + opacity.getMinimum());
        
        
        amount.setValue((int) (amountValue * (amount.getMaximum() - amount.getMinimum())) + amount.getMinimum());
        // Example: a stored angle of -π/2 gives (-π/2 + π/2 + 2π) % 2π = 0, the same panel angle
        // that produced it.
        angleValue = (float) ((angleValue - ANGLE_OFFSET + 2*Math.PI) % (2*Math.PI));
        angle.setAngle(angleValue);
        angle.setDisplacement(distanceValue);
      }
      finally {
        adjusting--;
      }
    }  
  }
  
  /**
   * Field initializers run in the order written, so this must stay below the listener fields and
   * the controls; otherwise the constructor would register null listeners and add null components.
   */
  DetailedPanel detailedPanel = new DetailedPanel();

  
  
  
  /**
   * Puts the three effect buttons into each toolbar, styles them as clusters and connects all
   * buttons and checkboxes to actionListener.
   */
  public BasicShadowLookEditor(ApplicationFrame appFrame) {
    super(appFrame);
    shadowToolbar1.add(shadowDrop1);
    shadowToolbar1.add(shadowReflection1);
    shadowToolbar1.add(shadowPerspective1);
    shadowToolbar1.setFloatable(false);

    shadowToolbar2.add(shadowDrop2);
    shadowToolbar2.add(shadowReflection2);
    shadowToolbar2.add(shadowPerspective2);
    shadowToolbar2.setFloatable(false);

    ButtonCluster.install(shadowToolbar1, new BevelButtonUI(), true);
    ButtonCluster.install(shadowToolbar2, new BevelButtonUI(), true);

    shadow1.addActionListener(actionListener);
    shadowDrop1.addActionListener(actionListener);
    shadowReflection1.addActionListener(actionListener);
    shadowPerspective1.addActionListener(actionListener);
    shadow2.addActionListener(actionListener);
    shadowDrop2.addActionListener(actionListener);
    shadowReflection2.addActionListener(actionListener);
    shadowPerspective2.addActionListener(actionListener);
    editButton.addActionListener(actionListener);

    // The sliders and angle panel get their eventKey listeners in the DetailedPanel constructor
    // instead.
    installEventKeyListeners(shadow1);
    installEventKeyListeners(shadowDrop1);
    installEventKeyListeners(shadowReflection1);
    installEventKeyListeners(shadowPerspective1);
    installEventKeyListeners(shadow2);
    installEventKeyListeners(shadowDrop2);
    installEventKeyListeners(shadowReflection2);
    installEventKeyListeners(shadowPerspective2);

    angle.setPreferredSize(new Dimension(80, 80));

    shadowDrop1.setToolTipText(new LocalizedString.Basic("BasicShadowLookEditor.DropShadowTip"));
    shadowPerspective1.setToolTipText(new LocalizedString.Basic("BasicShadowLookEditor.PerspectiveShadowTip"));
    shadowReflection1.setToolTipText(new LocalizedString.Basic("BasicShadowLookEditor.ReflectionShadowTip"));
    shadowDrop2.setToolTipText(new LocalizedString.Basic("BasicShadowLookEditor.DropShadowTip"));
    shadowPerspective2.setToolTipText(new LocalizedString.Basic("BasicShadowLookEditor.PerspectiveShadowTip"));
    shadowReflection2.setToolTipText(new LocalizedString.Basic("BasicShadowLookEditor.ReflectionShadowTip"));

  }

  /**
   * One row with three components, holding only the compact controls; the detailed panel is
   * reached through editButton.
   */
  public JComponent[][] getComponents() {
    return new JComponent[][] {{shadow1, shadowToolbar1, editButton}};
  }

  /**
   * Redraws the detailed panel first, then sets the compact row from the properties and copies its
   * state onto the detailed panel's checkbox and toolbar.
   */
  public void updateComponents() {
    adjusting++;
    try {
      detailedPanel.updateComponents();
      String shadowType = (String) getProperty("shadow-type");
      String effectType = (String) getProperty("effect");
      Boolean effectActive = (Boolean) getProperty("effect-active");


      // Each button is selected only when the effect is active and both the effect and, for
      // shadows, the shadow type match; a null type string compares as not matching.
      shadowDrop1.setSelected("shadow".equals(effectType) && "drop".equals(shadowType) && effectActive);
      shadowPerspective1.setSelected("shadow".equals(effectType) && "perspective".equals(shadowType) && effectActive);
      shadowReflection1.setSelected("reflection".equals(effectType) && effectActive);

      shadow1.setSelected(("reflection".equals(effectType) || "shadow".equals(effectType)) && effectActive);

      // The detailed toolbar copies the compact toolbar instead of reading the properties again,
      // so the two cannot disagree.
      shadowReflection2.setSelected(shadowReflection1.isSelected());
      shadowDrop2.setSelected(shadowDrop1.isSelected());
      shadowPerspective2.setSelected(shadowPerspective1.isSelected());

      shadow2.setSelected(shadow1.isSelected());

      // Hiding or showing shadowToolbar1 elsewhere is carried over to shadowToolbar2 on the next
      // update.
      shadowToolbar2.setVisible(shadowToolbar1.isVisible());
    }
    finally {
      adjusting--;
    }
  }

}
