/*
 * Swing line border whose insets keep the full totalWidth but which paints only the outer
 * partialWidth pixels in borderColor, leaving the rest blank inside the line.
 */
package com.t4l.border;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.border.LineBorder;

public class PaddedLineBorder extends LineBorder {
    int partialWidth;
    Color borderColor;

    public PaddedLineBorder(Color borderColor, int totalWidth, int partialWidth) {
        super(borderColor, totalWidth);
        if (partialWidth > totalWidth) {
            throw new IllegalArgumentException("PartialWidth ("+partialWidth+") > TotalWidth ("+totalWidth+")");
        }
        this.partialWidth= partialWidth;
        this.borderColor= borderColor;
    }

    public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
        int i = 0;

        g.setColor(borderColor);

        // Each pass draws a one-pixel rectangle one step further in; with partialWidth 2 and a
        // 10x10 area, a 9x9 rectangle is drawn at offset 0, then a 7x7 one at offset 1.
        while(i < partialWidth ) {
            g.drawRect(x+i, y+i, Math.max(0, w-2 * i - 1), Math.max(0, h-2 * i - 1));
            i++;
        }
    }
}
