package com.t4l.image;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.AlphaComposite;
import java.awt.image.BufferedImage;
import java.util.Vector;

/**
 * Keeps the ARGB images it is given back, and hands out one of the asked size again, cleared,
 * before it makes a new one.
 */
public class SimpleBufferedImageFactory {
    Vector images = new Vector();

    public synchronized BufferedImage getImage(Dimension size) {
        for (int a = 0; a < images.size(); a++) {
            BufferedImage bi = (BufferedImage) images.get(a);
            if (bi.getWidth() == size.width && bi.getHeight() == size.height) {
                images.remove(a);
                Graphics2D g = bi.createGraphics();
                g.setComposite(AlphaComposite.Clear);
                g.fillRect(0, 0, size.width, size.height);
                g.dispose();
                return bi;
            }
        }
        return new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB);
    }

    public synchronized void putImage(BufferedImage bi) {
        if (bi != null && bi.getType() == BufferedImage.TYPE_INT_ARGB && !images.contains(bi))
            images.add(bi);
    }
}
