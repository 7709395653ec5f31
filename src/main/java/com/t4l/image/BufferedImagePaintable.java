package com.t4l.image;

import com.t4l.awt.Paintable;

import java.awt.Graphics;
import java.awt.image.BufferedImage;

/**
 * Paints one image at its own size.
 */
public class BufferedImagePaintable implements Paintable {
    BufferedImage bi;

    public BufferedImagePaintable(BufferedImage bi) {
        this.bi = bi;
    }

    public BufferedImage getBufferedImage() {
        return bi;
    }

    public int getWidth() {
        return bi.getWidth();
    }

    public int getHeight() {
        return bi.getHeight();
    }

    /**
     * The image is always drawn with its top-left corner at 0,0.
     */
    public void paint(Graphics g, boolean topleft) {
        g.drawImage(bi, 0, 0, null);
    }
}
