/*
 * Wraps a single-selection list of JLabel items in a vertical scroll pane sized to three visible
 * rows, with a caption label above it. The constructor fills the list, measures the pane and pins
 * its size. addToPanel places the caption and pane on a GridBag panel, and getPanel builds a new
 * panel that way. Settled selection changes are relayed to the listeners registered through
 * addListener.
 */
package com.t4l.editor.widgets;

import com.t4l.plaf.ListCellRendererUI;
import com.t4l.OSTricks;
import com.t4l.editor.Editor;
import com.t4l.swing.FixedJList;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.SystemColor;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ScrollingListWidget implements Widgets {

  Vector listeners = new Vector();

  FixedJList list;

  DefaultListModel model;

  String label;

  JLabel jlabel;

  JLabel[] labels;

  public JScrollPane scrollingList;

  public ScrollingListWidget(String label, JLabel[] labels) {
    this.label = label;
    jlabel = new JLabel(label);
    model = new DefaultListModel();
    list = new FixedJList(model);
    list.setCellRenderer(new ListCellRendererUI());
    list.setVisibleRowCount(3);
    // While this flag is set, selection events during setup arrive marked as adjusting and are not
    // forwarded; the flag is cleared at the end of the constructor.
    list.setValueIsAdjusting(true);
    list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    list.addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
        if (!e.getValueIsAdjusting()) {
          fireListener(e);
        }
      }
    });

    // The list is filled before measuring so the pane's preferred size reflects its cells.
    updateList(labels);
    list.updateUI();

    scrollingList = new JScrollPane(list, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
        JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    scrollingList.validate();
    // Pinning minimum, maximum and preferred size to the measured value keeps the pane at that
    // size under layouts that honour these limits.
    Dimension d = scrollingList.getPreferredSize();
    scrollingList.setMinimumSize(d);
    scrollingList.setSize(d);
    scrollingList.setMaximumSize(d);
    scrollingList.setPreferredSize(d);
    scrollingList.validate();
    updateList(labels);
    list.setValueIsAdjusting(false);
  }

  /**
   * Null leaves the current items and stored array unchanged; otherwise the model is cleared and
   * refilled in array order.
   */
  public void updateList(JLabel[] labels) {
    if (labels == null)
      return;

    this.labels = labels;
    model.removeAllElements();
    for (int i = 0; i < labels.length; i++) {
      model.add(i, labels[i]);
    }
  }

  public void setSelectionInterval(int i, int endIndex) {
    if (list == null)
      return;

    list.setSelectionInterval(i, endIndex);
  }

  /**
   * Advances c to a new slot, puts the caption there and the pane one row below it. For example,
   * from gridx 0, gridy 0 with vertical orientation, the caption lands at (0, 1) and the pane at
   * (0, 2), spanning two columns.
   */
  public void addToPanel(JPanel panel, GridBagConstraints c, int orientation) {
    GridBagConstraints cln = (GridBagConstraints) c.clone();

    if (orientation == SwingConstants.HORIZONTAL) {
      c.gridx++;
      c.gridy = 0;
    } else {
      c.gridx = 0;
      c.gridy++;
    }

    c.fill = GridBagConstraints.NONE;
    // This changes c's own Insets object; the clone keeps a separate copy that is restored below.
    c.insets.bottom = 0;
    c.weightx = 0D;
    c.weighty = 0D;
    c.anchor = GridBagConstraints.NORTHWEST;
    panel.add(jlabel, c);
    c.gridy++;
    c.fill = GridBagConstraints.BOTH;
    c.insets = cln.insets;
    c.weighty = 0D;
    c.weightx = 2D;
    c.gridwidth = 2;

    Editor.scrollListSelectionToVisible(scrollingList);
    panel.add(scrollingList, c);

    // Restores every changed setting except gridx and gridy, which stay advanced so the caller can
    // place the next widget after this one.
    c.insets = cln.insets;
    c.fill = cln.fill;
    c.gridwidth = cln.gridwidth;
    c.gridheight = cln.gridheight;
    c.weightx = cln.weightx;
    c.weighty = cln.weighty;
    c.anchor = cln.anchor;
    cln = null;

  }

  public JPanel getPanel() {
    JPanel panel = new JPanel();
    panel.setLayout(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();
    c.gridx = 0;
    c.gridy = 0;
    c.weightx = 0D;
    c.weighty = 0D;
    c.gridwidth = 1;
    c.gridheight = 1;
    this.addToPanel(panel, c, SwingConstants.VERTICAL);
    return panel;
  }

  public void addListener(Object l) {
    listeners.add(l);
  }

  public void removeListener(Object l) {
    listeners.remove(l);
  }

  /**
   * Every registered object must be a ListSelectionListener and l a ListSelectionEvent, or the
   * casts throw.
   */
  public void fireListener(Object l) {
    if (listeners == null)
      return;

    for (int i = 0; i < listeners.size(); i++)
      ((ListSelectionListener) listeners.elementAt(i)).valueChanged((ListSelectionEvent) l);
  }

  public void setVisible(boolean b) {
    jlabel.setVisible(b);
    scrollingList.setVisible(b);
  }

  public void setListFontSize(float s) {
    list.setFont(list.getFont().deriveFont(s));
  }

  public void setListIconSize(int s) {
    // Each item must be a JLabel holding an ImageIcon, and each icon is rescaled from its current
    // image to s by s; zero or less leaves the icons unchanged.
    if (s > 0) {
      int size = list.getModel().getSize();
      for (int i = 0; i < size; i++) {
        JLabel item = (JLabel) list.getModel().getElementAt(i);
        Image image = ((ImageIcon) item.getIcon()).getImage();
        ImageIcon icon = new ImageIcon(image.getScaledInstance(s, s, Image.SCALE_FAST));
        item.setIcon(icon);
      }
    }
    list.validate();
  }

  public void setSize(Dimension d) {
    scrollingList.setSize(d);
  }

  public void setSelectedIndex(int s) {
    list.setSelectedIndex(s);
  }

  public void updateUI() {
    list.updateUI();
  }

  public Font getFont() {
    return list.getFont();
  }

  public DefaultListModel getModel() {
    return model;
  }

  public void setFont(Font font) {
    list.setFont(font);
  }

  public JScrollPane getScrollPane() {
    return scrollingList;
  }

  public void setLabelText(String t) {
    jlabel.setText(t);
  }
}
