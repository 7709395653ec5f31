/*
 * Paints a one-pixel line in one color along each side whose flag is set, and reserves one pixel
 * of inset on exactly those sides and none on the others, so the component's content starts just
 * inside the drawn lines.
 */
package com.t4l.border;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;

/** A one pixel line on some of the four sides: top, left, bottom, right. */
public class PartialLineBorder extends AbstractBorder {
    Color color;
    boolean top, left, bottom, right;

    public PartialLineBorder(Color color, boolean top, boolean left, boolean bottom, boolean right) {
        this.color = color;
        this.top = top;
        this.left = left;
        this.bottom = bottom;
        this.right = right;
    }

    public Insets getBorderInsets(Component c) {
        return new Insets(top ? 1 : 0, left ? 1 : 0, bottom ? 1 : 0, right ? 1 : 0);
    }

    public Insets getBorderInsets(Component c, Insets insets) {
        insets.top = top ? 1 : 0;
        insets.left = left ? 1 : 0;
        insets.bottom = bottom ? 1 : 0;
        insets.right = right ? 1 : 0;
        return insets;
    }

    public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
        g.setColor(color);
        // The far edge is x + w - 1 because drawLine covers both end points; with x = 0 and w = 10
        // the line spans pixels 0 through 9.
        if (top) g.drawLine(x, y, x + w - 1, y);
        if (left) g.drawLine(x, y, x, y + h - 1);
        if (bottom) g.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
        if (right) g.drawLine(x + w - 1, y, x + w - 1, y + h - 1);
    }
}
