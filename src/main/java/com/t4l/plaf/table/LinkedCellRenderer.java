/*
 * Shows each layer's link state as one of three icons with a matching tooltip: the layer is
 * selected, soft-linked to the current selection, or neither. getTableCellRendererComponent works
 * out selection from the component itself and passes it to setUpIcon. setUpIcon loads the needed
 * icon on first use and caches it. The background and foreground colors are chosen the same way as
 * in the preview renderer.
 */
package com.t4l.plaf.table;

import com.t4l.image.ImageUtilities;
import com.t4l.swing.VectorTable;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;

import java.awt.Color;
import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

public class LinkedCellRenderer extends JLabel implements TableCellRenderer
{
  String inactive_tooltip_text = "Click here to link this layer to the currently selected layer.";

  String linked_tooltip_text = "Click here to unlink this layer.";

  /**
   * Null, so the selected layer shows no tooltip.
   */
  String active_tooltip_text = null;

  private static final long serialVersionUID = 1L;

  protected static Border noFocusBorder = new EmptyBorder(1, 1, 1, 1);

  public static final Color MID_BLUE = new Color(152, 184, 254);

  public static int WIDTH = 24;

  /**
   * These three icons are each created on first need and then reused across all renders.
   */
  ImageIcon inactive;

  ImageIcon active;

  ImageIcon linked;

  public LinkedCellRenderer()
  {
    super();
    setOpaque(true);
    setBorder(noFocusBorder);
    // Passing no table and no component selects the inactive icon, so the label has an icon before
    // the first render.
    setUpIcon(null, null, false);
  }

  private void setUpIcon(JTable table, VisualComponent c, boolean isSelected)
  {
    // Selection takes priority over the link check, so a selected layer always shows the active
    // icon.
    if (isSelected)
    {
      if (active == null)
        active = new ImageIcon(ImageUtilities
            .createImage(LinkedCellRenderer.class
                .getResource("resources/layersActive.png")));
      setIcon(active);
      setToolTipText(active_tooltip_text);
      return;
    }
    boolean isLinked = false;
    // The link check runs only for a VectorTable with a component; any other table always gets the
    // inactive icon.
    if (table != null && c != null && table instanceof VectorTable)
    {
      int s = ((VectorTable) table).getSelectedRow();
      // When nothing is selected, getSelectedRow is -1 and isLinked stays false; otherwise only
      // the first selected value is compared.
      if (s > -1)
      {
        VisualMember mem = (VisualMember) ((VectorTable) table)
            .getSelectedValues()[0];
        isLinked = ((VisualMember) c).isSoftlinkedTo(mem);
      }
    }
    if (isLinked)
    {
      if (linked == null)
        linked = new ImageIcon(ImageUtilities
            .createImage(LinkedCellRenderer.class
                .getResource("resources/layersLinked.png")));
      setIcon(linked);
      setToolTipText(linked_tooltip_text);
    }
    else
    {
      if (inactive == null)
        inactive = new ImageIcon(
            ImageUtilities
                .createImage(LinkedCellRenderer.class
                    .getResource("resources/layersInactive.png")));
      setIcon(inactive);
      setToolTipText(inactive_tooltip_text);
    }
  }

  /**
   * Returns this JLabel. If the component has an "indicated" color, the
   * background of the cell is set to this color.
   */
  public Component getTableCellRendererComponent(JTable table, Object value,
      boolean isSelected, boolean hasFocus, int row, int column)
  {
    VisualComponent vc = (VisualComponent) value;
    // Highlighting follows the component's own selection state, not the table's row selection.
    isSelected = vc.isSelected() || vc.isParentOfSelected();
    setUpIcon(table, vc, isSelected);
    if (isSelected)
    {
      setBackground(MID_BLUE);
      setForeground(Color.WHITE);
    }
    else
    {
      if (vc.getValue("indicated") == null)
      {
        setBackground(Color.WHITE);
      }
      else
      {
        // use the component's indicator color
        setBackground((Color) vc.getValue("indicated"));
      }
      setForeground(Color.BLACK);
    }

    return this;
  }

  /**
   * Overridden for performance reasons.
   */
  public void validate()
  {
  }

  /**
   * Overridden for performance reasons.
   */
  public void revalidate()
  {
  }

  /**
   * Overridden for performance reasons.
   */
  protected void firePropertyChange(String propertyName, Object oldValue,
      Object newValue)
  {
  }

  /**
   * Overridden for performance reasons.
   */
  public void firePropertyChange(String propertyName, boolean oldValue,
      boolean newValue)
  {
  }

}
