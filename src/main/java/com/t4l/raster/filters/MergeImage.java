package com.t4l.raster.filters;

import com.t4l.io.MiscIO;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Hashtable;

/**
 * Draws an image over the whole filtered image, stretched to its size, at the given alpha.
 */
public class MergeImage extends SourceFilter {
    transient BufferedImage image;
    float alpha = 1;

    public String getName() {
        return ImageFilterUtilities.fxMergeImage;
    }

    public BufferedImage getImage() {
        return image;
    }

    public void setImage(BufferedImage image) {
        this.image = image;
    }

    public float getAlpha() {
        return alpha;
    }

    public void filterSource(BufferedImage bi) {
        if (image == null)
            return;
        Graphics2D g = bi.createGraphics();
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
        g.drawImage(image, 0, 0, bi.getWidth(), bi.getHeight(), null);
        g.dispose();
    }

    public Object clone() {
        MergeImage m = new MergeImage();
        m.image = image;
        m.alpha = alpha;
        return m;
    }

    /**
     * Reads the opacity; the image itself is set apart, from the resource the settings name.
     */
    public void fromString(String string) {
        try {
            Hashtable hash = MiscIO.readTable(string);
            alpha = Float.parseFloat((String) hash.get("opacity"));
        } catch (RuntimeException e) {
        }
    }
}
