/*
 * Paints a flat, rounded button look whose background depends on state: pressed (mouse or key),
 * selected, rollover, plus a faint focus outline when the button is neither pressed nor selected.
 * When pressed, paintBackground translates the graphics by (1,1) and paintForeground translates
 * back by (-1,-1), so whatever is painted between those two calls appears one pixel down and to
 * the right. The preferred size gains one pixel in each direction, and the icon and text
 * rectangles are narrowed by one pixel, keeping content clear of the right-hand shadow column.
 */
package com.t4l.plaf.windows;

import com.t4l.awt.ComponentIndicator;
import com.t4l.plaf.AbstractButtonUI;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.RoundRectangle2D;

import javax.swing.AbstractButton;
import javax.swing.JComponent;

public class RoundedXPButtonUI extends AbstractButtonUI {

  /**
   * Returning false opts this look out of the superclass's darkened icons.
   */
  protected boolean installDarkenedIcons() {
    return false;
  }

  /**
   * Outline used for the pressed state; it is one pixel taller than getShape's, so the frame
   * reaches the bottom row, e.g. w=50, h=20 gives a 49x19 rectangle with 6-pixel corner arcs.
   */
  private Shape getSelectedShape(int x, int y, int w, int h) {
    return new RoundRectangle2D.Float(x, y, w - 1, h - 1, 6, 6);
  }

  /**
   * Standard outline, two pixels shorter than the given height; w=50, h=20 gives a 49x18 rectangle
   * with 6-pixel arcs.
   */
  private Shape getShape(int x, int y, int w, int h) {
    return new RoundRectangle2D.Float(x, y, w - 1, h - 2, 6, 6);
  }

  Color rolloverGray = new Color(205, 206, 200);

  Color rolloverHighlight1 = new Color(255, 255, 255, 200);

  Color rolloverHighlight2 = new Color(255, 255, 255, 100);

  Color rolloverShadow1 = new Color(0, 0, 0, 4);

  Color rolloverShadow2 = new Color(0, 0, 0, 20);

  Color pressedColor = new Color(225, 225, 215);

  Color pressedFrame = new Color(156, 157, 152);

  Color selectedFrame = new Color(136, 148, 160);

  public Dimension getPreferredSize(JComponent c) {
    Dimension d = super.getPreferredSize(c);
    // shadow at the bottom
    // shadow at the right
    d.width++;
    d.height++;
    return d;
  }

  /**
   * The rectangle is cloned before narrowing so the caller's layout rectangle is not changed; the
   * two paintText overloads below do the same.
   */
  protected void paintIcon(Graphics g, JComponent c, Rectangle r) {
    r = (Rectangle)r.clone();
    r.width--;
    super.paintIcon(g, c, r);
  }

  protected void paintText(Graphics g, AbstractButton c, Rectangle r, String s) {
    r = (Rectangle)r.clone();
    r.width--;
    super.paintText(g, c, r, s);
  }

  protected void paintText(Graphics g, JComponent c, Rectangle r, String s) {
    r = (Rectangle)r.clone();
    r.width--;
    super.paintText(g, c, r, s);
  }

  protected void paintBackground(Graphics2D g, JComponent c, boolean isEnabled, boolean hasFocus, boolean isSelected,
      boolean isMouseOver, boolean isMouseDown, boolean isKeyPressed, ComponentIndicator indicator) {
    int x = 0;
    int y = 0;
    // Both sizes are one less than the component so the outline's right and bottom strokes stay
    // inside the painted area.
    int h = c.getHeight() - 1;
    int w = c.getWidth() - 1;

    Shape shape = null;

    if (isMouseDown || isKeyPressed) {

      // fill
      shape = getSelectedShape(x, y + 1, w, h - 2);
      g.setColor(pressedColor);
      g.fill(shape);

      // frame
      shape = getSelectedShape(x, y, w, h);
      g.setColor(pressedFrame);
      g.draw(shape);

      // highlight
      g.setColor(rolloverHighlight2);
      // A light line just above the bottom edge and a dark line just below the top edge make the
      // button look pushed in.
      g.drawLine(x + 2, y + h - 2, x + w - 3, y + h - 2);

      // shadow
      g.setColor(rolloverShadow2);
      g.drawLine(x + 2, y + 1, x + w - 3, y + 1);

      // hack to shift the icon
      g.translate(1, 1);

    }

    else if (isSelected) {

      shape = getShape(x, y + 1, w, h - 2);
      g.setColor(Color.white);
      g.fill(shape);

      shape = getShape(x, y, w, h);
      g.setColor(selectedFrame);
      g.draw(shape);

    }

    else if (isMouseOver) {

      // fill
      shape = getShape(x, y + 1, w, h - 2);
      // Antialiasing is off while the gradient and the one-pixel highlight and shadow lines are
      // drawn, then switched on at the end of this branch for the rounded gray outline.
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
      // The vertical gradient runs from y+3 to h-3; rows outside that span take the nearest end
      // color.
      g.setPaint(new GradientPaint(x, y + 3, new Color(247, 248, 243), x, h - 3, new Color(241, 242, 234)));
      g.fill(shape);

      // frame
      shape = getShape(x, y, w, h);

      // highlight

      g.setColor(rolloverHighlight1);
      g.drawLine(x + 2, y + 1, x + w - 2, y + 1);
      g.setColor(rolloverHighlight2);
      g.drawLine(x + 1, y + 2, x + w - 1, y + 2);
      g.drawLine(x + 1, y + 3, x + w - 1, y + 3);
      g.drawLine(x + 1, y + 2, x + 1, y + h - 2);

      // shadow

      g.setColor(rolloverShadow1);
      g.drawLine(x + 1, y + h - 4, x + w - 2, y + h - 4);
      g.drawLine(x + w - 3, y + 1, x + w - 3, y + h - 3);
      g.setColor(rolloverShadow2);
      g.drawLine(x + 1, y + h - 3, x + w - 2, y + h - 3);
      g.drawLine(x + w - 2, y + 2, x + w - 2, y + h - 4);

      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

      g.setColor(rolloverGray);
      // A rollover-only inner outline one pixel shorter than the fill. It stays in shape, so a
      // focused rollover button gets its focus frame drawn over this outline rather than over the
      // full one.
      shape = getShape(x, y + 1, w, h - 3);
      g.draw(shape);
      g.drawLine(x + 3, y + h - 3, x + w - 4, y + h - 3);

    }

    // No focus outline in the pressed or selected states; otherwise the last shape from the
    // rollover branch is reused, or the full getShape outline is built when no branch drew
    // anything.
    if (hasFocus && !isMouseDown && !isKeyPressed && !isSelected) {
      if (shape == null) {
        shape = getShape(x, y, w, h);
      }
      g.setColor(new Color(0, 0, 0, 40));
      g.draw(shape);
    }

  }

  protected void paintForeground(Graphics2D g, JComponent c, boolean isEnabled, boolean hasFocus, boolean isSelected,
      boolean isMouseOver, boolean isMouseDown, boolean isKeyPressed, ComponentIndicator indicator) {
    // Undoes the (1,1) translation made in paintBackground so later painting is not offset.
    if (isMouseDown || isKeyPressed) {
      // hack to shift the icon
      g.translate(-1, -1);

    }
  }

}
