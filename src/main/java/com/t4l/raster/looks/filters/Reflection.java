package com.t4l.raster.looks.filters;

import com.t4l.image.ImageUtilities;
import com.t4l.raster.looks.LookRendering;
import com.t4l.raster.looks.LookRenderingInfo;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * Applies a reflection effect to a rasterized layer.
 */
public class Reflection {
    /**
     * Ranges from 0 (~0%) to 1 (~100%).
     * It represents the amount of the height of the rendering which the reflection should also occupy.
     */
    double amount = .5;
    /**
     * From 0 (~0%) to 1.0 (~100%).  i.e. if opacity is 1.0, the reflection will be 100% opaque, and if opacity is .2, it will start off at 20%.
     */
    double opacity = .8;

    public Reflection() {
    }

    public Reflection(double amount, double opacity) {
        this.amount = amount;
        this.opacity = opacity;
    }

    public void applyInverseBounds(LookRenderingInfo info) {
        int h = info.getHeight();
        // Only the height changes; x, y and width of the image bounds are kept.
        int nh = (int) (h / (1 + amount));
        while (nh + (int) (nh * amount) < h) nh++;
        Rectangle2D imageBounds = info.getImageBounds();
        imageBounds.setFrame(imageBounds.getX(), imageBounds.getY(), imageBounds.getWidth(), nh);
        info.setImageBounds(imageBounds);
        info.setHeight(nh);
    }

    public void applyBounds(LookRenderingInfo info) {
        int h = info.getHeight();
        // Example: height 100 with amount .5 gives 150. The added part is truncated to whole
        // pixels.
        int nh = h + (int) (h * amount);
        Rectangle2D imageBounds = info.getImageBounds();
        imageBounds.setFrame(imageBounds.getX(), imageBounds.getY(), imageBounds.getWidth(), nh);
        info.setImageBounds(imageBounds);
        info.setHeight(nh);
    }

    public void apply(LookRendering rendering) {
        BufferedImage srcImage = rendering.getImage(true);
        int w = srcImage.getWidth();
        int h = srcImage.getHeight();
        // Must match the height computed in applyBounds.
        int nh = h + (int) (h * amount);
        BufferedImage dstImage = ImageUtilities.checkoutImage(w, nh, BufferedImage.TYPE_INT_ARGB, true);

        // the decay
        GradientPaint paint = new GradientPaint(0, nh - 1, new Color(0f, 0f, 0f, 0f), 0, h, new Color(0f, 0f, 0f, (float) opacity));

        // draw the image, then flip it upside down, then erase, using the gradient as mask.
        Graphics2D g2 = dstImage.createGraphics();

        // Draw it normally right-side up
        g2.drawImage(srcImage, 0, 0, null);

        // Draw it upside down
        g2.setTransform(AffineTransform.getScaleInstance(1, -1));
        // With y flipped, drawing at -2h places the mirrored copy on device rows h to 2h, directly
        // below the original. Only the first (int)(h * amount) of those rows fit in the buffer.
        // For h = 100 and amount .5, rows 100 to 149 show the mirrored bottom half of the source.
        g2.drawImage(srcImage, 0, -h * 2, null);
        // The transform is reset so the fill below is in plain device coordinates.
        g2.setTransform(new AffineTransform());

        // fade out the upside-down version
        g2.setComposite(AlphaComposite.DstIn);
        g2.setPaint(paint);
        g2.fillRect(0, h, w, nh);
        g2.dispose();

        Rectangle2D imageBounds = rendering.getImageBounds();
        // Corners are not translated, because the original stays at (0,0).
        imageBounds.setFrame(imageBounds.getX(), imageBounds.getY(), imageBounds.getWidth(), nh);
        rendering.setImageBounds(imageBounds);
        rendering.setImage(dstImage, true);
    }
}
