/*
 * Draws an antialiased rounded-rectangle outline of the configured thickness in a darker shade of
 * the color. It first fills the area outside the curve with the parent's background so the
 * component's square corners disappear. The insets, thickness plus RADIUS / 3, leave room for the
 * stroke and the curve.
 */
package com.t4l.border;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.border.AbstractBorder;

/**
 * A rounded frame: the corners outside the rounded rectangle take the parent's background, and
 * the edge is drawn in the given color, a little darker, with the given thickness.
 */
public class RoundedBorder extends AbstractBorder {
    static final int RADIUS = 12;
    Color color;
    int thickness;

    public RoundedBorder() {
        this(new Color(220, 220, 220));
    }

    public RoundedBorder(Color color) {
        this(color, 1);
    }

    public RoundedBorder(Color color, int thickness) {
        this.color = color;
        this.thickness = thickness;
    }

    public Insets getBorderInsets(Component c) {
        // With the default thickness 1 and RADIUS 12 the inset is 1 + 12 / 3 = 5 on every side.
        int i = thickness + RADIUS / 3;
        return new Insets(i, i, i, i);
    }

    public Insets getBorderInsets(Component c, Insets insets) {
        insets.top = insets.left = insets.bottom = insets.right = thickness + RADIUS / 3;
        return insets;
    }

    public void paintBorder(Component c, Graphics g0, int x, int y, int w, int h) {
        // Works on a copy so the hint and stroke set here don't leak into the caller's Graphics;
        // the copy is disposed at the end.
        Graphics2D g = (Graphics2D) g0.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // The shape is moved in by half the thickness because a stroke is centred on its path;
        // without this, half the line would fall outside the bounds.
        RoundRectangle2D r = new RoundRectangle2D.Float(x + thickness / 2f, y + thickness / 2f, w - thickness, h - thickness, RADIUS, RADIUS);
        Component parent = c.getParent();
        if (parent != null) {
            Area corners = new Area(new Rectangle2D.Float(x, y, w, h));
            corners.subtract(new Area(r));
            g.setColor(parent.getBackground());
            g.fill(corners);
        }
        g.setColor(color.darker());
        g.setStroke(new BasicStroke(thickness));
        g.draw(r);
        g.dispose();
    }
}
