package com.t4l.raster.filters;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/**
 * A filter that works on the pixels of the image it is given, in place, and leaves its bounds
 * unchanged.
 */
public abstract class SourceFilter extends ImageFilter {

    public abstract void filterSource(BufferedImage bi);

    public BufferedImage filter(BufferedImage bi) {
        filterSource(bi);
        return bi;
    }

    public Rectangle getFilteredBounds(Rectangle bounds) {
        return new Rectangle(bounds);
    }
}
