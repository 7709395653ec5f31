/*
 * Renders list entries that are JLabels by copying their icon, disabled icon and, optionally,
 * their text onto the label DefaultListCellRenderer returns, framed by an empty border and using
 * its own selection colors; any other value keeps the default rendering.
 */
package com.t4l.plaf;

import com.t4l.OSTricks;

import java.awt.Color;
import java.awt.Component;
import java.awt.SystemColor;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.border.Border;

/**
 * Renders list items that are JLabels with their icon and (optionally) their text, inside an
 * empty border.
 */
public class ListCellRendererUI extends DefaultListCellRenderer {

  int inset = 5;

  boolean showText;

  protected Color selectedColor = SystemColor.textHighlight;

  protected Color lightSelectedColor = new Color(0xd3f3ff);

  public ListCellRendererUI() {
    this(true);
  }

  public ListCellRendererUI(boolean showText) {
    this.showText = showText;
    // On Windows the selection background is a fixed light blue instead of the system highlight
    // color.
    if (OSTricks.usingWindows) {
      selectedColor = new Color(0x98b8fe);
    }
  }

  public ListCellRendererUI(boolean showText, int inset) {
    this(showText);
    this.inset = inset;
  }

  public Component getListCellRendererComponent(JList list, Object value, int index,
      boolean isSelected, boolean hasFocus) {
    // if disabled, disable selection state
    if (!list.isEnabled()) {
      // Clearing the flag before the superclass call makes a disabled list paint every row,
      // selected or not, in the unselected colors.
      isSelected = false;
    }

    JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected,
        hasFocus);
    if (value instanceof JLabel) {
      JLabel t = (JLabel) value;
      if (showText) {
        label.setText(t.getText());
      } else {
        label.setText("");
      }

      label.setIcon(t.getIcon());
      label.setDisabledIcon(t.getDisabledIcon());

      // With the default inset of 5, the label gets 5 pixels of space on each of its four sides.
      Border emptyBdr = BorderFactory.createEmptyBorder(inset, inset, inset, inset);
      label.setBorder(emptyBdr);
      label.setBackground(isSelected ? selectedColor : SystemColor.text);
      label.setForeground(isSelected ? SystemColor.textHighlightText : SystemColor.textText);
    }
    return label;
  }
}
