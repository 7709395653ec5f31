package com.t4l.image.svg;

import com.sun.glf.goodies.GradientPaintExt;
import com.t4l.awt.CircularGradientPaintExt;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.TexturePaint;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * Helpers for writing SVG with batik's generator.
 */
public class SVGUtils {

    /**
     * Returns a paint the SVG generator can write in place of p. Colours, gradients and textures
     * are returned as they are; any other paint is drawn over the bounds into an image, which is
     * returned as a texture covering those bounds.
     */
    public static Paint prepForSVG(Paint p, Rectangle2D bounds) {
        if (p == null || p instanceof Color || p instanceof GradientPaint || p instanceof TexturePaint
                || p instanceof GradientPaintExt || p instanceof CircularGradientPaintExt)
            return p;
        int w = Math.max(1, (int) Math.ceil(bounds.getWidth()));
        int h = Math.max(1, (int) Math.ceil(bounds.getHeight()));
        BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = bi.createGraphics();
        g.translate(-bounds.getX(), -bounds.getY());
        g.setPaint(p);
        g.fill(bounds);
        g.dispose();
        return new TexturePaint(bi, new Rectangle2D.Double(bounds.getX(), bounds.getY(), w, h));
    }
}
