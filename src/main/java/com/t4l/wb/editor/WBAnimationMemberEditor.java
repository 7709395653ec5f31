/*
 * Edits the loop, show-controls and autoplay settings of the selected animation through three
 * checkboxes and three matching checkbox menu items, and shows a warning panel when the animation
 * is a broken member. All six controls share one ItemListener. It starts from the animation's
 * current values, replaces the one value the event's source changed, keeps controls or autoplay
 * switched on, and writes the result through setAnimationSettings on the selected document editor.
 * updateComponents copies the animation's state back into every control, and the adjustingControls
 * counter makes the listener ignore the events that this copying fires.
 */
package com.t4l.wb.editor;

import com.t4l.Tech4Learning;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.AnimationMemberEditor;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedCheckBoxMenuItem;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.io.MiscIO;
import com.t4l.swing.SimpleTextBoxComponent;
import com.t4l.util.Strings;
import com.t4l.visual.animation.VisualAnimationMember;
import com.t4l.visual.animation.VisualBrokenAnimationMember;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * This is dependent on the WB.
 */
public class WBAnimationMemberEditor extends AnimationMemberEditor {

  /**
   * Menu-item copies of the three checkboxes; they are not placed by getComponents, and
   * updateComponents keeps their state equal to the checkboxes'.
   */
  JCheckBoxMenuItem loopMenuItem, controlsMenuItem, autoplayMenuItem;

  public WBAnimationMemberEditor(ApplicationFrame appFrame) {
    super(appFrame);
    loopMenuItem = new LocalizedCheckBoxMenuItem(Strings.getDefaultStrings(), "animationEditorLoop");
    controlsMenuItem = new LocalizedCheckBoxMenuItem(Strings.getDefaultStrings(), "animationEditorShowControls");
    autoplayMenuItem = new LocalizedCheckBoxMenuItem(Strings.getDefaultStrings(), "animationEditorAutoplay");
    // Field initializers have run once super(appFrame) returns, so listener and the three
    // checkboxes already exist here.
    loopMenuItem.addItemListener(listener);
    controlsMenuItem.addItemListener(listener);
    autoplayMenuItem.addItemListener(listener);

    loopCheckbox.setToolTipText(Strings.Get("animationEditorLoopTip"));
    controlsCheckbox.setToolTipText(Strings.Get("animationEditorShowControlsTip"));
    autoplayCheckbox.setToolTipText(Strings.Get("animationEditorAutoplayTip"));

    brokenPanel = getBrokenPanel();
    loopCheckbox.setToolTipText(new LocalizedString.Basic("animationEditorLoopTip"));
    controlsCheckbox.setToolTipText(new LocalizedString.Basic("animationEditorShowControlsTip"));
    autoplayCheckbox.setToolTipText(new LocalizedString.Basic("animationEditorAutoplayTip"));
    loopCheckbox.addItemListener(listener);
    controlsCheckbox.addItemListener(listener);
    autoplayCheckbox.addItemListener(listener);
  }

  /**
   * Raised while updateComponents writes control states, so the listener returns early instead of
   * writing those same values back to the animation.
   */
  int adjustingControls = 0;

  ItemListener listener = new ItemListener() {
    public void itemStateChanged(ItemEvent e) {
      if (adjustingControls > 0)
        return;
      VisualAnimationMember anim = getAnimation();
      if (anim == null)
        return;
      // Starts from the stored values so that only the setting belonging to the event's source
      // differs from the animation.
      boolean loop = anim.isLooping();
      boolean cont = anim.isShowingControls();
      boolean auto = anim.isAutoplay();
      boolean loopSource = false, controlSource = false, autoplaySource = false;
      if (e.getSource() == loopCheckbox) {
        loop = loopCheckbox.isSelected();
        loopSource = true;
      } else if (e.getSource() == controlsCheckbox) {
        cont = controlsCheckbox.isSelected();
        controlSource = true;
      } else if (e.getSource() == autoplayCheckbox) {
        auto = autoplayCheckbox.isSelected();
        autoplaySource = true;
      } else if (e.getSource() == loopMenuItem) {
        loop = loopMenuItem.getState();
        loopSource = true;
      } else if (e.getSource() == controlsMenuItem) {
        cont = controlsMenuItem.getState();
        controlSource = true;
      } else if (e.getSource() == autoplayMenuItem) {
        auto = autoplayMenuItem.getState();
        autoplaySource = true;
      }
      // Covers events that leave the settings unchanged, such as a control whose state already
      // matches the animation.
      if ((loop==anim.isLooping()) && (cont==anim.isShowingControls()) && (auto==anim.isAutoplay()))
        return; //no changes

      // at least one of controls or autoplay must stay on
      if (!cont && !auto) {
        // Example: with controls on and autoplay off, unchecking controls gives cont=false and
        // auto=false with controlSource true, so auto becomes true and (loop, false, true) is
        // saved.
        if (controlSource) {
          auto = true; // they asked for no controls, so give them autoplay.
        } else {
          cont = true; // autoplay was turned off, so controls must be shown.
        }
      }

      // All three values are written together, including any value forced on above.
      setAnimationSettings(getDocumentManager().getSelectedDocumentEditor(), loop, cont, auto);
    }
  };

  LocalizedCheckBox loopCheckbox = new LocalizedCheckBox("animationEditorLoop");
  LocalizedCheckBox controlsCheckbox = new LocalizedCheckBox("animationEditorShowControls");
  LocalizedCheckBox autoplayCheckbox = new LocalizedCheckBox("animationEditorAutoplay");
  LocalizedLabel label = new LocalizedLabel("animationEditor");
  JPanel brokenPanel;
  SimpleTextBoxComponent msgBroken1, msgBroken2;

  /**
   * Builds a grid with the warning icon in row 0 and the two messages in rows 1 and 2. The
   * messages start with "XXX" as the format argument; updateComponents resets both texts with the
   * file type.
   */
  private JPanel getBrokenPanel() {
    ImageIcon icon = Tech4Learning.getIcon("wb/resources/iconWarning.png");
    msgBroken1 = new SimpleTextBoxComponent(Strings.Get("animationEditorBroken1", "XXX"), 200f);
    msgBroken1.setOpaque(false);
    msgBroken1.setFont(new Font("SansSerif", Font.PLAIN, 12));
    msgBroken1.setAlignment(SwingConstants.CENTER);
    msgBroken2 = new SimpleTextBoxComponent(Strings.Get("animationEditorBroken2", "XXX"), 200f);
    msgBroken2.setOpaque(false);
    msgBroken2.setFont(new Font("SansSerif", Font.PLAIN, 12));
    msgBroken2.setAlignment(SwingConstants.CENTER);
    JPanel panel = new JPanel(new GridBagLayout());
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.insets = normalInsets;
    constraints.gridx = 0;
    constraints.gridy = 0;
    constraints.weightx = 1;
    constraints.weighty = 1;
    constraints.anchor = GridBagConstraints.NORTHWEST;
    panel.add(new JLabel(icon), constraints);
    constraints.gridy ++;
    // Horizontal fill lets both message boxes take the panel's full width under the icon.
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.weighty = 1;
    panel.add(msgBroken1, constraints);
    constraints.gridy ++;
    panel.add(msgBroken2, constraints);
    panel.validate();
    return panel;
  }

  /**
   * Each inner array is one row. A null entry leaves that cell empty, so the label fills the first
   * cell of its row and each checkbox fills the second cell of its row.
   */
  public JComponent[][] getComponents() {
    return new JComponent[][] { { label, null }, { brokenPanel }, { null, loopCheckbox }, { null, controlsCheckbox }, { null, autoplayCheckbox } };
  }

  public void updateComponents() {
    VisualAnimationMember anim = getAnimation();
    if (anim == null)
      return;
    // Incremented before any setSelected or setState call, so the ItemEvents fired by these calls
    // are ignored.
    adjustingControls ++;
    loopCheckbox.setSelected(anim.isLooping());
    loopMenuItem.setState(anim.isLooping());
    controlsCheckbox.setSelected(anim.isShowingControls());
    controlsMenuItem.setState(anim.isShowingControls());
    autoplayCheckbox.setSelected(anim.isAutoplay());
    autoplayMenuItem.setState(anim.isAutoplay());
    if (anim instanceof VisualBrokenAnimationMember) {
      VisualBrokenAnimationMember b = (VisualBrokenAnimationMember) anim;
      // The uppercased file type of the broken member's file is passed to both message strings.
      String type = MiscIO.getFileType(b.getFile(),false).toUpperCase();
      brokenPanel.setVisible(true);
      msgBroken1.setText(Strings.Get("animationEditorBroken1", type));
      msgBroken2.setText(Strings.Get("animationEditorBroken2", type));
    } else {
      brokenPanel.setVisible(false);
    }
    adjustingControls --;
  }

}
