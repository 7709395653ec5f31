/*
 * A popup for choosing table dimensions, with a 10-by-10 grid of cells above a label. Hovering,
 * dragging or the arrow keys set a selected row and column. Cells at or above-left of that
 * position are painted gray, and the label shows the chosen size, or the cancel text when either
 * index is negative. Releasing the mouse, Space or Enter commits: the frame's addTable receives
 * the counts if both indices are valid, and then the popup hides. Delete, Escape, Backspace or a
 * click on the label hide the popup without adding a table. Each time the popup opens, the
 * selection is reset and keyboard focus is moved to the grid.
 */
package com.t4l.wb;

import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class WBTablePopup extends JPopupMenu {
  WebBlenderFrame frame;
  /**
   * The label's tooltip position is delegated to the popup, so its tooltips appear in the same
   * place as the grid's.
   */
  JLabel label =
      new JLabel(Strings.Get("tablePopupCancel")) {
        public Point getToolTipLocation(MouseEvent e) {
          return WBTablePopup.this.getToolTipLocation(e);
        }
      };
  DimensionsPanel dimensionsPanel = new DimensionsPanel(10, 10);
  JPanel panel = new JPanel(new GridBagLayout());

  public WBTablePopup(WebBlenderFrame frame) {
    this.frame = frame;

    GridBagConstraints cs = new GridBagConstraints();

    cs.gridx = 0;
    cs.gridy = 0;
    cs.weightx = 1;
    cs.weighty = 1;
    cs.fill = GridBagConstraints.HORIZONTAL;

    cs.insets = new Insets(2, 2, 2, 2);
    panel.add(dimensionsPanel, cs);

    cs.gridy++;
    cs.insets = new Insets(5, 5, 5, 5);
    panel.add(label, cs);

    add(panel);
    label.setHorizontalAlignment(SwingConstants.CENTER);

    // A release on the label only hides the popup and never calls commit, so the label acts as a
    // cancel control.
    label.addMouseListener(
        new MouseAdapter() {
          public void mouseReleased(MouseEvent e) {
            WBTablePopup.this.setVisible(false);
          }
        });

    addPopupMenuListener(
        new PopupMenuListener() {
          @Override
          public void popupMenuCanceled(PopupMenuEvent e) {}

          @Override
          public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {}

          @Override
          public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
            // Resetting to -1 means a reopened popup starts with no shaded cells and the cancel
            // text.
            dimensionsPanel.setSelectedRow(-1);
            dimensionsPanel.setSelectedColumn(-1);
            // The focus request is queued to run after the current event, once the popup is on
            // screen, so the arrow keys reach the grid.
            SwingUtilities.invokeLater(focuser);
          }
        });
  }

  Runnable focuser =
      new Runnable() {
        public void run() {
          dimensionsPanel.requestFocus();
          dimensionsPanel.grabFocus();
        }
      };

  /**
   * Returns the bottom-left corner of the inner panel, converted into the coordinates of the
   * event's source, so tooltips from the label and the grid appear just below the popup's content.
   */
  public Point getToolTipLocation(MouseEvent e) {
    Component c = (Component) e.getSource();
    Point p = new Point(0, panel.getHeight());
    p = SwingUtilities.convertPoint(panel, p, c);
    return p;
  }

  class DimensionsPanel extends JPanel {
    final int columns;
    final int rows;
    Insets insets = new Insets(4, 4, 4, 4);
    int hPadding = 4;
    int vPadding = 4;
    int cellWidth = 20;
    int cellHeight = cellWidth;
    /**
     * A value of -1 means no selection; any negative value is treated as none when painting,
     * labelling and committing.
     */
    int selectedRow = -1;
    int selectedColumn = -1;

    MouseInputListener mouseListener =
        new MouseInputListener() {
          @Override
          public void mouseClicked(MouseEvent e) {}

          // Entering or leaving the grid recomputes the selection from the pointer. Leaving past
          // the right or bottom edge clears it, and leaving to the left or top gives a negative
          // index.
          public void mouseEntered(MouseEvent e) {
            mouseMoved(e);
          }

          public void mouseExited(MouseEvent e) {
            mouseMoved(e);
          }

          @Override
          public void mousePressed(MouseEvent e) {}

          @Override
          public void mouseReleased(MouseEvent e) {
            commit();
          }

          @Override
          public void mouseDragged(MouseEvent e) {
            mouseMoved(e);
          }

          @Override
          public void mouseMoved(MouseEvent e) {
            int x = e.getX() - insets.left;
            int y = e.getY() - insets.top;
            // Each cell plus its gap is 24 px, so x=30 gives (30-4)/24 = column 1. Division
            // rounds down: a point in a gap maps to the cell before it, and points left of the
            // grid map to a negative column.
            x = Math.floorDiv(x, cellWidth + hPadding);
            y = Math.floorDiv(y, cellHeight + vPadding);
            setSelectedRow(y);
            setSelectedColumn(x);
          }
        };

    /**
     * The early return skips the label update and the repaint when nothing changed. Rows past the
     * grid become -1, while negative rows are stored as given.
     */
    public void setSelectedRow(int row) {
      if (selectedRow == row) return;
      if (row >= rows) row = -1;
      selectedRow = row;
      updateLabel();
      repaint();
    }

    public void setSelectedColumn(int column) {
      if (selectedColumn == column) return;
      if (column >= columns) column = -1;
      selectedColumn = column;
      updateLabel();
      repaint();
    }

    /**
     * Indices are zero-based, so a selection at column 2, row 0 calls addTable(3, 1). The popup
     * hides whether or not a table was added.
     */
    public void commit() {
      if (selectedColumn >= 0 && selectedRow >= 0)
        frame.addTable(selectedColumn + 1, selectedRow + 1);
      WBTablePopup.this.setVisible(false);
    }

    public void updateLabel() {
      if (selectedColumn >= 0 && selectedRow >= 0)
        label.setText(
            Strings.Get("tablePopupLabel", (selectedColumn + 1), (selectedRow + 1)));
      else label.setText(Strings.Get("tablePopupCancel"));
    }

    public Point getToolTipLocation(MouseEvent e) {
      return WBTablePopup.this.getToolTipLocation(e);
    }

    @Override
    public boolean isFocusTraversable() {
      return true;
    }

    public DimensionsPanel(int columns, int rows) {
      this.columns = columns;
      this.rows = rows;
      setRequestFocusEnabled(true);
      // With 10 cells of 20 px, 9 gaps of 4 px and 4 px insets on each side, the preferred size
      // works out to 244 by 244.
      setPreferredSize(
          new Dimension(
              columns * cellWidth + insets.left + insets.top + (columns - 1) * hPadding,
              rows * cellHeight + insets.top + insets.bottom + (rows - 1) * vPadding));

      addMouseListener(mouseListener);
      addMouseMotionListener(mouseListener);

      addKeyListener(
          new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
              int keyCode = e.getKeyCode();
              // Stepping left from column 0 clears the column, and with it the shaded area.
              if (keyCode == KeyEvent.VK_LEFT) {
                setSelectedColumn(selectedColumn - 1);
              } else if (keyCode == KeyEvent.VK_RIGHT) {
                // Right advances one column unless already at the last, and starts at column 0
                // from any negative column. It also sets row 0 if no row is selected, so one cell
                // is selected at once. Down mirrors this for rows.
                int column = selectedColumn;
                if (column + 1 < columns) setSelectedColumn(Math.max(column + 1, 0));
                int row = selectedRow;
                if (row < 0) setSelectedRow(0);
              } else if (keyCode == KeyEvent.VK_UP) {
                setSelectedRow(selectedRow - 1);
              } else if (keyCode == KeyEvent.VK_DOWN) {
                int row = selectedRow;
                if (row + 1 < rows) setSelectedRow(Math.max(0, row + 1));
                int column = selectedColumn;
                if (column < 0) setSelectedColumn(0);
              } else if (keyCode == KeyEvent.VK_SPACE || keyCode == KeyEvent.VK_ENTER) {
                commit();
              } else if (keyCode == KeyEvent.VK_DELETE
                  || keyCode == KeyEvent.VK_ESCAPE
                  || keyCode == KeyEvent.VK_BACK_SPACE) {
                WBTablePopup.this.setVisible(false);
              }
            }
          });
    }

    /**
     * Cell x is 4 + column * 24. A selection at row 1, column 2 shades 2 rows by 3 columns.
     */
    public void paint(Graphics g) {
      super.paint(g);
      Rectangle r = new Rectangle(0, 0, cellWidth, cellHeight);
      for (int row = 0; row < rows; row++) {
        for (int column = 0; column < columns; column++) {
          r.x = insets.left + column * hPadding + column * cellWidth;
          r.y = insets.top + row * vPadding + row * cellHeight;
          boolean selected = row <= selectedRow && column <= selectedColumn;
          if (selected) {
            g.setColor(Color.gray);
            g.fillRect(r.x, r.y, r.width, r.height);
            g.setColor(Color.darkGray);
            g.drawRect(r.x, r.y, r.width, r.height);
          } else {
            g.setColor(Color.lightGray);
            g.fillRect(r.x, r.y, r.width, r.height);
            g.setColor(Color.gray);
            g.drawRect(r.x, r.y, r.width, r.height);
          }
        }
      }
    }
  }
}
