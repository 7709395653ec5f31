/*
 * Paints a red zigzag under a range of text. It works both as a plain highlight painter and as a
 * layer painter that draws inside one view. Both paths turn text offsets into screen rectangles
 * and draw the zigzag one pixel above their bottom edge.
 */
package com.t4l.swing.html;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.LayeredHighlighter;
import javax.swing.text.Position;
import javax.swing.text.View;

/**
 * Underlines text with a red wavy line, as misspelled words are marked.
 */
class WavyHighlighter extends LayeredHighlighter.LayerPainter {
    Color color = Color.red;

    /**
     * When the two offsets sit on the same line, one wave runs between them. Otherwise one wave
     * runs from the start to the right edge of the bounds, and another runs from the left edge to
     * the end.
     */
    public void paint(Graphics g, int p0, int p1, Shape bounds, JTextComponent c) {
        try {
            Rectangle r0 = c.getUI().modelToView(c, p0);
            Rectangle r1 = c.getUI().modelToView(c, p1);
            // Either offset may have no place on screen yet, so nothing is drawn.
            if (r0 == null || r1 == null)
                return;
            if (r0.y == r1.y) {
                paintWave(g, r0.x, r1.x, r0.y + r0.height - 1);
            } else {
                Rectangle b = bounds.getBounds();
                paintWave(g, r0.x, b.x + b.width, r0.y + r0.height - 1);
                paintWave(g, b.x, r1.x, r1.y + r1.height - 1);
            }
        } catch (BadLocationException e) {
            // the text changed; the next paint shows the new highlights
        }
    }

    /**
     * The view maps the range to a shape inside its allocation, and the wave follows that shape's
     * bottom. The bounds are returned as the painted area, or null when the offsets are invalid.
     */
    public Shape paintLayer(Graphics g, int offs0, int offs1, Shape bounds, JTextComponent c, View view) {
        try {
            Shape s = view.modelToView(offs0, Position.Bias.Forward, offs1, Position.Bias.Backward, bounds);
            Rectangle r = s.getBounds();
            paintWave(g, r.x, r.x + r.width, r.y + r.height - 1);
            return r;
        } catch (BadLocationException e) {
            return null;
        }
    }

    /**
     * Draws a zigzag 2 pixels high from x1 to x2 along the baseline y.
     */
    void paintWave(Graphics g, int x1, int x2, int y) {
        g.setColor(color);
        for (int x = x1; x < x2; x += 2) {
            // Segments alternate direction: with x1 = 10, the segment at x = 10 runs from y to y-1
            // and the one at x = 12 from y-1 back to y. Math.min stops the last segment at x2.
            int up = ((x - x1) / 2) % 2;
            g.drawLine(x, y - up, Math.min(x + 2, x2), y - 1 + up);
        }
    }
}
