/*
 * Builds a tabbed pane from parallel arrays of buttons and panels: the buttons fill a top row of a
 * GridBagLayout, and the panels are stacked as cards in a CardLayout below them. Each button gets
 * this square-button UI, which makes its text white while selected and black otherwise. Clicking a
 * button shows its card, using the card name stored in the button's client properties. Each
 * panel's hierarchy listener then sets its button's selection to match whether the panel is
 * showing. Buttons and panels are linked by index, through client properties in both directions.
 */
package com.t4l.wb;

import com.t4l.plaf.mac.SquareButtonUI;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class WBTabButtonUI extends SquareButtonUI {
  public WBTabButtonUI(AbstractButton b) {
    super(b, true, true);
    // The text colour follows the selection state, so it also changes when selection is set in
    // code and not by a click.
    b.addItemListener(
        new ItemListener() {
          public void itemStateChanged(ItemEvent e) {
            AbstractButton b = (AbstractButton) e.getSource();
            b.setForeground(b.isSelected() ? Color.white : Color.black);
          }
        });
  }

  /**
   * Panel i is paired with button i, so buttons must hold at least as many entries as panels and
   * must not be empty.
   */
  public static Component createTabbedPane(
      AbstractButton[] buttons, JComponent[] panels) {

    final CardLayout cl = new CardLayout();
    final JPanel cards = new JPanel(cl);

    JPanel panel = new JPanel(new GridBagLayout());
    GridBagConstraints cs = new GridBagConstraints();

    cs.gridx = 0;
    cs.gridy = 0;
    cs.weightx = 1;
    cs.weighty = 0;
    cs.fill = GridBagConstraints.BOTH;

    for (int i = 0; i < buttons.length; i++) {
      // Each button gets its own column in row 0, and weightx 1 makes the buttons share the width
      // equally.
      cs.gridx = i;
      panel.add(buttons[i], cs);
      buttons[i].setUI(new WBTabButtonUI(buttons[i]));
    }

    // The card area goes on the second row and spans every column; weighty 1 gives it all the
    // extra height, so the button row keeps its preferred height.
    cs.gridy++;
    cs.gridx = 0;
    cs.weighty = 1;
    cs.gridwidth = GridBagConstraints.REMAINDER;
    panel.add(cards, cs);

    // One listener is shared by all panels and finds the matching button through the panel's
    // client property, so a button stays selected only while its panel is showing.
    HierarchyListener visibilityMatcher =
        new HierarchyListener() {
          public void hierarchyChanged(HierarchyEvent e) {
            JComponent c = (JComponent) e.getSource();
            AbstractButton b =
                (AbstractButton) c.getClientProperty("tabbed.panel.button");
            b.setSelected(c.isShowing());
          }
        };

    String card;
    for (int i = 0; i < panels.length; i++) {
      card = "panel" + i;
      cards.add(panels[i], card);
      buttons[i].putClientProperty("tabbed.panel.name", card);
      panels[i].addHierarchyListener(visibilityMatcher);
      panels[i].putClientProperty("tabbed.panel.button", buttons[i]);
    }

    ActionListener listener =
        new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            AbstractButton b = (AbstractButton) e.getSource();
            // Selection is forced on so that clicking the current tab never leaves it deselected,
            // even if the button toggled itself off.
            b.setSelected(true);
            String name = (String) b.getClientProperty("tabbed.panel.name");
            cl.show(cards, name);
          }
        };

    for (int i = 0; i < buttons.length; i++) {
      buttons[i].addActionListener(listener);
    }

    // CardLayout shows the first card added, so selecting button 0 makes the tab row match that
    // card.
    buttons[0].setSelected(true);
    return panel;
  }
}
