/*
 * Paints a wrapped Icon darker: it is painted into an off-screen ARGB image of its own size, black
 * is laid over that with SRC_ATOP at the given alpha, and the image is drawn at the requested
 * spot.
 */
package com.welvovo.image.transition.app;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.Icon;

/**
 * Another icon drawn darker: each pixel moves towards black by the amount, 0 to 1, keeping its
 * transparency.
 */
public class DarkenedIcon implements Icon {
    Icon icon;
    float amount;

    public DarkenedIcon(Icon icon, float amount) {
        this.icon = icon;
        this.amount = amount;
    }

    public int getIconWidth() {
        return icon.getIconWidth();
    }

    public int getIconHeight() {
        return icon.getIconHeight();
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
        int w = getIconWidth(), h = getIconHeight();
        // A BufferedImage cannot be made with a zero or negative size, so such an icon paints
        // nothing.
        if (w <= 0 || h <= 0)
            return;
        BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = bi.createGraphics();
        icon.paintIcon(c, g2, 0, 0);
        // darken only where the icon is drawn
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, amount));
        // With alpha 0.25, each drawn pixel keeps three quarters of its colour.
        g2.setColor(Color.black);
        g2.fillRect(0, 0, w, h);
        g2.dispose();
        g.drawImage(bi, x, y, null);
    }
}
